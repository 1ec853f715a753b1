/*
 * Receives the browser redirect that external OAuth and OpenID Connect providers send back, and
 * forwards it with a 303 redirect to a URL recovered from the state parameter. A state that
 * arrives with a code or error counts as an authorization response: its redirect_uri pair is read
 * from the name-value encoded state, must lie under this service's request interface base URL, and
 * gets state, code, error and iss copied onto it. A state with neither counts as a logout return,
 * which parseLogoutRedirectState turns back into the URL that buildLogoutRedirectState sealed, so
 * both methods must keep the same byte layout. Failures are logged and shown as an error page.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.NameValuePairsEncoded;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.OAuth2Constants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * Handles {@code redirect_uri}s for external OAuth and OpenID Connect providers.
 */
public class LandingPad extends RequestHandler
{
/**
 * Accepts GET and POST and refuses cross-origin requests, since the provider reaches this endpoint
 * through a browser redirect.
 */
private static final EndpointData ENDPOINT_DATA = new EndpointData(new EndpointDataSpecifier()
    .setName("landingpad").setTaxonomy(XdasTaxonomy.XDAS_AE_SEND_DATA_VIA_ASSOC)
    .setUserRequest(true).setEventName("OAuth2LandingPad")
    .setEventDescription("OAuth2 redirect_uri landing pad.")
    .setAllowedMethods(
        HttpUtil.HttpMethod.GET,
        HttpUtil.HttpMethod.POST)
    .setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED));
/**
 * Bit in the flags byte of the logout state. When set, the state holds only the query of this
 * service's app/logout URL, and the parser rebuilds the rest from the current request interface
 * base URL.
 */
private static final int FLAG_ABBREVIATED = 0x01;


/**
 * Builds the value for the {@code state} parameter that is given to external providers for logout requests.
 * @param service The current service.
 * @param returnUrl The URL to perform the logout process for.
 * @return The value for the {@code state} parameter.
 * @throws CoreException Thrown on errors.
 */
public static String buildLogoutRedirectState(final NIDPAuthenticationService service, final String returnUrl)
    throws CoreException
{
    // Only redirectUri has its query and fragment cleared below, so it can be compared with the
    // bare logout URL.
    final GenericURI redirectUri = new GenericURI(returnUrl);
    // Built before the query and fragment of redirectUri are cleared. The abbreviated form writes
    // this object's encoded query.
    final GenericURI originalUri = new GenericURI(redirectUri);
    UriConstructor issuerUrl = OSPRequestContext.getThreadLocal()
        .getRequestInterfaceBaseUrl(1595);
    issuerUrl.appendPathComponent("app");
    issuerUrl.appendPathComponent("logout");
    redirectUri.setQuery(null);
    redirectUri.setFragment(null);
    final byte[] authStateBytes;
    // Plain layout: random byte, flags byte, string, random byte. parseLogoutRedirectState reads
    // these fields in the same order, so the two methods must change together.
    try(final MemoryOutputStream mos = new MemoryOutputStream(512))
    {
        try(final BinaryOutputStream bos = new BinaryOutputStream(mos);
            final InputStream randomness = RandomUtil.getRandomInputStream(2))
        {
            bos.writeByte(randomness.read());
            // Example: a returnUrl equal to the base URL plus /app/logout plus ?target=x, once its
            // query and fragment are stripped, matches issuerUrl. Only target=x is stored, which
            // keeps the state short. Any other URL is stored whole with flags 0.
            if (issuerUrl.toString().equals(redirectUri.toString()))
            {
                bos.writeByte(FLAG_ABBREVIATED);
                bos.writeString(originalUri.getEncodedQuery());
            }
            else
            {
                bos.writeByte(0);
                bos.writeString(returnUrl);
            }
            bos.writeByte(randomness.read());
        }
        authStateBytes = mos.toByteArray();
    }
    catch (final IOException e)
    {
        // Only memory streams are written here, so an IOException is reported as an unexpected
        // state rather than as a checked error.
        throw new IllegalStateException("Unexpected error constructing logout return state", e);
    }
    try
    {
        // The bytes are encrypted and signed with the tenant's strongest reserved keys and
        // HMAC-SHA-256, then Base64-encoded so they fit in a URL parameter. A state that was
        // altered then fails verification when it is parsed.
        return Base64Util.encode(service.getTenant().getCryptoProvider().encryptAndSign(
            authStateBytes, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST, HmacAlgorithm.HMAC_SHA_256));
    }
    catch (final CryptoException | NoSuchKeyException | InvalidKeyException | NoSuchAlgorithmException e)
    {
        throw new CoreInitializationException("Error constructing logout return state", e);
    }
}


