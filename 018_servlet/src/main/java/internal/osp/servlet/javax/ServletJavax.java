/*
 * Lets an internal servlet be deployed in a javax container. The config, requests and responses
 * are wrapped into internal types before they reach the delegate. An internal ServletException is
 * rethrown as a javax ServletException carrying it as the cause. getServletConfig goes the other
 * way and unwraps the delegate's config back to the javax object.
 */
package internal.osp.servlet.javax;

public class ServletJavax implements javax.servlet.Servlet
{
	public static javax.servlet.Servlet wrap(internal.osp.servlet.Servlet delegate)
	{
		if (delegate != null)
			return new ServletJavax(delegate);
		else
			return null;
	}
	
	private ServletJavax(internal.osp.servlet.Servlet delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final internal.osp.servlet.Servlet m_delegate;
	
	protected internal.osp.servlet.Servlet getDelegate()
	{
		return this.m_delegate;
	}

	@Override
	public void init(javax.servlet.ServletConfig config) throws javax.servlet.ServletException
	{
		try
		{
			this.getDelegate().init(internal.osp.servlet.ServletConfig.wrap(config));
		}
		catch (internal.osp.servlet.ServletException e)
		{
			throw new javax.servlet.ServletException(e);
		}
	}
	
	@Override
	public javax.servlet.ServletConfig getServletConfig()
	{
		// Requires the delegate's config to be a ServletConfigJavax. Any other class makes the
		// cast throw ClassCastException, and a null config makes the getDelegate call throw
		// NullPointerException.
		return ((ServletConfigJavax)this.getDelegate().getServletConfig()).getDelegate();
	}
	
	@Override
	public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) throws javax.servlet.ServletException, java.io.IOException
	{
		try
		{
			// HTTP types are checked first, since they are also plain requests and responses and
			// would otherwise receive only the generic wrappers.
			internal.osp.servlet.ServletRequest r_request = (request instanceof javax.servlet.http.HttpServletRequest r_httpRequest) ? internal.osp.servlet.http.HttpServletRequest.wrap(r_httpRequest) : internal.osp.servlet.ServletRequest.wrap(request);
			internal.osp.servlet.ServletResponse r_response = (response instanceof javax.servlet.http.HttpServletResponse r_httpResponse) ? internal.osp.servlet.http.HttpServletResponse.wrap(r_httpResponse) : internal.osp.servlet.ServletResponse.wrap(response);
			this.getDelegate().service(r_request, r_response);
		}
		catch (internal.osp.servlet.ServletException e)
		{
			throw new javax.servlet.ServletException(e);
		}
	}
	
	@Override
	public String getServletInfo()
	{
		return this.getDelegate().getServletInfo();
	}
	
	@Override
	public void destroy()
	{
		this.getDelegate().destroy();
	}
}
