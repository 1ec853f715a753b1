/*
 * Reads the server's status with a GET and parses the JSON answer into a Status. constructRequest
 * supplies the path and issueGet sends the request on it.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.configuration.rest.Status;

import java.io.IOException;

/**
 * Reads the status of the server; used as the heartbeat of a server of the pool.
 */
public class GetStatus
	extends NaafRestRequest<Status>
{
	private static final String PATH_COMPONENT_STATUS = "status";

	public GetStatus(NaafRestServer server)
	{
		super(server);
	}

	@Override
	protected void constructRequest(UriConstructor uriBuilder, HttpHeaders headers)
	{
		// Only this one component is appended, after whatever base path the builder already holds,
		// so no endpoint id goes into this path.
		uriBuilder.appendPathComponent(PATH_COMPONENT_STATUS);
	}

	@Override
	public Status issueRequest()
		throws HttpException, NaafRestException, IOException, JSONParseException
	{
		return(issueGet(new ObjectReaderContent<Status>(Status.class)));
	}
}
