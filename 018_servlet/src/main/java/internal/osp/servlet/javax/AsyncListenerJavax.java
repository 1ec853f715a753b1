/*
 * Adapts a listener written against the internal async-listener type so a javax servlet container
 * can register it. Each container callback converts its javax event with AsyncEvent.wrap and
 * forwards it to the delegate's method of the same name. The private constructor leaves the static
 * wrap as the only way to build one.
 */
package internal.osp.servlet.javax;

public class AsyncListenerJavax implements javax.servlet.AsyncListener
{
	/**
	 * Returns null for a null delegate, so callers can pass an optional listener straight through.
	 */
	public static javax.servlet.AsyncListener wrap(internal.osp.servlet.AsyncListener delegate)
	{
		if (delegate != null)
			return new AsyncListenerJavax(delegate);
		else
			return null;
	}
	
	private AsyncListenerJavax(internal.osp.servlet.AsyncListener delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final internal.osp.servlet.AsyncListener m_delegate;
	
	protected internal.osp.servlet.AsyncListener getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void onComplete(javax.servlet.AsyncEvent event) throws java.io.IOException
	{
		this.getDelegate().onComplete(internal.osp.servlet.AsyncEvent.wrap(event));
	}
	
	@Override
	public void onTimeout(javax.servlet.AsyncEvent event) throws java.io.IOException
	{
		this.getDelegate().onTimeout(internal.osp.servlet.AsyncEvent.wrap(event));
	}
	
	@Override
	public void onError(javax.servlet.AsyncEvent event) throws java.io.IOException
	{
		this.getDelegate().onError(internal.osp.servlet.AsyncEvent.wrap(event));
	}
	
	@Override
	public void onStartAsync(javax.servlet.AsyncEvent event) throws java.io.IOException
	{
		this.getDelegate().onStartAsync(internal.osp.servlet.AsyncEvent.wrap(event));
	}
}
