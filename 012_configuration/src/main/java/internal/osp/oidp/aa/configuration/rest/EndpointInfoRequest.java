/*
 * Fetches one endpoint's details with a GET to the endpoints collection path extended by the
 * endpoint's identifier, and decodes the JSON reply into Endpoint. Connection settings come from
 * AafRequestBase. Error replies are handed to NaafRestException's factory.
 */
package internal.osp.oidp.aa.configuration.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.osp.common.net.content.ObjectReaderContent;

import java.io.IOException;

/**
 * A request to retrieve the details for an existing endpoint.
 */
public class EndpointInfoRequest
extends AafRequestBase
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final String m_endpointId;


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public EndpointInfoRequest( String baseUrl, String id )
	{
		super( baseUrl );
		m_endpointId = id;
	}


	/**
	 * Protected so subclasses can read the identifier when building their own requests.
	 */
	protected String getEndpointId()
	{
		return m_endpointId;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Operations
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Endpoint issueRequest()
	throws IOException, HttpException, NaafRestException
	{
		GenericURI uri = new GenericURI( getBaseUrl() );
		uri.appendPath( AafRequestBase.ENDPOINTS_PATH );
		// The identifier is appended after ENDPOINTS_PATH, so the GET targets that one endpoint
		// rather than the collection that CreateEndpointRequest posts to.
		uri.appendPathComponent( getEndpointId() );

		// GET the endpoint details from the API
		JsonRequest<Endpoint, NaafRestException> request
			= new JsonRequest<Endpoint, NaafRestException>( HttpUtil.HttpMethod.GET, uri.toString(), new ObjectReaderContent( Endpoint.class ),
															NaafRestException.getFactory(), getSslSocketFactory(),
															(isIgnoreCertSubject() ? AafRequestBase.IGNORE_SUBJECT : null) );

		// Must come before issue so the shared AafRequestBase settings apply to this call.
		configureRequest( request );
		return request.issue();
	}
}
