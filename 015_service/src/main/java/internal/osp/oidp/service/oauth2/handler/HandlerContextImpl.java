package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.jose.SingleAlgValidator;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.JWTExpiredException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.net.content.OctetStringResponseReader;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.oauth2.ResponseMode;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * Context of one OAuth 2.0 request for the handler that processes it. The request values (client,
 * redirect URI, response type and mode, scope, state, PKCE challenge and OpenID Connect data) are
 * read once, when the context is built: from the request parameters, or, for handlers that resume
 * an earlier request, from the inter-request package that the earlier request forwarded.
 * </p>
 * <p>
 * A failure while building the context does not throw; it is kept and returned by
 * {@link #getConstructionException()} so that the handler can report it.
 * </p>
 */
class HandlerContextImpl
        extends RequestContextImpl
        implements OAuth2HandlerContext
{

    /** Claims of a request object that are the JWT's own, not request parameters. */
    private static final Collection<String> REQUEST_OBJECT_JWT_CLAIMS = Arrays.asList("iss", "aud", "iat", "exp", "nbf", "jti");

    // PRIVATE INSTANCE VARIABLES
    // ========================================================================

    /** Error while building the context, or <code>null</code>. */
    private HandlerException m_constructionException;

    /** Application of the request, or <code>null</code>. */
    private CFGOAuth2Application m_application;

    /** Package this request resumes, or <code>null</code>. */
    private InterRequestPackage m_package;

    private String m_redirectUri;
    private String m_redirectUriHash = AuthCodeResolve.STRING_HASH_NO_URI;
    private String m_responseType;
    private ResponseMode m_responseMode = ResponseMode.DEFAULT;
    private Collection<? extends String> m_scope = Collections.emptyList();
    private String m_state;
    private String m_pkceChallenge;
    private String m_pkceChallengeMethod;
    private OpenIdConnectData m_oicData = new OpenIdConnectData();

    /** Principal the principal data was made for. */
    private NIDPPrincipal m_principal;
    private PrincipalData m_principalData;

    private Collection<? extends String> m_resourceIndicatorUris = Collections.emptyList();
    private Collection<? extends String> m_accessTokenResourceIndicatorUris;
    private String m_responseTokenType;

    // CONSTRUCTORS
    // ========================================================================

    /**
     * Creates the context of the current request.
     *
     * @param handler  OAuth 2.0 handler
     * @param requestHandler  handler of the request's command
     */
    HandlerContextImpl(final OAuth2Handler handler, final RequestHandler requestHandler)
    {
        super(handler);
        try
        {
            m_application = requestHandler.getApplication(this);
            if (requestHandler.requiresInterRequestPackage(this))
            {
                m_package = new InterRequestPackage(InterRequestPackage.getIdFromRequest(), this, false);
                m_redirectUri = m_package.getRedirectUri();
                m_redirectUriHash = m_package.getRedirectUriHash();
                m_responseType = m_package.getResponseType();
                m_responseMode = m_package.getResponseMode();
                m_scope = m_package.getScope();
                m_state = m_package.getState();
                m_pkceChallenge = m_package.getCodeChallenge();
                m_pkceChallengeMethod = m_package.getCodeChallengeMethod();
                m_oicData = m_package.getOpenIdConnectData();
            }
            else
            {
                final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
                applyRequestObject(requestHandler, requestContext);
                setRedirectUri(requestContext.getParameter("redirect_uri"),
                               requestHandler.requiresRedirectUriValidation(this));
                m_responseType = requestContext.getParameter("response_type");
                final String responseMode = requestContext.getParameter("response_mode");
                // An unrecognised value becomes INVALID, which the handlers reject.
                if (StringUtil.isDefined(responseMode))
                {
                    m_responseMode = ResponseMode.INVALID.fromXml(responseMode);
                }
                m_scope = OAuth2Handler.parseScope(this, requestContext.getParameter("scope"));
                m_state = requestContext.getParameter("state");
                m_pkceChallenge = requestContext.getParameter("code_challenge");
                m_pkceChallengeMethod = requestContext.getParameter("code_challenge_method");
                m_oicData = new OpenIdConnectData(this);
            }
            if (requestHandler.requiresScopeValidation(this))
            {
                validateScope();
            }
        }
        catch (final HandlerException e)
        {
            m_constructionException = e;
        }
        catch (final RuntimeException e)
        {
            m_constructionException = new HandlerException(this, e);
        }
    }

    // PRIVATE INSTANCE METHODS
    // ========================================================================

    /**
     * Sets the redirect URI of the request and its hash. An omitted URI stands for the only one
     * the client registered, and then has the "no URI" hash; when validation is required a given
     * URI must be one the client registered.
     */
    private void setRedirectUri(final String redirectUri, final boolean validate)
        throws HandlerException
    {
        final Collection<String> registered = new ArrayList<>();
        if (getApplication() != null)
        {
            for (final CFGOUrl url : getApplication().getRedirectUrlList().getEnabledUrls())
            {
                registered.add(url.getUrl());
            }
        }
        if (StringUtil.isDefined(redirectUri))
        {
            if (validate && !registered.contains(redirectUri))
            {
                throw new HandlerException(this, "Redirect URI is not registered for the client.",
                                           new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invrediruri");
            }
            m_redirectUri = redirectUri;
            m_redirectUriHash = hash(redirectUri);
        }
        else if (validate)
        {
            if (registered.isEmpty())
            {
                throw new HandlerException(this, "The client has no redirect URI.",
                                           new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "norediruriconfig");
            }
            if (registered.size() > 1)
            {
                throw new HandlerException(this, "Missing redirect URI.",
                                           new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, "invalid_request", "norediruri");
            }
            m_redirectUri = CollectionUtil.getFirst(registered);
        }
    }

    /**
     * Takes the request object of the request ("request", or read from "request_uri"), if any, and
     * sets its claims as the request's parameters; the JWT's own claims are not parameters. The
     * handler must allow request objects. An encrypted object is decrypted with the provider's
     * keys; a signed one is verified with the client's keys (the client secret for HS*) and its
     * time window checked; an unsigned one is taken only when the client does not require signed
     * objects. The object may not name another client. A "request_uri" is read only when it lies
     * at the client's request URI origin.
     */
    private void applyRequestObject(final RequestHandler requestHandler, final OSPRequestContext requestContext)
        throws HandlerException
    {
        String requestObject = requestContext.getParameter("request");
        final String requestUri = requestContext.getParameter("request_uri");
        if (!StringUtil.isDefined(requestObject) && !StringUtil.isDefined(requestUri))
        {
            return;
        }
        if (!requestHandler.isRequestObjectAllowed(this) || getApplication() == null)
        {
            throw requestObjectError("Request object is not allowed.", "reqobjna", null);
        }
        final JWTClaims claims;
        try
        {
            if (!StringUtil.isDefined(requestObject))
            {
                final String origin = getApplication().getRequestUriOrigin();
                if (!StringUtil.isDefined(origin) || !requestUri.startsWith(new Origin(origin).toString() + '/'))
                {
                    throw requestObjectError("Request object URI is not registered for the client.", "invrequri", null);
                }
                final HttpRequest<byte[]> request = new HttpRequest<>(HttpUtil.HttpMethod.GET, requestUri,
                                                                      new OctetStringResponseReader());
                request.setRequestHeader("Accept", MediaType.APPLICATION_JWT.toContentType());
                requestObject = StringUtil.toUTF8String(request.issue()).trim();
            }
            if (JOSEType.fromCompactSerialization(requestObject) == JOSEType.ENCRYPTED)
            {
                requestObject = requestHandler.unwrapClientJWT(this, requestObject, getProtocol().getJWTEncAlgValidator(),
                                                               getProtocol().getJWTEncKeySelector());
            }
            final String[] parts = requestObject.split("\\.", -1);
            if ("none".equals(getUnvalidatingJWTFactory().getHeaderFactory().newInstance(parts[0]).getAlgorithm()))
            {
                if (getApplication().isRequireSignedRequestObject())
                {
                    throw requestObjectError("The client requires a signed request object.", "reqobjnosig", null);
                }
                claims = GenericJWTClaimsFactory.getInstance().newInstance(StringUtil.toUTF8String(Base64Url.decode(parts[1])));
                if (claims.getExpiration() >= 0 && claims.getExpiration() < System.currentTimeMillis())
                {
                    throw new JWTExpiredException("Request object expired");
                }
            }
            else
            {
                final SignatureAlgorithm algorithm = getApplication().getOpenIdConnect().getRequestObjectSignatureAlgorithm();
                final JOSEKeySelector keys = getProtocol().getClientJWTSigKeySelector(getApplication().getClientId());
                final GenericSignedJWTFactory factory = GenericSignedJWTFactory.getNewInstance();
                factory.setMaxClockSkew(getService().getClusterMaxSkew());
                claims = factory.newInstance(requestObject,
                                             (algorithm == SignatureAlgorithm.DEFAULT) ? getProtocol().getJWTSigAlgValidator()
                                                                                       : new SingleAlgValidator(algorithm.toXml()),
                                             (keys != null) ? keys : NullKeySelector.INSTANCE).getClaims();
            }
        }
        catch (final JWTExpiredException e)
        {
            throw requestObjectError("Request object is expired.", "exptoken", e);
        }
        catch (final JWValidationException | JSONParseException | IllegalArgumentException e)
        {
            throw requestObjectError("Invalid request object.", "invreqobj", e);
        }
        catch (final IOException | HttpException e)
        {
            throw requestObjectError("Request object URI cannot be read.", "invrequri", e);
        }
        if (claims.hasValue("client_id") && !getApplication().getClientId().equals(claims.getClientId()))
        {
            throw requestObjectError("Request object names another client.", "reqobjclient", null);
        }
        for (final String name : claims.getValueNames())
        {
            if (!REQUEST_OBJECT_JWT_CLAIMS.contains(name))
            {
                final String value = claims.getValueAsString(name);
                requestContext.setOverrideParameter(name, (value != null) ? value
                                                                          : JWObject.writeJson(((JWObject) claims).getValue(name)));
            }
        }
    }

    /**
     * @return An "invalid_request" error about the request object.
     */
    private HandlerException requestObjectError(final String message, final String subError, final Exception cause)
    {
        return new HandlerException(this, message,
                                    new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                    XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", subError, 400, cause);
    }

    /**
     * @return The basic base 64 SHA-256 digest of the URI.
     */
    private static String hash(final String uri)
    {
        try
        {
            return Base64Util.encode(HashDigests.digest(uri.getBytes(StandardCharsets.UTF_8), HashAlgorithm.SHA_256),
                                     Base64Util.EncoderType.Basic);
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Every requested scope other than "openid" must be one the client has enabled.
     */
    private void validateScope()
        throws HandlerException
    {
        if (getApplication() == null)
        {
            return;
        }
        for (final String scope : getScope())
        {
            if ("openid".equals(scope))
            {
                continue;
            }
            boolean known = false;
            for (final HasScopeDefinition definition : getApplication().getEnabledScopes(isOpenIdConnect()))
            {
                if (scope.equals(definition.getName()))
                {
                    known = true;
                    break;
                }
            }
            if (!known)
            {
                throw new HandlerException(this, "Scope '" + scope + "' is not enabled for the client.",
                                           new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_scope", "scopevalue", 400);
            }
        }
    }

    // PACKAGE INSTANCE METHODS
    // ========================================================================

    /**
     * @return The error met while building this context, or <code>null</code>.
     */
    HandlerException getConstructionException()
    {
        return m_constructionException;
    }

    /**
     * Removes the state this request consumed (the cookie of a resumed package).
     */
    void cleanup()
    {
        if (m_package != null)
        {
            m_package.cleanup(this);
        }
    }

    // OAuth2HandlerContext Implementation
    // ========================================================================

    @Override
    public CFGOAuth2Application getApplication()
    {
        return m_application;
    }

    @Override
    public String getRedirectUri()
    {
        return m_redirectUri;
    }

    @Override
    public String getRedirectUriHash()
    {
        return m_redirectUriHash;
    }

    @Override
    public String getResponseType()
    {
        return m_responseType;
    }

    @Override
    public ResponseMode getResponseMode()
    {
        return m_responseMode;
    }

    @Override
    public String getPKCEChallenge()
    {
        return m_pkceChallenge;
    }

    @Override
    public String getPKCEChallengeMethod()
    {
        return m_pkceChallengeMethod;
    }

    @Override
    public Collection<? extends String> getScope()
    {
        return m_scope;
    }

    @Override
    public String getState()
    {
        return m_state;
    }

    @Override
    public String getContractUri()
    {
        return getSessionData() != null ? getSessionData().getContractUri() : null;
    }

    @Override
    public OpenIdConnectData getOpenIdConnectData()
    {
        return m_oicData;
    }

    /**
     * Made for the session's principal, and made again once the session has another principal
     * (for example after a login in this request).
     */
    @Override
    public PrincipalData getPrincipalData()
    {
        final NIDPPrincipal principal = getSession() != null ? getSession().getPrincipal() : null;
        if (m_principalData == null || m_principal != principal)
        {
            try
            {
                m_principalData = new PrincipalDataImpl(this, principal, getApplication(), isOpenIdConnect());
                m_principal = principal;
            }
            catch (final HandlerException e)
            {
                // This getter cannot throw the checked HandlerException.
                throw new IllegalStateException("Unexpected error", e);
            }
        }
        return m_principalData;
    }

    @Override
    public NIDPPrincipal getPrincipal()
    {
        return getPrincipalData().getPrincipal();
    }

    @Override
    public boolean isOpenIdConnect()
    {
        return OAuth2Handler.isOpenIdConnect(this);
    }

    @Override
    public AttrTransformation getAttrTransformation(final String name)
        throws CoreRequestException
    {
        return getApplication() == null ? null
                                        : getProtocol().getAttrTransformation(getApplication(), name, isOpenIdConnect());
    }

    /**
     * Builds a package of this request's values, issues it as a cookie and names it (with its
     * private identifier and the client) in the query of the URI, then sends the user agent there.
     * A request that resumed a package passes the same values on.
     */
    @Override
    public void forward(final UriConstructor redirectUri)
        throws HandlerException
    {
        final InterRequestPackage pkg = (m_package != null)
                                        ? m_package
                                        : new InterRequestPackage(InterRequestPackage.CURRENT_VERSION, this,
                                                                  getRedirectUri(), getRedirectUriHash());
        pkg.forward(this, redirectUri);
        redirectUri.setQueryItem("privateId", pkg.getPrivateIdParamValue());
        if (getApplication() != null)
        {
            redirectUri.setQueryItem("client_id", getApplication().getClientId());
        }
    }

    /**
     * Names used in client supplied (signed) parameters for the user's credentials map to the
     * names the login pages read; other names are not mapped.
     */
    @Override
    public String mapParameterName(final String parameterName)
    {
        if ("username".equals(parameterName) || "login_hint".equals(parameterName))
        {
            return "Ecom_User_ID";
        }
        if ("password".equals(parameterName))
        {
            return "Ecom_Password";
        }
        return null;
    }

    @Override
    public Collection<? extends TokenConfirmationMethod> getTokenConfirmationMethods()
    {
        return RequestHandler.getCnf(this);
    }

    @Override
    public Collection<? extends String> getResourceIndicatorUris()
    {
        return m_resourceIndicatorUris;
    }

    @Override
    public void setResourceIndicatorUris(final Collection<? extends String> resourceIndicatorUris)
    {
        m_resourceIndicatorUris = (resourceIndicatorUris != null) ? resourceIndicatorUris
                                                                  : Collections.<String>emptyList();
    }

    /**
     * Unless set, the access token takes all resource indicators of the request.
     */
    @Override
    public Collection<? extends String> getAccessTokenResourceIndicatorUris()
    {
        return (m_accessTokenResourceIndicatorUris != null) ? m_accessTokenResourceIndicatorUris
                                                            : getResourceIndicatorUris();
    }

    @Override
    public void setAccessTokenResourceIndicatorUris(final Collection<? extends String> accessTokenResourceIndicatorUris)
    {
        m_accessTokenResourceIndicatorUris = accessTokenResourceIndicatorUris;
    }

    /**
     * @return The "jkt" confirmation (DPoP key thumbprint) of the request, or <code>null</code>.
     */
    @Override
    public String getDPoPJkt()
    {
        for (final TokenConfirmationMethod method : getTokenConfirmationMethods())
        {
            if ("jkt".equals(method.getName()))
            {
                return method.getValue();
            }
        }
        return null;
    }

    /**
     * Unless set, DPoP-bound requests get "DPoP" tokens and others "Bearer" tokens.
     */
    @Override
    public String getResponseTokenType()
    {
        if (m_responseTokenType != null)
        {
            return m_responseTokenType;
        }
        return StringUtil.isDefined(getDPoPJkt()) ? "DPoP" : "Bearer";
    }

    @Override
    public void setResponseTokenType(final String responseTokenType)
    {
        m_responseTokenType = responseTokenType;
    }

    // Loggable Implementation
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(final StringBuilder sb, final int level)
    {
        super.buildString(sb, level);
        StringUtil.toString(sb, "Client", (getApplication() != null) ? getApplication().getClientId() : null, level + 1);
        StringUtil.toString(sb, "Redirect URI", getRedirectUri(), level + 1);
        StringUtil.toString(sb, "Response type", getResponseType(), level + 1);
        StringUtil.toString(sb, "Scope", StringUtil.toSingleString(getScope(), " "), level + 1);
        StringUtil.toString(sb, "Resumed package", Boolean.valueOf(m_package != null), level + 1);
        StringUtil.toString(sb, "Construction error", getConstructionException(), level + 1);
        return sb;
    }
}
