package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.aa.NaafRestServer;

/**
 * Base class for the requests on the endpoint sessions of the configured endpoint: the path is
 * endpoints/{endpoint id}/sessions, and subclasses append their own components after it.
 */
public abstract class EndpointSessionRequest<T>
	extends NaafRestRequest<T>
{
	private static final String PATH_COMPONENT_ENDPOINTS = "endpoints";
	private static final String PATH_COMPONENT_SESSIONS = "sessions";

	protected EndpointSessionRequest(NaafRestServer server)
	{
		super(server);
	}

	@Override
	protected void constructRequest(UriConstructor uriBuilder, HttpHeaders headers)
	{
		// Appended in this order after the server's base URL, so a base ending in /api/v1 with
		// endpoint EP-1 gives /api/v1/endpoints/EP-1/sessions.
		uriBuilder.appendPathComponent(PATH_COMPONENT_ENDPOINTS)
			.appendPathComponent(getServer().getEndpointId())
			.appendPathComponent(PATH_COMPONENT_SESSIONS);
	}
}
