/*
 * Adapts the init config a javax.servlet container gives a filter to the common FilterConfig type.
 * The name and init parameters pass through unchanged, and the context goes through the common
 * ServletContext.wrap.
 */
package internal.osp.servlet.javax;

/**
 * Presents the config a javax.servlet container gives a filter as a common config.
 */
public class FilterConfigJavax implements internal.osp.servlet.FilterConfig
{
	public static internal.osp.servlet.FilterConfig wrap(javax.servlet.FilterConfig delegate)
	{
		// A null config yields null instead of an adapter around null, so callers can test the
		// result directly.
		if (delegate != null)
			return new FilterConfigJavax(delegate);
		else
			return null;
	}
	
	private FilterConfigJavax(javax.servlet.FilterConfig delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.FilterConfig m_delegate;
	
	public javax.servlet.FilterConfig getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public String getFilterName()
	{
		return this.getDelegate().getFilterName();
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
