package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;

/**
 * Base class for all logon rest requests.
 * @param <T> The type of the result of this rest request.
 */
abstract class LogonRequest<T extends LogonSession> extends NaafRestRequest<T>
{
	/**
	 * The logon path component.
	 */
	private static final String PATH_COMPONENT_LOGIN = "logon";

	/**
	 * Constructs a logon request.
	 * @param server The server to make this request on.
	 */
	protected LogonRequest(NaafRestServer server)
	{
		// Passes the server on unchanged; subclasses add their own path parts after "logon".
		super(server);
	}

	/**
	 * Inherited.
	 */
	@Override
	protected void constructRequest(final UriConstructor uriConstructor, final HttpHeaders headers) throws NaafRestException, HttpException, IOException
	{
		// Subclasses call this first so that "logon" is the first path component they add.
		uriConstructor.appendPathComponent(PATH_COMPONENT_LOGIN);
	}
}
