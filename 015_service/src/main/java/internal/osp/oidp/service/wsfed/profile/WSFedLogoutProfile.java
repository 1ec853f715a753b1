/*
 * Handles WS-Federation sign-out for both the identity and the service provider role. sendRequest
 * looks up the trusted provider and redirects the browser with a new logout request.
 * processRequest rebuilds the request from the HTTP parameters and, on the IDP side, picks a
 * trusted provider from the reply host. It then hands the request to the shared LogoutProfile when
 * the session is authenticated and not already logging out, treats it as a logout response when
 * there is no reply, and otherwise redirects to the reply URL. That redirect happens only when
 * isProviderReplyURL finds a WS-Fed provider endpoint whose host equals the reply host.
 */
package internal.osp.oidp.service.wsfed.profile;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.profile.LogoutProfile;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.wsfed.protocol.WSFedLogoutRequest;
import internal.osp.oidp.service.wsfed.protocol.WSFedRequest;
import internal.osp.oidp.service.wsfed.provider.WSFedDescriptor;

import java.util.Collection;

public class WSFedLogoutProfile extends WSFedProfile<WSFedLogoutRequest>
{
    public WSFedLogoutProfile(NIDPAuthenticationService service, NIDPSession session,
            MeProvider meProvider) throws Exception
    {
        super(service, session, meProvider);
    }

    public void sendRequest(String entityId) throws Exception
    {
        // The provider may be null for an unknown entity ID; the trace then prints "null", and the
        // request is still built and sent.
        TrustedProvider trustedProvider = getTrustedProvider(entityId);

        if (getService().getLogging().isLoggableTrace())
            getService().getLogging()
                    .logTrace(
                            "Sending a logout request to provider "
                                    + (null != trustedProvider ? trustedProvider.getClass()
                                            .getSimpleName() : "null")
                                    + " with provider id " + entityId);

        send(new WSFedLogoutRequest(getService(),
                getMeProvider(),
                trustedProvider,
                getSecurityProperties())
        );
    }

    @Override
    public void processRequest(WSFedLogoutRequest request) throws CoreRequestException
    {
        // Re-process the request as a proper WSFedLogoutRequest object to allow
        // for the parsing to occur properly
        request = new WSFedLogoutRequest(getService(), getMeProvider(), getRequest()
                .getParameterMap(), getSecurityProperties());
        request.setReceivedByIDP(isIDP());

        /*
         * If the reply argument is set and we are the IDP, try to determine the trusted provider
         * from the reply URL: a provider whose endpoint contains the reply host is taken.
         */
        String reply = request.getReply();
        // The reply host is matched against trusted providers only on the IDP side.
        if (StringUtil.isDefined(reply) && isIDP())
        {
            String replyHost = new GenericURI(reply).getHost();
            if (StringUtil.isDefined(replyHost))
            {
                Collection<? extends Entity> providers = getMeProvider().getTrustedEntities();
                for (Entity entity : providers)
                {
                    if (entity instanceof TrustedProvider
                            && ((TrustedProvider) entity).getMetadata() instanceof WSFedDescriptor)
                    {
                        TrustedProvider provider = (TrustedProvider) entity;
                        // Only providers whose metadata is a WSFedDescriptor are considered.
                        WSFedDescriptor descriptor = (WSFedDescriptor) provider.getMetadata();
                        String endpoint = descriptor.getEndpoint();
                        if (StringUtil.isDefined(endpoint) && -1 != endpoint.indexOf(replyHost))
                        {
                            if (getService().getLogging().isLoggableTrace())
                                getService()
                                        .getLogging()
                                        .logTrace(
                                                "Setting Trusted Provider to "
                                                        + provider.getProviderID()
                                                        + " based on a \"Reply\" URL host name ("
                                                        + replyHost + ") match.");
                            request.setTrustedProvider(provider);
                        }
                    }
                }
            }
        }

        /*
         * If we are not already in the middle of a logout and the request is not part of a logout
         * process and we are authenticated send to the logout profile to be processed.
         */
        if (!getSession().isLogout() && null == getSession().getLogoutRequest()
                && getSession().isAuthenticated())
        {
            // Reached only for an authenticated session that is neither logging out nor holding a
            // pending logout request.
            LogoutProfile profile = LogoutProfile.getInstance(getService(), getSession());

            if (getService().getLogging().isLoggableTrace())
                getService()
                        .getLogging()
                        .logTrace(
                                "Calling "
                                        + profile.getClass().getSimpleName()
                                        + " to process the Logout Request for WSFed.\n"
                                        + request.toString(1));

            // If processRequest returns false, the flow falls through to sendResponse; any
            // exception is wrapped in a CoreRequestException.
            try
            {
                // Stop here if the logout profile has taken over the request.
                if (profile.processRequest(request, isIDP()))
                    return;
            }
            catch (Exception e)
            {
                throw new CoreRequestException("Error processing request", e);
            }
        }
        /*
         * Without a reply URL, handle it as a logout response
         */
        else if (request.getReply() == null)
        {
            // Reached when the session is already logging out, has a pending logout request or is
            // unauthenticated, and no reply URL was given.
            processResponse();
            return;
        }

        // Reached when the LogoutProfile declined the request, or when a session skipped by the
        // first branch carries a reply URL.
        sendResponse(request);
    }

    public void sendResponse(LogoutRequest request)
    {
        /*
         * Redirect to the reply parameter found on the request when its host belongs to one of
         * the providers we federate with
         */
        String reply = ((WSFedRequest) request).getReply();
        // An unknown or unparsable reply host only logs at finer level and returns, so no redirect
        // is sent.
        if (!isProviderReplyURL(reply))
        {
            getService().getLogging().logFiner(
                    "Not redirecting to \"Reply\" URL " + reply
                            + ": the host does not match any provider endpoint.");
            return;
        }
        if (getService().getLogging().isLoggableTrace())
            getService()
                    .getLogging()
                    .logTrace(
                            "Redirecting to the \"Reply\" URL that accompanied the original Logout Request.");
        redirectToURL(reply, false);
    }

    private boolean isProviderReplyURL(String reply)
    {
        if (!StringUtil.isDefined(reply))
            return false;
        try
        {
            String replyHost = new GenericURI(reply).getHost();
            if (!StringUtil.isDefined(replyHost))
                return false;
            for (Entity entity : getMeProvider().getTrustedEntities())
            {
                if (entity instanceof TrustedProvider
                        && ((TrustedProvider) entity).getMetadata() instanceof WSFedDescriptor)
                {
                    String endpoint = ((WSFedDescriptor) ((TrustedProvider) entity).getMetadata())
                            .getEndpoint();
                    if (StringUtil.isDefined(endpoint)
                            && replyHost.equalsIgnoreCase(new GenericURI(endpoint).getHost()))
                        return true;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    public void processResponse() throws CoreRequestException
    {
        // The response is always handled by the shared LogoutProfile for this session; failures
        // are wrapped in a CoreRequestException.
        LogoutProfile profile = LogoutProfile.getInstance(getService(), getSession());

        getService().getLogging().logFiner("Processing WS-Fed logout response");

        try
        {
            profile.processResponse(isIDP(), true);
        }
        catch (Exception e)
        {
            throw new CoreRequestException("Error processing response", e);
        }
    }
}
