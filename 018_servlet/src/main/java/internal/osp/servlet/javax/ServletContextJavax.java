/*
 * Adapts a javax.servlet context to the common ServletContext. Attribute, init parameter, path and
 * server info calls go unchanged to the held container context. Registration works in both
 * directions: the common servlet or filter is first wrapped by ServletJavax.wrap or
 * FilterJavax.wrap so the container accepts it, and the registration the container returns is
 * wrapped back into the common Dynamic type.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet context as a common context. Servlets and filters registered through it
 * are handed to the container inside ServletJavax and FilterJavax.
 */
public class ServletContextJavax implements internal.osp.servlet.ServletContext
{
	public static internal.osp.servlet.ServletContext wrap(javax.servlet.ServletContext delegate)
	{
		// Null in gives null out, so no adapter ever holds a null delegate.
		if (delegate != null)
			return new ServletContextJavax(delegate);
		else
			return null;
	}
	
	private ServletContextJavax(javax.servlet.ServletContext delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.ServletContext m_delegate;
	
	/**
	 * Public so container plug-ins can reach the container's own context.
	 */
	public javax.servlet.ServletContext getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public Object getAttribute(String name)
	{
		return this.getDelegate().getAttribute(name);
	}
	
	@Override
	public void setAttribute(String name, Object object)
	{
		this.getDelegate().setAttribute(name, object);
	}
	
	@Override
	public String getInitParameter(String name)
	{
		return this.getDelegate().getInitParameter(name);
	}
	
	@Override
	public String getContextPath()
	{
		return this.getDelegate().getContextPath();
	}
	
	@Override
	public String getRealPath(String path)
	{
		return this.getDelegate().getRealPath(path);
	}

	@Override
	public String getServerInfo()
	{
		return this.getDelegate().getServerInfo();
	}
	
	@Override
	public internal.osp.servlet.ServletRegistration.Dynamic addServlet(String servletName, internal.osp.servlet.Servlet servlet)
	{
		// Whatever the container returns for this name is passed straight to the common wrap,
		// including null, which javax.servlet gives when the name is already registered.
		return internal.osp.servlet.ServletRegistration.Dynamic.wrap(this.getDelegate().addServlet(servletName, ServletJavax.wrap(servlet)));
	}
	
	@Override
	public internal.osp.servlet.FilterRegistration.Dynamic addFilter(String filterName, internal.osp.servlet.Filter filter)
	{
		return internal.osp.servlet.FilterRegistration.Dynamic.wrap(this.getDelegate().addFilter(filterName, FilterJavax.wrap(filter)));
	}
}
