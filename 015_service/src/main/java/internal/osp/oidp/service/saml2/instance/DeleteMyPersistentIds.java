/*
 * Registers endpoint metadata for deleting the caller's own SAML 2.0 persistent identifiers, and
 * routes the endpoint's action to the inherited performDelete, which the base class's handle runs
 * and then serializes.
 */
package internal.osp.oidp.service.saml2.instance;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.NIDPSession;

/**
 *
 * DELETE /deletemypersistentids
 *
 */
public class DeleteMyPersistentIds
	extends MyPersistentIdsBase
{
	public static EndpointData		getEndpointData() {
		return ENDPOINT_DATA;
	}
	/**
	 * Accepts DELETE only, requires just an authenticated caller rather than an administrator, and
	 * audits each call as an account modification under the DeleteMyPersistentIds event.
	 */
	private final static EndpointData		ENDPOINT_DATA = new EndpointData(
		new EndpointDataSpecifier()
			.setName("deletemypersistentids")
			.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
			.setEventName("DeleteMyPersistentIds")
			.setEventDescription("Remove SAML 2.0 persistent identifiers for the authenticated principal.")
			.setRequiredAuthorization(HasRequiredAuthorization.AUTHENTICATION)
			.setAllowedMethods(HttpUtil.HttpMethod.DELETE)
		);

	@Override
	protected InstanceDataHandlerBase.Response		performAction(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException
	{
		// The request's session is passed through unchanged, and resolving the user is left to
		// performDelete.
		return performDelete(service, userSession);
	}
}
