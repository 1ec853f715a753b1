/*
 * Handles a DELETE request that removes OAuth2 user answer data of a targeted principal, with the
 * target and deletion handled by inherited code.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Delete the targeted principal's OAuth2 UserAnswers instance.
 *
 */
class DeleteTheirUserAnswers extends TheirUserAnswersBase {
	
	/**
	 * Built once and shared: only DELETE is allowed and only administrators may call, since
	 * another principal's data is removed; audited as account modification.
	 */
	private static final EndpointData ENDPOINT_DATA = new EndpointData(
			new EndpointDataSpecifier()
				.setName("deletetheiruseranswers")
				.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
				.setEventName("DeleteTheirUserAnswers")
				.setEventDescription("Remove OAuth2 user answer "
						+ "data for the targeted principal.")
				.setRequiredAuthorization(
						HasRequiredAuthorization.ADMINISTRATORS)
				.setAllowedMethods(
						HttpUtil.HttpMethod.DELETE));
	
	/*
	 * Constructor.
	 */
	DeleteTheirUserAnswers() {}
	
	/**
	 * No logic of its own; the inherited performDelete decides what is removed.
	 */
	@Override
	protected InstanceDataHandlerBase.Response performAction(OAuth2HandlerContext context) throws HandlerException {
		return performDelete(context);
	}

	/**
	 * Fixed profile name, whatever the context.
	 */
	@Override
	protected String getProfileName(OAuth2RequestContext context) {
		return "Delete Their User Answers";
	}
	/**
	 * The same static instance is returned for every context.
	 */
	@Override
	EndpointData getEndpointData(OAuth2RequestContext context) {
		return ENDPOINT_DATA;
	}

}
