/*
 * Registers endpoint metadata for an administrator deleting another user's SAML2 persistent
 * identifiers, and routes the endpoint's action to the inherited performDelete, which the base
 * class's handle runs and then serializes.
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
 * DELETE /deletetheirpersistentids
 *
 */
public class DeleteTheirPersistentIds
	extends TheirPersistentIdsBase
{
	public static EndpointData		getEndpointData() {
		return ENDPOINT_DATA;
	}
	/**
	 * Accepts DELETE only, is limited to administrators, and is audited as an account
	 * modification; audit records carry the event name DeleteUsersPersistentIds rather than the
	 * class name.
	 */
	private final static EndpointData		ENDPOINT_DATA = new EndpointData(
		new EndpointDataSpecifier()
			.setName("deletetheirpersistentids")
			.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
			.setEventName("DeleteUsersPersistentIds")
			.setEventDescription("Remove SAML2 persistent identifiers for the targeted principal.")
			.setRequiredAuthorization(HasRequiredAuthorization.ADMINISTRATORS)
			.setAllowedMethods(HttpUtil.HttpMethod.DELETE)
		);

	@Override
	protected InstanceDataHandlerBase.Response		performAction(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException
	{
		// The administrator's own session is passed unchanged, and choosing the target user is
		// left to performDelete.
		return performDelete(service, userSession);
	}
}