/**
 * Parses the value of the {@code state} parameter that is given to external providers for logout requests.
 * @param service The current service.
 * @param rawState Value of the {@code state} parameter.
 * @return The URL to perform the logout process for.
 * @throws CoreException Thrown on errors.
 */
public static String parseLogoutRedirectState(final NIDPAuthenticationService service, final String rawState)
    throws CoreException
{
    final byte[] authStateBytes;
    try
    {
        // Bad Base64 surfaces as IllegalArgumentException. Together with key, algorithm and crypto
        // failures, it becomes CoreInvalidDataException, so tampered or foreign state is rejected
        // as invalid input.
        authStateBytes = service.getTenant().getCryptoProvider().verifyAndDecrypt(Base64Util.decode(rawState));
    }
    catch (final NoSuchKeyException | InvalidKeyException | CryptoException | NoSuchAlgorithmException
        | IllegalArgumentException e)
    {
        throw new CoreInvalidDataException("Logout return state is invalid", e);
    }
    try(final MemoryInputStream mis = new MemoryInputStream(authStateBytes);
        final BinaryInputStream bis = new BinaryInputStream(mis))
    {
        /* Random byte thrown in for good measure. */
        bis.readByte();
        final int flags = bis.readByte();
        // With the abbreviated flag, the URL is rebuilt from the current request's base URL. It
        // therefore points at the host that handles this request, not necessarily the one that
        // built the state.
        if ((flags & FLAG_ABBREVIATED) != 0)
        {
            final String query = bis.readString();
            final UriConstructor issuerUrl = OSPRequestContext.getThreadLocal()
                .getRequestInterfaceBaseUrl(1595);
            issuerUrl.appendPathComponent("app");
            issuerUrl.appendPathComponent("logout");
            issuerUrl.setQuery(query);
            return issuerUrl.toString();
        }
        else
        {
            return bis.readString();
        }
    }
    catch (final IOException e)
    {
        throw new IllegalStateException("Unexpected error parsing logout return state", e);
    }
}


@Override
CFGOAuth2Application getApplication(final OAuth2RequestContext context) throws HandlerException
{
    // No application is resolved for this endpoint.
    return null;
}


