/*
 * Holds the identity of a login session (session id, user id and username), built from a logon
 * result or copied from another instance, and never changed after construction. It serialises to
 * JSON under "login_session_id" and attaches itself to outgoing REST calls as a request header.
 * Its text form lists the session and user identifiers but not the username.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;

public class LoginSessionId implements HasBuildString, HasToRequest
{
	/**
	 * JSON member name that Jackson uses for the session identifier returned by getLoginSessionId.
	 */
	private static final String NAME_LOGIN_SESSION_ID = "login_session_id";
	/**
	 * HTTP header name under which toRequest sends the session identifier.
	 */
	private static final String HEADER_LOGIN_SESSION_ID = "login-session-id";

	private final String m_loginSessionId;
	private final String m_userId;
	private final String m_username;

	public LoginSessionId(final DoLogonResult doLogon)
	{
		m_loginSessionId = doLogon.getLoginSessionId();
		m_userId = doLogon.getUserId();
		m_username = doLogon.getUsername();
	}

	/**
	 * Reads through the source's getters, so a subclass that overrides them supplies the copied
	 * values.
	 */
	public LoginSessionId(final LoginSessionId loginSessionId)
	{
		m_loginSessionId = loginSessionId.getLoginSessionId();
		m_userId = loginSessionId.getUserId();
		m_username = loginSessionId.getUsername();
	}

	@JsonProperty(NAME_LOGIN_SESSION_ID)
	public String getLoginSessionId()
	{
		return m_loginSessionId;
	}

	public String getUserId()
	{
		return m_userId;
	}

	public String getUsername()
	{
		return m_username;
	}

	/**
	 * Indicates whether this session is an admin session.
	 * @return <code>false</code> for a regular login session.
	 */
	public boolean isAdminSession()
	{
		return false;
	}

	@Override
	public void toRequest(UriConstructor uriConstructor, NaafRestRequest.HttpHeaders headers)
	{
		// Only a header is added; the URI constructor is left unchanged, so the session id never
		// appears in the path or query.
		headers.addHeader(HEADER_LOGIN_SESSION_ID, getLoginSessionId());
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int nesting)
	{
		// Children are printed one nesting level deeper than the class line; the username is not
		// included.
		StringUtil.toStringSimpleClass(sb, this, nesting);
		StringUtil.toString(sb, "Session identifier", getLoginSessionId(), nesting + 1);
		StringUtil.toString(sb, "User identifier", getUserId(), nesting + 1);

		return sb;
	}

	@Override
	public final String toString()
	{
		// Final, so subclasses change the text only by overriding buildString, which starts here
		// at nesting 0.
		return buildString(new StringBuilder(), 0).toString();
	}
}
