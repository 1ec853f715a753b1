/*
 * Adds the HTTP calls to the plain javax response adapter, working on the response the superclass
 * stores, narrowed through getDelegate. Status, errors and headers all go straight to the
 * container response.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet HTTP response as a common HTTP response.
 */
public class HttpServletResponseJavax extends ServletResponseJavax implements internal.osp.servlet.http.HttpServletResponse
{
	public static internal.osp.servlet.http.HttpServletResponse wrap(javax.servlet.http.HttpServletResponse delegate)
	{
		if (delegate != null)
			return new HttpServletResponseJavax(delegate);
		else
			return null;
	}
	
	private HttpServletResponseJavax(javax.servlet.http.HttpServletResponse delegate)
	{
		super(delegate);
	}
	
	@Override
	public javax.servlet.http.HttpServletResponse getDelegate()
	{
		// The cast holds because the only constructor takes an HTTP response and passes it up.
		return (javax.servlet.http.HttpServletResponse)super.getDelegate();
	}
	
	@Override
	public boolean containsHeader(String name)
	{
		return this.getDelegate().containsHeader(name);
	}
	
	@Override
	public void sendError(int sc, String msg) throws java.io.IOException
	{
		// Commits the response; on a response that is already committed, the container throws
		// IllegalStateException.
		this.getDelegate().sendError(sc, msg);
	}
	
	@Override
	public void setHeader(String name, String value)
	{
		this.getDelegate().setHeader(name, value);
	}
	
	@Override
	public void addHeader(String name, String value)
	{
		// Unlike setHeader, a repeated name adds another value rather than replacing the existing
		// one.
		this.getDelegate().addHeader(name, value);
	}
	
	@Override
	public void setStatus(int sc)
	{
		this.getDelegate().setStatus(sc);
	}
	
	@Override
	public String getHeader(String name)
	{
		return this.getDelegate().getHeader(name);
	}
	
	@Override
	public java.util.Collection<String> getHeaders(String name)
	{
		return this.getDelegate().getHeaders(name);
	}
}
