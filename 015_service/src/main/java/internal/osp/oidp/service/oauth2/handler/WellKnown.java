/*
 * Builds and serves the OpenID Connect and OAuth 2.0 discovery document for GET requests under
 * .well-known, either for the whole protocol or for one application named in the path. handle
 * checks the path and returns JSON bytes the protocol already caches for the HTTP interface, and
 * for the application if one is named. On a miss it fills an OpenIdProviderMetadata from several
 * sources: algorithm lists built once at class load, endpoint URIs derived from the issuer, and
 * helpers that read applications, dynamic-registration templates, authentication sources,
 * contracts and the tenant signing key. addClientDependentData runs after handle sets its own
 * flags, so it can override them for a single application. The serialised JSON is then cached on
 * the protocol and written as the response.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadataFactory;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.uri.urn.GenericURN;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.resources.ResourceDescManager;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ApplicationBase;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ApplicationTemplate;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGPKCE;
import internal.osp.oidp.configuration.protocol.oauth2.GrantType;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.oic.CFGScope;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalMapping;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.ScopeDefinition;
import internal.osp.oidp.service.oauth2.token.OAuth2TokenAttributeSource;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * RequestHandler implementation for /.well-known Open ID Connect client discovery
 */
public class WellKnown extends RequestHandler
{
    private static final String AUDIT_EVENT_NAME = "WellKnownQuery";

    /**
     * Endpoint descriptor returned by getEndpointData for every request. It allows GET alone,
     * because the array of extra methods is empty, and files queries under the
     * service-configuration query taxonomy with AUDIT_EVENT_NAME as the event name.
     */
    private static final EndpointData ENDPOINT_DATA = new
            EndpointData(new EndpointDataSpecifier()
            .setName(".well-known")
            .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
            .setEventName(AUDIT_EVENT_NAME)
            .setEventDescription(".well-known")
            .setAllowedMethods(HttpUtil.HttpMethod.GET, new HttpUtil.HttpMethod[] {}));

    /**
     * Plain OAuth 2.0 implicit response type. addClientDefinitionData chooses between these OAUTH2
     * sets and the OIC sets using the client's OpenID Connect flag.
     */
    private static final Collection<? extends String> OAUTH2_IMPLICIT_RESPONSE_TYPES =
            Collections.singleton("token");

    private static final Collection<? extends String> OAUTH2_CODE_RESPONSE_TYPES =
            Collections.singleton("code");

    /**
     * OpenID Connect implicit response types, including the hybrid combinations that do not
     * involve a code.
     */
    private static final Collection<? extends String> OIC_IMPLICIT_RESPONSE_TYPES =
            CollectionUtil.finalCollection("token", "id_token", "id_token token");

    /**
     * Every code-based OIC response type. The anonymous-mode branch of addClientDependentData
     * joins this set with OAUTH2_IMPLICIT_RESPONSE_TYPES, not with the OIC implicit set.
     */
    private static final Collection<? extends String> OIC_CODE_RESPONSE_TYPES =
            CollectionUtil.finalCollection("code", "code id_token", "code token",
                    "code id_token token");

    private static final Collection<? extends String> SUPPORTED_RESPONSE_MODES =
            CollectionUtil.finalCollection("fragment", "query", "form_post");

    /**
     * Base client authentication methods for the token endpoint. handle appends the TLS methods
     * afterwards, depending on what the current HTTP interface supports.
     */
    private static final Collection<? extends String> SUPPORTED_AUTH_METHODS =
            CollectionUtil.finalCollection("client_secret_basic",
            "client_secret_post",
            "client_secret_jwt",
            "private_key_jwt");

    /**
     * These four sets are filled once in the static block below from the configuration enums. They
     * reflect what the enums report as supported when the class loads.
     */
    private static final Collection<? extends String> SUPPORTED_JWT_SIG_ALGS;
    private static final Collection<? extends String> SUPPORTED_JWT_KM_ALGS;
    private static final Collection<? extends String> SUPPORTED_JWT_CE_ALGS;
    private static final Collection<? extends String> SUPPORTED_DPOP_SIG_ALGS;

    static
    {
        // A signature algorithm is listed only if its enum value reports it is supported and JWA
        // recognises its XML name as a signature algorithm. The result feeds both token endpoint
        // JWT authentication and request object signing.
        List<String> sigAlgs = new ArrayList<String>();
        for(SignatureAlgorithm sigAlg: SignatureAlgorithm.values())
        {
            if(sigAlg.isSupported())
            {
                if(JWA.isSignatureAlgorithm(sigAlg.toXml()))
                {
                    sigAlgs.add(sigAlg.toXml());
                }
            }
        }

        SUPPORTED_JWT_SIG_ALGS = CollectionUtil.finalize(sigAlgs);

        // The same list is cleared and filled again for DPoP. This pass adds the asymmetric-key
        // test, so HMAC-style symmetric algorithms fall out.
        sigAlgs.clear();
        for(SignatureAlgorithm sigAlg: SignatureAlgorithm.values())
        {
            if(sigAlg.isSupported())
            {
                if(JWA.isSignatureAlgorithm(sigAlg.toXml()) &&
                        JWA.isAsymmetricKeyAlgorithm(sigAlg.toXml()))
                {
                    sigAlgs.add(sigAlg.toXml());
                }
            }
        }

        SUPPORTED_DPOP_SIG_ALGS = CollectionUtil.finalize(sigAlgs);

        List<String> kmAlgs = new ArrayList<String>();
        // The JWA 'dir' value goes first, ahead of the supported key management algorithms taken
        // from the enum.
        kmAlgs.add("dir");
        for(KeyManagementAlgorithm kmAlg: KeyManagementAlgorithm.values())
        {
            if(kmAlg.isSupported())
            {
                if(JWA.isKeyManagementAlgorithm(kmAlg.toXml()))
                {
                    kmAlgs.add(kmAlg.toXml());
                }
            }
        }

        SUPPORTED_JWT_KM_ALGS = CollectionUtil.finalize(kmAlgs);

        // Content encryption algorithms go through the same filter: supported by the enum and
        // recognised by JWA.
        List<String> ceAlgs = new ArrayList<String>();
        for(ContentEncryptionAlgorithm ceAlg: ContentEncryptionAlgorithm.values())
        {
            if(ceAlg.isSupported())
            {
                if(JWA.isContentEncryptionAlgorithm(ceAlg.toXml()))
                {
                    ceAlgs.add(ceAlg.toXml());
                }
            }
        }

        SUPPORTED_JWT_CE_ALGS = CollectionUtil.finalize(ceAlgs);
    }

