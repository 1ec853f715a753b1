package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.HasEndpointData;

import java.util.Collection;
import java.util.Collections;

/**
 * An endpoint session on the server. The secret hash data is built when the session is created
 * locally; the id is only known once the server has answered the create request. Every request
 * made on behalf of the endpoint carries the id as a header.
 */
public class EndpointSession implements HasBuildString, HasToRequest
{
	private static final String HEADER_ENDPOINT_SESSION_ID = "endpoint-session-id";

	private final EndpointSecretHash m_hashData;
	/**
	 * Volatile because the id may be set by the thread handling the create answer and read by
	 * other threads building requests. It is null until then.
	 */
	private volatile String m_sessionId;

	public EndpointSession(HasEndpointData endpoint, int saltBitLength, SaltSource saltSource)
	{
		m_hashData = new EndpointSecretHash(endpoint, saltBitLength, saltSource);
	}

	/**
	 * Names of the request headers written by {@link #toRequest}, masked in logs.
	 */
	public static Collection<? extends String> getSensitiveHeaderNames()
	{
		// Only the session id header. The salt and hash header names come from EndpointSecretHash.
		return Collections.singleton(HEADER_ENDPOINT_SESSION_ID);
	}

	public EndpointSecretHash getHashData()
	{
		return m_hashData;
	}

	public String getSessionId()
	{
		return m_sessionId;
	}

	public void setSessionId(String sessionId)
	{
		m_sessionId = sessionId;
	}

	@Override
	public void toRequest(UriConstructor uriConstructor, NaafRestRequest.HttpHeaders headers)
	{
		// Until setSessionId is called, the value passed here is null.
		headers.addHeader(HEADER_ENDPOINT_SESSION_ID, getSessionId());
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringUtil.toStringSimpleClass(sb, this, indent);
		// The session id is a credential, so only its presence is shown.
		StringUtil.toString(sb, "Have session identifier", StringUtil.isDefined(getSessionId()), indent + 1);
		return sb;
	}

	@Override
	public final String toString()
	{
		// Final so that every string form goes through buildString and keeps the session id
		// hidden.
		return buildString(new StringBuilder(), 0).toString();
	}
}
