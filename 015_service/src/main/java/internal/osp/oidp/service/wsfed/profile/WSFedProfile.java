/*
 * Base class for WS-Federation profiles, typed by the request class each subclass handles. It
 * keeps the local provider and the WS-Fed protocol descriptor, which is looked up once from the
 * service at construction. The role follows from the provider's type: a WSFedMeIdentityProvider
 * means the IDP side. send redirects the browser to the request's destination URL.
 */
package internal.osp.oidp.service.wsfed.profile;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.profile.ProtocolProfile;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.protocol.WSFedRequest;
import internal.osp.oidp.service.wsfed.provider.WSFedMeIdentityProvider;

public abstract class WSFedProfile<R extends WSFedRequest> extends ProtocolProfile
{
    private final MeProvider m_Me;
    private final WSFedProtocol m_MeDescriptor;

    public WSFedProfile(final NIDPAuthenticationService service, final NIDPSession session,
            final MeProvider meProvider)
    {
        super(service, session);
        m_Me = meProvider;
        // Looked up once per profile; the cast throws ClassCastException if the descriptor
        // registered under the WS-Fed ID is of another type.
        m_MeDescriptor = (WSFedProtocol)getService().getDescriptor(WSFedProtocol.getProtocolId());
    }

    protected MeProvider getMeProvider()
    {
        return m_Me;
    }

    protected WSFedProtocol getProtocol()
    {
        return m_MeDescriptor;
    }

    protected TrustedProvider getTrustedProvider(String providerId)
    {
        return getMeProvider().getTrustedProvider(providerId);
    }

    public abstract void processRequest(R request) throws CoreRequestException;

    protected boolean isIDP()
    {
        // Any other MeProvider, or a null one, counts as the non-IDP side, since instanceof is
        // false for null.
        return getMeProvider() instanceof WSFedMeIdentityProvider;
    }

    /**
     * Redirects to the destination of the message.
     */
    protected void send(WSFedRequest request) throws Exception
    {
        if (getService().getLogging().isLoggableTrace())
            getService()
                    .getLogging()
                    .logTrace("Sending a WSFed Message to URL: " + request.getDestinationUrl());

        redirect(request.getDestinationUrl());
    }
}
