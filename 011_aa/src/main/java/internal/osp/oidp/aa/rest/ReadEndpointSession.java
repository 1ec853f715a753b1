/*
 * Reads the state of one endpoint session with a GET and parses the response into
 * EndpointSessionData. The URI is built from the parent's constructRequest output, then the
 * session id as a path part, and then the session's hash data written into the URI and headers.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;

public class ReadEndpointSession
	extends EndpointSessionRequest<EndpointSessionData>
{
	/**
	 * constructor
	 */
	public ReadEndpointSession(NaafRestServer server, EndpointSession session)
	{
		super(server);

		m_session = session;
	}

	protected EndpointSession getSession()
	{
		return(m_session);
	}

	@Override
	protected void constructRequest(UriConstructor uriBuilder, HttpHeaders headers)
	{
		// The parent goes first, so its path parts come before the session id.
		super.constructRequest(uriBuilder, headers);

		uriBuilder.appendPathComponent(getSession().getSessionId());

		// The hash data may add both query items and headers, so both builders are passed.
		getSession().getHashData().toRequest(uriBuilder, headers);
	}

	@Override
	public EndpointSessionData issueRequest()
		throws HttpException, NaafRestException, IOException, JSONParseException
	{
		return(issueGet(new ObjectReaderContent<EndpointSessionData>(EndpointSessionData.class)));
	}

	//--------------------------------------------
	// Private

	private final EndpointSession m_session;
}
