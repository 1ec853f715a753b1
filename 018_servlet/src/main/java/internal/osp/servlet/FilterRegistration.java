package internal.osp.servlet;

import java.util.EnumSet;

/**
 * A filter registered on the container's context.
 */
public interface FilterRegistration {

    /**
     * A null set of dispatcher types means REQUEST only; with isMatchAfter the mapping comes after
     * the ones declared in the deployment descriptor.
     */
    public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... urlPatterns);

    /**
     * A registration that can still be configured, as returned while the context starts.
     */
    public interface Dynamic extends FilterRegistration {

        /**
         * Overloads pick the adapter by static type; each returns null for a null registration.
         */
        public static Dynamic wrap(javax.servlet.FilterRegistration.Dynamic registration) {
            // Only the Dynamic form is wrapped, since that is what ServletContext.addFilter
            // returns.
            return internal.osp.servlet.javax.FilterRegistrationJavax.wrap(registration);
        }

        public static Dynamic wrap(jakarta.servlet.FilterRegistration.Dynamic registration) {
            return internal.osp.servlet.jakarta.FilterRegistrationJakarta.wrap(registration);
        }

    }

}
