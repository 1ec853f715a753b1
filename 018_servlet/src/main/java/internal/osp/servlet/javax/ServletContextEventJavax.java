/*
 * Works in the opposite direction to the listener adapters, presenting a javax context event as
 * the internal event type so internal listeners can receive it. Every getter reads the held javax
 * event on each call.
 */
package internal.osp.servlet.javax;

public class ServletContextEventJavax extends internal.osp.servlet.ServletContextEvent
{
	public static internal.osp.servlet.ServletContextEvent wrap(javax.servlet.ServletContextEvent delegate)
	{
		if (delegate != null)
			return new ServletContextEventJavax(delegate);
		else
			return null;
	}
	
	private ServletContextEventJavax(javax.servlet.ServletContextEvent delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.ServletContextEvent m_delegate;
	
	protected javax.servlet.ServletContextEvent getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public internal.osp.servlet.ServletContext getServletContext()
	{
		return internal.osp.servlet.ServletContext.wrap(this.getDelegate().getServletContext());
	}
	
	@Override
	public Object getSource()
	{
		// The source comes back as the raw javax object, not wrapped, unlike getServletContext.
		return this.getDelegate().getSource();
	}
	
	@Override
	public String toString()
	{
		return this.getDelegate().toString();
	}
}
