/*
 * Serves an administrator-restricted endpoint, accepting GET or PUT, that asks the
 * ClusterMessagingManager singleton to reset its housekeeping data and then answers with an empty
 * no-content response.
 */
package internal.osp.framework.system.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.UIResponder;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

public class ResetHandler extends RequestEndpointImpl
{
	private static final String NAME = "reset"; 

	/**
	 * Audited as a data modification, unlike the read-only nodes and messages endpoints.
	 */
	private static final EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().setName(NAME)
			.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_DATA_ITEM_CONTENTS).setEventName("ResetClusterData")
			.setEventDescription("Reset current data about cluster messages and known members")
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
			ClusterMessagingManager.getInstance().resetHousekeeping();
			// Sent only after the reset returns normally; a failure skips it and goes to the
			// catch.
			UIResponder.noContentResponse();
		}
		catch (Throwable th)
		{
			// Every throwable, a CoreRequestException included, is wrapped here rather than
			// rethrown as is.
			throw new CoreRequestException("Unexpected error handling reset request for cluster data", th);
		}
	}
}
