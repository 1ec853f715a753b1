/*
 * Serves an administrator-restricted endpoint, accepting GET or PUT, that asks each tenant with a
 * cluster channel to request an update from the other members. It first scans the tenants and
 * fails with 503 when none has a channel handle, then walks them again calling
 * requestClusterUpdate on each that does, and finally replies with no content.
 */
package internal.osp.framework.system.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

public class SyncHandler extends RequestEndpointImpl
{
	private static final String NAME = "sync"; 

	private static final EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().setName(NAME)
			.setTaxonomy(XdasTaxonomy.XDAS_AE_CONFUPDATE).setEventName("RequestClusterSync")
			.setEventDescription("Request synchronization from other cluster members")
			.setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS).setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT));
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle() throws CoreRequestException
	{
		try
		{
			// Is inter-node cluster messaging enabled?
			{
				// With no tenants at all the flag stays false, so an empty tenant set also yields
				// the 503.
				boolean isClustered = false;
				
				for (OSPTenant tenant : OSPContext.getOSPContext().getTenants())
					if (tenant.getClusterChannelHandle() != null)
					{
						isClustered = true;
						break;
					}
				
				if (!isClustered)
					throw new CoreRequestException("Inter-node cluster messaging is not configured", XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503);
			}
			
			// Okay, tell all tenants to request an update
			for (OSPTenant tenant : OSPContext.getOSPContext().getTenants())
				if (tenant.getClusterChannelHandle() != null)
					tenant.requestClusterUpdate();

			UIResponder.noContentResponse();
		}
		catch (CoreRequestException e)
		{
			// Rethrown unchanged so the 503 raised above keeps its outcome and status instead of
			// being wrapped by the generic catch.
			throw e;
		}
		catch (Throwable th)
		{
			throw new CoreRequestException("Unexpected error handling request for cluster sync", th);
		}
	}
}
