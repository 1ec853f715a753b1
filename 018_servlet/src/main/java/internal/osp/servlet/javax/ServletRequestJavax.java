/*
 * Adapts a javax.servlet request to the common ServletRequest. Plain values such as parameters,
 * attributes, addresses and ports are returned exactly as the container gives them. Objects of
 * container types, namely the input stream, dispatcher, context, async context and dispatcher
 * type, pass through their common wrap before they are returned. The startAsync overload that
 * takes a request and response is the one call that converts in the other direction. The
 * constructor is protected, so a subclass can reuse this forwarding.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet request as a common request; every call goes to the container's
 * request, and what it returns is wrapped into the common types.
 */
public class ServletRequestJavax implements internal.osp.servlet.ServletRequest
{
	/**
	 * An HTTP request gets the HTTP adapter, so the result can be cast to the common
	 * HttpServletRequest.
	 */
	public static internal.osp.servlet.ServletRequest wrap(javax.servlet.ServletRequest delegate)
	{
		// The HTTP test comes first because an HTTP request is also a plain ServletRequest; if it
		// were tested later, an HTTP request would get the plain adapter and lose the HTTP
		// methods. A null delegate fails both tests, so null is returned.
		if (delegate instanceof javax.servlet.http.HttpServletRequest r_httpRequest)
			return HttpServletRequestJavax.wrap(r_httpRequest);
		else if (delegate != null)
			return new ServletRequestJavax(delegate);
		else
			return null;
	}
	
	protected ServletRequestJavax(javax.servlet.ServletRequest delegate)
	{
		this.m_delegate = delegate;
	}
	
	/**
	 * The container's request, fixed at construction; every method reaches it through getDelegate.
	 */
	private final javax.servlet.ServletRequest m_delegate;
	
	public javax.servlet.ServletRequest getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public Object getAttribute(String name)
	{
		return this.getDelegate().getAttribute(name);
	}
	
	@Override
	public java.util.Enumeration<String> getAttributeNames()
	{
		return this.getDelegate().getAttributeNames();
	}
	
	@Override
	public String getCharacterEncoding()
	{
		return this.getDelegate().getCharacterEncoding();
	}
	
	@Override
	public void setCharacterEncoding(String env) throws java.io.UnsupportedEncodingException
	{
		this.getDelegate().setCharacterEncoding(env);
	}
	
	@Override
	public int getContentLength()
	{
		return this.getDelegate().getContentLength();
	}
	
	@Override
	public String getContentType()
	{
		return this.getDelegate().getContentType();
	}
	
	@Override
	public internal.osp.servlet.ServletInputStream getInputStream() throws java.io.IOException
	{
		// The body stream goes through ServletInputStream.wrap, so callers get the common stream
		// type and not the container's.
		return internal.osp.servlet.ServletInputStream.wrap(this.getDelegate().getInputStream());
	}
	
	@Override
	public String getParameter(String name)
	{
		return this.getDelegate().getParameter(name);
	}
	
	@Override
	public java.util.Enumeration<String> getParameterNames()
	{
		return this.getDelegate().getParameterNames();
	}
	
	@Override
	public String[] getParameterValues(String name)
	{
		return this.getDelegate().getParameterValues(name);
	}
	
	@Override
	public java.util.Map<String, String[]> getParameterMap()
	{
		return this.getDelegate().getParameterMap();
	}
	
	@Override
	public String getProtocol()
	{
		return this.getDelegate().getProtocol();
	}
	
	@Override
	public String getScheme()
	{
		return this.getDelegate().getScheme();
	}
	
	@Override
	public String getServerName()
	{
		return this.getDelegate().getServerName();
	}
	
	@Override
	public int getServerPort()
	{
		return this.getDelegate().getServerPort();
	}
	
	@Override
	public java.io.BufferedReader getReader() throws java.io.IOException
	{
		// Unlike getInputStream, the container's reader is returned without wrapping. Both calls
		// reach the same request, so the servlet rule that only one of them may be used per
		// request still applies.
		return this.getDelegate().getReader();
	}
	
	@Override
	public String getRemoteAddr()
	{
		return this.getDelegate().getRemoteAddr();
	}
	
	@Override
	public String getRemoteHost()
	{
		return this.getDelegate().getRemoteHost();
	}
	
	@Override
	public void setAttribute(String name, Object o)
	{
		this.getDelegate().setAttribute(name, o);
	}
	
	@Override
	public void removeAttribute(String name)
	{
		this.getDelegate().removeAttribute(name);
	}
	
	@Override
	public java.util.Locale getLocale()
	{
		return this.getDelegate().getLocale();
	}
	
	@Override
	public java.util.Enumeration<java.util.Locale> getLocales()
	{
		return this.getDelegate().getLocales();
	}
	
	@Override
	public boolean isSecure()
	{
		return this.getDelegate().isSecure();
	}
	
	@Override
	public internal.osp.servlet.RequestDispatcher getRequestDispatcher(String path)
	{
		// The container's dispatcher goes through the common RequestDispatcher.wrap, so callers
		// get the common dispatcher type.
		return internal.osp.servlet.RequestDispatcher.wrap(this.getDelegate().getRequestDispatcher(path));
	}
	
	@Override
	@Deprecated
	public String getRealPath(String path)
	{
		return this.getDelegate().getRealPath(path);
	}
	
	@Override
	public int getRemotePort()
	{
		return this.getDelegate().getRemotePort();
	}
	
	@Override
	public String getLocalName()
	{
		return this.getDelegate().getLocalName();
	}
	
	@Override
	public String getLocalAddr()
	{
		return this.getDelegate().getLocalAddr();
	}
	
	@Override
	public int getLocalPort()
	{
		return this.getDelegate().getLocalPort();
	}
	
	@Override
	public internal.osp.servlet.ServletContext getServletContext()
	{
		// The container's context goes through the common ServletContext.wrap, the same route
		// ServletConfigJavax takes.
		return internal.osp.servlet.ServletContext.wrap(this.getDelegate().getServletContext());
	}
	
	@Override
	public internal.osp.servlet.AsyncContext startAsync() throws IllegalStateException
	{
		// The container's IllegalStateException, for example when async is not supported for this
		// request, passes through unchanged.
		return internal.osp.servlet.AsyncContext.wrap(this.getDelegate().startAsync());
	}
	
	@Override
	public internal.osp.servlet.AsyncContext startAsync(internal.osp.servlet.ServletRequest servletRequest, internal.osp.servlet.ServletResponse servletResponse) throws IllegalStateException
	{
		// The container accepts only its own objects, so the pair is unwrapped first.
		return internal.osp.servlet.AsyncContext.wrap(this.getDelegate().startAsync(internal.osp.servlet.ServletRequest.unwrapForJavax(servletRequest), internal.osp.servlet.ServletResponse.unwrapForJavax(servletResponse)));
	}
	
	@Override
	public boolean isAsyncStarted()
	{
		return this.getDelegate().isAsyncStarted();
	}
	
	@Override
	public boolean isAsyncSupported()
	{
		return this.getDelegate().isAsyncSupported();
	}
	
	@Override
	public internal.osp.servlet.AsyncContext getAsyncContext()
	{
		return internal.osp.servlet.AsyncContext.wrap(this.getDelegate().getAsyncContext());
	}
	
	@Override
	public internal.osp.servlet.DispatcherType getDispatcherType()
	{
		// The container's enum constant is converted by DispatcherType.wrap, so callers compare
		// against the common constants.
		return internal.osp.servlet.DispatcherType.wrap(this.getDelegate().getDispatcherType());
	}
}
