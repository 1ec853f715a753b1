/*
 * Builds the SAML2 authentication request this server sends to another identity provider while
 * proxying a request it received from a provider. The public constructor fills every part of the
 * outgoing request from an IDP authentication card and the received AuthnRequest: name ID policy,
 * requested context, passive and force flags, scoping, endpoint and bindings. The factory instead
 * rebuilds an instance from a parsed XML element through the private constructor. Proxy values
 * carried by the received request take precedence over the card's own scoping policy.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAML2IDPAccessPolicy;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;

public class SAML2AuthnProxyRequest extends SAML2AuthnRequest {

    /**
     * Returns an anonymous factory that captures the binding, so every element it parses becomes a
     * proxy request bound to that binding and to the given provider, service and properties.
     */
    public static XMLBaseFactory<SAML2AuthnProxyRequest> getFactory(
	    MeProvider mep, String binding,
	    NIDPAuthenticationService service, Properties securityProperties) {
	final String finalBinding = binding;
	return new SAML2AuthnRequestFactory<SAML2AuthnProxyRequest>(mep,
		service, securityProperties) {
	    @Override
	    public SAML2AuthnProxyRequest newInstance(Element e) {
		return new SAML2AuthnProxyRequest(e, getMeProvider(),
			finalBinding, getService(), getSecurityProperties());
	    }
	};
    }

    /**
     * Create a new SAML2 proxied request.
     */
    public SAML2AuthnProxyRequest(SAML2IDPAuthenticationCard idpCard,
	    AuthnRequest providerRequest, MeProvider selfProvider,
	    boolean passiveRequest, boolean relyFederationLogin, NIDPAuthenticationService service,
	    Properties securityProperties) {
	super(selfProvider, (SAML2TrustedProvider) idpCard.getTrustedProvider(),
		"proxy", idpCard.getBinding(), service,
		securityProperties);
	// Start with an unspecified name ID format that allows creation;
	// the card's settings may replace it below.
	setNameIDPolicy(new SAML2NameIDPolicy("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", null));
	getNameIDPolicy().setAllowCreate(true);

	// The target ID prefers the card's affiliation ID over its provider ID, while the affiliation
	// ID falls back to this server's own ID; with no affiliation set, the target is the card's
	// provider and the affiliation is this server.
	String providerID = idpCard.getAffiliationID();
	if (providerID == null)
	    providerID = idpCard.getProviderID();
	String affiliationID = idpCard.getAffiliationID();
	if (affiliationID == null)
	    affiliationID = selfProvider.getProviderID();
	// Try to load policy for more information for the request.
	SAML2IDPAccessPolicy theIDPPolicy = (SAML2IDPAccessPolicy)getProvider().getAccessPointPolicy(providerID);
	// Used in NameIDPolicy of AuthnRequest.
	setAffiliationID(idpCard.getAffiliationID());
	String idp = idpCard.getNameIDFormat();
	// The unspecified policy set above is replaced when the card names a format or a target ID was
	// found; a missing format still falls back to unspecified, now paired with the affiliation ID.
	if (idp != null || providerID != null) {
	    if (idp == null)
		idp = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
	    setNameIDPolicy(new SAML2NameIDPolicy(idp, affiliationID));
	    // Set AllowCreate value.
	    getNameIDPolicy().setAllowCreate(relyFederationLogin ? 
		    idpCard.getFederateFromLogin() :
			true);
	}
	// Set up requested context.
	setAuthnContext(idpCard.getProxiedRequestContext(providerRequest));
	setIsPassive(passiveRequest);
	// ForceAuthn is copied from the received request, so a forced login asked of this server is
	// also forced at the next provider.
	setForceAuthn(providerRequest.isForceAuthn());
	/*
	 * Get any proxy values from the providerRequest.
	 */
	int proxyCount = providerRequest.getProxyCount();
	Collection<? extends String> proxies = providerRequest.getProxyIDPs();
	// The card's scoping policy applies only when the received request carried neither proxy IDs
	// nor a positive proxy count.
	if (CollectionUtil.isEmpty(proxies) && proxyCount <= 0) {
	    // If no proxies, then just access the original IDP.
	    setScopingByPolicy(idpCard);
	} else {
	    // If there are proxies, construct a proxy element.
	    SAML2Scoping proxy = new SAML2Scoping();
	    // Forwarding uses up one proxy step, so a received count of 3 goes out as 2, and 1 goes
	    // out as 0; a zero or negative count sets no count.
	    if (proxyCount > 0)
		proxy.setProxyCount(proxyCount - 1);
	    // Checked again because the outer branch is also reached with a positive count and no
	    // proxy IDs.
	    if (proxies != null && proxies.size() > 0) {
		SAML2IDPList idpList = new SAML2IDPList();
		for (String idpProviderID : proxies)
		    idpList.setIDPListItem(idpProviderID);
		proxy.setIDPList(idpList);
	    }
	    setScoping(proxy);
	}
	// Set the endpoint.
	setEndpoint(idpCard.getBindingEndpoint());
	setBinding(idpCard.getBinding());
	// The protocol binding, which is the binding asked for the response, comes from the card's
	// response profile, not from the request binding set above.
	setProtocolBinding(idpCard.getResponseProfile());
    }

    /**
     * Reached only through the factory, to rebuild a request from received XML.
     */
    private SAML2AuthnProxyRequest(Element e, MeProvider selfProvider,
	    String binding, NIDPAuthenticationService service,
	    Properties securityProperties) {
	super(e, selfProvider, binding, service, securityProperties);
    }

}
