package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet response as a common response; every call writes to the container's
 * response.
 */
public class ServletResponseJavax implements internal.osp.servlet.ServletResponse
{
	/**
	 * An HTTP response gets the HTTP adapter, so the result can be cast to the common
	 * HttpServletResponse.
	 */
	public static internal.osp.servlet.ServletResponse wrap(javax.servlet.ServletResponse delegate)
	{
		// The HTTP check runs first. instanceof is false for null, so a null response still falls
		// through to return null.
		if (delegate instanceof javax.servlet.http.HttpServletResponse r_httpResponse)
			return HttpServletResponseJavax.wrap(r_httpResponse);
		else if (delegate != null)
			return new ServletResponseJavax(delegate);
		else
			return null;
	}
	
	protected ServletResponseJavax(javax.servlet.ServletResponse delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.ServletResponse m_delegate;
	
	public javax.servlet.ServletResponse getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public boolean isCommitted()
	{
		return this.getDelegate().isCommitted();
	}
	
	@Override
	public void setContentType(String type)
	{
		this.getDelegate().setContentType(type);
	}
	
	@Override
	public void setContentLength(int len)
	{
		// The length is an int, so lengths above Integer.MAX_VALUE cannot be passed this way.
		this.getDelegate().setContentLength(len);
	}
	
	@Override
	public java.io.OutputStream getOutputStream() throws java.io.IOException
	{
		// The container's stream is returned unwrapped, so writes go straight to the response.
		return this.getDelegate().getOutputStream();
	}
}
