/*
 * Adapts a javax.servlet HTTP session to the common HttpSession type; only invalidation is
 * offered, and it acts on the container's session.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet HTTP session as a common session.
 */
public class HttpSessionJavax implements internal.osp.servlet.http.HttpSession
{
	public static internal.osp.servlet.http.HttpSession wrap(javax.servlet.http.HttpSession delegate)
	{
		if (delegate != null)
			return new HttpSessionJavax(delegate);
		else
			return null;
	}
	
	private HttpSessionJavax(javax.servlet.http.HttpSession delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.http.HttpSession m_delegate;
	
	public javax.servlet.http.HttpSession getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void invalidate()
	{
		// Calling this on a session that is already invalidated throws IllegalStateException in
		// the container.
		this.getDelegate().invalidate();
	}
}
