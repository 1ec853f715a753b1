/*
 * Supplies OAuth 2.0 handlers with the context of one request. The service, session and security
 * properties are fixed when the object is built. The request and response are read from the
 * current thread's request context on every call. The four JWT factories are built on first use
 * and reused by this instance after that. The client assertion factory is chosen from the
 * request's scope parameter. buildString renders the request URI and each defined request
 * parameter, masking the ones marked sensitive.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.LogItemDescriptor;
import internal.atlaslite.jcce.oauth2.OAuth2BearerJWTFactory;
import internal.atlaslite.jcce.oauth2.OAuth2ClientJWTFactory;
import internal.atlaslite.jcce.oauth2.oic.OpenIdClientJWTFactory;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.OAuth2Constants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Properties;

/**
 * <p>
 * Contextual properties and methods needed for authentication handlers.
 * </p>
 *
 */

class RequestContextImpl
        implements OAuth2RequestContext
{

    // PRIVATE INSTANCE VARIABLES
    // ========================================================================

    /** authentication service */
    private final NIDPAuthenticationService m_service;

    /** session */
    private final NIDPSession m_session;

    /** session data */
    private final NIDPSessionData m_sessionData;

    /** security properties */
    private final Properties m_securityProperties;

    /** OAuth 2.0 JWT factory for client's assertion without signature verification or validation. */
    private final LazyAllocator<SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims>> m_unvalidatingJWTFactory = new LazyAllocator<>(new LazyAllocator.HasAllocate<SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims>>()
    {
        // Both signature verification and claim validation are switched off, so the tokens this
        // factory produces are parsed only and their claims are unchecked.
        @Override
        public SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> allocate()
        {
            final GenericSignedJWTFactory jwtFactory = GenericSignedJWTFactory.getNewInstance();
            jwtFactory.setVerify(false);
            jwtFactory.setValidate(false);
            return jwtFactory;
        }
    });

    /** OAuth 2.0 JWT factory for client's assertion. */
    private final LazyAllocator<SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims>> m_oauth2ClientJWTFactory = new LazyAllocator<>(new LazyAllocator.HasAllocate<SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims>>()
    {
        // Allocation happens on the first get(), not during field initialisation. By then the
        // constructor has set m_service, so getService() can supply the cluster's maximum clock
        // skew.
        @Override
        public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> allocate()
        {
            final SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> jwtFactory = OAuth2ClientJWTFactory.getNewInstance();
            jwtFactory.setMaxClockSkew(getService().getClusterMaxSkew());
            return jwtFactory;
        }
    });

    /** Open ID Connect JWT factory for client's assertion. */
    private final LazyAllocator<SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims>> m_openIdClientJWTFactory = new LazyAllocator<>(new LazyAllocator.HasAllocate<SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims>>()
    {
        // Built the same way as the OAuth 2.0 client factory, but with the OpenID Connect client
        // assertion factory. getClientJWTFactory picks this one when the scope includes openid.
        @Override
        public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> allocate()
        {
            final SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> jwtFactory = OpenIdClientJWTFactory.getNewInstance();
            jwtFactory.setMaxClockSkew(getService().getClusterMaxSkew());
            return jwtFactory;
        }
    });

    /** JWT bearer factory. */
    private final LazyAllocator<SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims>> m_jwtBearerFactory = new LazyAllocator<>(new LazyAllocator.HasAllocate<SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims>>()
    {
        // Allocates the factory for JWT bearer assertions, with the same cluster clock skew
        // tolerance as the client assertion factories.
        @Override
        public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> allocate()
        {
            final SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> jwtFactory = OAuth2BearerJWTFactory.getNewInstance();
            jwtFactory.setMaxClockSkew(getService().getClusterMaxSkew());
            jwtFactory.setMaxClockSkew(getService().getClusterMaxSkew());
            return jwtFactory;
        }
    });

    // CONSTRUCTORS
    // ========================================================================

    /**
     * Creates OAuth 2.0 request context.
     *
     * @param handler  OAuth 2.0 handler
     */
    RequestContextImpl(final OAuth2Handler handler)
    {
        // The service, session and properties come from the owning handler. Session data is
        // derived last because it needs both the session and the current request.
        m_service = handler.getService();
        m_session = handler.getSession();
        m_securityProperties = handler.getSecurityProperties();

        // getRequest reads the thread's request context. With no session or no current request,
        // m_sessionData stays null, and readers such as supplyExtendedErrorInfo check for that.
        if (getSession() == null || getRequest() == null)
        {
            m_sessionData = null;
        }
        else
        {
            m_sessionData = getSession().getData(getRequest());
        }
    }

    /**
     * Creates OAuth 2.0 request context. Does not require owning handler.
     *
     * @param service  service
     * @param session  session
     */
    RequestContextImpl(final NIDPAuthenticationService service, final NIDPSession session)
    {
        // Same as the handler-based constructor, except that the security properties come from the
        // service itself.
        m_service = service;
        m_session = session;
        m_securityProperties = service.getSecurityProperties();

        if (getSession() == null || getRequest() == null)
        {
            m_sessionData = null;
        }
        else
        {
            m_sessionData = getSession().getData(getRequest());
        }
    }

    // PUBLIC INSTANCE METHODS
    // ========================================================================

    @Override
    public Properties getSecurityProperties()
    {
        return m_securityProperties;
    }

    @Override
    public NIDPAuthenticationService getService()
    {
        return m_service;
    }

    /**
     * The request is not stored on the instance, so the result depends on the thread that calls
     * this method.
     */
    @Override
    public HttpServletRequest getRequest()
    {
        return OSPRequestContext.getThreadLocal().getRequest();
    }

    @Override
    public HttpServletResponse getResponse()
    {
        return OSPRequestContext.getThreadLocal().getResponse();
    }

    @Override
    public NIDPSession getSession()
    {
        return m_session;
    }

    @Override
    public NIDPSessionData getSessionData()
    {
        return m_sessionData;
    }

    @Override
    public OAuth2Protocol getProtocol()
    {
        // The protocol descriptor is looked up on the service and cast on every call; nothing is
        // cached here.
        return (OAuth2Protocol) getService().getDescriptor(OAuth2Protocol.getProtocolId());
    }

    @Override
    public KeyLibrary getKeyLibrary()
    {
        // The key library is kept in the security properties under this key. Properties.get
        // returns null when the key is absent.
        return (KeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
    }

    @Override
    public boolean supplyExtendedErrorInfo()
    {
        // Extended error details are given when the service runs in debug mode, or when the
        // session data records an authenticated client as the string "true". parseBoolean turns a
        // null or any other value into false.
        return getService().isDebug() || (getSessionData() != null && Boolean.parseBoolean(getSessionData().getTransientData(RequestHandler.NAME_HAVE_AUTHENTICATED_CLIENT, String.class)));
    }

    @Override
    public SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> getUnvalidatingJWTFactory()
    {
        return m_unvalidatingJWTFactory.get();
    }

    /**
     * The scope parameter is parsed by OAuth2Handler.parseScope, which may throw HandlerException.
     * A scope set that contains openid selects the OpenID Connect factory; any other set, for
     * example one with only read and write, selects the plain OAuth 2.0 factory.
     */
    @Override
    public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> getClientJWTFactory()
            throws HandlerException
    {
        // OpenID Connect requests use the OpenID client assertion factory.
        final Collection<? extends String> scopes = OAuth2Handler.parseScope(this, OSPRequestContext.getThreadLocal().getParameter("scope"));

        return (scopes.contains("openid"))
               ? m_openIdClientJWTFactory.get()
               : m_oauth2ClientJWTFactory.get();
    }

    @Override
    public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> getJWTBearerFactory()
    {
        return m_jwtBearerFactory.get();
    }

    @Override
    public CFGOAuth2Application getApplication(final String appId)
    {
        return getProtocol().getApplication(appId);
    }

    // Loggable Implementation
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(final StringBuilder sb, final int level)
    {
        // The class label is written at the given level, the URI one level deeper, and each
        // parameter two levels deeper.
        StringUtil.toStringSimpleClass(sb, this, level);

        StringUtil.toString(sb, "Request", getRequest().getRequestURI(), level + 1);
        final OSPRequestContext ospRequestContext = OSPRequestContext.getThreadLocal();
        // Only parameters listed in REQUEST_PARAMETERS that have a defined value are written.
        // Sensitive ones go through toStringSensitive so their raw value is not rendered plainly.
        for (final LogItemDescriptor descriptor : OAuth2Constants.REQUEST_PARAMETERS)
        {
            final String reqValue = ospRequestContext.getParameter(descriptor.getName());
            if (StringUtil.isDefined(reqValue))
            {
                if (descriptor.isSensitive())
                {
                    StringUtil.toStringSensitive(sb, descriptor.getName(), reqValue, level + 2);
                }
                else
                {
                    StringUtil.toString(sb, descriptor.getName(), reqValue, level + 2);
                }
            }
        }

        StringUtil.toString(sb, "Supply extended error info", supplyExtendedErrorInfo(), level + 1);

        return sb;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString()
    {
        // Starts at level 0 with a fresh builder.
        return buildString(new StringBuilder(), 0).toString();
    }
}
