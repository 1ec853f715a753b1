/*
 * Handles a DELETE request that removes OAuth2 user answer data of the authenticated principal,
 * with the deletion done by the inherited performDelete.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
 * Delete the requesting principal's OAuth2 UserAnswers instance.
 *
 */
class DeleteMyUserAnswers extends MyUserAnswersBase {
	
	/**
	 * Built once and shared: only DELETE is allowed, any authenticated principal may call, and the
	 * audit taxonomy marks it as an account modification.
	 */
	private static final EndpointData ENDPOINT_DATA = new EndpointData(
			new EndpointDataSpecifier()
				.setName("deletemyuseranswers")
				.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
				.setEventName("DeleteMyUserAnswers")
				.setEventDescription("Remove OAuth2 user answer "
						+ "data for the authenticated principal.")
				.setRequiredAuthorization(
						HasRequiredAuthorization.AUTHENTICATION)
				.setAllowedMethods(
						HttpUtil.HttpMethod.DELETE));
	
	/*
	 * Constructor.
	 */
	DeleteMyUserAnswers() {}	
	
	/**
	 * No logic of its own; the inherited performDelete decides what is removed and returns the
	 * response.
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
		return "Delete My User Answers";
	}
	/**
	 * The same static instance is returned for every context.
	 */
	@Override
	EndpointData getEndpointData(OAuth2RequestContext context) {
		return ENDPOINT_DATA;
	}

}
