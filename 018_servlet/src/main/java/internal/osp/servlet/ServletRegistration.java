package internal.osp.servlet;

import java.util.Set;

/**
 * A servlet registered on the container's context.
 */
public interface ServletRegistration {

    /**
     * Returns the patterns that were already mapped to another servlet and so were not added.
     */
    public Set<String> addMapping(String... urlPatterns);

    /**
     * Returns false, and changes nothing, when the parameter is already set.
     */
    public boolean setInitParameter(String name, String value);

    /**
     * A registration that can still be configured, as returned while the context starts.
     */
    public interface Dynamic extends ServletRegistration {

        public void setLoadOnStartup(int loadOnStartup);

        /**
         * Overloads pick the adapter by static type; each returns null for a null registration.
         */
        public static Dynamic wrap(javax.servlet.ServletRegistration.Dynamic registration) {
            // A bare null argument is ambiguous between the two overloads and does not compile, so
            // cast it to the wanted container type first.
            return internal.osp.servlet.javax.ServletRegistrationJavax.wrap(registration);
        }

        /**
         * Same as the javax overload, but the registration goes through
         * ServletRegistrationJakarta.
         */
        public static Dynamic wrap(jakarta.servlet.ServletRegistration.Dynamic registration) {
            return internal.osp.servlet.jakarta.ServletRegistrationJakarta.wrap(registration);
        }

    }

}
