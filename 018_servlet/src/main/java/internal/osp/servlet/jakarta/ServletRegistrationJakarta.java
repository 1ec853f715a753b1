/*
 * Adapts the dynamic registration that a jakarta.servlet container returns for an added servlet,
 * forwarding mapping, init-parameter and load-on-startup settings to it.
 */
package internal.osp.servlet.jakarta;

/**
 * Presents the registration a jakarta.servlet context returns for an added servlet as a common
 * registration.
 */
public class ServletRegistrationJakarta implements internal.osp.servlet.ServletRegistration.Dynamic {

    public static internal.osp.servlet.ServletRegistration.Dynamic wrap(jakarta.servlet.ServletRegistration.Dynamic delegate) {
        if (delegate != null) return new ServletRegistrationJakarta(delegate);
        else return null;
    }

    private ServletRegistrationJakarta(jakarta.servlet.ServletRegistration.Dynamic delegate) {
        m_delegate = delegate;
    }

    private final jakarta.servlet.ServletRegistration.Dynamic m_delegate;

    public jakarta.servlet.ServletRegistration.Dynamic getDelegate() {
        return m_delegate;
    }

    @Override
    public java.util.Set<String> addMapping(String... urlPatterns) {
        // Per the servlet standard, the returned set holds the patterns already mapped to another
        // servlet; an empty set means all of them were added.
        return getDelegate().addMapping(urlPatterns);
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        // False means the parameter already had a value and was left unchanged.
        return getDelegate().setInitParameter(name, value);
    }

    @Override
    public void setLoadOnStartup(int loadOnStartup) {
        getDelegate().setLoadOnStartup(loadOnStartup);
    }

}
