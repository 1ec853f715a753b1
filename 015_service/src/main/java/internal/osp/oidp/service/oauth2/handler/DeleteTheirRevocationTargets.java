/*
 * Handles a DELETE request that removes OAuth2 revocation target data of a targeted principal,
 * with the target and the deletion handled by inherited code.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Delete the targeted principal's OAuth2 RevocationTargets instance.
 *
 */
class DeleteTheirRevocationTargets 
						extends TheirRevocationTargetsHandler {
		
	/**
	 * Built once and shared: only DELETE is allowed and the caller must be an administrator, since
	 * another principal's data is removed; audited as account modification.
	 */
	private static final EndpointData ENDPOINT_DATA = new EndpointData(
			new EndpointDataSpecifier()
				.setName("deletetheirrevocationtargets")
				.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
				.setEventName("DeleteTheirRevocationTargets")
				.setEventDescription("Remove OAuth2 revocation target "
						+ "data for the targeted principal.")
				.setRequiredAuthorization(
						HasRequiredAuthorization.ADMINISTRATORS)
				.setAllowedMethods(
						HttpUtil.HttpMethod.DELETE));
	
	/*
	 * Constructor.
	 */
	DeleteTheirRevocationTargets() {}
	
	/**
	 * No logic of its own; the inherited performDelete decides what is removed.
	 */
	@Override
	protected InstanceDataHandlerBase.Response performAction(OAuth2HandlerContext context) throws HandlerException {
		return performDelete(context);
	}

	/**
	 * Fixed profile name, independent of the context.
	 */
	@Override
	protected String getProfileName(OAuth2RequestContext context) {
		return "Delete Their Revocation Targets";
	}
	/**
	 * The same static instance is returned for every context.
	 */
	@Override
	EndpointData getEndpointData(OAuth2RequestContext context) {
		return ENDPOINT_DATA;
	}

}
