/*
 * Lets an internal context listener be registered with a javax container. The container's
 * initialized and destroyed callbacks each wrap the javax event with ServletContextEvent.wrap and
 * hand it to the delegate's matching method. Construction goes only through the static wrap, which
 * yields null for a null delegate.
 */
package internal.osp.servlet.javax;

public class ServletContextListenerJavax implements javax.servlet.ServletContextListener
{
	public static javax.servlet.ServletContextListener wrap(internal.osp.servlet.ServletContextListener delegate)
	{
		if (delegate != null)
			return new ServletContextListenerJavax(delegate);
		else
			return null;
	}
	
	private ServletContextListenerJavax(internal.osp.servlet.ServletContextListener delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final internal.osp.servlet.ServletContextListener m_delegate;
	
	protected internal.osp.servlet.ServletContextListener getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void contextInitialized(javax.servlet.ServletContextEvent event)
	{
		this.getDelegate().contextInitialized(internal.osp.servlet.ServletContextEvent.wrap(event));
	}
	
	@Override
	public void contextDestroyed(javax.servlet.ServletContextEvent event)
	{
		this.getDelegate().contextDestroyed(internal.osp.servlet.ServletContextEvent.wrap(event));
	}
}
