/*
 * Card for a trusted WS-Federation identity provider that this server sends users to for login. To
 * start authentication, it builds a WSFedSSOProfile from the service, the session and the me
 * provider, and passes the TARGET parameter of the current thread's request to sendSSORequest.
 * isFederated looks up the WS-Fed protocol descriptor registered with the service and takes its
 * primary me SP. It then checks whether the session's principal holds a non-temporary identity
 * from a provider that this SP trusts.
 */
package internal.osp.oidp.service.wsfed.authentication.card;

import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.profile.WSFedSSOProfile;

public class WSFedIDPAuthenticationCard extends IDPAuthenticationCard
{

	public WSFedIDPAuthenticationCard(final NIDPAuthenticationService service,
			final MeProvider meService,
			final TrustedProvider trustedProvider,
			final CFGAuthCard cfgCard)
	{
		super(service, meService, trustedProvider, cfgCard);
	}

	/**
	 * Used by copy() so that each copy keeps the WS-Fed subtype and its overrides instead of
	 * becoming a plain base card.
	 */
	public WSFedIDPAuthenticationCard(final WSFedIDPAuthenticationCard source)
	{
		super(source);
	}
	
	@Override
	public IDPAuthenticationCard copy()
	{
		return new WSFedIDPAuthenticationCard(this);
	}

	@Override
	public String getProtocolId()
	{
		return WSFedProtocol.getProtocolId();
	}

	@Override
	public String getUse()
	{
		return "IDPInitiatedLoginToIDP";
	}

	@Override
	public void sendAuthnRequest(final NIDPSession session) throws Exception
	{
		// TARGET is read from the request bound to the current thread, so this must run on a
		// request thread where OSPRequestContext is set. If the parameter is absent, the servlet
		// API returns null.
		new WSFedSSOProfile(getService(), session, getMeProvider())
            .sendSSORequest(this, OSPRequestContext.getThreadLocal().getRequest().getParameter("TARGET"));
	}

	@Override
	public boolean sendRequestToIDP(final NIDPSession session,
			final NIDPSessionData sessionData,
			final AuthenticationContract contract) throws Exception
	{
		// sessionData and contract are not consulted. An exception from the send propagates to the
		// caller, so true is only reached after the request was sent.
		sendAuthnRequest(session);
		return true;
	}

	@Override
	protected WSFedProtocol getMeDescriptor()
	{
		// The cast expects the descriptor registered under the WS-Fed protocol id to be a
		// WSFedProtocol; any other type throws ClassCastException.
		return (WSFedProtocol)getService().getDescriptor(WSFedProtocol.getProtocolId());
	}

	public String getTokenType() {
		return "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";
	}

	@Override
	public boolean isProxyable(final AuthnRequest authnRequest)
	{
		return isProxyableReference(authnRequest);
	}

	/**
	 * Defines whether this card is temporary
	 * @return true if temporary, false otherwise
	 */
	@Override
	public boolean isTemporary()
	{
		return false;
	}

	@Override
	public boolean isFederated(final NIDPSession session)
	{
		final NIDPPrincipal principal = session.getPrincipal();
		if (principal == null)
		{
			return false;
		}
		
		// Ensure at least one of the identities is not temporary
		// for the currently configured me service.
		
		final MeProvider asset = getMeDescriptor().getPrimaryMeSP();
		// Returns on the first identity that is both from a provider trusted by the primary me SP
		// and not temporary. Identities that fail either test are skipped, and an empty identity
		// list gives false.
		for (final NIDPIdentity identity : principal.getIdentities())
		{
			if (asset.getTrustedProvider(identity.getProvider()) != null)
			{
				if (!identity.isTemporary())
				{
					return true;
				}
			}
		}		
		return false;
	}

}
