/*
 * Adapts a javax.servlet asynchronous context to the common AsyncContext type. The request and
 * response come back through the common wrap helpers, listeners go in through
 * AsyncListenerJavax.wrap, and dispatch, complete and timeout calls go straight to the container.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet asynchronous context as a common one; listeners added through it reach
 * the container inside AsyncListenerJavax.
 */
public class AsyncContextJavax implements internal.osp.servlet.AsyncContext
{
	public static internal.osp.servlet.AsyncContext wrap(javax.servlet.AsyncContext delegate)
	{
		if (delegate != null)
			return new AsyncContextJavax(delegate);
		else
			return null;
	}
	
	private AsyncContextJavax(javax.servlet.AsyncContext delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.AsyncContext m_delegate;
	
	public javax.servlet.AsyncContext getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public internal.osp.servlet.ServletRequest getRequest()
	{
		// Returns the request the async cycle was started with, converted by the common wrap
		// helper.
		return internal.osp.servlet.ServletRequest.wrap(this.getDelegate().getRequest());
	}
	
	@Override
	public internal.osp.servlet.ServletResponse getResponse()
	{
		return internal.osp.servlet.ServletResponse.wrap(this.getDelegate().getResponse());
	}
	
	@Override
	public void addListener(internal.osp.servlet.AsyncListener listener)
	{
		this.getDelegate().addListener(AsyncListenerJavax.wrap(listener));
	}
	
	@Override
	public void dispatch()
	{
		this.getDelegate().dispatch();
	}
	
	@Override
	public void complete()
	{
		this.getDelegate().complete();
	}
	
	@Override
	public void setTimeout(long timeout)
	{
		// The timeout is in milliseconds; zero or less means no timeout under the servlet
		// standard.
		this.getDelegate().setTimeout(timeout);
	}
}
