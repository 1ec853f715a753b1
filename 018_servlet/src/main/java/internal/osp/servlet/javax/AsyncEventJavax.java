/*
 * Adapts a javax.servlet asynchronous event, as delivered to listeners, to the common AsyncEvent
 * type. The context and the supplied request and response pass through the common wrap helpers,
 * and the throwable passes unchanged.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet asynchronous event as a common event.
 */
public class AsyncEventJavax extends internal.osp.servlet.AsyncEvent
{
	public static internal.osp.servlet.AsyncEvent wrap(javax.servlet.AsyncEvent delegate)
	{
		if (delegate != null)
			return new AsyncEventJavax(delegate);
		else
			return null;
	}
	
	private AsyncEventJavax(javax.servlet.AsyncEvent delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.AsyncEvent m_delegate;
	
	public javax.servlet.AsyncEvent getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public internal.osp.servlet.AsyncContext getAsyncContext()
	{
		return internal.osp.servlet.AsyncContext.wrap(this.getDelegate().getAsyncContext());
	}
	
	@Override
	public internal.osp.servlet.ServletRequest getSuppliedRequest()
	{
		return internal.osp.servlet.ServletRequest.wrap(this.getDelegate().getSuppliedRequest());
	}
	
	@Override
	public internal.osp.servlet.ServletResponse getSuppliedResponse()
	{
		return internal.osp.servlet.ServletResponse.wrap(this.getDelegate().getSuppliedResponse());
	}
	
	@Override
	public Throwable getThrowable()
	{
		// Returned unchanged because Throwable is a plain Java type; it carries the failure for an
		// error event.
		return this.getDelegate().getThrowable();
	}
}
