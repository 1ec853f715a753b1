/*
 * Reads one endpoint by id with a GET to endpoints/{id} and parses the response into Endpoint. No
 * headers or endpoint session data are added, and the base class adds the txn query item when a
 * tracking id is set.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.Endpoint;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;

public class ReadEndpointInfo
	extends NaafRestRequest<Endpoint>
{
	/**
	 * constructor
	 */
	public ReadEndpointInfo(NaafRestServer server, String endpointId)
	{
		super(server);
		m_endpointId = endpointId;
	}

	/**
	 * It is protected, so a subclass can supply the id in another way.
	 */
	protected String getEndpointId()
	{
		return m_endpointId;
	}

	@Override
	protected void constructRequest(UriConstructor uriBuilder, HttpHeaders headers)
	{
		// An id of "abc" gives the path endpoints/abc, placed after the base URI from the server's
		// URI factory.
		uriBuilder.appendPathComponent(ENDPOINTS_PATH_COMPONENT).appendPathComponent(getEndpointId());
	}

	@Override
	public Endpoint issueRequest()
		throws HttpException, NaafRestException, IOException, JSONParseException
	{
		return(issueGet(new ObjectReaderContent<Endpoint>(Endpoint.class)));
	}

	//--------------------------------------------
	// Private

	private static final String ENDPOINTS_PATH_COMPONENT = "endpoints";

	private final String m_endpointId;
}
