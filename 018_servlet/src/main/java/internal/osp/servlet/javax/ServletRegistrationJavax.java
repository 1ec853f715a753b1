/*
 * Adapts the javax.servlet dynamic registration that the container returns for an added servlet to
 * the common Dynamic type, which ServletContextJavax.addServlet hands back to callers. Mapping,
 * init parameter and load-on-startup calls go straight to the container's registration, so their
 * results and rules are the container's.
 */
package internal.osp.servlet.javax;

/**
 * Presents the registration a javax.servlet context returns for an added servlet as a common
 * registration.
 */
public class ServletRegistrationJavax implements internal.osp.servlet.ServletRegistration.Dynamic
{
	public static internal.osp.servlet.ServletRegistration.Dynamic wrap(javax.servlet.ServletRegistration.Dynamic delegate)
	{
		// A null registration stays null instead of being wrapped.
		if (delegate != null)
			return new ServletRegistrationJavax(delegate);
		else
			return null;
	}
	
	private ServletRegistrationJavax(javax.servlet.ServletRegistration.Dynamic delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.ServletRegistration.Dynamic m_delegate;
	
	public javax.servlet.ServletRegistration.Dynamic getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public java.util.Set<String> addMapping(String... urlPatterns)
	{
		return this.getDelegate().addMapping(urlPatterns);
	}
	
	@Override
	public boolean setInitParameter(String name, String value)
	{
		return this.getDelegate().setInitParameter(name, value);
	}
	
	@Override
	public void setLoadOnStartup(int loadOnStartup)
	{
		this.getDelegate().setLoadOnStartup(loadOnStartup);
	}
}
