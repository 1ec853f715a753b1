/*
 * Lets an internal filter run inside a javax servlet container. Each lifecycle call from the
 * container is forwarded to the delegate after its javax arguments are wrapped in their internal
 * counterparts. An internal ServletException thrown back is rethrown as a javax ServletException
 * with the original as its cause, while IOException and unchecked exceptions pass through
 * untouched.
 */
package internal.osp.servlet.javax;

public class FilterJavax implements javax.servlet.Filter
{
	public static javax.servlet.Filter wrap(internal.osp.servlet.Filter delegate)
	{
		if (delegate != null)
			return new FilterJavax(delegate);
		else
			return null;
	}
	
	private FilterJavax(internal.osp.servlet.Filter delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final internal.osp.servlet.Filter m_delegate;
	
	protected internal.osp.servlet.Filter getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void init(javax.servlet.FilterConfig config) throws javax.servlet.ServletException
	{
		try
		{
			this.getDelegate().init(internal.osp.servlet.FilterConfig.wrap(config));
		}
		catch (internal.osp.servlet.ServletException e)
		{
			throw new javax.servlet.ServletException(e);
		}
	}
	
	@Override
	public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response, javax.servlet.FilterChain chain)
		throws java.io.IOException, javax.servlet.ServletException
	{
		try
		{
			// The HTTP test must come first because an HTTP request is also a plain
			// ServletRequest. Without it the delegate would get only the generic wrapper and lose
			// the HTTP methods. The response on the next line follows the same rule.
			internal.osp.servlet.ServletRequest r_request = (request instanceof javax.servlet.http.HttpServletRequest r_httpRequest) ? internal.osp.servlet.http.HttpServletRequest.wrap(r_httpRequest) : internal.osp.servlet.ServletRequest.wrap(request);
			internal.osp.servlet.ServletResponse r_response = (response instanceof javax.servlet.http.HttpServletResponse r_httpResponse) ? internal.osp.servlet.http.HttpServletResponse.wrap(r_httpResponse) : internal.osp.servlet.ServletResponse.wrap(response);
			internal.osp.servlet.FilterChain r_chain = internal.osp.servlet.FilterChain.wrap(chain);
			this.getDelegate().doFilter(r_request, r_response, r_chain);
		}
		catch (internal.osp.servlet.ServletException e)
		{
			throw new javax.servlet.ServletException(e);
		}
	}
	
	@Override
	public void destroy()
	{
		this.getDelegate().destroy();
	}
}
