package internal.osp.servlet.jakarta;

/**
 * Presents the registration a jakarta.servlet context returns for an added filter as a common
 * registration.
 */
public class FilterRegistrationJakarta implements internal.osp.servlet.FilterRegistration.Dynamic {

    public static internal.osp.servlet.FilterRegistration.Dynamic wrap(jakarta.servlet.FilterRegistration.Dynamic delegate) {
        if (delegate != null) return new FilterRegistrationJakarta(delegate);
        else return null;
    }

    private FilterRegistrationJakarta(jakarta.servlet.FilterRegistration.Dynamic delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.FilterRegistration.Dynamic m_delegate;

    public jakarta.servlet.FilterRegistration.Dynamic getDelegate() {
        return m_delegate;
    }

    @Override
    public void addMappingForUrlPatterns(java.util.EnumSet<internal.osp.servlet.DispatcherType> dispatcherTypes, boolean isMatchAfter, String... urlPatterns) {
        // A null set stays null, so the container applies its default of REQUEST.
        java.util.EnumSet<jakarta.servlet.DispatcherType> r_types = null;
        if (dispatcherTypes != null) {
            // An empty set gives an empty set, not null, so the null default described above does
            // not apply to it.
            r_types = java.util.EnumSet.noneOf(jakarta.servlet.DispatcherType.class);
            // Each common type maps to one container type through unwrapForJakarta, and the enum
            // set drops duplicates.
            for (internal.osp.servlet.DispatcherType r_type : dispatcherTypes)
                r_types.add(internal.osp.servlet.DispatcherType.unwrapForJakarta(r_type));
        }
        // Per the servlet API, isMatchAfter true places this mapping after the ones declared in
        // the deployment descriptor.
        getDelegate().addMappingForUrlPatterns(r_types, isMatchAfter, urlPatterns);
    }

}