    /**
     * Gives code outside this handler the DPoP signing algorithm set computed in the static block.
     */
    public static Collection<? extends String> getSupportedDPoPSigAlgs()
    {
        return SUPPORTED_DPOP_SIG_ALGS;
    }

    /**
     * Every standard grant type. It is advertised only in the anonymous-mode branch of
     * addClientDependentData, that is, when there is neither a default dynamic template nor any
     * application.
     */
    private static final Collection<? extends String> ALL_GRANT_TYPES =
            CollectionUtil.finalCollection("authorization_code",
            "implicit", "password",
            "client_credentials", "refresh_token",
            "urn:ietf:params:oauth:grant-type:jwt-bearer");

    /**
     * Writes a plain 404 through the thread's UI responder instead of going through handleError,
     * so no JSON error body is produced.
     */
    protected void notFound()
    {
        OSPRequestContext.getThreadLocal().getUIResponder().setResponse(404,
                "Not found.");
    }

    /**
     * Decides whether OpenID Connect metadata (subject types, scopes, claims, acr values) is
     * added. With an application id, only that application decides, and an unknown id gives false.
     * Without an id, one dynamic-registration template with OIC enabled is enough, and otherwise
     * any application that passes the single-application test. If applications exist but none
     * qualifies, the answer is false. If there are no applications at all, it falls through to
     * true.
     */
    protected boolean isOicEnabled(OAuth2HandlerContext requestContext, String
            applicationId)
    {
        if(StringUtil.isDefined(applicationId))
        {
            CFGOAuth2Application application = requestContext.getProtocol().getApplication(
                    applicationId);

            if(application == null)
            {
                return false;
            }

            return isOicEnabled(application);
        }


        // Templates are checked before applications, so one enabled dynamic-registration template
        // returns true even when every configured application has OIC switched off.
        for(CFGOAuth2ApplicationTemplate template:
                requestContext.getProtocol().getConfiguration().getTemplates())
        {
            if(template.isDynamicClientRegistration())
            {
                if(template.getOpenIdConnect().isEnabled())
                {
                    return true;
                }
            }
        }

        if(!CollectionUtil.isEmpty(requestContext.getProtocol().getApplications()))
        {
            for(CFGOAuth2Application application:
                    requestContext.getProtocol().getApplications())
            {
                if(isOicEnabled(application))
                {
                    return true;
                }
            }

            return false;
        }

        // If no application is configured, advertise conformant functionality and assume
        // OpenID Connect

        return true;
    }

