/*
 * Validates the subject and actor tokens of an OAuth 2 token exchange and mints the output tokens.
 * A subject or actor token becomes a TokenExchange.PrincipalInfo in one of two ways. It is checked
 * locally when the service itself issued it, or it is handed to the configured OpenID Connect
 * authentication sources, which are keyed by issuer. Output ID tokens and access tokens are issued
 * under synthetic application definitions whose client ids are built from the resource URI with
 * the "[i]-" and "[a]-" templates. The newIdTokenApp and newAccessTokenApp methods build those
 * definitions, and the produce methods look them up through the protocol, so the definitions must
 * be resolvable there before a produce method runs. Two private context wrappers swap in the
 * synthetic application, and for ID tokens also the session, principal and scope, before token
 * building.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTExpiredException;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.StandardIdToken;
import internal.atlaslite.jcce.oauth2.oic.StandardIdTokenFactory;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.datasource.oauth2.oidc.CFGOpenIdDataSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGAuthGrant;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapping;
import internal.osp.oidp.configuration.protocol.oauth2.CFGTokenExchange;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.exceptions.OSPExpiredTokenException;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.token.Actor;
import internal.osp.oidp.service.oauth2.token.MayAct;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.oauth2.token.TokenAttributeParameters;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.oidc.IOpenIdAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.oidc.OpenIdObjectIdentifier;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class implements utility functionality for token exchange.
 */
abstract class TokenExchangeOAuth2 {

    /**
     * A private constructor on an abstract class means no code outside this file can instantiate
     * or extend it; every member is used statically.
     */
    private TokenExchangeOAuth2() {
        // No instances of this class.
    }

    /**
     * These are MessageFormat templates where {0} is replaced by the resource URI. For example,
     * the URI "urn:res" gives the access-token client id "[a]-urn:res" and the ID-token client id
     * "[i]-urn:res".
     */
    private static final String ACCESS_TOKEN_CLIENT_ID_TEMPLATE = "[a]-{0}";
    private static final String ID_TOKEN_CLIENT_ID_TEMPLATE = "[i]-{0}";

    /**
     * These patterns recognise the ids built from the templates above, and group 1 gives back the
     * resource URI. For example, "[i]-urn:res" matches the ID-token pattern with group "urn:res".
     * The brackets are escaped because they would otherwise start a character class, and "(.+)"
     * requires at least one character after the hyphen.
     */
    static final Pattern ACCESS_TOKEN_CLIENT_ID_PATTERN = Pattern.compile("\\[a\\]-(.+)");
    static final Pattern ID_TOKEN_CLIENT_ID_PATTERN = Pattern.compile("\\[i\\]-(.+)");

    /**
     * Turns an ordinary registered client into a token-exchange resource. It returns null for an
     * unknown client id. An access-token output definition is always added, and an ID-token
     * definition is added only when OpenID Connect is enabled for the client. The value returned
     * is whatever putTxResource hands back, not necessarily the local resource object.
     */
    static CFGTokenExchange.CFGResource matchOAuth2Client(OAuth2HandlerContext context, String clientId) {
        // NOTE: Resolve the OAuth 2 client definition.
        CFGOAuth2Application application = context.getProtocol().getApplication(clientId);
        if (application == null) {
            return null;
        }
        CFGTokenExchange.CFGResource resource = new CFGTokenExchange.CFGResource(application.getClientId());

        // NOTE: Add an output definition for the exchange of this resource for an Access Token
        CFGTokenExchange.CFGOutputToken accessTokenDef = new CFGTokenExchange.CFGOutputToken("urn:ietf:params:oauth:token-type:access_token");
        // Only the OPAQUE access-token format maps to opaque encoding; every other format of the
        // client maps to JWT. newAccessTokenApp maps these two encodings back to the same formats.
        accessTokenDef.setTokenEncoding(
            (application.getAccessTokenFormat().getFormat() == CFGOAuth2AccessTokenFormat.Format.OPAQUE)
                ? CFGTokenExchange.CFGOutputToken.TokenEncoding.OPAQUE
                : CFGTokenExchange.CFGOutputToken.TokenEncoding.JWT
        );
        accessTokenDef.setTokenTTL((int)application.getAccessTokenTimeToLive());
        // The output definition gets its attribute map from the client's mapping through
        // CFGOAuth2AttributeMapping.copy. Both newAccessTokenApp and newIdTokenApp later start
        // their own mapping from this map.
        accessTokenDef.setAttrMap(CFGOAuth2AttributeMapping.copy(application.getClientAttributeMapping()));
        resource.addOutputTokenDef(accessTokenDef);

        // NOTE: Add an output definition for the exchange of this resource for an ID Token (when enabled)
        if (application.getOpenIdConnect().isEnabled()) {
            CFGTokenExchange.CFGOutputToken idTokenDef = new CFGTokenExchange.CFGOutputToken("urn:ietf:params:oauth:token-type:id_token");
            idTokenDef.setTokenEncoding(CFGTokenExchange.CFGOutputToken.TokenEncoding.JWT);
            // The ID-token output reuses the client's access-token lifetime; no separate ID-token
            // lifetime is read here.
            idTokenDef.setTokenTTL((int)application.getAccessTokenTimeToLive());
            resource.addOutputTokenDef(idTokenDef);
        }

        return context.getProtocol().putTxResource(resource);
    }

