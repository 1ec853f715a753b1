/*
 * Registers endpoint metadata for reading the caller's own SAML 2.0 persistent identifiers, and
 * routes the endpoint's action to the inherited performGet, whose Response the base class's handle
 * writes as JSON or XML.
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
 * GET /getmypersistentids
 *
 */
public class GetMyPersistentIds
	extends MyPersistentIdsBase
{
	public static EndpointData		getEndpointData() {
		return ENDPOINT_DATA;
	}
	/**
	 * Accepts GET only, requires just an authenticated caller rather than an administrator, and
	 * audits each call as an account query, not a modification.
	 */
	private final static EndpointData		ENDPOINT_DATA = new EndpointData(
		new EndpointDataSpecifier()
			.setName("getmypersistentids")
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
			.setEventName("GetMyPersistentIds")
			.setEventDescription("Get SAML 2.0 persistent identifiers for the authenticated principal.")
			.setRequiredAuthorization(HasRequiredAuthorization.AUTHENTICATION)
			.setAllowedMethods(HttpUtil.HttpMethod.GET)
		);

	@Override
	protected InstanceDataHandlerBase.Response		performAction(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException
	{
		// The session is passed through unchanged, and resolving whose identifiers are read is
		// left to performGet.
		return performGet(service, userSession);
	}
}