    /**
     * An application counts only if its OpenID Connect switch is on and it has a grant type other
     * than a lone client credentials grant. Examples: {CLIENT_CREDENTIALS} gives false,
     * {CLIENT_CREDENTIALS, REFRESH_TOKEN} gives true, and an empty or null set gives false.
     */
    protected boolean isOicEnabled(CFGOAuth2Application application)
    {
        if(application.getOpenIdConnect().isEnabled())
        {
            Collection<? extends GrantType> supportedGrantTypes = application.getSupportedGrantTypes();
            if(!CollectionUtil.isEmpty(supportedGrantTypes))
            {
                if(supportedGrantTypes.size() > 1 || CollectionUtil.getFirst(supportedGrantTypes) !=
                        GrantType.CLIENT_CREDENTIALS)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Serves the discovery JSON and builds it on a cache miss. Any Throwable raised while building
     * or serialising is wrapped in a HandlerException and handed to handleError, which renders a
     * JSON error.
     */
    @Override
    void handle(OAuth2HandlerContext requestContext) throws CoreException
    {
        try
        {
            // These are the path elements after '.well-known'. For example,
            // /.well-known/openid-configuration/app1 gives [openid-configuration, app1], where the
            // second element is an application id.
            List<String> wellKnownElements = OSPRequestContext.getThreadLocal()
                    .getPathFollowingElement(".well-known");

            // Accepts one or two elements whose first is openid-configuration or
            // oauth-authorization-server, compared ignoring case. Both names produce the same
            // document.
            if(wellKnownElements.size() < 1 || wellKnownElements.size() > 2 || !("openid-configuration"
                    .equalsIgnoreCase(CollectionUtil.getFirst(wellKnownElements)) || "oauth-authorization-server"
                    .equalsIgnoreCase(CollectionUtil.getFirst(wellKnownElements))))
            {
                // should not normally happen due to request routing
                notFound();
                return;
            }

            // The effective interface is a key of both caches and decides TLS client
            // authentication support and the mTLS aliases, so documents for different interfaces
            // are kept apart.
            CFGOHTTPInterface httpInterface = requestContext.getProtocol().getEffectiveHttpInterface();

            byte [] discoveryCache = null;

            String appplicationId = null;

            if(wellKnownElements.size() == 2)
            {
                appplicationId = wellKnownElements.get(1);

                // An unknown application id gets a 404 before any cache lookup, so nothing is
                // built or cached under that id.
                if(requestContext.getProtocol().getApplication(appplicationId) == null)
                {
                    notFound();
                    return;
                }
            }

            // Protocol-wide and per-application documents are cached separately, because the
            // per-application one narrows grant types, scopes, claims, acr values and flags to
            // that application.
            if(appplicationId != null)
            {
                discoveryCache = requestContext.getProtocol().getOicClientDiscoveryCache(
                        httpInterface, appplicationId);
            }
            else
            {
                discoveryCache = requestContext.getProtocol().getOicDiscoveryCache(httpInterface);
            }

            // A null cache means nothing has been stored for this key yet. The full document is
            // built here and stored at the end of this block.
            if(discoveryCache == null)
            {
                String issuerOverride = null;

                if(StringUtil.isDefined(requestContext.getProtocol().getIssuerOverride()))
                {
                    issuerOverride = requestContext.getProtocol().getIssuerOverride();
                }
                else
                {
                    issuerOverride = new JWTIssuer(requestContext.getProtocol().getPath()
                            .toString()).getValue();
                }

                UriConstructorFactory uriConstructorFactory = new UriConstructorFactoryImpl(issuerOverride);

                OpenIdProviderMetadata metadata = OpenIdProviderMetadataFactory
                        .getInstance().newInstance(issuerOverride);

                // OpenID-specific capabilities are added only when isOicEnabled passes. The
                // endpoint URIs and algorithm lists that follow are advertised in either case.
                if(isOicEnabled(requestContext, appplicationId))
                {
                    metadata.addSupportedSubjectType("public");
                    metadata.addSupportedDisplayValue("page");
                    metadata.addSupportedClaimType("normal");
                    metadata.setClaimsParameterSupported(true);
                    metadata.setRequestParameterSupported(true);
                    metadata.setRequestUriParameterSupported(true);

                    // Always adds 'openid' plus the standard scopes and claims backed by
                    // authentication source attributes. 'acr' is then added as a claim because acr
                    // values follow it.
                    addSupportedScopesAndClaims(requestContext, metadata);

                    metadata.addSupportedClaim("acr");

                    addSupportedAcrValues(requestContext, appplicationId, metadata);
                }

                // Each endpoint takes a new constructor from the factory and appends a single path
                // component to the issuer base.
                metadata.setAuthorizationEndpoint(uriConstructorFactory.newInstance().
                        appendPathComponent("auth").toString());

                metadata.setTokenEndpoint(uriConstructorFactory.newInstance().
                        appendPathComponent("token").toString());

                metadata.setJwksUri(uriConstructorFactory.newInstance().
                        appendPathComponent("jwks").toString());

                metadata.setIntrospectionEndpoint(uriConstructorFactory.newInstance().
                        appendPathComponent("introspect").toString());

                metadata.setUserInfoEndpoint(uriConstructorFactory.newInstance().
                        appendPathComponent("userinfo").toString());

                metadata.setEndSessionEndpoint(uriConstructorFactory.newInstance().
                        appendPathComponent("logout").toString());

                metadata.setTokenEndpointAuthMethodsSupported(SUPPORTED_AUTH_METHODS);

                // TLS client authentication methods are added only when the protocol reports
                // support for them on this interface.
                if(requestContext.getProtocol().isTlsClientAuthSupported(httpInterface))
                {
                    metadata.addSupportedTokenEndpointAuthMethod(
                            "tls_client_auth");
                }

                if(requestContext.getProtocol().isSelfSignedTlsClientAuthSupported(httpInterface))
                {
                    metadata.addSupportedTokenEndpointAuthMethod(
                            "self_signed_tls_client_auth");
                }

                // Token endpoint JWT authentication and request object signing share the static
                // signature list. Request object encryption uses the static key management and
                // content encryption lists.
                metadata.setTokenEndpointAuthSigningAlgValuesSupported(SUPPORTED_JWT_SIG_ALGS);
                metadata.setResponseModesSupported(SUPPORTED_RESPONSE_MODES);

                metadata.setRequestObjectSigningAlgValuesSupported(SUPPORTED_JWT_SIG_ALGS);
                metadata.setRequestObjectEncryptionAlgValuesSupported(SUPPORTED_JWT_KM_ALGS);
                metadata.setRequestObjectEncryptionEncValuesSupported(SUPPORTED_JWT_CE_ALGS);

                metadata.setDPoPSigningAlgValuesSupported(SUPPORTED_DPOP_SIG_ALGS);

                // The protocol-wide document requires signed request objects only when no
                // application id is given and no configured application lacks that setting. For a
                // single application, addClientDependentData sets the flag instead.
                boolean allRequireSignedRequestObject = false;

                if(!StringUtil.isDefined(appplicationId))
                {
                    boolean temp = true;
                    for(CFGOAuth2Application application :
                            requestContext.getProtocol().getApplications())
                    {
                        if(!application.isRequireSignedRequestObject())
                        {
                            temp = false;
                        }
                    }

                    allRequireSignedRequestObject = temp;
                }

                if(allRequireSignedRequestObject)
                {
                    metadata.setRequireSignedRequestObject(true);
                }

                // For a single application this starts true, and addClientDependentData may then
                // turn it off from that application's setting. For the protocol-wide document it
                // comes straight from the protocol configuration.
                boolean issParamSupported = true;

                if(!StringUtil.isDefined(appplicationId))
                {
                    issParamSupported = requestContext.getProtocol().getConfiguration().isUseIssuerResponseParam();
                }

                metadata.setAuthorizationResponseIssParameterSupported(issParamSupported);

                // Order matters here: addClientDependentData runs after the flags above so its
                // per-application values win, and addJWTClaims adds to the claims collected so
                // far.
                addKeyDependentData(requestContext, metadata);
                addClientDependentData(requestContext, metadata, appplicationId, uriConstructorFactory);
                addJWTClaims(requestContext, metadata);

                // When another interface handles TLS client authentication, mTLS aliases for the
                // token, revocation and introspection endpoints point at that interface's base URL
                // followed by the protocol id.
                CFGOHTTPInterface tlsClientAuthInterface = requestContext.getProtocol()
                        .getTlsClientAuthInterface(httpInterface);

                if(tlsClientAuthInterface != null)
                {
                    UriConstructor tlsUriConstructor = OSPRequestContext.getThreadLocal()
                            .getRequestInterfaceBaseUrl(tlsClientAuthInterface,
                                    1595);

                    tlsUriConstructor.appendPathComponent(requestContext.getProtocol().getId());

                    UriConstructorFactory uriTlsConstructorFactory = new UriConstructorFactoryImpl
                            (tlsUriConstructor.toString());

                    metadata.addMtlsEndpointAlias(
                            "token_endpoint",
                            uriTlsConstructorFactory.newInstance().appendPathComponent(
                                    "token").toString());

                    metadata.addMtlsEndpointAlias(
                            "revocation_endpoint",
                            uriTlsConstructorFactory.newInstance().appendPathComponent(
                                    "revoke").toString());

                    metadata.addMtlsEndpointAlias(
                            "introspection_endpoint",
                            uriTlsConstructorFactory.newInstance().appendPathComponent(
                                    "introspect").toString());
                }

                // The LinkedHashSet keeps the default locales first and drops any custom locale
                // that repeats one already present.
                Collection<String> uiLocales = new LinkedHashSet<String>();

                uiLocales.addAll( LocaleUtil.fromPropertiesToLangTag(
                        ResourceDescManager.getDefaultLocaleNames() ) );

                uiLocales.addAll( LocaleUtil.fromPropertiesToLangTag(
                        requestContext.getService().getOIDPResourceManager().
                                getCustomResourceFileLocales() ) );

                metadata.setUiLocalesSupported( uiLocales );

                // The JSON is serialised with indentation and two-space whitespace, then kept as
                // UTF-8 bytes, so a cache hit sends the bytes without serialising again.
                StringWriter sw = new StringWriter();
                JSONSerializer ser = new JSONSerializer(sw);

                ser.setIndent(true);
                ser.setWhitespace("  ");

                metadata.toJson(ser);

                discoveryCache = StringUtil.toUTF8Bytes(sw.toString());

                // A size below two means there is no application id, so this matches the branch
                // that chose which cache to look up.
                if(wellKnownElements.size() < 2)
                {
                    requestContext.getProtocol().setOicDiscoveryCache(httpInterface,
                            discoveryCache);
                }
                else
                {
                    requestContext.getProtocol().setOicClientDiscoveryCache(httpInterface,
                            appplicationId, discoveryCache);
                }
            }

            // Cache hits and fresh builds both reach this point and send the same bytes as
            // application/json.
            OSPRequestContext.getThreadLocal().getUIResponder().setBytes(discoveryCache,
                    MediaType.APPLICATION_JSON);

        }
        catch(Throwable ex)
        {
            // notFound paths return before this point. Every other failure becomes a JSON error
            // through handleError.
            handleError(requestContext, new HandlerException(requestContext, ex));
        }
    }

    /**
     * Collects the authentication sources reachable from enabled local contracts, both through
     * direct references and through enabled contract executables. Ids pass through a HashSet, so a
     * source referenced by several contracts appears once, and ids the configuration manager
     * cannot resolve are dropped. The order of the result is not defined.
     */
    private Collection<? extends IAuthenticationSource> getAuthSources(
                                                                OAuth2HandlerContext reqCtx)
    {
        CFGAuthentication cfgAuthentication = reqCtx.getService().getConfigurationManager().
                getConfiguration().getAuthentication();

        Collection<String> authSourceIds = new HashSet<>();

        // local authentication section
        for(CFGAuthContract cfgContract: cfgAuthentication.getAuthLocalContracts()) {
            if(!cfgContract.isEnabled()) {
                continue;
            }

            authSourceIds.addAll( cfgContract.getAuthenticationSourceRefIds() );

            // Look at the contract executable references

            for(String ceId: cfgContract.getContractExecutableRefIds()) {
                // A missing or disabled executable is skipped, just like a disabled contract.
                CFGContractExecutable cfgExecutable = cfgAuthentication.getContractExecutable(ceId);
                if(cfgExecutable == null || !cfgExecutable.isEnabled() ) {
                    continue;
                }

                // A principal mapping contributes its destination id. Other executables contribute
                // only their references typed as authentication sources.
                if( cfgExecutable instanceof CFGPrincipalMapping ) {
                    authSourceIds.add( ((CFGPrincipalMapping) cfgExecutable).getDestId() );
                }
                else {
                    // Executables reference many, many things like chains, services, etc. Only grab the
                    // auth sources.

                    for(CFGOReference asRef: cfgExecutable.getReferences(ReferenceType.AUTHENTICATION_SOURCE)) {
                        authSourceIds.add( asRef.getRefId() );
                    }
                }
            }
        }

        Collection<IAuthenticationSource> result = new ArrayList<>(authSourceIds.size());

        for(String authSourceId: authSourceIds)
        {
            IAuthenticationSource as = reqCtx.getService().getConfigurationManager().
                    getAuthSource(authSourceId);

            if(as != null)
            {
                result.add(as);
            }
        }

        return result;
    }

    /**
     * Advertises 'openid' and each standard scope that has at least one claim that can be served.
     * A claim can be served when some source's schema lists an attribute for the claim's
     * classifier, or for a sub-definition's classifier, and that attribute has an entry in the
     * source's attribute map by name or by native name. If one claim in a scope is mapped and the
     * others are not, that claim and the scope are advertised and the other claims are left out.
     */
    protected void addSupportedScopesAndClaims(OAuth2HandlerContext requestContext,
                                               OpenIdProviderMetadata metadata)
    {
        Collection<? extends IAuthenticationSource> authSources = getAuthSources(requestContext);

        metadata.addSupportedScope("openid");

        for(ScopeDefinition scopeDef: ScopeDefinition.getStandardScopeDefinitions())
        {
            boolean isScopeSupported = false;

            for(ClaimDefinition<?> claimDef: scopeDef.getClaims())
            {
                boolean isClaimSupported = false;

                // Sources are tried in turn, and the loop stops at the first one that backs the
                // claim.
                for(Iterator<? extends IAuthenticationSource> itor = authSources.iterator();
                    !isClaimSupported && itor.hasNext();)
                {
                    IAuthenticationSource as = itor.next();

                    try
                    {
                        // Classifiers from the claim and its sub-definitions are gathered
                        // together, so a composite claim counts as supported when any one part is
                        // mapped.
                        Collection<IdentityDataClassifier> allIdc = new HashSet<IdentityDataClassifier>();

                        if( claimDef.getClassifier() != null )
                        {
                            allIdc.add(claimDef.getClassifier());
                        }

                        if(!CollectionUtil.isEmpty(claimDef.getSubDefinitions()))
                        {
                            for(ClaimDefinition subClaimDef: claimDef.getSubDefinitions())
                            {
                                if(subClaimDef.getClassifier() != null)
                                {
                                    allIdc.add(subClaimDef.getClassifier());
                                }
                            }
                        }

                        for(Iterator<IdentityDataClassifier> idcItor = allIdc.iterator();
                            !isClaimSupported && idcItor.hasNext();)
                        {
                            IdentityDataClassifier idc = idcItor.next();

                            Collection<String> schemaAttrNames = as.getSchema().getAttributes(idc);

                            for(String attrName: schemaAttrNames)
                            {
                                MapEntry mapEntry = as.getAttributeMap().getEntry(attrName);

                                // Fallback for when the schema attribute name matches an entry's
                                // native name rather than its mapped name.
                                if(mapEntry == null)
                                {
                                    mapEntry = as.getAttributeMap().getEntryByNativeName(attrName);
                                }

                                if(mapEntry != null)
                                {
                                    isClaimSupported = true;
                                    break;
                                }
                            }
                        }
                    }
                    catch(CoreExceptionWithOutcome coex)
                    {
                        // A source whose schema cannot be read is logged and skipped. The
                        // remaining sources are still tried for the same claim.
                        StackUtil.logThrowable("Error obtaining schema for auth source '" +
                                as.getId(), coex, requestContext.getService().getLogging());
                    }
                }

                // Each supported claim is advertised on its own, and a single supported claim is
                // enough to advertise its scope.
                if(isClaimSupported)
                {
                    isScopeSupported = true;
                    metadata.addSupportedClaim(claimDef.getName());
                }
            }

            if(isScopeSupported)
            {
                metadata.addSupportedScope(scopeDef.getName());
            }
        }
    }

    protected void addSupportedAcrValues( OAuth2HandlerContext requestContext, String
            applicationId, OpenIdProviderMetadata metadata )
    {
        if(StringUtil.isDefined(applicationId))
        {
            CFGOAuth2Application application = requestContext.getApplication(applicationId);

            if(application == null)
            {
                return;
            }

            if(CollectionUtil.isEmpty(application.getAuthorizedContractRefIds()))
            {
                // Return all

                for(LocalAuthenticationCard lac: requestContext.getService().getAuthenticationManager()
                        .getLocalCards(false))
                {
                    AuthenticationContract contract = lac.getContract();

                    if(contract != null && !contract.isAutoGenerated() )
                    {
                        metadata.addSupportedAcrValue( contract.getUri() );
                    }
                }
            }
            else
            {
                for(String contractRefId: application.getAuthorizedContractRefIds())
                {
                    AuthenticationContract contract = requestContext.getService()
                            .getAuthenticationManager().getContractById(contractRefId);

                    if(contract != null && !contract.isAutoGenerated() )
                    {
                        metadata.addSupportedAcrValue( contract.getUri() );
                    }
                }
            }
        }
        else
        {
            boolean useDefault = false;

            // One application with an empty list is enough to switch to the full set, since that
            // application is not restricted to any contract.
            if(!CollectionUtil.isEmpty(requestContext.getProtocol().getApplications()))
            {
                for(CFGOAuth2Application application: requestContext.getProtocol().getApplications())
                {
                    if(CollectionUtil.isEmpty(application.getAuthorizedContractRefIds()))
                    {
                        useDefault = true;
                        break;
                    }
                }
            }

            // Templates are consulted only when the protocol has a default dynamic application
            // template, and only templates flagged for dynamic client registration count.
            if(requestContext.getProtocol().getDynamicApplicationTemplateDefault() != null)
            {
                for(CFGOAuth2ApplicationTemplate template: requestContext.getProtocol()
                        .getConfiguration().getTemplates())
                {
                    if(template.isDynamicClientRegistration())
                    {
                        if(CollectionUtil.isEmpty(template.getAuthorizedContractRefIds()))
                        {
                            useDefault = true;
                        }
                    }
                }
            }

            if(useDefault)
            {
                // Because any application could use an empty authorized contract list,
                // return all.

                for(LocalAuthenticationCard lac: requestContext.getService().getAuthenticationManager()
                        .getLocalCards(false))
                {
                    AuthenticationContract contract = lac.getContract();

                    if(contract != null && !contract.isAutoGenerated() )
                    {
                        metadata.addSupportedAcrValue( contract.getUri() );
                    }
                }
            }
            else
            {
                // The HashSet removes contract ids shared by several applications or templates
                // before each id is resolved.
                Collection<String> contractRefIds = new HashSet<String>();

                for(CFGOAuth2Application application: requestContext.getProtocol().getApplications())
                {
                    contractRefIds.addAll(application.getAuthorizedContractRefIds());
                }

                if(requestContext.getProtocol().getDynamicApplicationTemplateDefault() != null)
                {
                    for(CFGOAuth2ApplicationTemplate template: requestContext.getProtocol()
                            .getConfiguration().getTemplates())
                    {
                        if(template.isDynamicClientRegistration())
                        {
                            contractRefIds.addAll(template.getAuthorizedContractRefIds());
                        }
                    }
                }

                for(String contractRefId: contractRefIds)
                {
                    AuthenticationContract contract = requestContext.getService()
                            .getAuthenticationManager().getContractById(contractRefId);

                    if(contract != null && !contract.isAutoGenerated() )
                    {
                        metadata.addSupportedAcrValue( contract.getUri() );
                    }
                }
            }
        }

        // When advanced authentication is on, one fixed URN is appended as an acr value. Its
        // q-component carries a chain-name item.
        if(requestContext.getService().isAdvancedAuthentication())
        {
            GenericURN gu = new GenericURN("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79");
            gu.getFormQComponent().addItem("internal.osp.oidp.aa.chain-name",
                    "Name_of_chain_of_interest");

            metadata.addSupportedAcrValue(gu.toString());
        }
    }

    /**
     * Adds the grant types, response types, PKCE methods, scopes and claims that come from client
     * definitions. It then sets the revocation and registration endpoints and the signed-request
     * and iss flags from what it found. For a specific application, only that application
     * contributes. Otherwise each dynamic-registration template (treated as supporting every flow)
     * and each application contributes, and revocation is advertised if any one of them supports
     * it. The flags here can only turn require-signed-request-object on and iss support off.
     */
    protected void addClientDependentData( OAuth2HandlerContext requestContext,
            OpenIdProviderMetadata metadata, String specificApplicationId, UriConstructorFactory 
            uriConstructorFactory)
    {
        boolean revocationSupported = false;
        boolean dynamicClientRegistration = false;
        boolean requireSignedRequestObject = false;
        boolean issParamSupported = true;

        if(StringUtil.isDefined(specificApplicationId))
        {
            // Only return what this application supports
            CFGOAuth2Application application = requestContext.getProtocol().getApplication(
                    specificApplicationId);

            // An unknown id leaves every flag at its default, so no revocation or registration
            // endpoint is added.
            if(application != null)
            {
                revocationSupported = addClientDefinitionData(requestContext, metadata, application, false);
                dynamicClientRegistration = application.isDynamicRegistration();
                requireSignedRequestObject = application.isRequireSignedRequestObject();
                issParamSupported = application.isUseIssuerResponseParam();
            }
        }
        else
        {
            for(CFGOAuth2ApplicationTemplate template: requestContext.getProtocol().getConfiguration()
                    .getTemplates())
            {
                if(template.isDynamicClientRegistration())
                {
                    // revocation is advertised if any client definition supports it
                    revocationSupported = addClientDefinitionData(requestContext, metadata, template, true) || 
                            revocationSupported;
                    // Any dynamic-registration template turns on the registration endpoint.
                    dynamicClientRegistration = true;
                }
            }

            Collection<CFGOAuth2Application> applications = requestContext.getProtocol().getApplications();

            for(CFGOAuth2Application application: applications)
            {
                // The call sits to the left of || so it always runs and adds this definition's
                // data. With the operands swapped, short-circuiting would skip every later
                // definition once revocation became true.
                revocationSupported = addClientDefinitionData(requestContext, metadata, application, false) ||
                        revocationSupported;
            }

                // If there are no applications or template with dynamic registration, we must
                // be working in anonymous mode, and all features should be advertised

                if(requestContext.getProtocol().getDynamicApplicationTemplateDefault() == null &&
                        CollectionUtil.isEmpty(applications))
                {
                    // Anonymous mode, with neither a default template nor any application:
                    // everything is advertised. That means the code-based OIC response types plus
                    // plain 'token', every grant type, token exchange when it is enabled, and both
                    // S256 and plain PKCE.
                    revocationSupported = true;

                    Iterable<String> responseTypes =
                            CollectionUtil.aggregate(OIC_CODE_RESPONSE_TYPES, OAUTH2_IMPLICIT_RESPONSE_TYPES);

                    for(String type: responseTypes)
                    {
                        metadata.addSupportedResponseType(type);
                    }

                    for(String grantType: ALL_GRANT_TYPES)
                    {
                        metadata.addSupportedGrantType(grantType);
                    }

                    if( requestContext.getProtocol().getConfiguration().getTokenExchange().isEnabled() )
                    {
                      metadata.addSupportedGrantType( "urn:ietf:params:oauth:grant-type:token-exchange" );
                    }
                    
                    metadata.addSupportedCodeChallengeMethod("S256");
                    metadata.addSupportedCodeChallengeMethod("plain");
                }

        }

        // The revocation and registration endpoints use the same issuer-based factory as the
        // endpoints set in handle.
        if(revocationSupported)
        {
            metadata.setRevocationEndpoint(uriConstructorFactory.newInstance().
                    appendPathComponent("revoke").toString());
        }

        if(dynamicClientRegistration)
        {
            metadata.setRegistrationEndpoint(uriConstructorFactory.newInstance().
                    appendPathComponent("client-registration")
                    .toString());
        }

        if(requireSignedRequestObject)
        {
            metadata.setRequireSignedRequestObject(true);
        }

        // Only a false value is written, so a single application that does not use the iss
        // response parameter overrides the true value handle set.
        if(!issParamSupported)
        {
            metadata.setAuthorizationResponseIssParameterSupported(false);
        }
    }

    /**
     * 
     * @param requestContext
     * @param metadata
     * @param application
     * @param isDCRTemplate
     * @return true if revocation is supported
     */
    protected boolean addClientDefinitionData( OAuth2HandlerContext requestContext,
            OpenIdProviderMetadata metadata, CFGOAuth2ApplicationBase application, boolean
            isDCRTemplate)
    {
        // Revocation needs refresh token support together with session token revocation or token
        // revocation. A DCR template is not forced on here, unlike the grant and response types
        // below.
        boolean revocationSupported = false;
        
        // Insertion-ordered sets give a fixed output order and collapse repeated values within
        // this definition.
        Collection<String> responseTypes = new LinkedHashSet<String>();
        Collection<String> grantTypes = new LinkedHashSet<String>();
        Collection<String> codeChallengeMethods = new LinkedHashSet<String>();

        // S256 is always offered. plain and any extension methods are added later from the
        // client's PKCE settings.
        codeChallengeMethods.add( "S256" );

        Collection<? extends String> baseCodeResponseTypes = null;
        Collection<? extends String> baseImplicitResponseTypes = null;

        // The OpenID Connect flag chooses the response type sets: 'code' and 'token' for plain
        // OAuth 2.0, and the hybrid combinations when OIC is on. An OIC client also contributes
        // its configured scope names, plus its enabled client attribute names as claims.
        if(!application.getOpenIdConnect().isEnabled())
        {
            baseCodeResponseTypes = OAUTH2_CODE_RESPONSE_TYPES;
            baseImplicitResponseTypes = OAUTH2_IMPLICIT_RESPONSE_TYPES;
        }
        else
        {
            baseCodeResponseTypes = OIC_CODE_RESPONSE_TYPES;
            baseImplicitResponseTypes = OIC_IMPLICIT_RESPONSE_TYPES;

            for(CFGScope scope: application.getOpenIdConnect().getScopes())
            {
                metadata.addSupportedScope(scope.getName());
                for(CFGOAuth2AttributeMapEntry ame: scope.getClientAttributes().getEnabledValues())
                {
                    metadata.addSupportedClaim(ame.getClientAttrName());
                }
            }
        }

        // isDCRTemplate switches each flow on regardless of the template's own support flags.
        if(isDCRTemplate || application.getSupportsAuthorizationCode())
        {
            responseTypes.addAll(baseCodeResponseTypes);
            grantTypes.add("authorization_code");
        }

        if(isDCRTemplate || application.getSupportsImplicit())
        {
            responseTypes.addAll(baseImplicitResponseTypes);
            grantTypes.add("implicit");
        }

        if(isDCRTemplate || application.getSupportsROCredentials())
        {
            grantTypes.add("password");
        }

        if(isDCRTemplate || application.getSupportsClientCredentials())
        {
            grantTypes.add("client_credentials");
        }

        if(isDCRTemplate || application.getSupportsRefreshTokens())
        {
            grantTypes.add("refresh_token");
        }

        if(isDCRTemplate || application.isSupportsJwtBearer())
        {
            grantTypes.add("urn:ietf:params:oauth:grant-type:jwt-bearer");
        }

        // Token exchange is a protocol-wide setting, so when it is enabled it is added to every
        // definition's grant types.
        if( requestContext.getProtocol().getConfiguration().getTokenExchange().isEnabled() )
        {
          grantTypes.add( "urn:ietf:params:oauth:grant-type:token-exchange" );
        }

        // Extension grants are advertised by contract URI, and references that do not resolve are
        // skipped.
        for(String extGrantContractRefId: application.getExtGrantContractRefIds())
        {
            AuthenticationContract ac = requestContext.getService()
                    .getConfigurationManager().getAuthenticationContract(extGrantContractRefId);

            if(ac != null)
            {
                grantTypes.add(ac.getUri());
            }
        }

        revocationSupported = application.getSupportsRefreshTokens() && (
                application.getUseSessionTokenRevocation() || application.getUseTokenRevocation());

        if(application.getPKCE().isAllowPlain())
        {
            codeChallengeMethods.add("plain");
        }

        for(CFGPKCE.CFGChallengeMethod cm: application.getPKCE().getEnabledChallengeMethodExtensions())
        {
            codeChallengeMethods.add(cm.getName());
        }

        // application scopes
        for(HasScopeDefinition scopesDef: application.getEnabledScopes(application.getOpenIdConnect()
                .isEnabled()))
        {
            // A scope whose getNId() is below zero keeps its name out of the scopes list, but its
            // enabled client attributes are still advertised as claims.
            if(scopesDef.getNId() >= 0)
            {
                metadata.addSupportedScope(scopesDef.getName());
            }

            for(CFGOAuth2AttributeMapEntry ame: scopesDef.getClientAttributes().getEnabledValues())
            {
                metadata.addSupportedClaim(ame.getClientAttrName());
            }
        }

        // A definition with neither the code flow nor the implicit flow still advertises 'code'.
        // For example, a client-credentials-only OAuth 2.0 client gives response type 'code' and
        // grant type 'client_credentials'.
        if(CollectionUtil.isEmpty(responseTypes))
        {
            responseTypes.add("code");
        }
        
        for(String responseType: responseTypes)
        {
            metadata.addSupportedResponseType(responseType);
        }
        
        for(String grantType: grantTypes)
        {
            metadata.addSupportedGrantType(grantType);
        }
        
        for(String codeChallengeMethod: codeChallengeMethods)
        {
            metadata.addSupportedCodeChallengeMethod(codeChallengeMethod);
        }

        return revocationSupported;
    }

    /**
     * Builds the ID token and userinfo algorithm lists. Signing comes first: algorithms usable
     * with the tenant signing key that map to a supported enum value other than NONE, then RS256,
     * then every supported symmetric algorithm. The LinkedHashSet keeps that order and lists RS256
     * once even when the key already produces it. Encryption uses 'dir' plus the supported key
     * management algorithms, and the content encryption list holds the supported algorithms. Both
     * lists exclude the DEFAULT constants.
     */
    protected void addKeyDependentData( OAuth2HandlerContext requestContext, OpenIdProviderMetadata
            metadata )
    {
        KeyLibrary keyLibrary = requestContext.getService().getTenant().getKeyLibrary();

        // Add the algorithms of the signing key

        Collection<String> sigAlgs = new LinkedHashSet<String>();

        // The key is looked up under a fixed name. If it is absent, only RS256 and the symmetric
        // algorithms are advertised for signing.
        PrivateKey signingKey = (PrivateKey) keyLibrary.getKey("internal.osp.framework.signing-pk");
        if(signingKey != null)
        {
            Collection<String> suppAlgs = JWA.getSignatureAlgorithms(signingKey);

            for(String alg: suppAlgs)
            {
                // fromXml is called through the NONE constant, and a result of NONE rejects the
                // name just as an unsupported result does.
                SignatureAlgorithm rsa = SignatureAlgorithm.NONE.fromXml(alg);
                if(rsa != SignatureAlgorithm.NONE)
                {
                    if(rsa.isSupported())
                    {
                        sigAlgs.add(alg);
                    }
                }
            }
        }

        // RS256 is added whatever the signing key is.
        sigAlgs.add("RS256");

        for(SignatureAlgorithm signatureAlgorithm: SignatureAlgorithm.values())
        {
            if(!SignatureAlgorithm.NONE.equals(signatureAlgorithm))
            {
                if(signatureAlgorithm.isSymmetric() && signatureAlgorithm.isSupported())
                {
                    sigAlgs.add(signatureAlgorithm.toXml());
                }
            }
        }

        metadata.setIdTokenSigningAlgValuesSupported(sigAlgs);
        metadata.setUserInfoSigningAlgValuesSupported(sigAlgs);

        sigAlgs.clear();

        // Since response encryption requires a client key, there should be no values
        // due to keys

        sigAlgs.add("dir");

        // NONE and DEFAULT are excluded here, and only supported values are added after 'dir'.
        for(KeyManagementAlgorithm keyManagementAlgorithm: KeyManagementAlgorithm.values())
        {
            if(!KeyManagementAlgorithm.NONE.equals(keyManagementAlgorithm))
            {
                if(!KeyManagementAlgorithm.DEFAULT.equals(keyManagementAlgorithm))
                {
                    if(keyManagementAlgorithm.isSupported())
                    {
                        sigAlgs.add(keyManagementAlgorithm.toXml());
                    }
                }
            }
        }

        metadata.setIdTokenEncryptionAlgValuesSupported(sigAlgs);
        metadata.setUserInfoEncryptionAlgValuesSupported(sigAlgs);

        sigAlgs.clear();

        for(ContentEncryptionAlgorithm contentEncryptionAlgorithm: ContentEncryptionAlgorithm.values())
        {
            // DEFAULT is the only constant excluded before the supported check.
            if(!ContentEncryptionAlgorithm.DEFAULT.equals(contentEncryptionAlgorithm))
            {
                if(contentEncryptionAlgorithm.isSupported())
                {
                    sigAlgs.add(contentEncryptionAlgorithm.toXml());
                }
            }
        }

        metadata.setIdTokenEncryptionEncValuesSupported(sigAlgs);
        metadata.setUserInfoEncryptionEncValuesSupported(sigAlgs);
    }

    /**
     * Adds every claim name OAuth2TokenAttributeSource reports for JWTs. The request context is
     * not read.
     */
    protected void addJWTClaims( OAuth2HandlerContext requestContext, OpenIdProviderMetadata
            metadata )
    {
        for(String claimName: OAuth2TokenAttributeSource.getJWTClaimNames())
        {
            metadata.addSupportedClaim(claimName);
        }
    }

    /**
     * Returns null because discovery is not tied to a client at this stage. Any application id is
     * read from the path inside handle.
     */
    @Override
    CFGOAuth2Application getApplication(OAuth2RequestContext requestContext) throws HandlerException
    {
        return null;
    }

    /**
     * Discovery is not treated as a user request, and requiresAuthenticatedPrincipal below also
     * reports false, so no signed-in principal is needed.
     */
    @Override
    boolean isUserRequest(OAuth2RequestContext requestContext)
    {
        return false;
    }

    /**
     * Errors go through setJsonError, so callers get a JSON error body to match the JSON success
     * response. The exception is that notFound writes a plain 404.
     */
    @Override
    void handleError(OAuth2HandlerContext requestContext, HandlerException ex)
    {
        setJsonError(requestContext, ex);
    }

    @Override
    protected String getProfileName(OAuth2RequestContext requestContext)
    {
        // The profile name is the same as the endpoint name in ENDPOINT_DATA.
        return ".well-known";
    }

    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext requestContext)
    {
        return false;
    }

    /**
     * Every request gets the same shared static descriptor.
     */
    @Override
    EndpointData getEndpointData(OAuth2RequestContext requestContext) throws CoreRequestException
    {
        return ENDPOINT_DATA;
    }
}
