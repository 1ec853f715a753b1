/*
 * Registers endpoint metadata for an administrator reading another user's SAML 2.0 persistent
 * identifiers, and routes the endpoint's action to the inherited performGet, whose Response the
 * base class's handle writes as JSON or XML.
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
 * GET /gettheirpersistentids
 *
 */
public class GetTheirPersistentIds
	extends TheirPersistentIdsBase
{
	public static EndpointData		getEndpointData() {
		return ENDPOINT_DATA;
	}
	/**
	 * Accepts GET only, is limited to administrators, and is audited as an account query; audit
	 * records carry the event name GetUsersPersistentIds rather than the class name.
	 */
	private final static EndpointData		ENDPOINT_DATA = new EndpointData(
		new EndpointDataSpecifier()
			.setName("gettheirpersistentids")
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
			.setEventName("GetUsersPersistentIds")
			.setEventDescription("Get SAML 2.0 user persistent identifiers data for the targeted principal.")
			.setRequiredAuthorization(HasRequiredAuthorization.ADMINISTRATORS)
			.setAllowedMethods(HttpUtil.HttpMethod.GET)
		);

	@Override
	protected InstanceDataHandlerBase.Response		performAction(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException
	{
		// The administrator's session is passed unchanged, and selecting the target user is left
		// to performGet.
		return performGet(service, userSession);
	}
}
