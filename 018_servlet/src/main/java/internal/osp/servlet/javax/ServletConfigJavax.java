/*
 * Adapts a javax.servlet servlet config to the common ServletConfig by holding the container's
 * object and forwarding each call to it. The constructor is private, so wrap is the only way to
 * build one, and the context it returns goes through the common ServletContext.wrap so callers
 * stay on common types.
 */
package internal.osp.servlet.javax;

/**
 * Presents the config a javax.servlet container gives a servlet as a common config;
 * ServletConfig.unwrapForJavax gives the container's config back.
 */
public class ServletConfigJavax implements internal.osp.servlet.ServletConfig
{
	public static internal.osp.servlet.ServletConfig wrap(javax.servlet.ServletConfig delegate)
	{
		// A null config gives null rather than an adapter around nothing, so every adapter built
		// here has a non-null delegate.
		if (delegate != null)
			return new ServletConfigJavax(delegate);
		else
			return null;
	}
	
	private ServletConfigJavax(javax.servlet.ServletConfig delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.ServletConfig m_delegate;
	
	public javax.servlet.ServletConfig getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public String getServletName()
	{
		return this.getDelegate().getServletName();
	}
	
	@Override
	public internal.osp.servlet.ServletContext getServletContext()
	{
		return internal.osp.servlet.ServletContext.wrap(this.getDelegate().getServletContext());
	}
	
	@Override
	public String getInitParameter(String name)
	{
		return this.getDelegate().getInitParameter(name);
	}
	
	@Override
	public java.util.Enumeration<String> getInitParameterNames()
	{
		return this.getDelegate().getInitParameterNames();
	}
}
