/*
 * Serves the OpenID Connect end-session endpoint by turning the request into a 303 redirect to
 * this service's own app/logout URL. If the session is authenticated and an id_token_hint is
 * given, the hint's subject must match the session principal. A post_logout_redirect_uri must pass
 * the service's isTargetAllowed check; it then gets the request's state appended and is passed on
 * as the target query item. Any failure is shown as an error page instead of a redirect.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdToken;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

/**
 * Handles {@code end_session_endpoint} requests.
 */
class Logout
    extends RequestHandler
{
/**
 * Only GET is allowed, and cross-origin requests are refused.
 */
private static final EndpointData ENDPOINT_DATA = new EndpointData(new EndpointDataSpecifier()
    .setName("logout").setTaxonomy(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)
    .setUserRequest(true).setEventName("OAuthLogout")
    .setEventDescription("OAuth/OpenID Connect Logout")
    .setAllowedMethods(
        HttpUtil.HttpMethod.GET)
    .setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED));


@Override
@SuppressWarnings({"GocodeMsgRef", "FeatureEnvy", "LocalCanBeFinal", "ParameterCanBeLocal"})
void handle(final OAuth2HandlerContext context)
    throws CoreException
{
    try
    {
        final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        // For a session that is not authenticated, id_token_hint is ignored and the logout
        // redirect proceeds.
        if (context.getSession().isAuthenticated())
        {
            final String idTokenHint = requestContext.getParameter("id_token_hint");
            if (StringUtil.isDefined(idTokenHint))
            {
                final OSPIdToken idToken = parseIdToken(context, idTokenHint);
                final JWTSubject jwtSubject = new JWTSubject(context.getSession().getPrincipal());
                // The sub claim of the hint is compared with the JWTSubject value computed for the
                // session principal. A mismatch stops the logout with "wrprin".
                if (!jwtSubject.getValue().equals(idToken.getClaims().getSubject()))
                {
                    throw new HandlerException(context,
                        "Specified user to be logged out is not the currently-authenticated user.",
                        new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGOUT_FAILURE),
                        XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
                        "wrprin");
                }
            }
        }

        // state is used only when post_logout_redirect_uri is given. Otherwise it is dropped.
        final String state = requestContext.getParameter("state");
        String postLogoutRedirectUri = requestContext.getParameter("post_logout_redirect_uri");
        if (StringUtil.isDefined(postLogoutRedirectUri))
        {
            // The target is checked before state is appended, so the check sees the URI exactly as
            // the client sent it.
            if (!context.getService().isTargetAllowed(postLogoutRedirectUri))
            {
                throw new HandlerException(context,
                    "Specified post_logout_redirect_uri value is not registered.",
                    new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGOUT_FAILURE),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
                    "invrediruri");
            }
            if (StringUtil.isDefined(state))
            {
                final GenericURI constructor = new GenericURI(postLogoutRedirectUri);
                // Example: a URI without a query and state abc becomes that URI with ?state=abc.
                constructor.setQueryItem("state", state);
                postLogoutRedirectUri = constructor.toString();
            }
        }
        final UriConstructor instanceUrl
            = requestContext.getRequestInterfaceBaseUrl(
            1595);
        instanceUrl.appendPathComponent("app");
        instanceUrl.appendPathComponent("logout");
        if (StringUtil.isDefined(postLogoutRedirectUri))
        {
            // The whole post-logout URI, state included, goes as one target value. Without one,
            // app/logout is called with no target.
            instanceUrl.setQueryItem("target", postLogoutRedirectUri);
        }
        UIResponder.redirectResponse(303, instanceUrl);
    }
    catch (final HandlerException e)
    {
        handleError(context, e);
    }
    catch (final Throwable e)
    {
        // Unexpected errors are logged with their stack and wrapped so the page error path can
        // render them.
        StackUtil.logThrowable("Unexpected error handling OAuth 2.0 logout request.", e,
                context.getService().getLogging());
        handleError(context, new HandlerException(context, e));
    }
}


@Override
CFGOAuth2Application getApplication(final OAuth2RequestContext context)
    throws HandlerException
{
    return null;
}


@Override
boolean isUserRequest(final OAuth2RequestContext context)
{
    return true;
}


@Override
void handleError(final OAuth2HandlerContext context, final HandlerException e)
{
    respondWithPageError(context, e);
}


@Override
protected String getProfileName(final OAuth2RequestContext context)
{
    return "Logout";
}


@Override
boolean requiresAuthenticatedPrincipal(final OAuth2RequestContext context)
{
    // No authenticated principal is required, so callers without a session still reach the
    // app/logout redirect.
    return false;
}


@Override
EndpointData getEndpointData(final OAuth2RequestContext context)
    throws CoreRequestException
{
    return ENDPOINT_DATA;
}
}
