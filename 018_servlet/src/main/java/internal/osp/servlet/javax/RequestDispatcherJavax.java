/*
 * Adapts a javax.servlet request dispatcher to the common RequestDispatcher type, in the same way
 * as the jakarta adapter. The static wrap turns null into null, and forward and include convert
 * their arguments with the unwrapForJavax helpers before calling the container.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet dispatcher as a common dispatcher; the request and response are
 * unwrapped to the container's own objects before dispatching.
 */
public class RequestDispatcherJavax implements internal.osp.servlet.RequestDispatcher
{
	public static internal.osp.servlet.RequestDispatcher wrap(javax.servlet.RequestDispatcher delegate)
	{
		if (delegate != null)
			return new RequestDispatcherJavax(delegate);
		else
			return null;
	}
	
	private RequestDispatcherJavax(javax.servlet.RequestDispatcher delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.RequestDispatcher m_delegate;
	
	public javax.servlet.RequestDispatcher getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void forward(internal.osp.servlet.ServletRequest request, internal.osp.servlet.ServletResponse response) throws internal.osp.servlet.ServletException, java.io.IOException
	{
		try
		{
			// Forward needs an uncommitted response; otherwise the container throws
			// IllegalStateException.
			this.getDelegate().forward(internal.osp.servlet.ServletRequest.unwrapForJavax(request), internal.osp.servlet.ServletResponse.unwrapForJavax(response));
		}
		catch (javax.servlet.ServletException e)
		{
			// Only the checked container ServletException is converted; IOException passes through
			// as declared.
			throw new internal.osp.servlet.ServletException(e);
		}
	}
	
	@Override
	public void include(internal.osp.servlet.ServletRequest request, internal.osp.servlet.ServletResponse response) throws internal.osp.servlet.ServletException, java.io.IOException
	{
		try
		{
			// Under the servlet standard, an included resource cannot change the status or headers
			// of the response.
			this.getDelegate().include(internal.osp.servlet.ServletRequest.unwrapForJavax(request), internal.osp.servlet.ServletResponse.unwrapForJavax(response));
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
}
