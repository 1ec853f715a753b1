/*
 * Adds the HTTP view to the plain javax request adapter. It reuses the request the superclass
 * stores and narrows getDelegate to the HTTP type, so every HTTP call reads from that one
 * container request. Headers, paths and user data pass through unchanged, while cookies, sessions
 * and parts go through their common wrap helpers. authenticate, login, logout and the part calls
 * are the ones that can raise a container ServletException.
 */
package internal.osp.servlet.javax;

/**
 * Presents a javax.servlet HTTP request as a common HTTP request. Container ServletExceptions are
 * rethrown as internal ones with the original as cause.
 */
public class HttpServletRequestJavax extends ServletRequestJavax implements internal.osp.servlet.http.HttpServletRequest
{
	public static internal.osp.servlet.http.HttpServletRequest wrap(javax.servlet.http.HttpServletRequest delegate)
	{
		if (delegate != null)
			return new HttpServletRequestJavax(delegate);
		else
			return null;
	}
	
	private HttpServletRequestJavax(javax.servlet.http.HttpServletRequest delegate)
	{
		// The superclass stores the request; only this constructor feeds it, and wrap accepts only
		// an HTTP request, so the cast in getDelegate holds.
		super(delegate);
	}
	
	@Override
	public javax.servlet.http.HttpServletRequest getDelegate()
	{
		return (javax.servlet.http.HttpServletRequest)super.getDelegate();
	}
	
	@Override
	public String getAuthType()
	{
		return this.getDelegate().getAuthType();
	}
	
	@Override
	public internal.osp.servlet.http.Cookie[] getCookies()
	{
		// The container returns null when the request carries no cookies; the array is handed to
		// the common Cookie.wrap as is.
		return internal.osp.servlet.http.Cookie.wrap(this.getDelegate().getCookies());
	}
	
	@Override
	public long getDateHeader(String name)
	{
		// -1 when the header is absent; under the standard, a value that is not a date makes the
		// container throw IllegalArgumentException.
		return this.getDelegate().getDateHeader(name);
	}
	
	@Override
	public String getHeader(String name)
	{
		return this.getDelegate().getHeader(name);
	}
	
	@Override
	public java.util.Enumeration<String> getHeaders(String name)
	{
		return this.getDelegate().getHeaders(name);
	}
	
	@Override
	public java.util.Enumeration<String> getHeaderNames()
	{
		return this.getDelegate().getHeaderNames();
	}
	
	@Override
	public int getIntHeader(String name)
	{
		// -1 when the header is absent; a non-integer value throws NumberFormatException.
		return this.getDelegate().getIntHeader(name);
	}
	
	@Override
	public String getMethod()
	{
		return this.getDelegate().getMethod();
	}
	
	@Override
	public String getPathInfo()
	{
		return this.getDelegate().getPathInfo();
	}
	
	@Override
	public String getPathTranslated()
	{
		return this.getDelegate().getPathTranslated();
	}
	
	@Override
	public String getContextPath()
	{
		return this.getDelegate().getContextPath();
	}
	
	@Override
	public String getQueryString()
	{
		return this.getDelegate().getQueryString();
	}
	
	@Override
	public String getRemoteUser()
	{
		return this.getDelegate().getRemoteUser();
	}
	
	@Override
	public boolean isUserInRole(String role)
	{
		return this.getDelegate().isUserInRole(role);
	}
	
	@Override
	public java.security.Principal getUserPrincipal()
	{
		return this.getDelegate().getUserPrincipal();
	}
	
	@Override
	public String getRequestedSessionId()
	{
		return this.getDelegate().getRequestedSessionId();
	}
	
	@Override
	public String getRequestURI()
	{
		return this.getDelegate().getRequestURI();
	}
	
	@Override
	public StringBuffer getRequestURL()
	{
		// Under the standard this is a new StringBuffer on each call, so callers may append to it
		// without touching the request.
		return this.getDelegate().getRequestURL();
	}
	
	@Override
	public String getServletPath()
	{
		return this.getDelegate().getServletPath();
	}
	
	@Override
	public internal.osp.servlet.http.HttpSession getSession(boolean create)
	{
		// With create false the container returns null when there is no session; with true it
		// makes one.
		return internal.osp.servlet.http.HttpSession.wrap(this.getDelegate().getSession(create));
	}
	
	@Override
	public internal.osp.servlet.http.HttpSession getSession()
	{
		return internal.osp.servlet.http.HttpSession.wrap(this.getDelegate().getSession());
	}
	
	@Override
	public boolean isRequestedSessionIdValid()
	{
		return this.getDelegate().isRequestedSessionIdValid();
	}
	
	@Override
	public boolean isRequestedSessionIdFromCookie()
	{
		return this.getDelegate().isRequestedSessionIdFromCookie();
	}
	
	@Override
	public boolean isRequestedSessionIdFromURL()
	{
		return this.getDelegate().isRequestedSessionIdFromURL();
	}
	
	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl()
	{
		return this.getDelegate().isRequestedSessionIdFromUrl();
	}
	
	@Override
	public boolean authenticate(internal.osp.servlet.http.HttpServletResponse response) throws java.io.IOException, internal.osp.servlet.ServletException
	{
		try
		{
			// The unwrapped response must be a javax HTTP response, or the cast throws
			// ClassCastException.
			return this.getDelegate().authenticate((javax.servlet.http.HttpServletResponse)internal.osp.servlet.ServletResponse.unwrapForJavax(response));
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
	
	@Override
	public void login(String username, String password) throws internal.osp.servlet.ServletException
	{
		try
		{
			// Fails with a container ServletException when login is not configured, a user is
			// already logged in, or the credentials are rejected; that exception arrives here
			// converted.
			this.getDelegate().login(username, password);
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
	
	@Override
	public void logout() throws internal.osp.servlet.ServletException
	{
		try
		{
			this.getDelegate().logout();
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
	
	@Override
	public java.util.Collection<internal.osp.servlet.http.Part> getParts() throws java.io.IOException, internal.osp.servlet.ServletException
	{
		try
		{
			// Builds a fresh list with one wrapped part per container part, in the container's
			// order. An upload with no parts gives an empty list, and changes to the list do not
			// reach the container.
			java.util.Collection<internal.osp.servlet.http.Part> r_parts = new java.util.ArrayList<>();
			for (javax.servlet.http.Part r_part : this.getDelegate().getParts())
				r_parts.add(internal.osp.servlet.http.Part.wrap(r_part));
			return r_parts;
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
	
	@Override
	public internal.osp.servlet.http.Part getPart(String name) throws java.io.IOException, internal.osp.servlet.ServletException
	{
		try
		{
			return internal.osp.servlet.http.Part.wrap(this.getDelegate().getPart(name));
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
}
