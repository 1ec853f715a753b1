/*
 * Top-level handler for the cluster path, grouping the nodes, messages, sync and reset endpoints
 * in one HandlerMap and defaulting to JSON. resolveHandler wraps an endpoint looked up from that
 * map in a new EndpointWrapper on each call.
 */
package internal.osp.framework.system.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;

import java.util.Collection;

public class SystemClusterHandler extends OSPHandler
{
	private static final String PATH = "cluster";
	
	/**
	 * Media types the child endpoints pass to accept negotiation; JSON is listed first and is also
	 * this handler's default.
	 */
	public static final Collection<? extends MediaType> ACCEPTABLE_TYPES = 
		CollectionUtil.finalCollection(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML);
	
	/**
	 * @return preferred resource path for this handler
	 */
	public static String path()
	{
		return PATH;
	}

	/**
	 * Created once when the class loads and shared by every request; the four endpoints keep no
	 * instance fields, so sharing them carries no per-request state.
	 */
	private static final HandlerMap CLUSTER_ENDPOINTS = new HandlerMap(
		new NodesHandler(),
		new MessagesHandler(),
		new SyncHandler(),
		new ResetHandler()
	);
	
	/**
	 * Construct
	 */
	public SystemClusterHandler() throws CoreRequestException
	{
		super();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MediaType getDefaultContentType()
	{
		return MediaType.APPLICATION_JSON;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxVersion()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HasRequestHandler resolveHandler() throws CoreRequestException
	{
		return new EndpointWrapper(CLUSTER_ENDPOINTS.getEndpoint(1));
	}
}