    /**
     * Resolves an access token presented in a token exchange to the principal behind it. First the
     * token is parsed without verification, only to learn its JOSE type and issuer. Tokens that
     * are not JOSE, and signed JWTs whose issuer is one of this service's issuer values, go to
     * validateOurAccessToken. If that fails, the error is rethrown unless three conditions all
     * hold: the token was not JOSE, the failure was caused by OAuth2Token.InvalidTokenException,
     * and OpenID sources are configured. In that case the OpenID sources are tried and the local
     * failure is kept for later. The first source that returns a principal wins.
     */
    @SuppressWarnings("squid:S3776")
    static TokenExchange.PrincipalInfo validateAccessToken(final OAuth2HandlerContext context, final String token, final String tokenType, final String tokenVariation)
        throws HandlerException, CoreExceptionWithOutcome {
        JOSEType tokenEncoding = null;
        boolean externalTokenEncoding = false;
        SignedJWT signedJWT = null;
        String issuer = null;
        try {
            // A string that is not recognised as a compact JOSE serialization lands in the catch.
            // It is then treated as a non-JOSE token, tokenEncoding stays null, and no issuer is
            // known.
            tokenEncoding = JOSEType.fromCompactSerialization(token);
        } catch (JWValidationException jwve) {
            externalTokenEncoding = true;
        }
        if (tokenEncoding == JOSEType.ENCRYPTED) {
            throw new UnsupportedOperationException("Entrypted tokens not supported.");
        } else if (tokenEncoding == JOSEType.SIGNED) {
            // Signature, claim and time-window checks are all switched off, because this parse
            // only reads the issuer and the txn, may_act, act and auth_time claims. The token is
            // accepted only later, either by validateOurAccessToken or by an OpenID source's
            // getPrincipal.
            GenericSignedJWTFactory factory = GenericSignedJWTFactory.getNewInstance();
            factory.setVerify(false);
            factory.setValidate(false);
            factory.setValidateTimeWindow(false);
            try {
                signedJWT = factory.newInstance(token, context.getProtocol().getJWTSigAlgValidator(), NullKeySelector.INSTANCE);
            } catch (JWValidationException | JSONParseException ex) {
                throw new HandlerException(context, "Invalid " + tokenVariation + ".", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "invtoken", 401, ex);
            }
            issuer = signedJWT.getClaims().getIssuer();
        }
        HandlerException ourFailure = null;
        // A signed JWT from a foreign issuer skips the local path entirely. So does an encrypted
        // token, which never reaches this line.
        if (externalTokenEncoding || JWTIssuer.getAllIssuerValues().contains(issuer)) {
            try {
                return validateOurAccessToken(context, token, tokenType, tokenVariation);
            } catch (HandlerException he) {
                // Local failures on a signed JWT from our own issuer are always final. So are
                // failures not caused by an invalid-token parse, and failures when no OpenID
                // source exists. Only a non-JOSE token that did not parse locally may still be
                // accepted by an OpenID source.
                if (!externalTokenEncoding
                    || !(he.getCause() instanceof OAuth2Token.InvalidTokenException)
                    || context.getProtocol().getOidcAuthSources().isEmpty()) {
                    throw he;
                }
                // Keep the local failure; it is rethrown if no OpenID Provider accepts the token
                ourFailure = he;
            }
        }
        // Resolve the OpenID Providers (OPs) to try: the OP of the token's issuer, or all of them.
        Collection<? extends IOpenIdAuthenticationSource> issuers;
        // A JWT carrying an issuer is checked only by the source registered for that issuer, and
        // an unknown issuer is rejected with 401. Non-JOSE tokens and JWTs without an issuer are
        // offered to every configured source in turn.
        if (StringUtil.isDefined(issuer)) {
            IOpenIdAuthenticationSource openIdAuthenticationSource = context.getProtocol().getOidcAuthSource(issuer);
            if (openIdAuthenticationSource == null) {
                throw new HandlerException(context, "Invalid " + tokenVariation + ": untrusted issuer.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                    XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "invtoken", 401);
            }
            issuers = Collections.singleton(openIdAuthenticationSource);
        } else {
            issuers = context.getProtocol().getOidcAuthSources();
        }
        // The token is passed as the first argument here, whereas validateIdToken passes its token
        // as the third argument with the same final true.
        OpenIdObjectIdentifier objectIdentifier = new OpenIdObjectIdentifier(token, null, null, true);
        // This is created lazily; it stays null when no source threw, for example when every
        // source returned a null principal.
        Collection<CoreExceptionWithOutcome> faults = null;
        for (IOpenIdAuthenticationSource oidc : issuers) {
            NIDPPrincipal principal;
            try {
                principal = oidc.getPrincipal(context.getSession(), objectIdentifier);
            } catch (OSPExpiredTokenException e) {
                throw new HandlerException(context, tokenVariation + " is expired.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                    XdasOutcome.XDAS_OUT_EXPIRED, "invalid_token", "exptoken");
            } catch (CoreExceptionWithOutcome e) {
                // Any other source failure is recorded and the loop moves on, so a later source
                // can still accept the token.
                if (faults == null) {
                    faults = new ArrayList<>();
                }
                faults.add(e);
                continue;
            }
            // A null principal means this source did not match the token, so the next one is
            // tried.
            if (principal == null) {
                continue;
            }
            // The value -1 means the authentication time is unknown. Both fallbacks below leave it
            // at -1 when they find nothing usable.
            long authTime = -1L;
            AttributeSourceValue authTimeAttribute = principal.getAttribute(context.getSession(), "auth_time");
            if (authTimeAttribute != null) {
                try {
                    // The principal's auth_time attribute is used as is, with no unit conversion,
                    // unlike the JWT claim below.
                    authTime = Long.parseLong(authTimeAttribute.getDataItemValue());
                } catch (NumberFormatException ex) {
                    // Ignore a malformed auth time.
                }
            }
            // Allow for a remote OAuth 2 / OpenID Connect server to provide a tracking id
            String trackingId = null;
            MayAct mayAct = null;
            Actor actor = null;
            // Tracking id, may_act and act are only read from a signed JWT. For a non-JOSE token
            // all three stay null even when a source accepts it.
            if (signedJWT != null) {
                if (signedJWT.getClaims().hasValue("txn")) {
                    trackingId = signedJWT.getClaims().getStringValue("txn");
                }
                if (signedJWT.getClaims().hasValue("may_act")) {
                    mayAct = new MayAct(signedJWT.getClaims().getMayAct());
                }
                if (signedJWT.getClaims().hasValue("act")) {
                    actor = new Actor(signedJWT.getClaims().getActor());
                }
                // The JWT claim is used only when the attribute was missing, malformed or not
                // positive. It is in seconds and is scaled to milliseconds, so an auth_time of
                // 1500 becomes 1500000.
                if (authTime <= 0L && signedJWT.getClaims().hasValue("auth_time")) {
                    try {
                        authTime = Long.parseLong(signedJWT.getClaims().getValueAsString("auth_time")) * 1000L;
                    } catch (NumberFormatException ex) {
                        // Ignore a malformed auth time.
                    }
                }
            }
            // A token that carried no issuer takes the issuer of the source that accepted it.
            if (!StringUtil.isDefined(issuer)) {
                issuer = oidc.getIssuer();
            }
            return new TokenExchange.PrincipalInfo(trackingId, principal, authTime, issuer, mayAct, actor);
        }
        // When the token was first tried locally, that local error is preferred over any source's
        // error.
        if (ourFailure != null) {
            throw ourFailure;
        }
        // Retain the error for failing to resolve a single issuer.
        if (issuers.size() == 1 && faults != null && faults.size() == 1) {
            // With exactly one candidate source and exactly one recorded failure, that failure is
            // kept as the cause and the status is 400.
            throw new HandlerException(context, "Invalid " + tokenVariation + '.', new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_token", "invtoken", 400, CollectionUtil.getFirst(faults));
        }
        // This covers the remaining cases: several sources, several failures, or sources that all
        // returned no principal. They give a generic invalid-token error with no cause and no
        // explicit status.
        throw new HandlerException(context, "Invalid " + tokenVariation + '.', new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
            XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_token", "invtoken");
    }

    /**
     * Checks an access token issued by this service. The steps run in order: parse and decrypt
     * with the tenant crypto provider, check expiry, check proof of possession, and check that the
     * requesting client may use the token. The principal is then rebuilt from the authentication
     * source named in the token. Only the access_token type is supported.
     */
    private static TokenExchange.PrincipalInfo validateOurAccessToken(final OAuth2HandlerContext context, final String token, final String tokenType, final String tokenVariation)
        throws HandlerException, CoreExceptionWithOutcome {
        // Determine the specific type of AT for the variation.
        OAuth2Token securityToken;
        try {
            switch (tokenType) {
            case "urn:ietf:params:oauth:token-type:access_token":
                // An OAuth2Token.InvalidTokenException is wrapped as the cause of the
                // HandlerException. validateAccessToken inspects exactly that cause to decide
                // whether OpenID sources may still be tried, so changing the wrapping changes the
                // fallback.
                securityToken = OAuth2AccessToken.construct(token, context.getService().getTenant().getCryptoProvider(), context, null, 0);
                break;
            default:
                // This IllegalStateException is not caught here, so an unsupported type escapes as
                // a runtime error rather than a HandlerException.
                throw new IllegalStateException("Unsupported token type for method: " + tokenType);
            }
        } catch (OAuth2Token.InvalidTokenException ex) {
            throw new HandlerException(context, "Invalid " + tokenVariation + '.', new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "invtoken", 401, ex);
        }
        // Validate the expiration.
        if (context.getService().isAfter(securityToken.getNotAfterTime())) {
            // Expiry is judged by the service clock. This error has no InvalidTokenException
            // cause, so validateAccessToken never retries an expired local token at OpenID
            // sources.
            throw new HandlerException(context, tokenVariation + " is expired.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_EXPIRED, "invalid_token", "exptoken");
        }
        // Validate the possession proof.
        ProofOfPossession.validate(context, securityToken.getCnf());
        // Validate application is allowed to use.
        if (!RequestHandler.clientCanAccess(context, context.getApplication(), securityToken)) {
            // A token the requesting client may not use gives 403 access_denied, after the
            // proof-of-possession check above has passed.
            throw new HandlerException(context, "The requesting client not authorized to use the supplied " + tokenVariation + ".", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_DENIAL, "access_denied", "wrongclient", 403);
        }
        // Obtain the authentication source to generate the principal.
        IAuthenticationSource authSource = context.getService().getConfigurationManager().getAuthSource(securityToken.getAuthenticationSourceId());
        if (authSource == null) {
            // An authentication source id in the token that is no longer configured is treated as
            // a server error, not as a bad token.
            throw new HandlerException(context, "Invalid or removed authentication source identifier in " + tokenVariation + '.', new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_SERVICE_FAILURE, "server_error", "intdata");
        }
        NIDPPrincipal principal;
        // The principal is rebuilt from the encoding stored in the token. Its cached attributes
        // are applied before auth_time is read below.
        principal = authSource.fromPrincipalEncoding(context.getSession(), securityToken.getPrincipalEncoding());
        principal.applyCachedAttributes(securityToken.getAttrCache());
        long authTime = -1L;
        AttributeSourceValue authTimeAttribute = principal.getAttribute(context.getSession(), "auth_time");
        if (authTimeAttribute != null) {
            try {
                authTime = Long.parseLong(authTimeAttribute.getDataItemValue());
            } catch (NumberFormatException ex) {
                // Ignore a malformed auth time.
            }
        }
        // The cast holds because the switch above only ever creates an OAuth2AccessToken.
        return new TokenExchange.PrincipalInfo(securityToken.getTrackingId(), principal, authTime, securityToken.getIssuer(), securityToken.getMayAct(), (((OAuth2AccessToken)securityToken).getActor()));
    }

    /**
     * Resolves an ID token presented in a token exchange. It parses the token without any checks,
     * only to read its issuer. Tokens from this service's own issuer values go to
     * validateOurIdToken for full validation. Any other issuer must have exactly one configured
     * OpenID source, and there is no fallback to all sources as there is for access tokens. Expiry
     * reported by that source gives "exptoken", and any other source failure or an unmatched
     * principal gives "invtoken". The tracking id, may_act, act, auth time and issuer returned
     * come from the claims of the unverified parse.
     */
    @SuppressWarnings("squid:S3776")
    static TokenExchange.PrincipalInfo validateIdToken(final OAuth2HandlerContext context, final String token, final String tokenVariation)
        throws HandlerException {
        // First, obtain the issuer
        StandardIdTokenFactory idTokenFactory = StandardIdTokenFactory.getNewInstance();
        idTokenFactory.setValidate(false);
        idTokenFactory.setValidateTimeWindow(false);
        idTokenFactory.setVerify(false);
        StandardIdToken idToken;
        try {
            idToken = idTokenFactory.newInstance(token, context.getProtocol().getJWTSigAlgValidator(), NullKeySelector.INSTANCE);
        } catch (JWValidationException | JSONParseException ex) {
            throw new HandlerException(context, "Invalid " + tokenVariation + '.', new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "invtoken", 401, ex);
        }
        String issuer = idToken.getClaims().getIssuer();
        if (JWTIssuer.getAllIssuerValues().contains(issuer)) {
            return validateOurIdToken(context, token, tokenVariation);
        }
        IOpenIdAuthenticationSource openIdAuthenticationSource = context.getProtocol().getOidcAuthSource(issuer);
        if (openIdAuthenticationSource == null) {
            throw new HandlerException(context, "Invalid " + tokenVariation + ": untrusted issuer.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_token", "invtoken", 401);
        }
        // The ID token goes into the third argument, while validateAccessToken uses the first.
        OpenIdObjectIdentifier objectIdentifier = new OpenIdObjectIdentifier(null, null, token, true);
        NIDPPrincipal principal;
        try {
            principal = openIdAuthenticationSource.getPrincipal(context.getSession(), objectIdentifier);
        } catch (OSPExpiredTokenException e) {
            throw new HandlerException(context, tokenVariation + " is expired.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_EXPIRED, "invalid_token", "exptoken");
        } catch (CoreExceptionWithOutcome e) {
            throw new HandlerException(context, "Invalid " + tokenVariation + '.', new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_token", "invtoken", 401, e);
        }
        if (principal == null) {
            throw new HandlerException(context, "Invalid " + tokenVariation + "; failed to match principal.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_token", "invtoken");
        }
        // The tracking id is read under the claim name of OAuth2Claims.TRACKING_ID and may be
        // null.
        String trackingId = idToken.getClaims().getStringValue(OAuth2Claims.TRACKING_ID.getClaimName());
        MayAct mayAct = null;
        // may_act and act are copied only when the token carries them; otherwise PrincipalInfo
        // gets null for both.
        if(idToken.getClaims().getMayAct() != null){ // Open ID Connect Actor Extensions
            mayAct = new MayAct(idToken.getClaims().getMayAct());
        }
        Actor actor = null;
        if(idToken.getClaims().getActor() != null) { // Open ID Connect Actor Extensions
            actor = new Actor(idToken.getClaims().getActor());
        }
        return new TokenExchange.PrincipalInfo(trackingId, principal, idToken.getClaims().getAuthTime(), idToken.getClaims().getIssuer(), mayAct, actor);
    }

    /**
     * Validates an ID token that claims this service as its issuer. It runs the service's own
     * ID-token factory with the protocol's encryption and signing validators and key selectors. It
     * then requires an asymmetric signature whose key id maps to one of two signing-certificate
     * aliases, and finally maps the subject to a principal.
     */
    private static TokenExchange.PrincipalInfo validateOurIdToken(final OAuth2HandlerContext context, final String token, final String tokenVariation)
        throws HandlerException {
        StandardIdToken idToken;
        try {
            idToken = context.getService().getStandardIdTokenFactory().newInstance(
                token,
                context.getProtocol().getJWTEncAlgValidator(),
                context.getProtocol().getJWTEncKeySelector(),
                context.getProtocol().getJWTSigAlgValidator(),
                context.getProtocol().getJWTSigKeySelector()
            );
        } catch (JWTExpiredException e) {
            // A token rejected as expired by the factory becomes "exptoken"; parse and validation
            // failures become "invtoken".
            throw new HandlerException(context, tokenVariation + " is expired.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_EXPIRED, "invalid_token", "exptoken");
        } catch (JSONParseException | JWValidationException e) {
            throw new HandlerException(context, tokenVariation + " is invalid.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_EXPIRED, "invalid_token", "invtoken");
        }
        // A token that passed verification is still refused when its algorithm is symmetric or its
        // key id resolves to any alias other than the two named here. The alias is looked up from
        // the header key id in each comparison.
        if (!JWA.isAsymmetricKeyAlgorithm(idToken.getHeader().getAlgorithm())
            || (!"internal.osp.framework.signing-cert".equals(context.getProtocol().getAliasFromSigningKeyId(idToken.getHeader().getKeyId()))
            && !"internal.osp.framework.signing-cert-aged".equals(context.getProtocol().getAliasFromSigningKeyId(idToken.getHeader().getKeyId())))) {
            throw new HandlerException(context, tokenVariation + ": not signed by this issuer.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_token", "invtoken");
        }
        // An unresolvable subject gives null and is rejected below with "invtoken".
        NIDPPrincipal principal = OAuth2Handler.jwtSubToPrincipal(context, idToken.getClaims().getSubject(), false);
        if (principal == null) {
            throw new HandlerException(context, tokenVariation + ": unable to resolve subject to principal.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_token", "invtoken");
        }
        String trackingId = idToken.getClaims().getStringValue(OAuth2Claims.TRACKING_ID.getClaimName());
        MayAct mayAct = null;
        if(idToken.getClaims().getMayAct() != null){ // Open ID Connect Actor Extensions
            mayAct = new MayAct(idToken.getClaims().getMayAct());
        }
        Actor actor = null;
        if(idToken.getClaims().getActor() != null){ // Open ID Connect Actor Extensions
            actor = new Actor(idToken.getClaims().getActor());
        }
        // Unlike validateIdToken, these claims come from the fully validated parse.
        return new TokenExchange.PrincipalInfo(trackingId, principal, idToken.getClaims().getAuthTime(), idToken.getClaims().getIssuer(), mayAct, actor);
    }

    /**
     * Builds a map from issuer to OpenID authentication source. An entry is made only when three
     * conditions hold: the runtime source implements IOpenIdAuthenticationSource, it has a
     * configuration entry, and that entry's data source is a CFGOpenIdDataSource. Two sources with
     * the same issuer keep the one seen last. The result is an empty or singleton map for zero or
     * one entry, otherwise a new HashMap.
     */
    static Map<? extends String, ? extends IOpenIdAuthenticationSource> getOpenIdAuthSources(NIDPAuthenticationService service) {
        Map<String, IOpenIdAuthenticationSource> openIdAuthSources = null;
        Collection<IAuthenticationSource> authSources = service.getConfigurationManager().getAuthSources();
        for (IAuthenticationSource authSource : authSources) {
            if (authSource instanceof IOpenIdAuthenticationSource) {
                CFGAuthSource authSrc = service.getConfigurationManager().getConfiguration().getAuthSource(authSource.getId());
                // Runtime sources with no matching configuration entry are skipped silently.
                if (authSrc != null) {
                    CFGDataSource cfgDataSource = service.getConfigurationManager().getConfiguration().getDataSource(authSrc.getDataSourceRefId());
                    if (cfgDataSource instanceof CFGOpenIdDataSource) {
                        if (openIdAuthSources == null) {
                            openIdAuthSources = new HashMap<>();
                        }
                        openIdAuthSources.put(((CFGOpenIdDataSource)cfgDataSource).getIssuer(), (IOpenIdAuthenticationSource)authSource);
                    }
                }
            }
        }
        if (openIdAuthSources == null) {
            return Collections.emptyMap();
        } else if (openIdAuthSources.size() == 1) {
            Map.Entry<String, IOpenIdAuthenticationSource> entry = CollectionUtil.getFirst(openIdAuthSources.entrySet());
            return Collections.singletonMap(entry.getKey(), entry.getValue());
        }
        // For two or more entries the map is copied into a HashMap whose initial capacity comes
        // from CollectionUtil.getHashInitialCapacity for that entry count.
        Map<String, IOpenIdAuthenticationSource> result = new HashMap<>(CollectionUtil.getHashInitialCapacity(openIdAuthSources.size()));
        result.putAll(openIdAuthSources);
        return result;
    }

    /**
     * Chooses the audiences of an issued token. The first non-empty source wins, in order: the
     * request's "audience" parameters, the resource's configured audiences, the audiences
     * argument, and finally the resource id alone. For example, a request with audience=a and
     * audience=b yields [a, b] even when the resource configures its own. Both callers in this
     * file pass null for the argument, so for them an empty request and empty configuration yield
     * the resource id.
     */
    private static Collection<? extends String> getAudiences(final OAuth2HandlerContext context, final CFGTokenExchange.CFGResource resource, final Collection<? extends String> audiences){
        String[] arrAudiences = context.getRequest().getParameterValues("audience");  // Check if token exchange request defines the audience parameter
        Collection<? extends String> effectiveAudiences = null;

        if(!ArrayUtil.isEmpty(arrAudiences)){  // If token exchange request has an "audience" parameter, use it
            effectiveAudiences = Arrays.asList(arrAudiences);
        } else 
        if(!CollectionUtil.isEmpty(resource.getAudiences())) {  // Else if token exchange definition has audience configuration, use it
            effectiveAudiences = resource.getAudiences();
        } else 
        if(!CollectionUtil.isEmpty(audiences)){ // Else if audience values were passed in, use them
            effectiveAudiences = audiences;
        } else {
            effectiveAudiences = Collections.singleton(resource.getId());   // Otherwise, use the definition id
        }
        return effectiveAudiences;
    }

    /**
     * Issues an ID token as the result of an exchange. It finds the synthetic "[i]-" application
     * for the resource URI, and fails with IllegalStateException after logging when that
     * application is missing. It sets client_id as an ID-token claim and the authorized party to
     * the requesting client. It widens the scope to include openid and attaches the actor built
     * from actorInfo and the subject's own actor. The token is then built under a
     * TokenExchangeContext. The response carries the ID token in the access_token member, with the
     * output type in issued_token_type.
     */
    static Collection<? extends HasToJson> produceIdToken(final OAuth2HandlerContext context, final CFGTokenExchange.CFGResource resource, final CFGTokenExchange.CFGOutputToken outputTokenDef, final TokenExchange.PrincipalInfo subjectInfo, final TokenExchange.PrincipalInfo actorInfo, final LogMessageBuilder logBuilder, final int tab)
        throws CoreException {
        // Find the id_token app definition
        String idTokenId = MessageFormat.format(ID_TOKEN_CLIENT_ID_TEMPLATE, resource.getUri());
        final CFGOAuth2Application app = context.getProtocol().getApplication(idTokenId);
        if (app == null) {
            StringUtil.toStringTerse(logBuilder, "Unable to obtain id_token client definition for token exchange; resource URI", resource.getUri(), tab);
            throw new IllegalStateException("Unable to obtain token exchange client definition for resource " + resource.getUri() + " (token type: ID token).");
        }
        StringUtil.messageTerse(logBuilder, "Construct id_token", tab);
        TokenAttributeParameters attrParams = new TokenAttributeParameters();
        attrParams.setIdTokenClaims(Collections.singleton("client_id"));
        attrParams.setAuthorizedParty(context.getApplication().getClientId());
        Collection<? extends String> scope = context.getScope();
        // A scope that already contains openid is used unchanged and leaves reportScope at its
        // default. Otherwise a LinkedHashSet puts openid first and drops duplicates. For example,
        // [email] becomes [openid, email], and reportScope follows
        // CollectionUtil.equalsIgnoreOrder of the original and widened scopes. An empty or null
        // scope becomes [openid, profile, email, phone, address] with the scope always reported.
        if (CollectionUtil.isEmpty(scope) || !scope.contains("openid")) {
            Collection<String> temp = new LinkedHashSet<>();
            temp.add("openid");
            if (!CollectionUtil.isEmpty(scope)) {
                temp.addAll(scope);
                attrParams.setReportScope(CollectionUtil.equalsIgnoreOrder(scope, temp));
            } else {
                temp.add("profile");
                temp.add("email");
                temp.add("phone");
                temp.add("address");
                attrParams.setReportScope(true);
            }
            scope = temp;
        }
        attrParams.setActor(TokenExchange.createActor(context, actorInfo, subjectInfo.getActor()));
        // This only logs. The authentication time reaches the token through TokenExchangeContext,
        // which sets it on its temporary session only when it is positive.
        if (subjectInfo.getAuthenticatedTime() > 0) {
            StringUtil.toStringLogDateVerbose(logBuilder, "Setting authenticated time from subject", subjectInfo.getAuthenticatedTime(), tab + 1);
        }
        final String idToken = TokenMaterials.buildIdToken(new TokenExchangeContext(context, app, subjectInfo.getPrincipal(), subjectInfo.getAuthenticatedTime(), scope), attrParams, subjectInfo.getTrackingId(), getAudiences(context, resource, null), true, null, null);
        // The anonymous writer below needs an effectively final reference, and scope was
        // reassigned above.
        final Collection<? extends String> finalScope = scope;
        return Collections.singleton(new HasToJson() {

            @Override
            public void toJson(JSONHandler handler)
                throws IOException {
                // The token type is fixed to "Bearer" here, whereas produceAccessToken takes it
                // from the context.
                handler.name("access_token").stringValue(idToken);
                handler.name("issued_token_type").stringValue(outputTokenDef.getTokenType());
                handler.name("token_type").stringValue("Bearer");
                // expires_in is the synthetic application's lifetime, which newIdTokenApp set from
                // the output definition's TTL.
                handler.name("expires_in").numberValue(Long.toString(app.getAccessTokenTimeToLive()));
                if (attrParams.isReportScope()) {
                    handler.name("scope").stringValue(StringUtil.toSingleString(finalScope, " "));
                }
            }
        });
    }

    /**
     * Issues an access token as the result of an exchange, under the synthetic "[a]-" application
     * for the resource URI. It fails with IllegalStateException after logging when that
     * application is missing. The subject's principal data is gathered for that application, the
     * actor is attached, and the token is built under an AccessTokenContext. The external form is
     * produced with the original context.
     */
    static Collection<? extends HasToJson> produceAccessToken(final OAuth2HandlerContext context, final CFGTokenExchange.CFGResource resource, final CFGTokenExchange.CFGOutputToken outputTokenDef, final TokenExchange.PrincipalInfo subjectInfo, final TokenExchange.PrincipalInfo actorInfo, final LogMessageBuilder logBuilder, final int tab)
        throws CoreException {
        // Find the access_token app definition
        String atAppId = MessageFormat.format(ACCESS_TOKEN_CLIENT_ID_TEMPLATE, resource.getUri());
        final CFGOAuth2Application app = context.getProtocol().getApplication(atAppId);
        if (app == null) {
            StringUtil.toStringTerse(logBuilder, "Unable to obtain access token client definition for token exchange; resource URI", resource.getUri(), tab);
            throw new IllegalStateException("Unable to obtain token exchange client definition for resource " + resource.getUri() + " (token type: access token).");
        }
        StringUtil.messageTerse(logBuilder, "Construct access token", tab);

        // This changes the subject principal's attribute source before PrincipalDataImpl is built
        // from it. newAccessTokenApp gives the application an aud-to-aud mapping entry marked for
        // access-token inclusion.
        subjectInfo.getPrincipal().getAttributeSource().addAttribute(   // To include an audience in the generated AT
            "aud", new AttributeSourceValue("aud", getAudiences(context, resource, null)), logBuilder, tab + 1);

        // The attribute cache and principal encoding for the token both come from this
        // PrincipalDataImpl, which is built for the synthetic application.
        OAuth2HandlerContext.PrincipalData principalData = new PrincipalDataImpl(context, subjectInfo.getPrincipal(), app, false, logBuilder, tab + 1);
        TokenAttributeParameters attrParams = new TokenAttributeParameters();
        attrParams.setAttrCache(principalData.getAttrCache());
        attrParams.setActor(TokenExchange.createActor(context, actorInfo, subjectInfo.getActor()));
        final String accessToken = new OAuth2AccessToken(
            new AccessTokenContext(context, app),
            attrParams,
            subjectInfo.getPrincipal().getAuthId(), subjectInfo.getPrincipal().getGuid(),
            principalData.getEncoding(),
            subjectInfo.getTrackingId()
        ).toExternalForm(context);
        return Collections.singleton(new HasToJson() {

            @Override
            public void toJson(JSONHandler handler)
                throws IOException {
                handler.name("access_token").stringValue(accessToken);
                handler.name("issued_token_type").stringValue(outputTokenDef.getTokenType());
                // Unlike the ID-token response, the token type is whatever the request context
                // reports.
                handler.name("token_type").stringValue(context.getResponseTokenType());
                handler.name("expires_in").numberValue(Long.toString(app.getAccessTokenTimeToLive()));
            }
        });
    }

    /**
     * Builds the synthetic application under which exchanged ID tokens are issued. Its client id
     * follows the "[i]-" template, and its secret is 16 random bytes in Base64Url. Every
     * grant-flow flag is switched off, and all claims go into the ID token. Its attribute mapping
     * starts from the output definition's map and adds a client_id entry sourced from
     * "{$oauth-app-id}". Its lifetime is the output definition's TTL. Unlike newAccessTokenApp, it
     * sets no authorization grant, no symmetric key references and no token format.
     */
    static CFGOAuth2Application newIdTokenApp(CFGTokenExchange.CFGResource resource, CFGTokenExchange.CFGOutputToken outputTokenDef) {
        CFGOAuth2Application result = new CFGOAuth2Application(
            MessageFormat.format(ID_TOKEN_CLIENT_ID_TEMPLATE, resource.getUri()),
            "ID Token Client Definition - " + resource.getUri(),
            Base64Url.encode(RandomUtil.generateRandomByteArray(16))
        );

        // NOTE: Configure the clients behavior for supported flows and AT configuration
        result.setSupportsAuthorizationCode(false);
        result.setSupportsImplicit(false);
        result.setSupportsClientCredentials(false);
        result.setSupportsROCredentials(false);
        result.setSupportsRefreshTokens(false);
        result.setSupportsJwtBearer(false);
        result.getOpenIdConnect().setAllClaimsInIdToken(true);

        // NOTE: Configure the default client attribute mapping
        CFGOAuth2AttributeMapping attrMap = CFGOAuth2AttributeMapping.copy(outputTokenDef.getAttrMap());
        CFGOAuth2AttributeMapEntry clientMapEntry = CFGOAuth2AttributeMapEntry.newInstance("{$oauth-app-id}", "client_id");
        clientMapEntry.setAccessTokenInclusion(CFGOAuth2AttributeMapEntry.AccessTokenInclusion.TRUE);
        attrMap.addValue(clientMapEntry);
        result.setClientAttributeMapping(attrMap);
        result.setAccessTokenTimeToLive(outputTokenDef.getTokenTTL());

        return result;
    }

    /**
     * Builds the synthetic application under which exchanged access tokens are issued. Its client
     * id follows the "[a]-" template, it has a random secret and every grant-flow flag is off. It
     * takes its lifetime from the output definition, and its format follows the output encoding.
     * Its mapping starts from the output definition's map and adds aud and client_id entries, both
     * marked for access-token inclusion. A mandatory "token-exchange" grant carries the enabled
     * mapping entries.
     */
    static CFGOAuth2Application newAccessTokenApp(CFGTokenExchange.CFGResource resource, CFGTokenExchange.CFGOutputToken outputTokenDef) {
        CFGOAuth2Application result = new CFGOAuth2Application(
            MessageFormat.format(ACCESS_TOKEN_CLIENT_ID_TEMPLATE, resource.getUri()),
            "Access Token App Definition - " + resource.getUri(),
            Base64Url.encode(RandomUtil.generateRandomByteArray(16))
        );

        // NOTE: Configure the clients behavior for supported flows and AT configuration
        result.setSupportsAuthorizationCode(false);
        result.setSupportsImplicit(false);
        result.setSupportsClientCredentials(false);
        result.setSupportsROCredentials(false);
        result.setSupportsRefreshTokens(false);
        result.setSupportsJwtBearer(false);
        result.setAccessTokenTimeToLive(outputTokenDef.getTokenTTL());
        // The tenant's secret keys 120 (AES) and 124 (HMAC) protect the access token, as they do the
        // other data the service encrypts for itself.
        result.setEncSymmetricKeyRefNId(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
        result.setMacSymmetricKeyRefNId(SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST);

        // NOTE: Configure the default client attribute mapping
        CFGOAuth2AttributeMapping attrMap = CFGOAuth2AttributeMapping.copy(outputTokenDef.getAttrMap());
        CFGOAuth2AttributeMapEntry audMapEntry = CFGOAuth2AttributeMapEntry.newInstance("aud", "aud");
        audMapEntry.setAccessTokenInclusion(CFGOAuth2AttributeMapEntry.AccessTokenInclusion.TRUE);
        attrMap.addValue(audMapEntry);
        CFGOAuth2AttributeMapEntry clientTokenMapEntry = CFGOAuth2AttributeMapEntry.newInstance("{$oauth-app-id}", "client_id");
        clientTokenMapEntry.setAccessTokenInclusion(CFGOAuth2AttributeMapEntry.AccessTokenInclusion.TRUE);
        attrMap.addValue(clientTokenMapEntry);
        result.setClientAttributeMapping(attrMap);
        // As with the applications of ID token definitions (AuthzPolicyEvaluator), a mandatory
        // grant that needs no owner permission releases the mapped attributes into the token.
        CFGAuthGrant authGrant = new CFGAuthGrant("token-exchange", 0);
        authGrant.setMandatory(true);
        authGrant.setRequireOwnerPermission(false);
        // The grant receives each entry that getEnabledValues returns, including the aud and
        // client_id entries just added when they count as enabled.
        for (CFGOAuth2AttributeMapEntry mapEntry : attrMap.getEnabledValues()) {
            authGrant.addClientAttribute(mapEntry);
        }
        result.addAuthGrant(authGrant);
        // OPAQUE selects the opaque format, and JWT or any other encoding selects JWT. This is the
        // reverse of the mapping in matchOAuth2Client.
        switch (outputTokenDef.getTokenEncoding()) {
        case OPAQUE:
            result.getAccessTokenFormat().setFormat(CFGOAuth2AccessTokenFormat.Format.OPAQUE);
            break;
        case JWT:
        default:
            result.getAccessTokenFormat().setFormat(CFGOAuth2AccessTokenFormat.Format.JWT);
            break;
        }

        return result;
    }

    /**
     * Wraps the request context for ID-token building. It answers with the synthetic application,
     * a principal data holding only the subject principal, a new temporary session and the widened
     * scope. Every other call goes through OAuth2HandlerContextWrapper to the wrapped context.
     */
    private static class TokenExchangeContext extends OAuth2HandlerContextWrapper {

        private TokenExchangeContext(OAuth2HandlerContext context, CFGOAuth2Application app, NIDPPrincipal principal, long authTime, Collection<? extends String> scope) {
            super(context);
            this.m_app = app;
            this.m_principalData = new PrincipalDataImpl(principal, null, null, null);
            // Each exchange gets its own temporary session, so the authentication time set here
            // never touches the requester's session.
            this.m_session = new NIDPSession(getService(), NIDPSession.SessionType.TEMPORARY);
            if (authTime > 0) {
                this.m_session.setAuthenticatedTime(authTime);
            }
            // A null scope is stored as an empty list, so getScope never returns null.
            this.m_scope = scope != null ? scope : Collections.<String>emptyList();
        }

        private final NIDPSession m_session;
        private final CFGOAuth2Application m_app;
        private final OAuth2HandlerContext.PrincipalData m_principalData;
        Collection<? extends String> m_scope;

        @Override
        public NIDPSession getSession() {
            return this.m_session;
        }

        @Override
        public CFGOAuth2Application getApplication() {
            return this.m_app;
        }

        @Override
        public OAuth2HandlerContext.PrincipalData getPrincipalData() {
            return this.m_principalData;
        }

        @Override
        public NIDPPrincipal getPrincipal() {
            return getPrincipalData().getPrincipal();
        }

        @Override
        public CFGOAuth2Application getApplication(String clientId) {
            // The synthetic application is found by its getId value; any other id is looked up in
            // the wrapped context.
            if (getApplication().getId().equals(clientId)) {
                return getApplication();
            }
            return super.getApplication(clientId);
        }

        @Override
        public Collection<? extends String> getScope() {
            return this.m_scope;
        }

        @Override
        public boolean isOpenIdConnect() {
            // Passing this wrapper means the OpenID decision sees the overridden application and
            // scope, not those of the outer request.
            return OAuth2Handler.isOpenIdConnect(this);
        }

    }

    /**
     * Swaps only the application, so OAuth2AccessToken is built under the synthetic "[a]-"
     * definition. Session, principal and scope still come from the wrapped context.
     */
    private static class AccessTokenContext extends OAuth2HandlerContextWrapper {

        private AccessTokenContext(OAuth2HandlerContext context, CFGOAuth2Application application) {
            super(context);
            this.m_application = application;
        }

        private final CFGOAuth2Application m_application;

        @Override
        public CFGOAuth2Application getApplication() {
            return this.m_application;
        }

    }

}