@Override
@SuppressWarnings({"FeatureEnvy", "LocalCanBeFinal"})
public void handle(final OAuth2HandlerContext context)
{
    // The builder collects log lines at FINER (terse) and FINEST (verbose) and is closed by
    // try-with-resources after both catch blocks have run.
    try(final LogMessageBuilder mlmb
        = new LogMessageBuilder(Level.FINER, Level.FINEST, context.getService().getLogging()))
    {
        try
        {
            StringUtil.labelTerse(mlmb, "Handling redirect from external OAuth or OpenID Connect provider", 0);
            final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
            final String code = requestContext.getParameter("code");
            final String error = requestContext.getParameter("error");
            final String errorDescription = requestContext.getParameter("error_description");
            final String subError = requestContext.getParameter("sub_error");
            final String iss = requestContext.getParameter("iss");
            String targetUri = null;
            final boolean isLogout;
            // Without a state, isLogout is false and targetUri stays null, so the request ends
            // below with the "Missing redirect_uri." error.
            if (StringUtil.isDefined(context.getState()))
            {
                // A code or error marks a reply to an authorization request. Their absence marks a
                // logout return whose state is decrypted instead.
                if (StringUtil.isDefined(code) || StringUtil.isDefined(error))
                {
                    isLogout = false;
                    final NameValuePairsEncoded state = new NameValuePairsEncoded(OAuth2Constants.ENCODING_OUTER,
                        OAuth2Constants.ENCODING_INNER, "&",
                        context.getState());
                    final NameValuePair redirectUri =
                        state.get("redirect_uri");
                    if (null != redirectUri)
                    {
                        targetUri = redirectUri.getValue();
                    }
                }
                else
                {
                    isLogout = true;
                    targetUri = parseLogoutRedirectState(context.getService(), context.getState());
                }
            }
            else
            {
                isLogout = false;
            }
            StringUtil.toStringTerse(mlmb, "Destination redirect URL", targetUri, 1);
            // The code is written through the sensitive variant, at verbose level only.
            StringUtil.toStringSensitiveVerbose(mlmb, "Authorization code", code, 1);
            StringUtil.toStringTerse(mlmb, "Issuer", iss, 1);
            // The error lines are built only when terse logging is enabled. error_description and
            // sub_error are only logged, never forwarded.
            if (StringUtil.isDefined(error) && mlmb.isLoggableTerse())
            {
                StringUtil.labelTerse(mlmb, "Provider responded with error", 1);
                StringUtil.toStringTerse(mlmb, "Error", error, 2);
                StringUtil.toStringTerse(mlmb, "Sub-error", subError, 2);
                StringUtil.toStringTerse(mlmb, "Error description", errorDescription, 2);
            }
            if (!StringUtil.isDefined(targetUri))
            {
                throw new HandlerException(context, "Missing redirect_uri.",
                    new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_RESPONSE),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
                    "norediruri");
            }
            // The state of an authorization response is not signed, so its redirect_uri is taken
            // only when it is a URL of this service, where the authentication classes return.
            if (!isLogout && !targetUri.startsWith(requestContext.getRequestInterfaceBaseUrl(1595) + "/"))
            {
                throw new HandlerException(context, "redirect_uri is not a URL of this service.",
                    new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_RESPONSE),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
                    "invrediruri");
            }
            if (isLogout)
            {
                UIResponder.redirectResponse(303, targetUri);
            }
            else
            {
                final GenericURI redirectUri = new GenericURI(targetUri);
                // The original state is passed on unchanged so the receiving URL can parse it
                // again. code, error and iss are added only when present.
                redirectUri.setQueryItem("state", context.getState());
                if (StringUtil.isDefined(code))
                {
                    redirectUri.setQueryItem("code", code);
                }
                if (StringUtil.isDefined(error))
                {
                    redirectUri.setQueryItem("error", error);
                }
                if (StringUtil.isDefined(iss))
                {
                    redirectUri.setQueryItem("iss", iss);
                }
                // 303 makes the browser follow with GET, even when the provider posted to this
                // endpoint.
                UIResponder.redirectResponse(303, redirectUri);
            }
        }
        catch (final HandlerException e)
        {
            StringUtil.toStringTerse(mlmb, "Processing error", e.getErrorDescription(), 1);
            // Known failures keep their own description and error codes. Any other throwable is
            // logged with its stack and wrapped at the next catch.
            handleError(context, e);
        }
        catch (final Throwable t)
        {
            StackUtil.logThrowable(mlmb, "Unexpected processing error", t, 1);
            handleError(context, new HandlerException(context, t));
        }
    }
}


@Override
EndpointData getEndpointData(final OAuth2RequestContext context)
    throws CoreRequestException
{
    return ENDPOINT_DATA;
}


@Override
protected String getProfileName(final OAuth2RequestContext context)
{
    return "Landing Pad";
}


@Override
public boolean isUserRequest(final OAuth2RequestContext context)
{
    return false;
}


@Override
boolean requiresAuthenticatedPrincipal(final OAuth2RequestContext context)
{
    // handle uses only request parameters and state, not a session principal.
    return false;
}


@Override
protected void handleError(final OAuth2HandlerContext context, final HandlerException e)
{
    // Errors are rendered as a page instead of being redirected back to a client.
    respondWithPageError(context, e);
}
}
