package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.OneTimePad;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesSingle;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JwksUriKeySelector;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.jose.SingleKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwk.JWK;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.common.logging.HttpRequestLogger;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.framework.FipsTrustImpl;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.cluster.HasClusterUpdateNotification;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.framework.persistence.PersistentStorageCryptoManager;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.protocol.oauth2.CFGJwtProfile;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ApplicationTemplate;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ClientSupplier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Clients;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Protocol;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2TlsClientAuthDefaults;
import internal.osp.oidp.configuration.protocol.oauth2.CFGResourceIndicators;
import internal.osp.oidp.configuration.protocol.oauth2.CFGResourceUri;
import internal.osp.oidp.configuration.protocol.oauth2.CFGTokenExchange;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.HasJWTConfiguration;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.classes.PrincipalFinder;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.monitoring.SystemEventConstants;
import internal.osp.oidp.service.oauth2.cluster.OAuth2ClusterMessageHandler;
import internal.osp.oidp.service.oauth2.handler.InterRequestPackage;
import internal.osp.oidp.service.oauth2.handler.OAuth2Handler;
import internal.osp.oidp.service.oauth2.handler.TokenExchange;
import internal.osp.oidp.service.oauth2.handler.WellKnown;
import internal.osp.oidp.service.oauth2.handler.dynreg.DynamicClientDefinition;
import internal.osp.oidp.service.oauth2.oic.ClaimsCache;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.ScopeDefinition;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdToken;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdTokenFactory;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAMLSPAccessPolicy;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.oidc.IOpenIdAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.servlet.http.HttpServletRequest;
import internal.wellknown.WellKnownRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.crypto.SecretKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class encapsulates the OAuth 2.0/OpenID Connect protocol.
 *
 */
public class OAuth2Protocol extends ProtocolDescriptor<CFGOAuth2Protocol> implements HasClusterUpdateNotification {

    //---------- Constants ----------

    /**
     * Identifies the default maximum valid lifetime for single-use tokens.
     */
    public static final long DEFAULT_SINGLE_USE_TOKEN_MAX_LIFETIME = 60L * 60L * 1000L; // 1 hour

    private static final String SRC_SECONDARY_ATTR_NAME = "{$secondaryNamingAttr}";

    private static final String TEMPLATE_INSUFFICIENT_HMAC_CLIENT_SECRET = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a signing algorithm but the client secret is shorter than the minimum {2} characters required for security.";
    private static final String TEMPLATE_MISSING_CLIENT_HMAC_KEY = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a signing algorithm but no symmetric key with alias ''{2}'' was found.";
    private static final String TEMPLATE_INSUFFICIENT_KM_AES_CLIENT_SECRET = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a key management algorithm but the client secret is shorter than the minimum {2} characters required for security.";
    private static final String TEMPLATE_MISSING_CLIENT_SYM_KM_KEY = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a key management algorithm but no symmetric key with alias ''{2}'' was found.";
    private static final String TEMPLATE_MISSING_CLIENT_KM_KEY1 = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a key management algorithm but no public key with alias ''{2}'' was found.";
    private static final String TEMPLATE_MISSING_CLIENT_KM_KEY2 = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a key management algorithm but no public key is configured.";
    private static final String TEMPLATE_INSUFFICIENT_CE_AES_CLIENT_SECRET = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a direct content encryption algorithm but the client secret is shorter than the minimum {2} characters required for security.";
    private static final String TEMPLATE_MISSING_CLIENT_CE_KEY = "OAuth/OpenID Connect client ''{0}'' specifies {1} for a content encryption algorithm but no symmetric key with alias ''{2}'' was found.";
    private static final String TEMPLATE_RSA_KEY_REQUIRED = "OAuth/OpenID Connect client ''{0}'' explicitly specifies {1} for a signing algorithm but no RSA signing key is available";

    private static final String MSG_DC_RSA_KEY_REQUIRED = "OpenID Connect dynamic client registration is enabled but no RSA signing key is available (RS256 is a required algorithm).";

    /**
     * Minimum client secret length required for deriving keys from the secret.
     */
    private static final int MIN_CLIENT_KEY_SECRET_LEN = 16;

    //---------- Static initialization ----------

    /**
     * Returns the protocol identifier for OAuth 2.0/OpenID Connect.
     *
     * @return  The OAuth/OIDC protocol ID.
     */
    public static String getProtocolId() {
        return "oauth2";
    }

    /**
     * Create a monitored event parameter block for protocol generated events.
     *
     * @param oAuthConfig   The protocol's OAuth service configuration.
     * @param descriptions  Zero or more optional description strings to be appended to the parameter block.
     *
     * @return  A partially-complete monitored event parameter block for the event.
     */
    public static MonitoredEventParameters getMonitoredEventParameters(XMLBase oAuthConfig, String... descriptions) {
        final MonitoredEventParameters params = new MonitoredEventParameters();
        params.addStructuredDataItem("protocol", getProtocolId());
        final boolean isDisabled = (null != oAuthConfig.getMarkupItem(DisableItem.class));
        if (oAuthConfig instanceof CFGOAuth2Client) {
            params.addStructuredDataItem("client", ((CFGOAuth2Client)oAuthConfig).getClientId());
            params.addDescription("Configuration information: " + ((CFGOAuth2Client)oAuthConfig).getLoggableName());
            if (isDisabled) {
                params.addDescription("Client has been disabled.");
            }
        }
        else if (oAuthConfig instanceof CFGOAuth2Application) {
            params.addStructuredDataItem("client", ((CFGOAuth2Application)oAuthConfig).getClientId());
            params.addDescription("Configuration information: " + ((CFGOAuth2Application)oAuthConfig).getLoggableName());
            if (isDisabled) {
                params.addDescription("Client has been disabled.");
            }
        }
        else if (oAuthConfig instanceof CFGOAuth2ApplicationTemplate) {
            params.addStructuredDataItem("template", ((CFGOAuth2ApplicationTemplate)oAuthConfig).getId());
            params.addDescription("Configuration information: " + ((CFGOAuth2ApplicationTemplate)oAuthConfig).getLoggableName());
            if (isDisabled) {
                params.addDescription("Template has been disabled and any clients based on the template have also been disabled.");
            }
        }
        if (isDisabled) {
            params.addStructuredDataItem("disabled", Boolean.TRUE);
        }
        if (null != descriptions) {
            for (String desc : descriptions) {
                params.addDescription(desc);
            }
        }
        return params;
    }

    //---------- Fields ----------

    @Override
    public String getId() {
        return getProtocolId();
    }

    /**
     * Synchronization lock for configured client state.
     */
    private final ReadWriteLock m_configAppLock = new ReadWriteLock();

    /**
     * Synchronization lock for run-time client state.
     */
    private final ReadWriteLock m_runtimeAppLock = new ReadWriteLock();

    /**
     * Synchronization lock for principal finders.
     */
    private final ReadWriteLock m_principalFindersLock = new ReadWriteLock();

    /**
     * Principal finders used to find users for validating principals.
     *
     * {Source identifier, client identifier and naming attribute flag, principal finder.}
     */
    private final Map<String, PrincipalFinder> m_principalFinders = new HashMap<String, PrincipalFinder>();

    /**
     * The protocol's run-time clients.
     */
    private final Map<String, CFGOAuth2Application> m_runtimeApps = new HashMap<String, CFGOAuth2Application>();

    /**
     * The protocol's disabled clients.
     *
     * {Client identifiers of clients that encountered an exception during initialization.}
     */
    private Collection<String> m_runtimeDisabledClients;

    /**
     * Mapping of client identifiers to their corresponding atom indexes.
     *
     * {Client identifier, atom index.}
     */
    private final Map<String, Integer> m_appToAtomIndex = new HashMap<String, Integer>();

    /**
     * Mapping of atom indexes to their corresponding client identifiers.
     *
     * {Atom index, client identifier.}
     */
    private final Map<Integer, String> m_atomIndexToApp = new HashMap<Integer, String>();

    /**
     * The collection client identifiers created statically for each template.
     *
     * {Template identifier, collection of client identifiers.}
     */
    private final Map<String, Collection<String>> m_templateStaticClientIds = new HashMap<String, Collection<String>>();

    /**
     * The JWT signature algorithm validator.
     */
    private final JOSEAlgValidator m_jwtSigAlgValidator;

    /**
     * The JWT encryption algorithm validator.
     */
    private final JOSEAlgValidator m_jwtEncAlgValidator;

    /**
     * Key selector for the JWT signing algorithm.
     */
    private final JOSEKeySelector m_jwtSigKeySelector;

    /**
     * Key selector for the JWT encryption algorithm.
     */
    private final JOSEKeySelector m_jwtEncKeySelector;

    /**
     * The factory for OpenID Connect ID Token's.
     */
    private final OSPIdTokenFactory m_idTokenFactory;

    /**
     * A collection of clients suppliers.
     */
    private final Collection<OAuth2ClientSupplier> m_clientSuppliers = new ArrayList<OAuth2ClientSupplier>(1);

    /**
     * Provider for client IDs configured statically within this protocol.
     */
    private final LazyAllocator<Collection<? extends String>> m_allStaticClientIds =
        new LazyAllocator<Collection<? extends String>>(new LazyAllocator.HasAllocate<Collection<? extends String>>() {
            @Override
            public Collection<? extends String> allocate() {
                final Collection<String> allClients = new HashSet<String>();
                try (ReadWriteLock.LockState state = m_configAppLock.lockForRead()) {
                    for (CFGOAuth2Application c : getConfig().getApplications()) {
                        allClients.add(c.getClientId());
                    }
                    for (Collection<String> clientFromTemplateIds : m_templateStaticClientIds.values()) {
                        allClients.addAll(clientFromTemplateIds);
                    }
                }
                return Collections.unmodifiableCollection(allClients);
            }
    });

    /**
     * Provider for the protocol's configured issuer values.
     */
    private final LazyAllocator<Collection<? extends String>> m_allIssuers =
        new LazyAllocator<Collection<? extends String>>(new LazyAllocator.HasAllocate<Collection<? extends String>>() {
            @Override
            public Collection<? extends String> allocate() {
                return Collections.unmodifiableCollection(JWTIssuer.getAllIssuerValues());
            }
        });

    /**
     * Maps signature key identifiers to their alias.
     *
     * {Signing key identifier, key alias.}
     */
    private final Map<String, String> m_signingKeyIdToAlias =
        new HashMap<String, String>(CollectionUtil.getHashInitialCapacity(OSPKeys.SIGNING_CERT_ALIASES.size()));

    /**
     * Maps alias to signature key identifiers.
     *
     * {Key alias, Signing key identifier.}
     */
    private final Map<String, String> m_aliasToSigningKeyId =
        new HashMap<String, String>(CollectionUtil.getHashInitialCapacity(OSPKeys.SIGNING_CERT_ALIASES.size()));

    /**
     * Maps encryption key identifiers to their alias.
     *
     * {Encryption key identifier, key alias.}
     */
    private final Map<String, String> m_encryptionKeyIdToAlias =
        new HashMap<String, String>(CollectionUtil.getHashInitialCapacity(OSPKeys.ENCRYPTION_CERT_ALIASES.size()));

    /**
     * Maps alias to encryption key identifiers.
     *
     * {Key alias, encryption key identifier.}
     */
    private final Map<String, String> m_aliasToEncryptionKeyId =
        new HashMap<String, String>(CollectionUtil.getHashInitialCapacity(OSPKeys.ENCRYPTION_CERT_ALIASES.size()));

    /**
     * Maps JWK thumbprints to public keys.
     */
    private ThumbprintToPublicKeyMap m_thumbprintToPublicKeyMap;

    /**
     * Maps JWK thumbprints to private keys.
     */
    private ThumbprintToPrivateKeyMap m_thumbprintToPrivateKeyMap;

    /**
     * Maps X.509 certificates to public keys.
     */
    private CertificateToPublicKeyMap m_certToPublicKeyMap;

    /**
     * Maps X.509 certificates to private keys.
     */
    private CertificateToPrivateKeyMap m_certToPrivateKeyMap;

    /**
     * Maps DER encoded public keys to public keys.
     */
    private PublicKeyDerToPublicKeyMap m_publicKeyDerToPublicKeyMap;

    /**
     * Maps DER encoded public keys to private keys.
     */
    private PublicKeyDerToPrivateKeyMap m_publicKeyDerToPrivateKeyMap;

    /**
     * The cached JWKS.
     */
    private byte[] m_jwksCache;

    /**
     * For each HTTP interface, the cached OIDC Discovery document.
     *
     * {HTTP interface, cached OIDC Discovery document.}
     */
    private final LazyAllocator<Map<CFGOHTTPInterface, byte[]>> m_oicDiscoveryCache =
        new LazyAllocator<Map<CFGOHTTPInterface, byte[]>>(new LazyAllocator.HasAllocate<Map<CFGOHTTPInterface, byte[]>>() {
            @Override
            public Map<CFGOHTTPInterface, byte[]> allocate() {
                return new HashMap<CFGOHTTPInterface, byte[]>(CollectionUtil.getHashInitialCapacity(getHTTPInterfaces().size()));
            }
        });

    /**
     * For each HTTP interface and for each client ID, the cached client-specific OIDC Discovery document.
     *
     * {HTTP interface, map of {client ID, document}.}
     */
    private final LazyAllocator<Map<CFGOHTTPInterface, Map<String, byte[]>>> m_oicClientDiscoveryCache =
        new LazyAllocator<Map<CFGOHTTPInterface, Map<String, byte[]>>>(new LazyAllocator.HasAllocate<Map<CFGOHTTPInterface, Map<String, byte[]>>>() {
            @Override
            public Map<CFGOHTTPInterface, Map<String, byte[]>> allocate() {
                return new HashMap<CFGOHTTPInterface, Map<String, byte[]>>(CollectionUtil.getHashInitialCapacity(getHTTPInterfaces().size()));
            }
        });

    /**
     * Authentication source used for client authentication.
     */
    private IAuthenticationSourceHasAuthenticate m_clientAuthSource;

    /**
     * Synchronization lock for client attribute transformations.
     */
    private ReadWriteLock m_attrTransformationsLock = new ReadWriteLock();

    /**
     * Client attribute transformations.
     *
     * {Client ID, collection of maps of {name, transformation}}.  The collection always consists of an ID token
     * transformation followed by an access token transformation.
     */
    private Map<String, Collection<Map<String, AttrTransformation>>> m_attrTransformations;

    /**
     * Synchronization lock for client key maps.
     */
    private final ReadWriteLock m_clientKeysMapLock = new ReadWriteLock();

    /**
     * Maps client identifiers to their signing keys.
     *
     * {Client identifier, client signing key selector}
     */
    private final Map<String, JOSEKeySelector> m_clientSigKeysMap = new HashMap<String, JOSEKeySelector>();

    /**
     * Maps client identifiers to their encrypting keys.
     *
     * {Client identifier, client encryption key selector}
     */
    private final Map<String, JOSEKeySelector> m_clientEncKeysMap = new HashMap<String, JOSEKeySelector>();

    /**
     * Maps trusted issuers to their keys.
     *
     * {{Client identifier, issuer}, issuer's key selector}
     */
    private final Map<String, JOSEKeySelector> m_trustedIssuerKeysMap = new HashMap<String, JOSEKeySelector>();

    /**
     * Registrations with the .well-known proxy registrar.
     */
    private Collection<String> m_wellKnownRegistrations = null;

    /**
     * Synchronization lock for dynamic clients.
     */
    private ReadWriteLock m_dynamicClientLock;

    /**
     * Backing data for dynamic clients.
     *
     * {List of stored client IDs.}
     */
    private Collection<String> m_dynamicClientIds;

    /**
     * {List of stored client IDs that failed to load.}
     */
    private Collection<String> m_dynamicFailedLoadIds;

    /**
     * Cluster message handler for dynamic client definitions.
     */
    private OAuth2ClusterMessageHandler m_clusterMessageHandler;

    /**
     * Storage crypto manager.
     */
    private PersistentStorageCryptoManager m_storageCryptoManager;

    /**
     * Synchronization lock for authorization policies.
     */
    private final ReadWriteLock m_authzPolicyLock = new ReadWriteLock();

    /**
     * Authorization policy evaluators for client access decisions.
     *
     * {Client identifier, evaluator.}
     */
    private Map<String, AuthzPolicyEvaluator> m_authzPolicyEvaluators;

    /**
     * Synchronization lock for token exchange data.
     */
    private final ReadWriteLock m_txLock = new ReadWriteLock();

    /**
     * Token exchange resources.
     *
     * {Resource identifier, resource definition.}
     */
    private Map<String, CFGTokenExchange.CFGResource> m_txResources;

    /**
     * Token exchange access policies for SAML 2 SP resources.
     *
     * {Resource identifier, SAML 2.0 SP access policy.}
     */
    private Map<String, SAML2SPAccessPolicy> m_tx2AccessPolicies;

    /**
     * Token exchange access policies for SAML 1.1 SP resources.
     *
     * {Resource identifier, SAML 1.1 SP access policy.}
     */
    private Map<String, SAMLSPAccessPolicy> m_tx1AccessPolicies;

    /**
     * OpenID Connect authentication sources used for token exchange.
     *
     * {Authentication source identifier, authentication source.}
     */
    private Map<? extends String, ? extends IOpenIdAuthenticationSource> m_txOidcAuthSources;

    /**
     * Synchronization lock for JWKS URI key selectors.
     */
    private final ReadWriteLock m_jwksUriSelectorLock = new ReadWriteLock();

    /**
     * JWKS URI key selectors.
     */
    private Map<String, JwksUriKeySelector> m_jwksUriSelectors;

    /**
     * The cache of retrieved user attributes.
     */
    private final ClaimsCache m_claimsCache = new ClaimsCache();

    /**
     * Synchronization lock for cached scopes.
     */
    private final ReadWriteLock m_cachedScopesLock = new ReadWriteLock();

    /**
     * Cached scope definitions.
     *
     * {Claim source identifier, scope definition.}
     */
    private Map<String, ScopeDefinition> m_cachedScopeDefs;

    /**
     * Client-specific TLS key set caches.
     */
    private final LazyAllocator<ClientDataCache<JWKeySet>> m_clientTlsKeySets =
        new LazyAllocator<ClientDataCache<JWKeySet>>(new LazyAllocator.HasAllocate<ClientDataCache<JWKeySet>>() {
            @Override
            public ClientDataCache<JWKeySet> allocate() {
                return new ClientDataCache<JWKeySet>();
            }
    });

    /**
     * Whether or not the legacy OAuth 2.0 state cookie format is in use.
     *
     * The legacy cookie format is deprecated and support for it will be removed from future versions.
     */
    private final boolean m_useLegacyCookie;

    /**
     * Session markup name indicating that a refresh token was created for the session.
     */
    public static final String OAUTH2_SESSION_MARKUP_REFRESHTOKEN_CREATED = "oAth2RfrshTknCrtd";

    /**
     * Legacy session markup value indicating that a refresh token was created for the session.
     */
    public static final String LEGACY_OAUTH2_SESSION_MARKUP_REFRESHTOKEN_CREATED_VALUE = "Y";

    //---------- General OAuth 2.0/OpenID Connect Protocol Implementation ----------

    /**
     * Creates a new OAuth 2.0/OpenID Connect protocol instance.
     *
     * @param service           The owning NIDP authentication service.
     * @param protocol          The OAuth 2.0/OpenID Connect configuration data.
     * @param securityProperties The prepopulated immutable security properties available for this service.
     *
     * @throws CoreException    Thrown if there is an error with the configuration data.
     */
    public OAuth2Protocol(NIDPAuthenticationService service, CFGOAuth2Protocol protocol, Properties securityProperties)
    throws CoreException {
        super(service, protocol, securityProperties);

        // Register URL handlers.
        OAuth2Handler.registerURLCommandMap();

        // Create the validators, selectors, and the ID Token factory.
        m_jwtSigAlgValidator = new JWTSigAlgValidator();
        m_jwtEncAlgValidator = new JWTEncAlgValidator();
        m_jwtSigKeySelector = new JWTSigKeySelector();
        m_jwtEncKeySelector = new JWTEncKeySelector();
        m_idTokenFactory = OSPIdTokenFactory.getNewInstance();
        m_idTokenFactory.setMaxClockSkew(getService().getClusterMaxSkew());

        // Determine if the deprecated legacy OAuth 2.0 cookie format is used.
        boolean legacyCookie = OSPContext.getOSPContext().getConfig().isLegacyOAuth2Cookie();
        if (protocol.isLegacyCookieSet()) {
            legacyCookie = protocol.isLegacyCookie();
        }
        m_useLegacyCookie = legacyCookie;
        if (isUseLegacyCookie()) {
            try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.WARNING, getService().getLogging())) {
                StringUtil.label(logMsg, "The legacy OAuth 2.0 state cookie format is deprecated", 0);
                StringUtil.message(logMsg, "Support for the legacy format will be removed", 1);
                StringUtil.message(logMsg, "Discontinue using the legacy format as soon as possible", 1);
            }
        }
    }

    /**
     * Returns the protocol's configuration data.
     *
     * @return   The protocol's configuration data.
     */
    public CFGOAuth2Protocol getConfiguration() {
        return getConfig();
    }

    /**
     * Identifies if the legacy OAuth 2.0 cookie format is used.
     *
     * @return  {@code true} if the legacy OAuth 2.0 cookie format is used; otherwise, {@code false}.
     */
    public boolean isUseLegacyCookie() {
        return m_useLegacyCookie;
    }

    /**
     * Returns the client suppliers managed by the protocol.
     *
     * @return  The protocol's client suppliers.
     */
    protected Collection<? extends OAuth2ClientSupplier> getClientSuppliers() {
        return m_clientSuppliers;
    }

    @Override
    public void initialize(ConfigurationManager manager) throws CoreInitializationException {
        // Clear any previous principal finders.
        m_principalFinders.clear();

        // Get the protocol's allowed HTTP interfaces.
        setHTTPInterfaces(manager.getHttpInterfaces(getConfig().getInterfaceRefIds(), HTTP_INTERFACE_COMPARATOR));

        // Set the protocol's provider ID.
        setProviderId(getPath(getPrimaryHTTPInterface()).appendPathComponent("metadata").toString());

        // A default dynamic application template indicates that dynamic client registration is enabled.
        if (null != getConfig().getDynamicApplicationTemplateDefault()) {
            if (null == getStorageProvider()) {
                if (!isIgnoreInvalidEntities()) {
                    throw new CoreInitializationException("Dynamic client registration is enabled but no storage provider is available.");
                }
                else {
                    String msg = "Dynamic client registration is enabled by the configuration but no storage provider is available.\n" +
                                 "Dynamic client registration is disabled.";
                    getService().getLogging().logWarning(msg);
                    final MonitoredEventParameters params = new MonitoredEventParameters();
                    params.addStructuredDataItem("protocol", getProtocolId());
                    params.addDescription(msg);
                    MonitorSystemEvents.getInstance().add(
                        SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId(), getId()),
                        MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                        "oidp.protocol.initialize.error",
                        params);
                }
            }
            else {
                m_dynamicClientLock = new ReadWriteLock();
                m_dynamicClientIds = new HashSet<String>();
                try {
                    for (String propName : getStorageProvider().getValueNamesStartingWith(getClientStoragePropertyPrefix())) {
                        int pos = propName.lastIndexOf('.');
                        // Only names whose last '.' is neither first nor last yield an ID; the
                        // client ID is the text after the last '.', so a stored ID containing '.'
                        // is cut to its last segment.
                        if ((pos > 0) && (pos < propName.length() - 1)) {
                            String clientId = propName.substring(pos + 1);
                            m_dynamicClientIds.add(clientId);
                        }
                    }
                }
                catch (Throwable cause) {
                    if (!isIgnoreInvalidEntities()) {
                        throw new CoreInitializationException("Error reading dynamic client definitions", cause);
                    }
                    else {
                        final MonitoredEventParameters params = new MonitoredEventParameters();
                        params.addStructuredDataItem("protocol", getProtocolId());
                        params.addStructuredDataItem("exception", cause);
                        params.addDescription("Error reading OAuth/OpenID Connect dynamic client definitions.\nAny previously-registered clients may not be functional.");
                        MonitorSystemEvents.getInstance().add(
                            SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId(), getId()),
                            MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                            "oidp.protocol.initialize.error",
                            params.getStructuredData(),
                            params.getDescriptions());
                        try (LogMessageBuilder warnMsg = new LogMessageBuilder(Level.WARNING, getService().getLogging())) {
                            StringUtil.labelTerse(warnMsg, "Error reading dynamic client definitions", 0);
                            StringUtil.messageTerse(warnMsg, "Any previously-registered clients may not be functional", 1);
                            StackUtil.logThrowable(warnMsg, "Error", cause, 1);
                        }
                    }
                }

                // A cluster message handler exists only when the tenant has a cluster channel;
                // methods below check for null before sending notifications.
                OAuth2ClusterMessageHandler clusterMessageHandler = null;
                if (getService().getTenant().getClusterChannelHandle() != null) {
                    clusterMessageHandler = new OAuth2ClusterMessageHandler(getService(), this);
                }
                m_clusterMessageHandler = clusterMessageHandler;

                m_storageCryptoManager = getService().getTenant().getStorageCryptoManager(getStorageProvider());
                try {
                    // Keys are checked and secrets re-encrypted before any dynamic client is
                    // loaded, so later loads decrypt with the current keys.
                    updateDynamicClientSecrets();
                }
                catch (CoreInitializationException cause) {
                    if (!isIgnoreInvalidEntities()) {
                        throw cause;
                    }
                    else {
                        final MonitoredEventParameters params = new MonitoredEventParameters();
                        params.addStructuredDataItem("protocol", getProtocolId());
                        params.addStructuredDataItem("exception", cause);
                        params.addDescription("Error updating dynamic client secrets.\nAny previously-registered clients may not be functional.");
                        MonitorSystemEvents.getInstance().add(
                            SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId(), getId()),
                            MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                            "oidp.protocol.initialize.error",
                            params.getStructuredData(),
                            params.getDescriptions());
                        try (LogMessageBuilder warnMsg = new LogMessageBuilder(Level.WARNING, getService().getLogging())) {
                            StringUtil.labelTerse(warnMsg, "Error updating dynamic client secrets", 0);
                            StringUtil.messageTerse(warnMsg, "Any previously-registered clients may not be functional", 1);
                            StackUtil.logThrowable(warnMsg, "Error", cause, 1);
                        }
                    }
                }
            }
        }

        // Get the collection identifiers of client configurations generated from templates.
        Collection<CFGOAuth2Clients> clientFromTemplates = getConfig().getClientDefinitions();

        // Get the enabled templates.
        Collection<CFGOAuth2ApplicationTemplate> enabledTemplates = getConfig().getEnabledTemplates();

        // For each template, get its associated identifiers.
        for (CFGOAuth2ApplicationTemplate template : enabledTemplates) {
            // No client definitions?
            if (clientFromTemplates.isEmpty()) {
                m_templateStaticClientIds.put(template.getId(), Collections.<String>emptyList());
            }
            else {
                // Does the template have a static collection of client identifiers?
                for (CFGOAuth2Clients clientsFromTemplate : clientFromTemplates) {
                    // Does this element describe the template's client identifiers?
                    if (template.getId().equals(clientsFromTemplate.getTemplateRefId())) {
                        if (clientsFromTemplate.isEmpty()) {
                            m_templateStaticClientIds.put(template.getId(), Collections.<String>emptyList());
                        }
                        else {
                            Collection<String> clientIds = new ArrayList<String>(clientsFromTemplate.getClients().size());
                            for (CFGOAuth2Client cfgClient : clientsFromTemplate.getClients()) {
                                clientIds.add(cfgClient.getClientId());
                            }
                            m_templateStaticClientIds.put(template.getId(), Collections.unmodifiableCollection(clientIds));
                        }
                    }
                }
            }
        }

        // Create our runtime client suppliers from the configuration.
        for (CFGOAuth2ClientSupplier cClientSupplier : getConfig().getClientSuppliers()) {
            m_clientSuppliers.add(new OAuth2ClientSupplier(getService(), cClientSupplier));
        }

        // Initialize the client signing/encryption keys.
        KeyLibrary keyLibrary = (KeyLibrary)getSecurityProperties().get("internal.osp.framework.key-library");
        initClientKeys(keyLibrary);

        // Initialize the client authentication source.
        IAuthenticationSourceHasAuthenticate clientAuthSource = null;
        IAuthenticationSource authSource = getService().getConfigurationManager().getAuthSource(getId());
        // The auth source registered under this protocol's ID is preferred; otherwise the first
        // OAuth2 client authentication source found is used, or none.
        if (authSource instanceof OAuth2ClientAuthenticationSource) {
            clientAuthSource = (IAuthenticationSourceHasAuthenticate)authSource;
        }
        else {
            for (IAuthenticationSource source : getService().getConfigurationManager().getAuthSources()) {
                if (source instanceof OAuth2ClientAuthenticationSource) {
                    clientAuthSource = (IAuthenticationSourceHasAuthenticate)source;
                    break;
                }
            }
        }
        m_clientAuthSource = clientAuthSource;

        // Create digest mappings of signing and encryption keys.
        String keyId;
        Certificate cert;
        for (String alias : OSPKeys.SIGNING_CERT_ALIASES) {
            cert = keyLibrary.getCertificate(alias);
            if (null != cert) {
                // The key ID is computed from the certificate's public key, so the alias/key-ID
                // maps are both ways round and the same certificate always gets the same ID.
                keyId = JWK.getKeyId(cert.getPublicKey());
                m_aliasToSigningKeyId.put(alias, keyId);
                m_signingKeyIdToAlias.put(keyId, alias);
            }
        }

        for (String alias : OSPKeys.ENCRYPTION_CERT_ALIASES) {
            cert = keyLibrary.getCertificate(alias);
            if (null != cert) {
                keyId = JWK.getKeyId(cert.getPublicKey());
                m_aliasToEncryptionKeyId.put(alias, keyId);
                m_encryptionKeyIdToAlias.put(keyId, alias);
            }
        }

        // Create the lazily-allocated key lookup maps.
        m_thumbprintToPublicKeyMap = new ThumbprintToPublicKeyMap(this, keyLibrary);
        m_thumbprintToPrivateKeyMap = new ThumbprintToPrivateKeyMap(keyLibrary);
        m_certToPublicKeyMap = new CertificateToPublicKeyMap(this, keyLibrary);
        m_certToPrivateKeyMap = new CertificateToPrivateKeyMap(keyLibrary);
        m_publicKeyDerToPublicKeyMap = new PublicKeyDerToPublicKeyMap(this, keyLibrary);
        m_publicKeyDerToPrivateKeyMap = new PublicKeyDerToPrivateKeyMap(keyLibrary);

        // Obscure the "access_token" and "token" parameters when part of a query string.
        OSPContext context = OSPContext.getOSPContext();
        // Access tokens passed in a query string are masked in request logs.
        context.getRequestLoggerFactory().registerQueryItemFormatter("access_token", HttpRequestLogger.SENSITIVE_QUERY_ITEM_FORMATTER);
        context.getRequestLoggerFactory().registerQueryItemFormatter("token", HttpRequestLogger.SENSITIVE_QUERY_ITEM_FORMATTER);

        // Register with the .well-known proxy registrar.
        try {
            WellKnownRegistrar registrar = WellKnownRegistrar.getRegistrar();
            if (null != registrar) {
                try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
                    StringUtil.labelTerse(msg, "Registering .well-known endpoints", 0);

                    // Note, we always register the NIDP's primary HTTP interface, whether or not we are using proxy port mapping.
                    Map<String, String> otherTargets = null;
                    // Proxy mappings are only added for interfaces with both a proxy port above
                    // zero and a proxy domain; the map is created on the first such interface.
                    for (CFGOHTTPInterface cfgInterface : this.getHTTPInterfaces()) {
                        if ((cfgInterface.getProxyPort() > 0) && StringUtil.isDefined(cfgInterface.getProxyDomain())) {
                            if (null == otherTargets) {
                                otherTargets = new TreeMap<String, String>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                            }
                            // Each mapping goes from "proxyDomain:proxyPort" to "domain:port"; for
                            // example "proxy.example:443" maps to "idp.internal:8443".
                            otherTargets.put(cfgInterface.getProxyDomain() + ':' + cfgInterface.getProxyPort(), cfgInterface.getDomainName() + ':' + cfgInterface.getPort());
                        }
                    }

                    CFGOHTTPInterface primaryInterface = CollectionUtil.getFirst(getHTTPInterfaces());
                    if (null != primaryInterface) {
                        // Always register the primary interface.
                        m_wellKnownRegistrations = new ArrayList<String>(2);
                        UriConstructor uri = OSPRequestContext.getRequestInterfaceBaseUrl(primaryInterface,
                                                                                        1595,
                                                                                        OSPContext.getOSPContext().getWebAppContextPath(),
                                                                                        getService().getTenant().getId(),
                                                                                        getService().getId());
                        // Construct the URI for the well-known endpoints.
                        uri.setScheme(null);
                        uri.setHost(null);
                        uri.setPort(0);
                        GenericURI wellKnownURI = new GenericURI(uri.toString());
                        wellKnownURI.appendPathComponent(getId()); // pathprefix/provider-path
                        wellKnownURI.appendPathComponent("openid-configuration");

                        // Construct the URI to the actual discovery metadata.
                        GenericURI uriDiscoveryPath = new GenericURI(uri.toString());
                        uriDiscoveryPath.appendPathComponent(getId()); // pathprefix/provider-path
                        uriDiscoveryPath.appendPathComponent(".well-known");
                        uriDiscoveryPath.appendPathComponent("openid-configuration");

                        // Register the fully-qualified paths.
                        String wellKnownPath = "/" + wellKnownURI.toString();
                        String discoveryPath = "/" + uriDiscoveryPath.toString();
                        if (msg.isLoggableTerse()) {
                            StringUtil.labelTerse(msg, "OpenID Connect Discovery", 1);
                            StringUtil.toStringVerbose(msg, "Well-known path", "/.well-known" + wellKnownPath, 2);
                            StringUtil.toStringVerbose(msg, "Target path", discoveryPath, 2);
                        }
                        registrar.register(wellKnownPath, discoveryPath, otherTargets);
                        // Registered paths are recorded so shutdown can deregister exactly these.
                        m_wellKnownRegistrations.add(wellKnownPath);

                        // Construct the URI for the well-known endpoints.
                        wellKnownURI = new GenericURI(uri.toString());
                        wellKnownURI.appendPathComponent(getId()); // pathprefix/provider-path
                        wellKnownURI.appendPathComponent("oauth-authorization-server");

                        // Construct the URI to the actual discovery metadata.
                        uriDiscoveryPath = new GenericURI(uri.toString());
                        uriDiscoveryPath.appendPathComponent(getId()); // pathprefix/provider-path
                        uriDiscoveryPath.appendPathComponent(".well-known");
                        uriDiscoveryPath.appendPathComponent("oauth-authorization-server");

                        // Register the fully-qualified paths.
                        wellKnownPath = "/" + wellKnownURI.toString();
                        discoveryPath = "/" + uriDiscoveryPath.toString();
                        if (msg.isLoggableTerse()) {
                            StringUtil.labelTerse(msg, "OAuth 2.0 Discovery", 1);
                            StringUtil.toStringVerbose(msg, "Well-known path", "/.well-known" + wellKnownPath, 2);
                            StringUtil.toStringVerbose(msg, "Target path", discoveryPath, 2);
                        }
                        registrar.register(wellKnownPath, discoveryPath, otherTargets);
                        m_wellKnownRegistrations.add(wellKnownPath);

                        if (msg.isLoggableVerbose() && (otherTargets != null)) {
                            StringUtil.labelVerbose(msg, "Proxy mappings", 1);
                            for (Map.Entry<String, String> entry : otherTargets.entrySet()) {
                                msg.append(StringUtil.getSpaces(2));
                                msg.append(entry.getKey()).append("->").append(entry.getValue()).append('\n');
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable ignore) {
            // Missing-class errors are expected when no well-known registrar is deployed and are
            // ignored silently; any other error is logged.
            if (!(ignore instanceof ClassNotFoundException) && !(ignore instanceof NoClassDefFoundError)) {
                StackUtil.logThrowable("Unexpected error registering with well-known proxy registrar", ignore, getService().getLogging());
            }
        }

        // Initialize the resources for token exchange.
        if (getConfiguration().getTokenExchange().isEnabled()) {
            for (CFGTokenExchange.CFGResource resource : getConfiguration().getTokenExchange().getResourceDefs()) {
                if (resource.isEnabled()) {
                    putTxResource(resource);
                }
            }
            // If token exchange is enabled but no resource with this fixed identifier was
            // configured, the configured default resource, if any, is stored too (under its own
            // ID, so a lookup by this identifier finds it when that is its ID).
            if (null == getTxResource("urn:uuid:4ead6b79-a39d-4847-a45c-ac97552f1686") && null != getConfiguration().getTokenExchange().getDefaultResource()) {
                putTxResource(getConfiguration().getTokenExchange().getDefaultResource());
            }
        }

        // Assign atom indexes to the statically-configured client identifiers.
        int index = 0;
        // The iteration order of the static client ID set is a hash order, so the index given to a
        // client can differ between processes or restarts.
        for (String clientId : m_allStaticClientIds.get()) {
            m_appToAtomIndex.put(clientId, Integer.valueOf(index));
            m_atomIndexToApp.put(Integer.valueOf(index), clientId);
            index++;
            // Atom indexes stop after 4096 entries (indexes 0 through 4095); any further static
            // clients get no index and getAtomIndexFromEntityId returns -1 for them.
            if (index > 4095) {
                break;
            }
        }
    }

    @Override
    public void registerSessionStrings(AtomizedStrings atomizedStrings) {
        for (CFGOHTTPInterface httpInterface : getHTTPInterfaces()) {
            // Construct the base URI.
            GenericURI baseUri = new GenericURI(OSPRequestContext.getRequestInterfaceBaseUrl(httpInterface,
                                                                                             1595,
                                                                                             OSPContext.getOSPContext().getWebAppContextPath(),
                                                                                             getService().getTenant().getId(),
                                                                                             getService().getId()).toString());

            // Get the URL.
            GenericURI url = new GenericURI(baseUri);
            url.appendPathComponent(getId()).appendPathComponent("authcodecontinue");
            atomizedStrings.register(url.toString());

            url = new GenericURI(baseUri);
            url.appendPathComponent(getId()).appendPathComponent("authcodeinteract");
            atomizedStrings.register(url.toString());

            url = new GenericURI(baseUri);
            url.appendPathComponent(getId()).appendPathComponent("implicitinteract");
            atomizedStrings.register(url.toString());

            url = new GenericURI(baseUri);
            url.appendPathComponent(getId()).appendPathComponent("implicitcontinue");
            atomizedStrings.register(url.toString());
        }
    }

    @Override
    public void shutdown() {
        // Close all client suppliers.
        for (OAuth2ClientSupplier clientSupplier : getClientSuppliers()) {
            clientSupplier.shutdown();
        }

        // Close the cluster message handler.
        if (null != getClusterMessageHandler()) {
            getClusterMessageHandler().close();
            // The handler is cleared after closing so later calls see no handler and send no
            // cluster messages.
            m_clusterMessageHandler = null;
        }

        // Deregister from the .well-known proxy registrar.
        try {
            WellKnownRegistrar registrar = WellKnownRegistrar.getRegistrar();
            if ((null != registrar) && (null != m_wellKnownRegistrations)) {
                try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
                    StringUtil.labelTerse(msg, "Deregistering .well-known endpoints", 0);
                    for (String registration : m_wellKnownRegistrations) {
                        if (msg.isLoggableVerbose()) {
                            StringUtil.toStringVerbose(msg, "Path", "/.well-known" + registration, 1);
                        }
                        registrar.deregister(registration);
                    }
                }
            }
        }
        catch (Throwable ignore) {
            if (!(ignore instanceof ClassNotFoundException) && !(ignore instanceof NoClassDefFoundError)) {
                StackUtil.logThrowable("Unexpected error deregistering with well-known proxy registrar", ignore, getService().getLogging());
            }
        }
        // Registrations are cleared even if deregistration failed, so a second shutdown does not
        // try again.
        m_wellKnownRegistrations = null;
    }

    @Override
    public int getAtomIndexFromEntityId(String entityId) {
        Integer index = m_appToAtomIndex.get(entityId);
        // -1 means the client has no atom index, either because it is dynamic or because it came
        // after the 4096-index limit.
        return (null != index) ? index.intValue() : -1;
    }

    @Override
    public String getEntityIdFromAtomIndex(int index) {
        return m_atomIndexToApp.get(Integer.valueOf(index));
    }

    @Override
    public HasL10NName getEntityL10NNameSupplier(String id) {
        return getApplication(id);
    }

    /**
     * Returns the protocol's claims cache.
     *
     * @return  The protocol's claims cache.
     */
    public ClaimsCache getClaimsCache() {
        return m_claimsCache;
    }

    /**
     * Retrieves a cached scope definition.
     *
     * @param scopeName  The name of the scope whose definition is cached.
     *
     * @return  The scope definition or {@code null} if none cached.
     */
    public ScopeDefinition getCachedScopeDefinition(String scopeName) {
        try (ReadWriteLock.LockState lock = m_cachedScopesLock.lockForRead()) {
            return (null != m_cachedScopeDefs) ? m_cachedScopeDefs.get(scopeName) : null;
        }
    }

    /**
     * Sets and returns a cached scope definition.
     *
     * @param scopeName      The name of the scope whose definition is cached.
     * @param scopeDef      The scope definition to be set as the cached value but only if one is not already cached.
     *
     * @return  The scope definition that is cached after this method completes.
     */
    public ScopeDefinition setCachedScopeDefinition(String scopeName, ScopeDefinition scopeDef) {
        ScopeDefinition cachedDef = null;
        try (ReadWriteLock.LockState lock = m_cachedScopesLock.lockForWrite()) {
            // Lazily created on first store; an existing definition is never replaced, so
            // concurrent callers all get the first one stored.
            if (null == m_cachedScopeDefs) {
                m_cachedScopeDefs = new HashMap<String, ScopeDefinition>();
            }
            else {
                cachedDef = m_cachedScopeDefs.get(scopeName);
            }
            if (null == cachedDef) {
                cachedDef = scopeDef;
                m_cachedScopeDefs.put(scopeName, cachedDef);
            }
        }
        return cachedDef;
    }

    public boolean isDisableEncodedBasicAuth() {
        return getConfig().isDisableEncodedBasicAuth();
    }

    public boolean isSuppressNonStandardOutput() {
        return getConfig().isSuppressNonStandardOutput();
    }

    /**
     * Creates and preloads the client encoding/signing keys.
     *
     * @param keyLibrary    The key library from which OSP's keys are available.
     *
     * @throws CoreInitializationException  Thrown if a fatal error occurs attempting to initialize a client's keys.
     */
    private void initClientKeys(KeyLibrary keyLibrary) throws CoreInitializationException {
        // State of the RSA signing key check, passed to haveRSASigningKey() whenever the key is required.
        TernaryValue haveSigningKey = TernaryValue.UNDEFINED;

        // For any client whose algorithms are:
        //   -- Symmetric (HMAC) signature algorithms.
        //   -- Symmetric key distribution algorithms.
        //   -- RSA key distribution algorithms (public key).
        // preload the KeyLibrary.
        Map<String, KeyStore> keyStoreCache = null;
        for (String clientId : getAllClientIds()) {
            // Get the application definition (including any template changes).
            CFGOAuth2Application application = getApplication(clientId);
            if (application != null) {
                try {
                    // Add the key material for this client.
                    keyStoreCache = initClientKeySet(keyLibrary, application, keyStoreCache);
                    initClientKeys(keyLibrary, application);
                    if (application.getOpenIdConnect().isEnabled()) {
                        for (SignatureAlgorithm sigAlgorithm : application.getSignatureAlgorithms()) {
                            if (JWA.isRSAAlgorithm(sigAlgorithm.toXml()) &&
                                (haveRSASigningKey(keyLibrary, haveSigningKey) == TernaryValue.FALSE)) {
                                throw new CoreInitializationException(new LoggableMessage(MessageFormat.format(TEMPLATE_RSA_KEY_REQUIRED, clientId, sigAlgorithm.toXml()), Level.SEVERE));
                            }
                        }
                    }
                }
                catch (Throwable cause) {
                    // A client whose keys fail to initialize is marked disabled before any
                    // exception is rethrown, so it stays disabled even when initialization then
                    // aborts.
                    application.addMarkupItem(new DisableItem(application));
                    if (!isIgnoreInvalidEntities()) {
                        if (cause instanceof CoreInitializationException) {
                            throw (CoreInitializationException)cause;
                        }
                        else {
                            throw new CoreInitializationException("Unexpected error initializing client keys", cause);
                        }
                    }
                    else {
                        // When invalid entities are tolerated, failing clients are collected here;
                        // getApplication returns null for them and removeClients drops them below.
                        if (null == m_runtimeDisabledClients) {
                            m_runtimeDisabledClients = new HashSet<String>();
                        }
                        m_runtimeDisabledClients.add(application.getClientId());
                        final MonitoredEventParameters params = getMonitoredEventParameters(application, "Error initializing client keys.");
                        params.addStructuredDataItem("exception", cause);
                        MonitorSystemEvents.getInstance().add(
                            SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId(), getId(), application.getClientId()),
                            MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                            "oidp.protocol.initialize.error",
                            params);
                        try (LogMessageBuilder warnMsg = new LogMessageBuilder(Level.WARNING, getService().getLogging())) {
                            StringUtil.labelTerse(warnMsg, "Error initializing client keys", 0);
                            StringUtil.toStringAbbreviatedTerse(warnMsg, "Client", application, 1);
                            StringUtil.messageTerse(warnMsg, "Client will be disabled", 1);
                            StackUtil.logThrowable(warnMsg, "Error", cause, 1);
                        }
                    }
                }
            }
        }

        // removeClients returns at once when no client failed, because the collection is then
        // null.
        removeClients(m_runtimeDisabledClients);

        // Warn the administrator the RSA signing key is missing if it's needed by dynamic client registration.
        if ((null != getDynamicApplicationTemplateDefault()) &&
            (haveRSASigningKey(keyLibrary, haveSigningKey) == TernaryValue.FALSE)) {
            if (!isIgnoreInvalidEntities()) {
                // Thrown only when invalid entities are not tolerated; otherwise processing
                // continues with the warning below.
                throw new CoreInitializationException(new LoggableMessage(MSG_DC_RSA_KEY_REQUIRED, Level.SEVERE));
            }
            MonitorSystemEvents.getInstance().add(
                SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId(), getId()),
                MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                "oidp.protocol.initialize.error",
                "OpenID Connect configuration error.",
                new String[] { MSG_DC_RSA_KEY_REQUIRED, "New, dynamically-registered clients may not function correctly." });
            try (LogMessageBuilder warnMsg = new LogMessageBuilder(Level.WARNING, getService().getLogging())) {
                StringUtil.labelTerse(warnMsg, "OpenID Connect configuration error", 0);
                warnMsg.append(StringUtil.getIndent(1)).append(MSG_DC_RSA_KEY_REQUIRED).append('\n');
                StringUtil.messageTerse(warnMsg, "New, dynamically-registered clients may not function correctly", 1);
            }
        }
    }

    /**
     * Initializes the key pairs used by the specified client.
     *
     * @param keyLibrary    The key library from which OSP's keys are available.
     * @param application   The client's application definition.
     *
     * @throws CoreInitializationException  Thrown if there is an error attempting to initialize the client's keys.
     */
    private void initClientKeys(KeyLibrary keyLibrary,
                                CFGOAuth2Application application)
    throws CoreInitializationException {
        // Derive keys from the client secret for the supported symmetric algorithms.  NOTE: Only if not in FIPS mode.
        if (!FipsUtil.getInstance().isFipsMode() &&
            (application.getClientType() != CFGOAuth2Client.ClientType.PUBLIC)) {
            PasswordHolder clientSecret = OSPTrustUtil.getPassword(application.getClientSecret(), getService().getTenant().getPasswordLoader());
            byte[] clientSecretUTF8 = null;
            try {
                if (!ArrayUtil.isEmpty(clientSecret.getPassword())) {
                    clientSecretUTF8 = StringUtil.toUTF8Bytes(clientSecret.getPassword());
                    try {
                        // Secrets shorter than MIN_CLIENT_KEY_SECRET_LEN (16 characters) get no
                        // derived keys at all; any client that then names a symmetric algorithm
                        // fails the checks further down.
                        if (clientSecret.getPassword().length >= MIN_CLIENT_KEY_SECRET_LEN) {
                            // Store keys for the supported signature algorithms
                            for (String alg : JWA.getMacAlgorithms()) {
                                SignatureAlgorithm sigAlg = SignatureAlgorithm.DEFAULT.fromXml(alg);
                                if ((sigAlg != SignatureAlgorithm.DEFAULT) && sigAlg.isSupported()) {
                                    // Converts a minimum key size in bits to whole bytes, rounding
                                    // up; for example 256 bits gives (256 + 7) / 8 = 32 bytes and
                                    // 257 bits gives 33.
                                    int minKeyLen = (JWA.getMinKeySize(alg) + 7) / 8;
                                    // The limit is checked against the UTF-8 byte length, so a
                                    // secret of multi-byte characters can satisfy a byte limit
                                    // that its character count alone would not.
                                    if (clientSecretUTF8.length >= minKeyLen) {
                                        keyLibrary.addKey(IdTokenSecretKeyGenerator.keyFromSecret(clientSecret.getPassword(), sigAlg.toXml()), getClientSecretKeyAlias(application, sigAlg));
                                    }
                                }
                            }

                            // Store keys for the supported KW/direct encryption algorithms
                            Map<Integer, SecretKey> keys = new HashMap<Integer, SecretKey>();
                            for (String alg : JWA.getSymmetricKeyWrappingAlgorithms()) {
                                KeyManagementAlgorithm kmAlg = KeyManagementAlgorithm.NONE.fromXml(alg);
                                if ((kmAlg != KeyManagementAlgorithm.NONE) && kmAlg.isSupported()) {
                                    int keySize = JWA.getExactKeySize(alg);

                                    // First, see if we already have a key of the appropriate length
                                    SecretKey key = keys.get(Integer.valueOf(keySize));
                                    if (null == key) {
                                        // Do we have enough bytes to generate the key?
                                        int minKeyLen = (keySize + 7) / 8;
                                        // When the secret has too few bytes for this size, no key
                                        // is stored under the algorithm's alias and
                                        // checkClientEncKeys reports the shortfall later.
                                        if (clientSecretUTF8.length >= minKeyLen) {
                                            key = IdTokenSecretKeyGenerator.keyFromSecret(clientSecret.getPassword(), kmAlg.toXml());
                                            keys.put(Integer.valueOf(keySize), key);
                                        }
                                    }

                                    // Now add it to the library
                                    if (null != key) {
                                        keyLibrary.addKey(key, getClientSecretKeyAlias(application, kmAlg));
                                    }
                                }
                            }
                            for (String alg : JWA.getContentEncryptionAlgorithms()) {
                                ContentEncryptionAlgorithm ceAlg = ContentEncryptionAlgorithm.DEFAULT.fromXml(alg);
                                if ((ceAlg != ContentEncryptionAlgorithm.DEFAULT) && ceAlg.isSupported()) {
                                    int keySize = JWA.getExactKeySize(alg);

                                    // First, see if we already have a key of the appropriate length
                                    SecretKey key = keys.get(Integer.valueOf(keySize));
                                    if (null == key) {
                                        // Do we have enough bytes to generate the key?
                                        int minKeyLen = (keySize + 7) / 8;
                                        if (clientSecretUTF8.length >= minKeyLen) {
                                            key = IdTokenSecretKeyGenerator.keyFromSecret(clientSecret.getPassword(), ceAlg.toXml());
                                            keys.put(Integer.valueOf(keySize), key);
                                        }
                                    }

                                    // Now add it to the library
                                    if (null != key) {
                                        keyLibrary.addKey(key, getClientSecretKeyAlias(application, ceAlg));
                                    }
                                }
                            }
                        }
                    }
                    catch (JWAInvalidKeyException e) {
                        throw new CoreInitializationException("Unexpected error generating key from client secret", e);
                    }
                }
            }
            finally {
                // The secret holder is closed and the UTF-8 copy is wiped on every path, including
                // when key derivation throws.
                clientSecret.close();
                ArrayUtil.secureClear(clientSecretUTF8);
            }
        }

        // A client using an HMAC signature algorithm must have a client secret key registered for it.
        for (SignatureAlgorithm sigAlgorithm : application.getSignatureAlgorithms()) {
            if (sigAlgorithm.isSymmetric()) {
                String alias = getClientSecretKeyAlias(application, sigAlgorithm);
                // Any non-SecretKey value under the alias, including null, counts as missing.
                if (!(keyLibrary.getKey(alias) instanceof SecretKey)) {
                    String msg;
                    if (!FipsUtil.getInstance().isFipsMode()) {
                        // The minimum length shown to the administrator is the algorithm's exact
                        // key size in bytes, rounded up from bits.
                        final int minSecretLen = (JWA.getExactKeySize(sigAlgorithm.toXml()) + 7) / 8;
                        msg = MessageFormat.format(TEMPLATE_INSUFFICIENT_HMAC_CLIENT_SECRET, application.getClientId(), sigAlgorithm.toXml(), Integer.toString(minSecretLen));
                    }
                    else {
                        msg = MessageFormat.format(TEMPLATE_MISSING_CLIENT_HMAC_KEY, application.getClientId(), sigAlgorithm.toXml(), alias);
                    }
                    throw new CoreInitializationException(new LoggableMessage(msg, Level.SEVERE));
                }
            }
        }

        // Verify the encryption keys for JWT access tokens and OpenID Connect tokens.
        if (application.getAccessTokenFormat().getFormat() == CFGOAuth2AccessTokenFormat.Format.JWT) {
            checkClientEncKeys(application, application.getAccessTokenFormat(), keyLibrary);
        }
        if (application.getOpenIdConnect().isEnabled()) {
            checkClientEncKeys(application, application.getOpenIdConnect(), keyLibrary);
        }
    }

    /**
     * Verifies that the specified client has registered a key suitable for encrypting using the configuration defined
     * by the HasJWTConfiguration instance.
     *
     * @param application   The client being validated.
     * @param jwtConfig     The JWT configuration for which keys are being asserted.
     * @param keyLibrary    The keys to be validated.
     *
     * @throws CoreInitializationException  Thrown if the key material cannot be validated.
     */
    private void checkClientEncKeys(final CFGOAuth2Application application,
                                    final HasJWTConfiguration jwtConfig,
                                    final KeyLibrary keyLibrary)
    throws CoreInitializationException {
        KeyManagementAlgorithm kmAlgorithm = jwtConfig.getKeyManagementAlgorithm();
        // NONE means the tokens are not encrypted, so no key needs checking.
        if (kmAlgorithm == KeyManagementAlgorithm.NONE) {
            return; // The data is not encrypted.
        }

        if (kmAlgorithm.isSymmetric()) {
            String alias = getClientSecretKeyAlias(application, kmAlgorithm);
            if (!(keyLibrary.getKey(alias) instanceof SecretKey)) {
                String msg;
                if (!FipsUtil.getInstance().isFipsMode()) {
                    final int minSecretLen = (JWA.getExactKeySize(kmAlgorithm.toXml()) + 7) / 8;
                    msg = MessageFormat.format(TEMPLATE_INSUFFICIENT_KM_AES_CLIENT_SECRET, application.getClientId(), kmAlgorithm.toXml(), Integer.toString(minSecretLen));
                }
                else {
                    msg = MessageFormat.format(TEMPLATE_MISSING_CLIENT_SYM_KM_KEY, application.getClientId(), kmAlgorithm.toXml(), alias);
                }
                throw new CoreInitializationException(new LoggableMessage(msg, Level.SEVERE));
            }
        }
        else if (!KeyManagementAlgorithm.DIR.equals(kmAlgorithm)) {
            // Get the client's public key alias.
            String clientKeyAlias = null;
            CFGOKeyStore keyStore = application.getKeySet().getKeyStore(CFGOKeyStore.KeyStoreUse.ENCRYPTING);
            if (null != keyStore) {
                clientKeyAlias = keyStore.getKeyPairAlias();
            }
            else if (null != application.getKeySet().getJWKS()) {
                JWKeyAndAlias key = getClientEncKey(application.getKeySet().getJWKS());
                if (null != key) {
                    clientKeyAlias = key.getAlias();
                }
            }
            if (null == clientKeyAlias) {
                throw new CoreInitializationException(MessageFormat.format(TEMPLATE_MISSING_CLIENT_KM_KEY2, application.getClientId(), kmAlgorithm.toXml()));
            }

            // Get this application's key alias and make sure it exists.
            String alias = getClientPublicKeyAlias(application, clientKeyAlias, null);
            if (null == keyLibrary.getKey(alias)) {
                throw new CoreInitializationException(MessageFormat.format(TEMPLATE_MISSING_CLIENT_KM_KEY1, application.getClientId(), kmAlgorithm.toXml(), alias));
            }
        }
        // With DIR the content is encrypted directly with a symmetric key, so the key checked is
        // the one for the content encryption algorithm; DEFAULT is first resolved to the strongest
        // AES size available.
        if (KeyManagementAlgorithm.DIR == kmAlgorithm) {
            ContentEncryptionAlgorithm ceAlgorithm = jwtConfig.getContentEncryptionAlgorithm();
            if (ContentEncryptionAlgorithm.DEFAULT.equals(ceAlgorithm)) {
                ceAlgorithm = getDefaultContentEncryptionAlgorithm();
            }

            String alias = getClientSecretKeyAlias(application, ceAlgorithm);
            if (!(keyLibrary.getKey(alias) instanceof SecretKey)) {
                String msg;
                if (!FipsUtil.getInstance().isFipsMode()) {
                    final int minSecretLen = (JWA.getExactKeySize(ceAlgorithm.toXml()) + 7) / 8;
                    msg = MessageFormat.format(TEMPLATE_INSUFFICIENT_CE_AES_CLIENT_SECRET, application.getClientId(), ceAlgorithm.toXml(), Integer.toString(minSecretLen));
                }
                else {
                    msg = MessageFormat.format(TEMPLATE_MISSING_CLIENT_CE_KEY, application.getClientId(), ceAlgorithm.toXml(), alias);
                }
                throw new CoreInitializationException(new LoggableMessage(msg, Level.SEVERE));
            }
        }
    }

    private JWKeyAndAlias getClientEncKey(JWKeySet keySet) {
        for (JWKey key : keySet.getKeys()) {
            // A key qualifies when its use is "enc" or its key operations include "wrapKey"; the
            // first qualifying public key in set order wins.
            if ("enc".equals(key.getUse()) || key.getKeyOps().contains("wrapKey")) {
                // Only a public key can be used as an encryption key.
                if (key.getKey() instanceof PublicKey) {
                    String alias = key.getKeyId();
                    // A JWK with no key ID is stored under the fixed alias "wrapKey", so two such
                    // keys for one client and resource share one alias.
                    if (!StringUtil.isDefined(alias)) {
                        alias = "wrapKey";
                    }
                    return new JWKeyAndAlias(key, alias);
                }
            }
        }
        return null;
    }

    private Map<String, KeyStore> initClientKeySet(KeyLibrary keyLibrary,
                                                   CFGOAuth2Application application,
                                                   Map<String, KeyStore> keyStoreCache)
    throws CoreInitializationException {
        // Get the set of key sources for the client.
        Collection<Map.Entry<String, CFGKeySet>> keySets;
        if (application.getResourceIndicators().isEmpty()) {
            // Entries are keyed by resource URI; the client's own key set uses a null key so its
            // aliases carry no resource part.
            keySets = Collections.singleton(CollectionUtil.<String,CFGKeySet>newEntry(null, application.getKeySet()));
        }
        else {
            keySets = new ArrayList<Map.Entry<String, CFGKeySet>>();

            // The client's own key set is always added.
            keySets.add(CollectionUtil.<String,CFGKeySet>newEntry(null, application.getKeySet()));

            for (CFGResourceIndicators.CFGResource resource : application.getResourceIndicators().getResources()) {
                // A resource's key set is only loaded when the resource encrypts (its key
                // management algorithm is not NONE) and its key set is enabled.
                if ((resource.getKeyManagementAlgorithm() != KeyManagementAlgorithm.NONE) && resource.getKeySet().isEnabled()) {
                    keySets.add(CollectionUtil.<String,CFGKeySet>newEntry(resource.getUri(), resource.getKeySet()));
                }
            }
        }

        // Add the account's keys.
        for (Map.Entry<String, CFGKeySet> set : keySets) {
            // The set configuration can be disabled.
            if (set.getValue().isEnabled()) {
                // A keystore configuration can be disabled.
                if (set.getValue().isAnyEnabledKeystore()) {
                    for (CFGOKeyStore entry : set.getValue().getEnabledKeyStores()) {
                        // TLS trust keystores are already loaded into the tenant. Just ignore them here.
                        if (entry.getUse() == CFGOKeyStore.KeyStoreUse.TLS_TRUST) {
                            continue;
                        }
    
                        // Get the keystore. Keep a cache of open keystores.
                        KeyStore keyStore = null;
                        // Keystores are cached by path across all clients in one initClientKeys
                        // pass, so a file shared by several clients is opened and decrypted once.
                        if (null != keyStoreCache) {
                            keyStore = keyStoreCache.get(entry.getKeyStore());
                        }
                        if (null == keyStore) {
                            keyStore = loadKeyStore(entry);
                            if (null == keyStoreCache) {
                                keyStoreCache = new HashMap<String, KeyStore>();
                            }
                            keyStoreCache.put(entry.getKeyStore(), keyStore);
                        }
    
                        // Get the client's cert.
                        try {
                            Certificate cert = keyStore.getCertificate(entry.getKeyPairAlias());
                            if (null != cert) {
                                String keyAlias = getClientPublicKeyAlias(application, entry.getKeyPairAlias(), set.getKey());
                                keyLibrary.addKey(cert.getPublicKey(), keyAlias);
                            }
                            else {
                                // A missing certificate is fatal for this client; the caller
                                // disables it or stops initialization.
                                throw new CoreInitializationException("Client certificate '" + entry.getKeyPairAlias() + "' not found in keystore " + entry.getKeyStore());
                            }
                        }
                        catch (KeyStoreException e) {
                            throw new CoreInitializationException("Error attempting to get client certificate", e);
                        }
                    }
                }
                else if (set.getValue().getJWKS() != null) {
                    JWKeyAndAlias jwkKey = getClientEncKey(set.getValue().getJWKS());
                    if (null != jwkKey) {
                        keyLibrary.addKey(jwkKey.getKey().getPublicKey(), getClientPublicKeyAlias(application, jwkKey.getAlias(), set.getKey()));
                    }
                }
                else if (StringUtil.isDefined(set.getValue().getJWKSUri())) {
                    // Retrieve and initialize the key selector.
                    JOSEKeySelector keySelector = getJwksUriKeySelector(set.getValue().getJWKSUri());
                    if (keySelector instanceof JwksUriKeySelector) {
                        try {
                            keySelector.refreshKeys();
                            JWKeyAndAlias jwkKey = getClientEncKey(((JwksUriKeySelector)keySelector).getKeySet());
                            if (null != jwkKey) {
                                keyLibrary.addKey(jwkKey.getKey().getPublicKey(), getClientPublicKeyAlias(application, jwkKey.getAlias(), set.getKey()));
                            }
                        }
                        catch (HttpException | IOException | JWValidationException ignore) {
                            StackUtil.logThrowable("Error initializing client encryption key from JWKS URI", ignore, getService().getLogging());
                        }
                    }
                }
            }
        }
        return keyStoreCache;
    }

    private KeyStore loadKeyStore(CFGOKeyStore cKeyStore) throws CoreInitializationException {
        KeyStore keyStore;
        try {
            String ksType = cKeyStore.getType();
            if (!StringUtil.isDefined(ksType)) {
                // An undefined keystore type falls back to the platform default type.
                ksType = KeyStore.getDefaultType();
            }
            // In FIPS mode with no tenant password loader the keystore is opened through the FIPS
            // utility with the FIPS password, and the configured type and password are not used.
            if (FipsUtil.getInstance().isFipsMode() && (getService().getTenant().getPasswordLoader() == null)) {
                try (PasswordHolder fipsPassword = FipsTrustImpl.getFipsPassword()) {
                    keyStore = FipsUtil.getInstance().getFipsKeyStore(new File(cKeyStore.getKeyStore()), fipsPassword.getPassword());
                }
            }
            else {
                keyStore = KeyStore.getInstance(ksType);
                try (InputStream in = new BufferedInputStream(new FileInputStream(cKeyStore.getKeyStore()));
                     PasswordHolder password = OSPTrustUtil.getPassword(cKeyStore.getKeyStorePassword(), getService().getTenant().getPasswordLoader())) {
                    keyStore.load(in, password.getPassword());
                }
            }
        }
        catch (IOException | GeneralSecurityException e) {
            throw new CoreInitializationException("Error loading client keystore " + cKeyStore.getKeyStore(), e);
        }
        return keyStore;
    }

    /**
     * Retrieves the haveRSASigningKey value, determining it if necessary.
     *
     * If the current value is undefined, then this method will determine if the alias used by OSP to store its
     * signing key (internal.osp.framework.signing-pk) references an RSA key.
     *
     * @param keyLibrary               The key library from which OSP's keys are available.
     * @param curHaveSigningKey        The current state of the haveSigningKey flag.
     *
     * @return  The updated haveRSASigningKey value.
     */
    private TernaryValue haveRSASigningKey(KeyLibrary keyLibrary,
                                               TernaryValue             curHaveSigningKey) {
        TernaryValue  result  = curHaveSigningKey;
        // The signing key type is looked up at most once per caller, then the TRUE or FALSE result
        // is reused.
        if (result == TernaryValue.UNDEFINED) {
            PrivateKey signingKey  = (PrivateKey)keyLibrary.getKey("internal.osp.framework.signing-pk");
            result = "RSA".equals(JWA.getKeyType(signingKey)) ? TernaryValue.TRUE : TernaryValue.FALSE;
        }
        return result;
    }

    /**
     * Returns the handler for storing dynamically-registered client definitions across the cluster.
     *
     * @return  The handler instance or {@code null} in no cluster messages need to be sent or processed.
     */
    protected OAuth2ClusterMessageHandler getClusterMessageHandler() {
        return m_clusterMessageHandler;
    }

    /**
     * Returns the storage crypto manager.
     *
     * @return  The storage crypto manager.
     */
    protected PersistentStorageCryptoManager getStorageCryptoManager() {
        return m_storageCryptoManager;
    }

    @Override
    protected long getDefaultSingleUseTokenMaxLifetime() {
        return DEFAULT_SINGLE_USE_TOKEN_MAX_LIFETIME;
    }

    @Override
    public Collection<? extends String> getWhitelistEndpoints() {
        Collection<String> values = new ArrayList<String>();
        for (String clientId : getAllClientIds()) {
            final CFGOAuth2Application app = getApplication(clientId);
            if ((null != app) && app.isEnabled()) {
                for (CFGOUrl url : app.getRedirectUrlList().getEnabledUrls()) {
                    values.add(url.getUrl());
                }
                if (StringUtil.isDefined(app.getRequestUriOrigin())) {
                    values.add(app.getRequestUriOrigin());
                }
            }
        }
        return values;
    }

    @Override
    public Collection<? extends CFGOUrlParts> getWhitelistEndpointPatterns() {
        Collection<CFGOUrlParts> values = new ArrayList<CFGOUrlParts>();
        for (String clientId : getAllClientIds()) {
            final CFGOAuth2Application app = getApplication(clientId);
            if (null != app) {
                for (CFGOUrlParts parts : app.getRedirectUrlList().getEnabledUrlParts()) {
                    values.add(parts);
                }
            }
        }
        return values;
    }

    /**
     * Get the map of JWK thumbprints to public keys.
     *
     * @return  The corresponding JWK thumbprint to public keys map.
     */
    public Map<? extends byte[], ? extends PublicKey> getThumbprintToPublicKeyMap() {
        return m_thumbprintToPublicKeyMap.get();
    }

    /**
     * Get the map of JWK thumbprints to private keys.
     *
     * @return  The corresponding JWK thumbprint to private keys map.
     */
    public Map<? extends byte[], ? extends PrivateKey> getThumbprintToPrivateKeyMap() {
        return m_thumbprintToPrivateKeyMap.get();
    }

    /**
     * Get the map of X.509 certificate encodings to public keys.
     *
     * @return  The corresponding X.509 certificate to public keys map.
     */
    public Map<? extends byte[], ? extends PublicKey> getCertificateToPublicKeyMap() {
        return m_certToPublicKeyMap.get();
    }

    /**
     * Get the map of X.509 certificate encodings to private keys.
     *
     * @return  The corresponding X.509 certificate to private keys map.
     */
    public Map<? extends byte[], ? extends PrivateKey> getCertificateToPrivateKeyMap() {
        return m_certToPrivateKeyMap.get();
    }

    /**
     * Get the map of DER encoded public keys to public keys.
     *
     * @return  The corresponding DER encoded public key to public keys map.
     */
    public Map<? extends byte[], ? extends PublicKey> getPublicKeyDerToPublicKeyMap() {
        return m_publicKeyDerToPublicKeyMap.get();
    }

    /**
     * Get the map of DER encoded public keys to private keys.
     *
     * @return  The corresponding DER encoded public key to private keys map.
     */
    public Map<? extends byte[], ? extends PrivateKey> getPublicKeyDerToPrivateKeyMap() {
        return m_publicKeyDerToPrivateKeyMap.get();
    }

    /**
     * Returns the alias used by OSP to store the client's public key.
     *
     * @param application    The client's application definition.
     * @param keyAlias      The keystore alias under which is client's public key is stored.
     * @param resourceUri   The URI of the resource or {@code null} for keys used when accessing the client's own resource.
     *
     * @return  The alias used in the OSPKeys' key library to store the client's public key.
     */
    public String getClientPublicKeyAlias(CFGOAuth2Application application,
                                          String               keyAlias,
                                          String resourceUri) {
        StringBuilder buffer = new StringBuilder(64);
        StringUtil.appendWithSeparator(buffer, "oauth2-client", null);
        StringUtil.appendWithSeparator(buffer, application.getClientId(), ":");
        if (StringUtil.isDefined(resourceUri)) {
            StringUtil.appendWithSeparator(buffer, resourceUri, ":");
        }
        StringUtil.appendWithSeparator(buffer, keyAlias, ":");
        return buffer.toString();
    }

    /**
     * Statically generates a key alias for the specified client identifier.
     *
     * @param clientId  The client's identifier.
     *
     * @return  The corresponding alias.
     */
    public String getIdTokenHmacKeyAlias(String clientId) {
        CFGOAuth2Application application = this.getApplication(clientId);
        if (null == application) {
            throw new IllegalArgumentException("Invalid client identifier: " + clientId);
        }

        return getClientSecretKeyAlias(application, application.getOpenIdConnect().getSignatureAlgorithm());
    }

    /**
     * Statically generates a key alias for the specified client application bean.
     *
     * @param application   The client's application definition.
     * @param sigAlgorithm  The signature algorithm whose key will be stored under the generated alias.
     *
     * @return  The corresponding alias.
     *
     * @throws IllegalArgumentException Thrown if the signature algorithm is not a symmetric algorithm.
     */
    public String getClientSecretKeyAlias(CFGOAuth2Application application,
                                          SignatureAlgorithm sigAlgorithm) {
        if (!sigAlgorithm.isSymmetric()) {
            throw new IllegalArgumentException("Signature algorithm for client " + application.getId() + " is not an HMAC algorithm");
        }

        return getClientSecretKeyAlias(application, sigAlgorithm.toXml());
    }

    /**
     * Statically generates a key alias for the specified client application bean.
     *
     * @param application   The client's application definition.
     * @param kmAlgorithm   The symmetric key management algorithm whose key will be stored under the generated alias.
     *
     * @return  The corresponding alias.
     */
    public String getClientSecretKeyAlias(CFGOAuth2Application application,
                                          KeyManagementAlgorithm kmAlgorithm) {
        return getClientSecretKeyAlias(application, kmAlgorithm.toXml());
    }

    /**
     * Statically generates a key alias for the specified client application bean that is to be used as a content
     * encryption key.
     *
     * @param application   The client's application definition.
     * @param ceAlgorithm   The symmetric content encryption algorithm whose key will be stored under the generated alias.
     *
     * @return  The corresponding alias.
     */
    public String getClientSecretKeyAlias(CFGOAuth2Application application,
                                          ContentEncryptionAlgorithm ceAlgorithm) {
        return getClientSecretKeyAlias(application, ceAlgorithm.toXml());
    }

    /**
     * Generates a key alias for the specified client application bean and algorithm name.
     *
     * @param application   The client's application definition.
     * @param algorithmName The JWT algorithm name.
     *
     * @return  The corresponding alias.
     */
    public String getClientSecretKeyAlias(CFGOAuth2Application application,
                                          String algorithmName) {
        return getClientSecretKeyAlias(algorithmName, getService().getTenant().getId(), getService().getId(), application.getClientId());
    }

    /**
     * Statically generates a key alias for the specified OAuth/OIDC HMAC algorithm, tenant ID, service ID, and
     * client ID combination.
     *
     * @param algorithmName    The JWT algorithm name (e.g. "HS256").
     * @param tenantId          The tenant ID.
     * @param serviceId         The service ID.
     * @param clientId          The client ID.
     *
     * @return  The corresponding alias.
     */
    public static String getClientSecretKeyAlias(String algorithmName,
                                                 String tenantId,
                                                 String serviceId,
                                                 String clientId) {
        return OSPKeys.constructKeyAlias(algorithmName, tenantId, serviceId, getProtocolId(), clientId);
    }

    /**
     * Returns the default content encryption algorithm for use with JWT-based encryption.
     *
     * A256GCM is used if AES256 is available; otherwise A192GCM is used if AES192 is available; otherwise A128GCM is
     * used.
     *
     * @return  The default content encryption algorithm.
     */
    public ContentEncryptionAlgorithm getDefaultContentEncryptionAlgorithm() {
        ContentEncryptionAlgorithm result = ContentEncryptionAlgorithm.A256GCM;
        Boolean isAES256Available = (Boolean)getSecurityProperties().get("AES256Available");
        if ((null == isAES256Available) || !isAES256Available.booleanValue()) {
            result = ContentEncryptionAlgorithm.A192GCM;
            Boolean isAES192Available = (Boolean)getSecurityProperties().get("AES192Available");
            if ((null == isAES192Available) || !isAES192Available.booleanValue()) {
                result = ContentEncryptionAlgorithm.A128GCM;
            }
        }
        return result;
    }

    /**
     * Returns the default symmetric key management algorithm for use with JWT-based encryption.
     *
     * A256GCMKW is used if AES256 is available; otherwise A192GCMKW is used if AES192 is available; otherwise
     * A128GCMKW is used.
     *
     * @return  The default symmetric key management algorithm.
     */
    public KeyManagementAlgorithm getDefaultSymmetricKeyManagementAlgorithm() {
        KeyManagementAlgorithm result = KeyManagementAlgorithm.A256GCMKW;
        Boolean isAES256Available = (Boolean)getSecurityProperties().get("AES256Available");
        if ((null == isAES256Available) || !isAES256Available.booleanValue()) {
            result = KeyManagementAlgorithm.A192GCMKW;
            Boolean isAES192Available = (Boolean)getSecurityProperties().get("AES192Available");
            if ((null == isAES192Available) || !isAES192Available.booleanValue()) {
                result = KeyManagementAlgorithm.A128GCMKW;
            }
        }
        return result;
    }

    /**
     * Sets the JWKS cache.
     *
     * @param json  The cache JWKS.
     */
    public void setJwksCache(byte[] json) {
        m_jwksCache = json;
    }

    /**
     * Returns the cached JWKS.
     *
     * @return  The cached JWKS or {@code null} if none cached.
     */
    public byte[] getJwksCache() {
        return m_jwksCache;
    }

    /**
     * Sets an OIC Discovery cache item for the specified HTTP interface.
     *
     * @param httpInterface The target HTTP interface.
     * @param json          The cached JSON response.
     */
    public void setOicDiscoveryCache(CFGOHTTPInterface httpInterface, byte[] json) {
        Map<CFGOHTTPInterface, byte[]> oicDiscoveryCache = m_oicDiscoveryCache.get();
        // Only the first document stored for an interface is kept; later calls cannot overwrite
        // it.
        synchronized (oicDiscoveryCache) {
            if (!oicDiscoveryCache.containsKey(httpInterface)) {
                oicDiscoveryCache.put(httpInterface, json);
            }
        }
    }

    /**
     * Returns a cached OIC Discovery response for the specified HTTP interface.
     *
     * @param httpInterface The target HTTP interface.
     *
     * @return  The cached JSON response.
     */
    public byte[] getOicDiscoveryCache(CFGOHTTPInterface httpInterface) {
        Map<CFGOHTTPInterface, byte[]> oicDiscoveryCache = m_oicDiscoveryCache.get();
        synchronized (oicDiscoveryCache) {
            return oicDiscoveryCache.get(httpInterface);
        }
    }

    /**
     * Sets an OIC client Discovery cache item for the specified client on the specified HTTP interface.
     *
     * @param httpInterface The target HTTP interface.
     * @param clientId      The client identifier.
     * @param json          The cached JSON response.
     */
    public void setOicClientDiscoveryCache(CFGOHTTPInterface httpInterface,
                                           String clientId,
                                           byte[] json) {
        Map<CFGOHTTPInterface, Map<String, byte[]>> oicClientDiscoveryCache = m_oicClientDiscoveryCache.get();
        Map<String, byte[]> httpIfaceCache;
        // The outer map lock is released before the inner per-interface map is locked, so the two
        // locks are never held at once.
        synchronized (oicClientDiscoveryCache) {
            httpIfaceCache = oicClientDiscoveryCache.get(httpInterface);
            if (httpIfaceCache == null) {
                // The inner map is sized for the current number of client IDs.
                httpIfaceCache = new HashMap<String, byte[]>(CollectionUtil.getHashInitialCapacity(getAllClientIds().size()));
                oicClientDiscoveryCache.put(httpInterface, httpIfaceCache);
            }
        }
        synchronized (httpIfaceCache) {
            if (!httpIfaceCache.containsKey(clientId)) {
                httpIfaceCache.put(clientId, json);
            }
        }
    }

    /**
     * Returns a cached OIC Discovery response for the specified client on the specified HTTP interface.
     *
     * @param httpInterface The target HTTP interface.
     * @param clientId      The client identifier.
     *
     * @return  The cached JSON response.
     */
    public byte[] getOicClientDiscoveryCache(CFGOHTTPInterface httpInterface,
                                             String clientId) {
        Map<CFGOHTTPInterface, Map<String, byte[]>> oicClientDiscoveryCache = m_oicClientDiscoveryCache.get();
        Map<String, byte[]> httpIfaceCache;
        synchronized (oicClientDiscoveryCache) {
            httpIfaceCache = oicClientDiscoveryCache.get(httpInterface);
            if (httpIfaceCache == null) {
                return null;
            }
        }
        synchronized (httpIfaceCache) {
            return httpIfaceCache.get(clientId);
        }
    }

    /**
     * Returns the well-known signing key identifier for the specified key alias.
     *
     * @param  alias    The key alias in the key library.
     *
     * @return  The well-known key identifier for the specified alias or {@code null} if the alias does not correspond
     *          to a well-known certificate.
     */
    public String getSigningKeyIdFromAlias(String alias) {
        return m_aliasToSigningKeyId.get(alias);
    }

    /**
     * Returns the signing key alias for the specified well-known key identifier.
     *
     * @param  keyId    The well-known signing key identifier.
     *
     * @return  The key alias in the key library that corresponds to the well-known key identifier or {@code null}
     *          the key identifier is unknown.
     */
    public String getAliasFromSigningKeyId(String keyId) {
        return m_signingKeyIdToAlias.get(keyId);
    }

    /**
     * Returns the well-known encryption key identifier for the specified key alias.
     *
     * @param  alias    The key alias in the key library.
     *
     * @return  The well-known key identifier for the specified alias or {@code null} if the alias does not correspond
     *          to a well-known certificate.
     */
    public String getEncryptionKeyIdFromAlias(String alias) {
        return m_aliasToEncryptionKeyId.get(alias);
    }

    /**
     * Returns the encryption key alias for the specified well-known key identifier.
     *
     * @param  keyId    The well-known encryption key identifier.
     *
     * @return  The key alias in the key library that corresponds to the well-known key identifier or {@code null}
     *          the key identifier is unknown.
     */
    public String getAliasFromEncryptionKeyId(String keyId) {
        return m_encryptionKeyIdToAlias.get(keyId);
    }

    /**
     * Returns the factory for OpenID Connect ID Tokens issued by the protocol.
     *
     * @return  An immutable factory instance.
     */
    public OSPIdTokenFactory getIdTokenFactory() {
        return m_idTokenFactory;
    }

    /**
     * Returns a validator used to validate a JWT signature algorithm.
     *
     * @return  A validator for signature algorithms used in a JWT.
     */
    public JOSEAlgValidator getJWTSigAlgValidator() {
        return m_jwtSigAlgValidator;
    }

    /**
     * Returns a validator used to validate a JWT encryption algorithm.
     *
     * @return  A validator for encryption algorithms used in a JWT.
     */
    public JOSEAlgValidator getJWTEncAlgValidator() {
        return m_jwtEncAlgValidator;
    }

    /**
     * Returns a selector for keys used to validate JWT signatures.
     *
     * @return  A selector for signature verification keys.
     */
    public JOSEKeySelector getJWTSigKeySelector() {
        return m_jwtSigKeySelector;
    }

    /**
     * Returns a selector for keys used to encrypt JWTs.
     *
     * @return  A selector for encryption keys.
     */
    public JOSEKeySelector getJWTEncKeySelector() {
        return m_jwtEncKeySelector;
    }

    /**
     * Returns a client's key selector from the specified map, allocating it if needed.
     *
     * @param clientId          The client identifier whose key selector is returned.
     * @param keysMap           The map of client identifiers to key selectors.
     * @param selectorAllocator Allocates the key selector if none is mapped.
     *
     * @return  The client's key selector or {@code null} if none is available.
     */
    private JOSEKeySelector getClientKeySelector(String clientId,
                                                 Map<String,JOSEKeySelector> keysMap,
                                                 ClientKeySelectorAllocator selectorAllocator) {
        JOSEKeySelector selector = null;
        try (ReadWriteLock.LockState lock = m_clientKeysMapLock.lockForRead()) {
            selector = keysMap.get(clientId);
            // A key mapped to null is a cached "no selector" result, so containsKey is checked as
            // well to avoid allocating again for such a client.
            if ((null != selector) || keysMap.containsKey(clientId)) {
                return selector;
            }
        }

        CFGOAuth2Application application = getApplication(clientId);
        if (null == application) {
            return selector;
        }

        try (ReadWriteLock.LockState lock = m_clientKeysMapLock.lockForWrite()) {
            // The map is checked again under the write lock because another thread may have
            // allocated the selector between the read and write locks.
            selector = keysMap.get(clientId);
            if (null == selector) {
                // Only create a key selector when necessary.
                if ((application.getClientType() == CFGOAuth2Client.ClientType.PUBLIC) && (application.getKeySet() == null)) {
                    selector = null;
                }
                else {
                    selector = selectorAllocator.allocate(clientId);
                }
                keysMap.put(clientId, selector);
            }
        }
        return selector;
    }

    /**
     * This interface is used to perform lazy-allocation of a client's key selector.  It is passed into
     * {@link #getClientKeySelector(String,Map,ClientKeySelectorAllocator)} which manages the lookup.
     */
    private interface ClientKeySelectorAllocator {

        /**
         * Creates a new key selector.
         *
         * @param clientId  The client identifier whose key selector is being allocated.
         *
         * @return  The key selector for the client.
         */
        JOSEKeySelector allocate(String                clientId);

    }

    /**
     * Returns a trusted issuer key selector.
     * 
     * Get a key selector for a issuer in the specified client's trusted issuer list. If there is no match for the
     * given trusted issuer value, then the null key selector will be returned.
     * 
     * @param clientId      The client identifier whose trusted issuer key selector is returned.
     * @param trustedIssuer The trusted issuer value that may match one of the client's trusted issuer.
     *
     * @return A selector for the specified client's key for JWS validation.
     */
    public JOSEKeySelector getTrustedIssuerKeySelector(String clientId,
                                                        String trustedIssuer) {
        final String key = clientId + '#' + trustedIssuer;
        
        JOSEKeySelector selector = null;
        try (ReadWriteLock.LockState lock = m_clientKeysMapLock.lockForRead()) {
            selector = m_trustedIssuerKeysMap.get(key);
            if ((null != selector) || m_trustedIssuerKeysMap.containsKey(key)) {
                return selector;
            }
        }

        CFGOAuth2Application application = getApplication(clientId);
        if (null == application) {
            return selector;
        }

        try (ReadWriteLock.LockState lock = m_clientKeysMapLock.lockForWrite()) {
            selector = m_trustedIssuerKeysMap.get(key);
            if (null == selector) {
                // A client with no enabled trusted issuers stores nothing, so each later call for
                // it repeats this check and falls through to the null key selector.
                if (!CollectionUtil.isEmpty(application.getJwtProfile().getBearerJwt().getEnabledTrustedIssuers())) {
                    CFGKeySetKeySelector keySelector;
                    for (CFGJwtProfile.CFGTrustedIssuer cfgTrustedIssuer : application.getJwtProfile().getBearerJwt().getEnabledTrustedIssuers()) {
                        try {
                            keySelector = new CFGKeySetKeySelector(getService(), cfgTrustedIssuer.getKeySet());
                            // Every enabled trusted issuer of the client is loaded in one pass and
                            // stored under "clientId#issuer", so later lookups for any of that
                            // client's issuers are served from the map.
                            m_trustedIssuerKeysMap.put(clientId + '#' + cfgTrustedIssuer.getIssuer(),
                                                        keySelector);
                        }
                        catch (GeneralSecurityException | IOException ignore) {
                            StackUtil.logThrowable("Unexpected error loading trusted issuer key material", ignore, getService().getLogging());
                        }
                    }
                    selector = m_trustedIssuerKeysMap.get(key);
                }
            }
        }

        // Never return a null selector.
        if (null == selector) {
            selector = NullKeySelector.INSTANCE;
        }
        
        return selector;
    }
    
    /**
     * Returns a selector for keys used for a specific client to validate signatures on its JWT.
     *
     * @param clientId  The client identifier whose key selector is returned.
     *
     * @return  A selector for the specified client's key for JWS validation.
     */
    public JOSEKeySelector getClientJWTSigKeySelector(String clientId) {
        // Each call creates a new allocator object, but allocate runs only when no selector is
        // cached for the client.
        return getClientKeySelector(clientId, m_clientSigKeysMap, new ClientKeySelectorAllocator() {
            @Override
            public JOSEKeySelector allocate(String cAppId) {
                return new JWTClientSigKeySelector(cAppId);
            }
        });
    }

    /**
     * Returns a selector for keys used to encrypt JWTs for a specific OAuth2 client.
     *
     * @param clientId  The client identifier whose key selector is returned.
     *
     * @return  A selector for the specified client's key for encryption.
     */
    public JOSEKeySelector getClientJWTEncKeySelector(String clientId) {
        return getClientKeySelector(clientId, m_clientEncKeysMap, new ClientKeySelectorAllocator() {
            @Override
            public JOSEKeySelector allocate(String cAppId) {
                return new JWTClientEncKeySelector(cAppId);
            }
        });
    }

    /**
     * Returns an authorization policy evaluator for a client.
     *
     * @param clientId  The client identifier for which a policy evaluator is returned.
     *
     * @return  The client's authorization policy evaluator or {@code null} if no authorization policy should be
     *          enforced.
     */
    public AuthzPolicyEvaluator getAuthzPolicyEvaluator(String clientId) {
        AuthzPolicyEvaluator evaluator = null;
        try (ReadWriteLock.LockState lock = m_authzPolicyLock.lockForRead()) {
            if (null != m_authzPolicyEvaluators) {
                evaluator = m_authzPolicyEvaluators.get(clientId);
            }
        }
        if (null == evaluator) {
            // Get the application definition.
            CFGOAuth2Application application = getApplication(clientId);

            // Was an application definition found?
            if (null != application) {
                // Get the client's configured authorization policy.
                CFGAuthorizationPolicy policy = getService().getConfigurationManager().getAuthPolicy(application.getAuthPolicyRefId());
                // A client whose policy is missing or disabled never gets a cached evaluator, so
                // this lookup repeats on every call for it and returns null.
                if ((null != policy) && policy.isEnabled()) {
                    try (ReadWriteLock.LockState lock = m_authzPolicyLock.lockForWrite()) {
                        // Check the evaluator again. It may be cached if more than one thread attempted to create it.
                        if (null != m_authzPolicyEvaluators) {
                            evaluator = m_authzPolicyEvaluators.get(clientId);
                        }

                        if (null == evaluator) {
                            AuthzPolicyEvaluator.HasResourceIds resourceIds = null;

                            // Does the policy define an authorization agent?
                            if ((null != policy.getAuthority()) && policy.getAuthority().isEnabled()) {
                                // OPA and authorization service agents are given the client's resource identifiers.
                                if ((policy.getAuthority().getAgent() == CFGAuthorizationPolicy.CFGAuthority.AgentType.OPA) || (policy.getAuthority().getAgent() == CFGAuthorizationPolicy.CFGAuthority.AgentType.AUTHZSVC)) {
                                    resourceIds = new ClientResourceIds(application);
                                }
                            }

                            // Create the evaluator.
                            evaluator = new AuthzPolicyEvaluator(getService(), resourceIds, policy);
                            if (null == m_authzPolicyEvaluators) {
                                m_authzPolicyEvaluators = new HashMap<String, AuthzPolicyEvaluator>();
                            }
                            m_authzPolicyEvaluators.put(clientId, evaluator);
                        }
                    }
                }
            }
        }
        return evaluator;
    }

    /**
     * Returns a resource definition.
     *
     * @param resourceId    The identifier of the resource to be returned.
     *
     * @return The resource definition or {@code null} if {@code resourceId} does not identify a configured resource.
     */
    public CFGTokenExchange.CFGResource getTxResource(String resourceId) {
        CFGTokenExchange.CFGResource resource = null;
        try (ReadWriteLock.LockState lock = m_txLock.lockForRead()) {
            if (null != m_txResources) {
                resource = m_txResources.get(resourceId);
            }
        }
        return resource;
    }

    /**
     * Returns the token exchange resources.
     *
     * @return  A collection of the defined token exchange resources.
     */
    public Collection<? extends CFGTokenExchange.CFGResource> getTxResources() {
        Collection<CFGTokenExchange.CFGResource> resources = new ArrayList<CFGTokenExchange.CFGResource>();
        try (ReadWriteLock.LockState lock = m_txLock.lockForRead()) {
            if (null != m_txResources) {
                resources.addAll(m_txResources.values());
            }
        }
        return resources;
    }

    /**
     * Store a resource for future use during token exchange.
     *
     * @param resource  The resource to be stored.
     *
     * @return  The existing or newly-stored resource.
     */
    public CFGTokenExchange.CFGResource putTxResource(CFGTokenExchange.CFGResource resource) {
        try (ReadWriteLock.LockState lock = m_txLock.lockForWrite()) {
            // Put-if-absent under the write lock: the returned resource is the one already stored
            // when an ID repeats, not the argument.
            if (m_txResources == null) {
                m_txResources = new HashMap<String, CFGTokenExchange.CFGResource>(CollectionUtil.getHashInitialCapacity(4));
                m_txResources.put(resource.getId(), resource);
            }
            else {
                CFGTokenExchange.CFGResource cache = m_txResources.get(resource.getId());
                if (cache == null) {
                    m_txResources.put(resource.getId(), resource);
                }
                else {
                    resource = cache;
                }
            }
        }
        return resource;
    }

    /**
     * Returns an access policy for a SAML 2.0 SP resource given its entity identifier.
     *
     * @param spEntityId    The SAML 2.0 SP resource's entity identifier.
     *
     * @return The SAML 2.0 SP access policy or {@code null} if no policy is known to which resource.
     */
    public SAML2SPAccessPolicy getTxSaml2AccessPolicy(String spEntityId) {
        SAML2SPAccessPolicy policy = null;
        try (ReadWriteLock.LockState lock = m_txLock.lockForRead()) {
            if (m_tx2AccessPolicies != null) {
                policy = m_tx2AccessPolicies.get(spEntityId);
            }
        }
        return policy;
    }

    /**
     * Stores an access policy for a SAML 2.0 SP resource given its entity identifier.
     *
     * @param spEntityId    The SAML 2.0 SP resource's entity identifier.
     * @param policy        The access policy to be stored if none is already stored.
     *
     * @return The existing or newly-stored SAML 2.0 SP access policy.
     */
    public SAML2SPAccessPolicy putTxSaml2AccessPolicy(String spEntityId, SAML2SPAccessPolicy policy) {
        try (ReadWriteLock.LockState lock = m_txLock.lockForWrite()) {
            if (null == m_tx2AccessPolicies) {
                m_tx2AccessPolicies = new HashMap<String, SAML2SPAccessPolicy>(CollectionUtil.getHashInitialCapacity(4));
                m_tx2AccessPolicies.put(spEntityId, policy);
            }
            else {
                SAML2SPAccessPolicy stored = m_tx2AccessPolicies.get(spEntityId);
                if (null == stored) {
                    m_tx2AccessPolicies.put(spEntityId, policy);
                }
                else {
                    policy = stored;
                }
            }
        }
        return policy;
    }

    /**
     * Returns an access policy for a SAML 1.1 SP resource given its entity identifier.
     *
     * @param relyingParty  The SAML 1.1 SP resource's relying party.
     *
     * @return The SAML 1.1 SP access policy or {@code null} if no policy is known to which resource.
     */
    public SAMLSPAccessPolicy getTxSaml1AccessPolicy(String relyingParty) {
        SAMLSPAccessPolicy policy = null;
        try (ReadWriteLock.LockState lock = m_txLock.lockForRead()) {
            if (m_tx1AccessPolicies != null) {
                policy = m_tx1AccessPolicies.get(relyingParty);
            }
        }
        return policy;
    }

    /**
     * Stores an access policy for a SAML 1.1 SP resource given its relying party.
     *
     * @param relyingParty  The SAML 1.1 SP resource's relying party.
     * @param policy        The access policy to be stored if none is already stored.
     *
     * @return The existing or newly-stored SAML 1.1 SP access policy.
     */
    public SAMLSPAccessPolicy putTxSaml1AccessPolicy(String relyingParty, SAMLSPAccessPolicy policy) {
        try (ReadWriteLock.LockState lock = m_txLock.lockForWrite()) {
            if (null == m_tx1AccessPolicies) {
                m_tx1AccessPolicies = new HashMap<String, SAMLSPAccessPolicy>(CollectionUtil.getHashInitialCapacity(4));
                m_tx1AccessPolicies.put(relyingParty, policy);
            }
            else {
                SAMLSPAccessPolicy stored = m_tx1AccessPolicies.get(relyingParty);
                if (null == stored) {
                    m_tx1AccessPolicies.put(relyingParty, policy);
                }
                else {
                    policy = stored;
                }
            }
        }
        return policy;
    }

    /**
     * Returns the collection of OpenID Connect authentication sources as a map.
     *
     * @return  The collection of OpenID Connect authentication sources as a map for which we are performing token
     *          exchange.
     */
    protected Map<? extends String, ? extends IOpenIdAuthenticationSource> getOidcAsMap() {
        try (ReadWriteLock.LockState lock = m_txLock.lockForRead()) {
            if (null != m_txOidcAuthSources) {
                return m_txOidcAuthSources;
            }
        }
        // The sources are loaded once, under the write lock, after a second null check; the same
        // map is returned from then on.
        try (ReadWriteLock.LockState lock = m_txLock.lockForWrite()) {
            if (null == m_txOidcAuthSources) {
                m_txOidcAuthSources = TokenExchange.getOpenIdAuthSources(getService());
            }
            return m_txOidcAuthSources;
        }
    }

    /**
     * Returns the collection of OpenID Connect authentication sources for which we are performing token exchange.
     *
     * @return  The collection of OpenID Connect authentication sources for which we are performing token exchange.
     */
    public Collection<? extends IOpenIdAuthenticationSource> getOidcAuthSources() {
        return getOidcAsMap().values();
    }

    /**
     * Returns an OpenID Connect authentication source by the issuer of its OpenID Provider.
     *
     * @param issuer  The issuer of the OpenID Provider.
     *
     * @return  The corresponding authentication source or {@code null} if {@code issuer} does not identify
     *          an OpenID Connect authentication source.
     */
    public IOpenIdAuthenticationSource getOidcAuthSource(String issuer) {
        return getOidcAsMap().get(issuer);
    }

    /**
     * Returns the configured OAuth/OpenID Connect client authentication source.
     *
     * @return The configured client authentication source.
     */
    public IAuthenticationSourceHasAuthenticate getClientAuthSource() {
        return m_clientAuthSource;
    }

    /**
     * Returns the collection of client identifiers associated with the specified template.
     *
     * @param templateId  The template reference identifier from which the client identifiers are to be returned.
     *
     * @return  An immutable collection of client identifiers associated with {@code template}.
     */
    public Collection<? extends String> getClientIdsFromTemplate(String templateId) {
        Collection<String> clientIds = m_templateStaticClientIds.get(templateId);
        if (null == clientIds) {
            clientIds = Collections.emptyList();
        }
        return clientIds;
    }

    /**
     * Returns the unique set of client IDs defined by the protocol.
     *
     * @return  The static and dynamically-registered client identifiers.
     */
    public Collection<? extends String> getAllClientIds() {
        // Without dynamic registration the lazily built static collection is returned directly and
        // is unmodifiable.
        if (null == getDynamicApplicationTemplateDefault()) {
            return m_allStaticClientIds.get();
        }
        else {
            try (ReadWriteLock.LockState lock = m_dynamicClientLock.lockForRead()) {
                // Returns the static collection itself when no dynamic clients exist, so callers
                // must not modify the result.
                if (m_dynamicClientIds.isEmpty()) {
                    return m_allStaticClientIds.get();
                }
                // Dynamic IDs are listed first; an ID that is both static and dynamic appears
                // twice.
                Collection<String> allClients = new ArrayList<String>(m_allStaticClientIds.get().size() + m_dynamicClientIds.size());
                allClients.addAll(m_dynamicClientIds);
                allClients.addAll(m_allStaticClientIds.get());
                return allClients;
            }
        }
    }

    /**
     * Removes clients from the data structures the protocol uses to manage information about configured clients.
     *
     * This method does not modify any persisted representation of the client's configuration information, only the
     * in-memory data structures used by the protocol.
     *
     * @param clientIds The collection of client identifiers to be removed.
     */
    protected void removeClients(Collection<? extends String> clientIds) {
        if (CollectionUtil.isEmpty(clientIds)) {
            return;
        }

        // Remove the list of client IDs.
        if (null != getDynamicApplicationTemplateDefault()) {
            try (ReadWriteLock.LockState lock = m_dynamicClientLock.lockForWrite()) {
                for (String removeId : clientIds) {
                    m_dynamicClientIds.remove(removeId);
                    if (null != m_dynamicFailedLoadIds) {
                        m_dynamicFailedLoadIds.remove(removeId);
                    }
                }
            }
        }

        // Configuration beans are disabled, not deleted, and this only needs the read lock because
        // it changes flags on existing beans and not the collection.
        try (ReadWriteLock.LockState lock = m_configAppLock.lockForRead()) {
            for (String removeId : clientIds) {
                CFGOAuth2Application app = getConfig().getApplication(removeId);
                if (null != app) {
                    app.setEnabled(false);
                }
                else {
                    Map.Entry<CFGOAuth2Client, CFGOAuth2Clients> clientDefinition = getConfig().getClientDefinition(removeId);
                    if (null != clientDefinition) {
                        clientDefinition.getKey().setEnabled(false);
                    }
                }
            }
        }

        try (ReadWriteLock.LockState lock = m_runtimeAppLock.lockForWrite()) {
            for (String removeId : clientIds) {
                // Cached runtime copies are dropped so a later lookup rebuilds the client from
                // configuration.
                m_runtimeApps.remove(removeId);
            }
        }
    }

    /**
     * Returns a client, or a template-generated client that provides consistent information across all clients
     * generated from the same template.
     *
     * @param clientId  The client identifier or template identifier.  If {@code clientId} identifies a client, then
     *                  that client is returned.  If {@code clientId} identifies a template, then an arbitrary
     *                  instance of any client generated from that template is returned.
     *
     * @return  The client or {@code null} if none was found.
     */
    public CFGOAuth2Application getCommonApplication(String clientId) {
        CFGOAuth2Application client = getApplication(clientId);
        if (null == client) {
            // Is it a template?
            CFGOAuth2ApplicationTemplate template = null;
            for (CFGOAuth2ApplicationTemplate t : getConfig().getTemplates()) {
                if (t.getId().equals(clientId)) {
                    template = t;
                    break;
                }
            }

            // Is it?
            if (null != template) {
                // Check our cache first.
                try (ReadWriteLock.LockState lock = m_runtimeAppLock.lockForRead()) {
                    for (CFGOAuth2Application cApp : m_runtimeApps.values()) {
                        if (cApp.isFromTemplate() && cApp.getTemplateRefId().equals(clientId)) {
                            client = cApp;
                            break;
                        }
                    }
                }

                // Do we need to search the client definitions?
                if (null == client) {
                    try (ReadWriteLock.LockState lock = m_configAppLock.lockForRead()) {
                        for (CFGOAuth2Clients clientsFromTemplate : getConfig().getClientDefinitions()) {
                            // Does this element describe the template's client identifiers?
                            if (!clientsFromTemplate.isEmpty() && clientsFromTemplate.getTemplateRefId().equals(clientId)) {
                                // Falls back to the first client listed under the template's
                                // definition element.
                                client = getApplication(CollectionUtil.getFirst(clientsFromTemplate.getClients()).getClientId());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return client;
    }

    /**
     * Records the failure/error attempting to load a dynamic client.
     *
     * @param clientId          The identifier of the dynamic client to which the failure/error occurred.
     * @param cause    The error attempting to load the client.
     */
    protected void recordDynamicClientLoadFailure(String clientId, Throwable cause) {
        try (ReadWriteLock.LockState lock = m_dynamicClientLock.lockForWrite()) {
            // This method will be invoked by getApplication() every time it's called.  We don't want to log the
            // monitored event every time.
            if ((null != m_dynamicFailedLoadIds) && m_dynamicFailedLoadIds.contains(clientId)) {
                return;
            }

            final MonitoredEventParameters params = new MonitoredEventParameters();
            params.addStructuredDataItem("client", clientId);
            params.addStructuredDataItem("exception", cause);
            params.addDescription("Error attempting to load dynamically-registered client.");
            MonitorSystemEvents.getInstance().add(
                SystemEventConstants.buildServiceComponentString(getService().getTenant().getId(), getService().getId(), getId(), clientId),
                MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                "oidp.protocol.initialize.error",
                params);
            if (null == m_dynamicFailedLoadIds) {
                m_dynamicFailedLoadIds = new HashSet<String>();
            }
            m_dynamicFailedLoadIds.add(clientId);
        }
    }

    /**
     * Returns an application definition.
     *
     * The definition is looked up among the run-time clients, the configured clients, the template-generated client
     * definitions, the stored dynamically-registered clients and the client suppliers.  If none is found and the
     * OAuth 2.0 protocol has configured token exchange, then a dynamic client for token exchange is returned.
     *
     * @param clientId  The application identifier for which a definition is to be returned.
     *
     * @return An application definition or {@code null} if the specified application does not exist.
     */
    public CFGOAuth2Application getApplication(String clientId) {
        // First, check if it's in the runtime apps.
        CFGOAuth2Application application = null;
        try (ReadWriteLock.LockState lock = m_runtimeAppLock.lockForRead()) {
            application = m_runtimeApps.get(clientId);
            if (null != application) {
                return application;
            }
        }

        // If a previous attempt failed, then don't continue.
        if ((m_runtimeDisabledClients != null) && m_runtimeDisabledClients.contains(clientId)) {
            return null;
        }

        Map.Entry<CFGOAuth2Client, CFGOAuth2Clients> clientDef = null;

        // Next, check to see if a configured client is being requested.
        try (ReadWriteLock.LockState lock = m_configAppLock.lockForRead()) {
            application = getConfig().getApplication(clientId);
        }

        // Create the client.
        if (null != application) {
            // A runtime copy is built from the configured bean so template and protocol settings
            // are merged without changing the configuration.
            application = new CFGOAuth2Application(application, getConfig(), this);
        }
        else {
            try (ReadWriteLock.LockState lock = m_configAppLock.lockForRead()) {
                clientDef = getConfig().getClientDefinition(clientId);
            }
            if (null == clientDef) {
                try {
                    DynamicClientDefinition customDef = loadClientDefinition(clientId);
                    if (null != customDef) {
                        clientDef = CollectionUtil.newEntry(customDef.getClient(), new CFGOAuth2Clients(customDef.getTemplateId()));
                    }
                }
                catch (CoreInitializationException cause) {
                    StackUtil.logThrowable("Error attempting to load dynamically-registered client \"" + clientId + "\"",
                                            cause, getService().getLogging());
                    recordDynamicClientLoadFailure(clientId, cause);
                }

                if ((null == clientDef) && !CollectionUtil.isEmpty(getClientSuppliers())) {
                    // Get a temporary session.
                    NIDPSession session = new NIDPSession(getService(), NIDPSession.SessionType.TEMPORARY);
                    for (OAuth2ClientSupplier supplier : getClientSuppliers()) {
                        application = supplier.newClient(session, clientId);
                        if (null != application) {
                            break;
                        }
                    }
                }
            }
            // A client definition whose template is missing or disabled yields null, not a
            // token-exchange client.
            if (null != clientDef) {
                CFGOAuth2ApplicationTemplate template = getConfig().getEnabledTemplate(clientDef.getValue().getTemplateRefId());
                if (null != template) {
                    application = new CFGOAuth2Application(clientDef.getKey(), template, getConfig(), this);
                }
            }
            else if ((null == application) && getConfig().getTokenExchange().isEnabled()) {
                application = TokenExchange.newClientDefinition(clientId, this);
            }
        }

        if (null != application) {
            // The secret hash is set up before the client is cached so every cached client has it.
            try (PasswordHolder password = OSPTrustUtil.getPassword(application.getClientSecret(), getService().getTenant().getPasswordLoader())) {
                application.initClientSecretHash(password);
            }

            try (ReadWriteLock.LockState lock = m_runtimeAppLock.lockForWrite()) {
                CFGOAuth2Application cachedApplication = m_runtimeApps.get(clientId);
                // If another thread cached the client first, its instance is returned and this one
                // is dropped, so all callers share one instance.
                if (null != cachedApplication) {
                    application = cachedApplication;
                }
                else {
                    m_runtimeApps.put(clientId, application);
                }
            }
        }
        return application;
    }

    /**
     * Returns the collection of enabled client definitions for the protocol.
     *
     * @return  A collection of the defined clients.
     */
    public Collection<CFGOAuth2Application> getApplications() {
        Collection<CFGOAuth2Application> applications = new ArrayList<CFGOAuth2Application>();
        for (String clientId : getAllClientIds()) {
            CFGOAuth2Application client = getApplication(clientId);
            if (null != client && client.isEnabled()) {
                applications.add(client);
            }
        }
        return applications;
    }

    /**
     * Returns the template to be used by default for dynamic client registration.
     *
     * @return  The default template or {@code null} if dynamic client registration is not enabled (also when no
     *          storage provider keeps the registered clients).
     */
    public CFGOAuth2ApplicationTemplate getDynamicApplicationTemplateDefault() {
        return null == m_dynamicClientLock ? null : getConfig().getDynamicApplicationTemplateDefault();
    }

    /**
     * Returns the specified dynamic client registration template.
     *
     * @param templateId    The identifier of the template to return.
     *
     * @return  The template definition or {@code null} if {@code templateId} does not identify a template or the
     *          identified template is not a dynamic client registration template.
     */
    public CFGOAuth2ApplicationTemplate getDynamicClientRegistrationTemplate(String templateId) {
        return getConfig().getDynamicClientRegistrationTemplate(templateId);
    }

    /**
     * Removes a runtime application from the established application definitions.
     *
     * @param applicationId The application identifier.
     *
     * @return {@code true} if the application was removed; otherwise, {@code false}.
     */
    public boolean removeRuntimeApplication(String applicationId) {
        // The application is looked up before removal so its JWKS URI is known; getApplication may
        // build and cache it just before it is removed.
        CFGOAuth2Application application = getApplication(applicationId);
        boolean found;
        try (ReadWriteLock.LockState lock = m_runtimeAppLock.lockForWrite()) {
            found = null != m_runtimeApps.remove(applicationId);
        }
        if (null != application) {
            if (StringUtil.isDefined(application.getKeySet().getJWKSUri())) {
                removeJwksUriKeySelector(application.getKeySet().getJWKSUri());
            }
        }
        return found;
    }

    /**
     * Returns a principal finder for the client's primary or secondary naming attribute.
     *
     * @param sourceId                  The client's NIDP peer authentication source identifier.
     * @param app                       The client application definition.
     * @param isSecondaryNamingAttr     Identifies if the secodnary naming attribute is being used.
     *
     * @return The corresponding principal finder or {@code null} if the source has no {@link IAuthenticationSourceHasSearch}
     *          instance.
     */
    public PrincipalFinder getPrincipalFinder(String sourceId, CFGOAuth2Application app, boolean isSecondaryNamingAttr) {
        // The cache key joins source ID, client ID and the flag with no separator; for example
        // "src1" + "app" + "true" gives "src1apptrue".
        String sourceKey = sourceId + app.getId() + Boolean.toString(isSecondaryNamingAttr);
        boolean foundKey = true;
        PrincipalFinder finder;
        try (ReadWriteLock.LockState lock = m_principalFindersLock.lockForRead()) {
            finder = m_principalFinders.get(sourceKey);
            if (null == finder) {
                foundKey = m_principalFinders.containsKey(sourceKey);
            }
        }
        // A null finder is cached too, so sources that cannot search, or that lack the secondary
        // attribute, are not checked again.
        if ((null == finder) && !foundKey) {
            PrincipalFinder newFinder = null;
            IAuthenticationSource useSource = getService().getConfigurationManager().getAuthSource(sourceId);
            if (useSource instanceof IAuthenticationSourceHasSearch) {
                // Get the source.
                IAuthenticationSourceHasSearch searchableSource = (IAuthenticationSourceHasSearch)useSource;

                // Find the source's principal.
                MatchingExpression matchingExpr = null;

                // Are we looking for the user name, or the secondary naming attribute?
                if (!isSecondaryNamingAttr) {
                    // Get the user name filter for the connector.
                    matchingExpr = searchableSource.getUserByNameFilter();
                }
                else {
                    // Looking for the secondary naming attribute. Are there valid values for the search?
                    if (StringUtil.isDefined(app.getSecondaryNamingAttr()) &&
                        (null != searchableSource.getAttributeMap().getEntry(app.getSecondaryNamingAttr()))) {
                        // Create a matching expression for the filter.
                        SelectExpressionBuilder matchingBuilder = SelectExpressionBuilder.newMatchingInstance();
                        // The secondary-attribute filter is the source's user-name filter combined
                        // with an equality test on the placeholder source name, which
                        // SecondaryNameAttrValues fills in.
                        matchingBuilder.expression(searchableSource.getUserByNameFilter()).
                            and().source(SRC_SECONDARY_ATTR_NAME).equal().target(app.getSecondaryNamingAttr());
                        try {
                            matchingExpr = (MatchingExpression)matchingBuilder.toExpression();
                        }
                        catch (ExpressionParseException e) {
                            throw new IllegalStateException("Unexpected exception", e);
                        }
                    }
                }

                // Did we produce a matching expression?
                if (null != matchingExpr) {
                    // Create the finder.
                    try {
                        newFinder = PrincipalFinder.newInstance(matchingExpr, searchableSource);
                    }
                    catch (Exception e) {
                        throw new IllegalStateException("Unexpected exception", e);
                    }
                }
            }

            try (ReadWriteLock.LockState lock = m_principalFindersLock.lockForWrite()) {
                finder = m_principalFinders.get(sourceKey);
                // The first finder stored wins; a finder built by a slower thread is discarded.
                if ((null == finder) && !m_principalFinders.containsKey(sourceKey)) {
                    finder = newFinder;
                    m_principalFinders.put(sourceKey, finder);
                }
            }
        }
        return finder;
    }

    /**
     * Returns an attribute value map using the primary naming attribute.
     *
     * @param nameId    The user identifier.
     *
     * @return The map.
     */
    public SourceAttrValues getSourceAttrValues(String nameId) {
        return new NameOnlyAttrValues(nameId);
    }

    /**
     * Returns an attribute value map using the primary and secondary naming attributes.
     *
     * @param nameId                The user identifier.
     * @param secondaryNamingAttr   The secondary naming attribute value. May be {@code null} to only specify the name.
     *
     * @return The map.
     */
    public SourceAttrValues getSourceAttrValues(String nameId, String secondaryNamingAttr) {
        // An empty or undefined secondary value falls back to the name-only values.
        if (!StringUtil.isDefined(secondaryNamingAttr)) {
            return getSourceAttrValues(nameId);
        }
        else {
            return new SecondaryNameAttrValues(nameId, secondaryNamingAttr);
        }
    }

    @Override
    public BaseHandler getHandler(CFGOHTTPInterface httpInterface, boolean isIDPMode) {
        return OAuth2Handler.getInstance(getService(), getMe(httpInterface, isIDPMode));
    }

    @Override
    public void getSPAuthenticationCards(HttpServletRequest request,
                                         NIDPSession session,
                         CFGOHTTPInterface httpInterface,
                         Collection<? extends String> endpointTypes,
                         Collection<? extends String> uaTypes,
                         Collection<AuthenticationCard> authCards,
                         LogMessageBuilder logMsg,
                         int nesting) {
        int adds = authCards.size();
        StringUtil.labelTerse(logMsg, "Get SP authentication cards", nesting);
        // Get any OAuth/OIDC client cards.
        Collection<CFGOAuth2Application> clients;
        try (ReadWriteLock.LockState lock = m_configAppLock.lockForRead()) {
            // The application list is copied under the lock so policy evaluation below runs
            // without holding it.
            clients = new ArrayList<CFGOAuth2Application>(getConfig().getApplications());
        }
        if (!CollectionUtil.isEmpty(clients)) {
            for (CFGOAuth2Application oauthApp : clients) {
                for (CFGAuthCard cCard : oauthApp.getAuthCards().getAuthCards()) {
                    StringUtil.toStringAbbreviatedVerbose(logMsg, "Card", cCard, nesting + 1);
                    // An empty endpoint type or user agent type filter accepts every card.
                    if (!CollectionUtil.isEmpty(endpointTypes) && !StringUtil.isStringIn(endpointTypes, cCard.getEndpointTypes())) {
                        StringUtil.messageVerbose(logMsg, "Rejected due to endpoint type mismatch", nesting + 2);
                        continue;
                    }
                    if (!CollectionUtil.isEmpty(uaTypes) && !StringUtil.isStringIn(uaTypes, cCard.getUserAgentTypes())) {
                        StringUtil.messageVerbose(logMsg, "Rejected due to user agent type mismatch", nesting + 2);
                        continue;
                    }
                    boolean authorized = true;
                    CFGAuthorizationPolicy policy = getService().getConfigurationManager().getAuthPolicy(cCard.getAuthPolicyRefId());
                    // Cards are only filtered by policy when a session with a principal exists;
                    // otherwise every matching card is offered.
                    if ((null != session) &&
                        (null != session.getPrincipal()) &&
                        (null != policy) && policy.isEnabled()) {
                        StringUtil.labelVerbose(logMsg, "Evaluating card's authorization policy", nesting + 2);
                        StringUtil.toStringAbbreviatedVerbose(logMsg, "Policy", policy, nesting + 3);
                        try {
                            AuthzPolicyEvaluator.HasResourceIds resourceIds = null;
                            if (policy.getAuthority() != null && policy.getAuthority().isEnabled()) {
                                if (policy.getAuthority().getAgent() == CFGAuthorizationPolicy.CFGAuthority.AgentType.OPA || policy.getAuthority().getAgent() == CFGAuthorizationPolicy.CFGAuthority.AgentType.AUTHZSVC) {
                                    resourceIds = new ClientResourceIds(oauthApp);
                                }
                            }
                            AuthzPolicyEvaluator evaluator = new AuthzPolicyEvaluator(getService(), resourceIds, policy);
                            // Evaluation errors reject the card rather than aborting the whole
                            // listing.
                            authorized = evaluator.evaluate(session.getPrincipal(), session, null, request, logMsg, nesting + 3);
                        }
                        catch (CoreExceptionWithOutcome | ExpressionEvaluationException cause) {
                            authorized = false;
                            StackUtil.logThrowable(logMsg, "Rejected due to error evaluating policy", cause, nesting + 2);
                        }
                        StringUtil.toStringVerbose(logMsg, "Authorized", Boolean.valueOf(authorized), nesting + 2);
                    }
                    if (authorized) {
                        StringUtil.messageVerbose(logMsg, "Selected", nesting + 2);
                        OAuth2SPAuthenticationCard authCard = new OAuth2SPAuthenticationCard(getService(), oauthApp, cCard);
                        if (CollectionUtil.isEmpty(cCard.getImageSetRefIds())) {
                            authCard.setImageSetRefId(getService().getConfigurationManager().getDefaultImageSetForProtocol(getId()));
                        }
                        authCards.add(authCard);
                    }
                }
            }
        }
        adds = authCards.size() - adds;
        if (adds == 0) {
            StringUtil.messageTerse(logMsg, "None selected", nesting + 1);
        }
    }

    @Override
    public void getIDPAuthenticationCards(NIDPSession session, CFGOHTTPInterface httpInterface, Collection<? extends String> endpointTypes, Collection<? extends String> uaTypes, AuthnRequest requestASPF, boolean isPauseAuth, Collection<AuthenticationCard> authCards, LogMessageBuilder logMsg, int nesting) {
        // Nothing to do here.
    }

    @Override
    public NIDPSession defaultBearerTokenAuthentication(NIDPSession    session,
                                                        HttpServletRequest request,
                                                        AuthnContext       authnContext)
    throws CoreRequestException {
        try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
            StringUtil.messageTerse(log, "OAuth2 default bearer token authentication", 0);
            boolean isVersionOne = getConfig().isLegacyBearerAuth();
            if (isVersionOne) {
                StringUtil.messageVerbose(log, "Legacy bearer token auth behavior is enabled", 1);
            }
            // The thread's tenant and service are captured now and restored in the finally block,
            // undoing the update made just below.
            RequestContextState requestState = new RequestContextState();
            try {
                // Ensure the OSP request context is populated.  It won't be if this method
                // is called early during authentication processing.
                OSPRequestContext.getThreadLocal().updateTenantAndService(getService(), getService().getTenant());

                // Look for an access token in the Authorization header and, if it's found, try to
                // authenticate using it.
                String accessToken = null;
                String tokenType = null;
                Collection<HttpUtil.HttpAuthorization> schemes = ServletHttpUtil.getAuthorizations(request);
                Map.Entry<String, String> params = null;
                boolean hasBearer = false;
                boolean hasDPoP = false;
                for (HttpUtil.HttpAuthorization authz : schemes) {
                    if (authz.hasCredentials()) {
                        Map.Entry<String, String> authParams = authz.parseCredentials();
                        // Only the first parseable Authorization scheme supplies the token, while
                        // every scheme is scanned for Bearer and DPoP.
                        if ((null != authParams) && (null == params)) {
                            params = authParams;
                        }
                        if ((null != authParams) && "Bearer".equalsIgnoreCase(authParams.getKey())) {
                            hasBearer = true;
                        }
                        if ((null != authParams) && "DPoP".equalsIgnoreCase(authParams.getKey())) {
                            hasDPoP = true;
                        }
                    }
                }

                // Reject a token presented in more than one scheme.
                if (hasBearer && hasDPoP) {
                    String message = "Multiple methods used to include access token.";
                    ServletHttpUtil.addAuthenticate(OSPRequestContext.getThreadLocal().getResponse(), OAuth2Handler.getRFC6750Challenge("Bearer", message, "invalid_request", null));
                    Set<Map.Entry<? extends String, ? extends String>> attrs = Collections.singleton(CollectionUtil.newEntry("algs", StringUtil.toSingleString(WellKnown.getSupportedDPoPSigAlgs(), " ")));
                    ServletHttpUtil.addAuthenticate(OSPRequestContext.getThreadLocal().getResponse(), OAuth2Handler.getRFC6750Challenge("DPoP", message, "invalid_request", null, attrs));
                    throw new CoreRequestException("Token presented in multiple schemes", XdasOutcome.XDAS_OUT_INVALID_INPUT, 400);
                }

                if ((null != params) && ("Bearer".equalsIgnoreCase(params.getKey()) || ("DPoP".equalsIgnoreCase(params.getKey())))) {
                    tokenType = params.getKey();
                    accessToken = params.getValue();
                }

                // No access token in the Authorization header.
                if (null == accessToken) {
                    // When no token is in the header, access_token is tried first, then "token"
                    // (plus refresh_token and id_token in legacy mode) from the query string, then
                    // from the form body.
                    accessToken = OSPRequestContext.getThreadLocal().getParameter("access_token");
                    if (null == accessToken) {
                        Collection<String> accessTokenParams = new ArrayList<String>(3);
                        // Not found in the access_token parameter value. Search also in the token parameter.
                        accessTokenParams.add("token");
                        // Legacy behavior also checks the refresh_token and id_token parameters.
                        if (isVersionOne) {
                            accessTokenParams.add("refresh_token");
                            accessTokenParams.add("id_token");
                        }
                        // Search a query string parameters.
                        accessToken = OSPRequestContext.getThreadLocal().getParameter(accessTokenParams, false);
                        // Search form param parameter if necessary.
                        if (null == accessToken) {
                            accessToken = OSPRequestContext.getThreadLocal().getParameter(accessTokenParams, true);
                        }
                    }
                }

                StringUtil.toStringTerse(log, "Have token", Boolean.valueOf(StringUtil.isDefined(accessToken)), 1);
                if (null != accessToken) {
                    String trackingId = null;
                    IAuthenticationSource source = null;
                    byte[] principalEncoding = null;
                    Collection<AttributeSourceValue> authSources = new ArrayList<AttributeSourceValue>();
                    // Legacy behavior also accepts an ID Token.
                    if (isVersionOne && getIdTokenFactory().isLikelyCompactSerialization(accessToken)) {
                        try {
                            StringUtil.messageTerse(log, "Attempt to validate token as an OpenID Connect ID Token", 1);
                            OSPIdToken idToken = getIdTokenFactory().newInstance(accessToken, getJWTSigAlgValidator(), getJWTSigKeySelector());
                            trackingId = idToken.getClaims().getTrackingId();
                            String authSourceId = idToken.getClaims().getNetIQAuthSourceId();
                            source = getService().getConfigurationManager().getAuthSource(authSourceId);
                            if (null != source) {
                                // Decode the principal encoding with the client's key.
                                CFGOAuth2Application client = getApplication(idToken.getClaims().getNetIQClientId());
                                principalEncoding = idToken.getClaims().getNetIQPrincipalEncoding();
                                if (client.hasClientSecretHash()) {
                                    // The principal encoding is decrypted in place with the client
                                    // secret hash, or with the client ID bytes when the client has
                                    // no secret hash.
                                    OneTimePad.decrypt(principalEncoding, client.getClientSecretHash());
                                }
                                else {
                                    OneTimePad.decrypt(principalEncoding, StringUtil.toUTF8Bytes(client.getClientId()));
                                }
                                authSources.add(new AttributeSourceValue("id_token", accessToken));
                            }
                            else if (log.isLoggableTerse()) {
                                StringUtil.messageTerse(log, "Open ID Connect ID Token authentication failure because the user's authentication source (" + authSourceId + ") no longer exists", 1);
                                return null;
                            }
                        }
                        catch (JWValidationException | JSONParseException ignore) {
                            if (log.isDebugMode() && log.isLoggableVerbose()) {
                                StringUtil.toStringTerse(log, "Supplied token is not a valid OpenID Connect ID Token", ignore.toString(), 2);
                            }
                            else {
                                StringUtil.toStringTerse(log, "Supplied token is not an ID Token", 2);
                            }
                        }
                    }

                    OAuth2Token token = null;
                    // We don't have an source and/or encoding from an ID Token yet, so we'll
                    // check for an access token.
                    if (null == source || null == principalEncoding) {
                        token = OAuth2Handler.validateToken(getService(), getKeys(), accessToken, tokenType, true, log, 1);
                        // Registration access tokens never authenticate a session; legacy mode
                        // accepts any other token type, otherwise only access tokens are accepted.
                        if (token.getTokenType() == OAuth2Token.Type.REGISTRATION_ACCESS) {
                            StringUtil.messageTerse(log, "OAuth bearer token authentication ignored because token is a client registration access token", 1);
                        }
                        else if (!isVersionOne && token.getTokenType() != OAuth2Token.Type.ACCESS) {
                            StringUtil.messageTerse(log, "OAuth bearer token authentication ignored because token is not an access token", 1);
                        }
                        else {
                            trackingId = token.getTrackingId();
                            source = getService().getConfigurationManager().getAuthSource(token.getAuthenticationSourceId());
                            if (null != source) {
                                principalEncoding = token.getPrincipalEncoding();
                                // Add the token.
                                String attrName = "access_token";
                                if (token instanceof OAuth2RefreshToken) {
                                    attrName = "refresh_token";
                                }
                                authSources.add(new AttributeSourceValue(attrName, accessToken));
                            }
                            else if (log.isLoggableTerse()) {
                                StringUtil.messageTerse(log, "OAuth bearer token authentication failure because the user's authentication source (" + token.getAuthenticationSourceId() + ") no longer exists", 1);
                            }
                        }
                    }

                    if ((null != source) && (null != principalEncoding)) {
                        // Make sure we have a session.
                        NIDPSession newSession = session;
                        if (null == newSession) {
                            newSession = new NIDPSession(getService(), NIDPSession.SessionType.TEMPORARY, trackingId);
                        }

                        // Ensure the tracking ID is populated.
                        if ((null != trackingId) && !StringUtil.areReferencesEqual(trackingId, newSession.getAuthTrackingId())) {
                            newSession.updateAuthTrackingId(trackingId);
                            OSPRequestContext.getThreadLocal().setAuditDataField(
                                InitiatorFields.FIELD_INITIATORUSERAUTHID, newSession.getAuthTrackingId());
                        }

                        // Create the user's principal.
                        // Now we close log and clear it. It isn't needed anymore in this method. This avoid to append
                        // the log in others places.
                        log.close();
                        log.clear();
                        NIDPPrincipal nidpPrincipal;
                        try {
                            nidpPrincipal = source.fromPrincipalEncoding(newSession, principalEncoding);
                        }
                        catch (CoreExceptionWithOutcome cause) {
                            throw new CoreRequestException("Error decoding principal.", cause.getReason(), cause);
                        }

                        // Add the session to the principal.
                        nidpPrincipal.addSession(newSession);

                        // Authenticate the session.
                        NIDPLocalAuthentication authentication = new NIDPLocalAuthentication(getService(), nidpPrincipal.getGuid(), "OAuth2 Access Token Authentication");
                        // A default authentication context naming the token's client is used when
                        // the caller gave none and an access token was validated.
                        if ((null == authnContext) && (null != token)) {
                            authnContext = new OAuth2AuthnContext(token.getApplication().getClientId());
                        }
                        authentication.addAuthnContext(new NIDPAuthnContext(getService(), authnContext, new AuthContextMethod(AuthClassType.TOKEN, getId(), null)));
                        newSession.authenticate(authentication, nidpPrincipal, authSources);
                        return newSession;
                    }
                    else if ((null != token) && (token.getTokenType() != OAuth2Token.Type.REGISTRATION_ACCESS)) {
                        StringUtil.messageTerse(log, "OAuth/Open ID Connect bearer token authentication failed because the token's authentication source or principal encoding is missing", 1);
                    }
                }
                else {
                    StringUtil.messageTerse(log, "OAuth/Open ID Connect bearer token authentications failed because no access token was found", 1);
                }
            }
            finally {
                requestState.close();
            }
        }

        // No authentication performed.
        return session;
    }

    /**
     * Retrieves the required issuer value, if any, for JWT generation.
     *
     * @return  The enforced issuer value.
     */
    public String getIssuerOverride() {
        return getConfig().getIssuer();
    }

    /**
     * Returns the issuer identifiers used in JWT generation by the protocol.
     *
     * @return  An immutable collection of issuer identifiers for use in JWT generation by the protocol.
     */
    public Collection<? extends String> getAllIssuerValues() {
        return m_allIssuers.get();
    }

    /**
     * Gets a JOSE signing key selector for a JWKS URI.
     *
     * Each key selector instance in the cache is configured with a single URI.  A new selector is created and cached
     * if none is cached for the URI.
     *
     * @param jwksUri               The OP's JWKS URI.
     *
     * @return  A key selector for the specified JWKS URI.
     */
    public JOSEKeySelector getJwksUriKeySelector(String jwksUri) {
        JwksUriKeySelector selector = null;
        try (ReadWriteLock.LockState lock = m_jwksUriSelectorLock.lockForRead()) {
            if (null != m_jwksUriSelectors) {
                selector = m_jwksUriSelectors.get(jwksUri);
            }
        }
        if (null == selector) {
            try (ReadWriteLock.LockState lock = m_jwksUriSelectorLock.lockForWrite()) {
                // The map is checked again after taking the write lock; another thread may have
                // added a selector for this URI.
                if (null != m_jwksUriSelectors) {
                    selector = m_jwksUriSelectors.get(jwksUri);
                }
                else {
                    m_jwksUriSelectors = new HashMap<String, JwksUriKeySelector>(CollectionUtil.getHashInitialCapacity(4));
                }

                // Did we find one while waiting for the lock?
                if (null == selector) {
                    selector = new JwksUriKeySelector(jwksUri, OSP_SSLSocketFactory.getInstance(), null, null, getService().getLogging());
                    m_jwksUriSelectors.put(jwksUri, selector);
                }
            }
        }
        return selector;
    }

    /**
     * Removes a JWKS URI key selector from the protocol's cache.
     *
     * @param jwksUri   The JWKS URI whose key selector is being removed.
     */
    public void removeJwksUriKeySelector(String jwksUri) {
        try (ReadWriteLock.LockState lock = m_jwksUriSelectorLock.lockForWrite()) {
            if (null != m_jwksUriSelectors) {
                m_jwksUriSelectors.remove(jwksUri);
            }
        }
    }

    /**
     * Returns the attribute transformation to be used for mapping attributes when generating ID and access tokens.
     *
     * @param application   The application for which a client's attribute transformation is returned.
     * @param attrName      The local attribute name whose transformation is returned.
     * @param isOpenIdConnect {@code true} to use the first (OpenID Connect) transformation map; otherwise, the second.
     *
     * @return   The attribute transformation or {@code null} if none.
     *
     * @throws  CoreRequestException    Thrown if an error occurs attempting to get the client's attribute transformations.
     */
    public AttrTransformation getAttrTransformation(CFGOAuth2Application application,
                                                    String attrName,
                                                    boolean isOpenIdConnect)
    throws CoreRequestException {
        try (ReadWriteLock.LockState lock = m_attrTransformationsLock.lockForRead()) {
            if (null != m_attrTransformations) {
                Collection<Map<String, AttrTransformation>> attrTransformations = m_attrTransformations.get(application.getClientId());
                if (null != attrTransformations) {
                    // The first map in the collection is the one built from the OpenID Connect
                    // client attributes and the second from the scope definitions, so true here
                    // returns the OIDC-attribute entry.
                    return (isOpenIdConnect) ? CollectionUtil.getFirst(attrTransformations).get(attrName) :
                                            CollectionUtil.getNth(1, attrTransformations).get(attrName);
                }
            }
        }
        try (ReadWriteLock.LockState lock = m_attrTransformationsLock.lockForWrite()) {
            Collection<Map<String, AttrTransformation>> attrTransformations = null;
            // Transformations are built lazily per client and cached; an initialization failure is
            // thrown as a request error and nothing is cached.
            if (null == m_attrTransformations) {
                m_attrTransformations = new HashMap<String, Collection<Map<String, AttrTransformation>>>(CollectionUtil.getHashInitialCapacity(getAllClientIds().size()));
            }
            else {
                attrTransformations = m_attrTransformations.get(application.getClientId());
            }
            if (null == attrTransformations) {
                try {
                    attrTransformations = initClientAttrTransformations(application);
                }
                catch (CoreInitializationException cause) {
                    throw new CoreRequestException(cause);
                }
                m_attrTransformations.put(application.getClientId(), attrTransformations);
            }
            return (isOpenIdConnect) ? CollectionUtil.getFirst(attrTransformations).get(attrName) :
                                    CollectionUtil.getNth(1, attrTransformations).get(attrName);
        }
    }

    /**
     * Initializes the attribute maps for the specified client.
     *
     * @param   application The application for which a client's attribute maps are being initialized.
     *
     * @return A collection of two maps where the index of the map in the collection gives meaning as to how the map
     *         should be used (e.g. index 0 for ID Tokens and index 1 for access tokens).
     *
     * @throws CoreInitializationException  Thrown if a fatal error occurs attempting to retrieve an attribute map.
     */
    private Collection<Map<String, AttrTransformation>> initClientAttrTransformations(CFGOAuth2Application application)
    throws CoreInitializationException {
        Map<String, AttrTransformation> idMap = new TreeMap<String,AttrTransformation>(StringUtil.CASE_IGNORE_COMPARATOR);
        Map<String, AttrTransformation> accessMap = new TreeMap<String,AttrTransformation>(StringUtil.CASE_IGNORE_COMPARATOR);

        // Merge all client attributes into one Map.
        for (HasScopeDefinition def : application.getOpenIdConnect().getScopes()) {
            for (CFGOAuth2AttributeMapEntry entry : def.getClientAttributes().getEnabledValues()) {
                if ((null != entry.getAttrTransformation()) && !entry.getAttrTransformation().isEmpty()) {
                    idMap.put(entry.getLocalAttrName(),
                              AttrTransformation.getTransformation(entry.getAttrTransformation()));
                }
            }
        }

        // Merge scope attributes into the same maps but don't overwrite client attributes
        // and keep the scope attributes separate for the access token
        for (HasScopeDefinition def : application.getScopeDefinitions(false)) {
            for (CFGOAuth2AttributeMapEntry entry : def.getClientAttributes().getEnabledValues()) {
                if ((null != entry.getAttrTransformation()) && !entry.getAttrTransformation().isEmpty()) {
                    AttrTransformation transform = AttrTransformation.getTransformation(entry.getAttrTransformation());
                    // Client attributes take precedence in the first map, while the second map
                    // holds only scope attributes and a later scope overwrites an earlier one.
                    if (!idMap.containsKey(entry.getLocalAttrName())) {
                        idMap.put(entry.getLocalAttrName(), transform);
                    }
                    accessMap.put(entry.getLocalAttrName(), transform);
                }
            }
        }

        Collection<Map<String, AttrTransformation>> transformations = new ArrayList<Map<String,AttrTransformation>>(2);
        transformations.add(idMap);
        transformations.add(accessMap);
        return transformations;
    }

    /**
     * Returns the SameSite value to be used with cookies.
     *
     * @param service   The service whose configuration defines the {@code SameSite} value.
     *
     * @return  The {@code SameSite} value or {@code null} if the value applied to the cookie will depend on the request context.
     */
    public static CookieSameSite getSameSite(NIDPAuthenticationService service) {
        CookieSameSite sameSite = null;
        try {
            OAuth2Protocol me = (OAuth2Protocol)service.getDescriptor(OAuth2Protocol.getProtocolId());
            if (null != me) {
                sameSite = InterRequestPackage.getSameSite(me);
            }
        }
        catch (Throwable ignore) {
            sameSite = null;
        }
        return sameSite;
    }

    /**
     * Appends the client storage property name prefix to the specified buffer.
     *
     * @param sb    The destination buffer.
     */
    protected void getClientStoragePropertyPrefix(StringBuilder sb) {
        // For example service "svc" gives the prefix "svc.oauth2.client." and client "abc" is
        // stored as "svc.oauth2.client.abc".
        sb.append(getService().getId()).
           append('.').append(getId()).
           append('.').append("client").
           append('.');
    }

    /**
     * Returns the client storage property name prefix.
     *
     * @return  The prefix used to generate client storage property names.
     */
    protected String getClientStoragePropertyPrefix() {
        StringBuilder buf = new StringBuilder(32);
        getClientStoragePropertyPrefix(buf);
        return buf.toString();
    }
    /**
     * Returns the property name for a client.
     *
     * @param clientId  The identifier of the client whose storage property name is being returned.
     *
     * @return  The property name for the specified client.
     */
    public String getClientStoragePropertyName(String clientId) {
        StringBuilder buf = new StringBuilder(64);
        getClientStoragePropertyPrefix(buf);
        buf.append(clientId);
        return buf.toString();
    }

    /**
     * Appends the deleted client storage property name prefix to the specified buffer.
     *
     * @param sb    The destination buffer.
     */
    protected void getDeletedClientStoragePropertyPrefix(StringBuilder sb) {
        sb.append("deleted").
           append('.');
        getClientStoragePropertyPrefix(sb);
    }

    /**
     * Returns the deleted client storage property name prefix.
     *
     * @return  The prefix used to generate deleted client storage property names.
     */
    protected String getDeletedClientStoragePropertyPrefix() {
        StringBuilder buf = new StringBuilder(64);
        getDeletedClientStoragePropertyPrefix(buf);
        return buf.toString();
    }

    /**
     * Returns the property name for a deleted client.
     *
     * @param clientId  The identifier of the client whose deleted storage property name is being returned.
     *
     * @return  The deleted property name for the specified client.
     */
    protected String getDeletedClientStoragePropertyName(String clientId) {
        StringBuilder buf = new StringBuilder(64);
        getDeletedClientStoragePropertyPrefix(buf);
        // The resulting name holds the prefix twice; for example
        // "deleted.svc.oauth2.client.deleted.svc.oauth2.client.abc".
        buf.append("deleted").
            append('.');
        getClientStoragePropertyPrefix(buf);
        buf.append(clientId);
        return buf.toString();
    }

    /**
     * Returns a list of client IDs that have been deleted.
     *
     * @return	The collection of deleted client IDs.
     *
     * @throws IOException	Thrown if an I/O error occurs attempting to use storage provider.
     */
    protected Collection<? extends String> getAllDeletedClientIds() throws IOException {
        Collection<String> deletedClients = new LinkedHashSet<String>();
        for (String propName : getStorageProvider().getValueNamesStartingWith(getDeletedClientStoragePropertyPrefix())) {
            int pos = propName.lastIndexOf('.');
            // As with stored clients, only the part after the last '.' is taken as the ID.
            if ((pos > 0) && (pos < propName.length() - 1)) {
                String clientId = propName.substring(pos + 1);
                deletedClients.add(clientId);
            }
        }
        return deletedClients;
    }

    /**
     * Values used to identify store cluster message types for a dynamic client definition.
     */
    private static enum NotifyType {
        CREATE,         // Notify other processors that a new client has been created.
        MODIFY,         // Notify other processors that an existing client has been modified.
        UPDATE_NOTIFY   // Notify other processors that they should reload an existing client.
    }

    /**
     * Stores a client definition in the storage provider, updates the in-memory collection of dynamic client
     * identifiers, and issues an intra-cluster notification if appropriate.
     *
     * @param customDef      The definition to store.
     * @param logMsg        The verbose message builder to which diagnostic information will be appended.
     * @param nesting       The diagnostic message nesting level for message text indenting.
     *
     * @throws  CoreException   Thrown if an unrecoverable error occurs storing the client definition.
     */
    public void storeClientDefinition(DynamicClientDefinition customDef, LogMessageBuilder logMsg, int nesting)
    throws CoreException {
        StringUtil.labelTerse(logMsg, "Storing dynamically-registered client definition", nesting);
        StringUtil.toStringTerse(logMsg, "Client identifier", customDef.getClient().getClientId(), nesting + 1);

        String propertyName = getClientStoragePropertyName(customDef.getClient().getClientId());
        boolean needsClusterMsg = !customDef.isFromClusterMessage() && (null != getClusterMessageHandler());
        NotifyType notifyType = null;

        if (needsClusterMsg) {
            try {
                // Cluster-capable storage needs no message for a new client because peers read the
                // shared store; otherwise peers get the full definition for a create or modify, or
                // just a reload notice for an update.
                if (!getStorageProvider().hasValue(propertyName)) {
                    if (!getStorageProvider().isClusterCapable()) {
                        notifyType = NotifyType.CREATE;
                    }
                    else {
                        needsClusterMsg = false;
                    }
                }
                else if (getStorageProvider().isClusterCapable()) {
                    notifyType = NotifyType.UPDATE_NOTIFY;
                }
                else {
                    notifyType = NotifyType.MODIFY;
                }
            }
            catch (IOException cause) {
                StackUtil.logThrowable(logMsg, "Error determining if client definition already exists", cause, nesting + 1);
            }
        }

        // Protect any secret.
        String savedSecret = customDef.getClient().getClientSecret();
        if (customDef.getClient().getClientType() != CFGOAuth2Client.ClientType.PUBLIC) {
            try {
                // The secret is encrypted only for serialization; the finally block puts the
                // plaintext back so the in-memory definition keeps working.
                customDef.getClient().setClientSecret(getStorageCryptoManager().encryptValue(customDef.getClient().getClientSecret()));
            }
            catch (CryptoException cause) {
                throw new CoreException("Error encrypting secret for client \"" + customDef.getClient().getClientId() + "\".", cause);
            }
        }

        customDef.setLastUpdateTime();
        byte[] serialized;
        String encodedClientDef;
        try {
            Element xmlElement = customDef.append(null);
            try (MemoryOutputStream baos = new MemoryOutputStream(8092)) {
                XMLUtil.toStream(xmlElement, baos, true);
                serialized = baos.toByteArray();
                encodedClientDef = Base64Util.encode(serialized);
            }
            catch (Throwable cause) {
                StackUtil.logThrowable(logMsg, "Unexpected error serializing OAuth client definition", cause, nesting + 1);
                throw new CoreException("Unexpected error serializing OAuth client definition for " + customDef.getClient().getId(), cause);
            }
        }
        finally {
            customDef.getClient().setClientSecret(savedSecret);
        }
        try {
            getStorageProvider().setValue(propertyName, encodedClientDef);
        }
        catch (Throwable cause) {
            StackUtil.logThrowable(logMsg, "Unexpected error storing OAuth client definition", cause, nesting + 1);
            throw new CoreException("Unexpected error storing OAuth client definition for " + customDef.getClient().getClientId(), cause);
        }

        // Add the new client identifier.
        try (ReadWriteLock.LockState lock = m_dynamicClientLock.lockForWrite()) {
            // The ID is recorded and any earlier load failure cleared only after the store
            // succeeded.
            m_dynamicClientIds.add(customDef.getClient().getClientId());
            
            // A client that was previously not usable may now be.
            if (null != m_dynamicFailedLoadIds) {
                m_dynamicFailedLoadIds.remove(customDef.getClient().getClientId());
            }
        }

        // Notify any peers.
        if (needsClusterMsg) {
            switch (notifyType) {
            case CREATE:
                getClusterMessageHandler().notifyCreate(customDef.getClient().getClientId(), serialized);
                break;

            case MODIFY:
                getClusterMessageHandler().notifyModify(customDef.getClient().getClientId(), serialized);
                break;

            case UPDATE_NOTIFY:
                getClusterMessageHandler().notifyUpdate(customDef.getClient().getClientId());
                break;

            default:
                throw new IllegalStateException("Unhandled NotifyType enum");
            }
        }
    }

    /**
     * Retrieves the specified client definition from the local store.  The method does not consult with any other
     * processors.
     *
     * @param clientId The identifier of the client's definition to be returned.
     *
     * @return The client definition or {@code null} if the specified client identifier is not known to the store.
     *
     * @throws CoreInitializationException Thrown if an error occurs attempting to read or deserialize the client
     *                                     definition.
     */
    public DynamicClientDefinition loadClientDefinition(String clientId)
    throws CoreInitializationException {
        try (LogMessageBuilder ignore = LogMessageBuilder.NULL_INSTANCE) {
            return loadClientDefinition(clientId, ignore, 0);
        }
    }

    /**
     * Retrieves the specified client definition from the local store.  The method does not consult with any other
     * processors.
     *
     * @param clientId  The identifier of the client's definition to be returned.
     * @param logMsg    The verbose message builder to which diagnostic information will be appended.
     * @param nesting   The diagnostic message nesting level for message text indenting.
     *
     * @return  The client definition or {@code null} if the specified client identifier is not known to the store.
     *
     * @throws CoreInitializationException  Thrown if an error occurs attempting to read or deserialize the client
     *                                      definition.
     */
    public DynamicClientDefinition loadClientDefinition(String clientId, LogMessageBuilder logMsg, int nesting)
    throws CoreInitializationException {
        if (null == getDynamicApplicationTemplateDefault()) {
            return null;
        }

        StringUtil.labelTerse(logMsg, "Loading dynamically-registered client definition", nesting);
        StringUtil.toStringTerse(logMsg, "Client identifier", clientId, nesting + 1);

        // Get the serialized client from the store.
        String encodedClientDef;
        try {
            encodedClientDef = getStorageProvider().getStringValue(getClientStoragePropertyName(clientId));
        }
        catch (IOException cause) {
            StackUtil.logThrowable(logMsg, "Error reading serialized client definition", cause, nesting + 1);
            throw new CoreInitializationException("Error reading serialized client definition for " + clientId, cause);
        }
        // A missing stored value means the client is unknown, not an error.
        if (null == encodedClientDef) {
            return null;
        }

        // Decode the client.
        byte[] serialized;
        try {
            serialized = Base64Util.decode(encodedClientDef);
        }
        catch (IllegalArgumentException cause) {
            StackUtil.logThrowable(logMsg, "Invalid Base64 data", cause, nesting + 1);
            throw new CoreInitializationException("Invalid serialized client definition for " + clientId, cause);
        }
        Document doc;
        try (MemoryInputStream bais = new MemoryInputStream(serialized)) {
            doc = XMLUtil.documentFromInputStream(bais);
            // The XML root must match the dynamic client definition factory before it is turned
            // into an object.
            if ((null == doc.getDocumentElement()) || !DynamicClientDefinition.getFactory().matches(doc.getDocumentElement())) {
                throw new IllegalStateException("Invalid XML for client definition");
            }
        }
        catch (Throwable cause) {
            StackUtil.logThrowable(logMsg, "Error parsing XML from serialized client definition", cause, nesting + 1);
            throw new CoreInitializationException("Error parsing serialized client definition for " + clientId, cause);
        }
        DynamicClientDefinition definition = DynamicClientDefinition.getFactory().newInstance(doc.getDocumentElement());

        // Decrypt any secret.
        if (definition.getClient().getClientType() != CFGOAuth2Client.ClientType.PUBLIC) {
            try {
                definition.getClient().setClientSecret(getStorageCryptoManager().decryptValue(definition.getClient().getClientSecret()));
            }
            catch (CryptoException cause) {
                throw new CoreInitializationException("Error decrypting secret for client \"" + clientId + "\".", cause);
            }
        }
        return definition;
    }

    /**
     * Returns the local collection of stored dynamic client definitions.
     *
     * @param logMsg    The verbose message builder to which diagnostic information will be appended.
     * @param nesting   The diagnostic message nesting level for message text indenting.
     *
     * @return The collection of persisted dynamic client definitions.
     *
     * @throws CoreInitializationException Thrown if an error occurs attempting to read or deserialize a client
     *                                          definition.
     */
    public Collection<? extends DynamicClientDefinition> loadAllClientDefinitions(LogMessageBuilder logMsg,
                                                                                     int nesting)
        throws CoreInitializationException {
        StringUtil.labelTerse(logMsg, "Find all dynamically-registered client definitions", nesting);

        // Use a separate list so we don't hold the lock for too long.
        Collection<String> allClientIds;
        try (ReadWriteLock.LockState lock = m_dynamicClientLock.lockForRead()) {
            // IDs are copied so each definition is loaded without holding the lock.
            allClientIds = new ArrayList<String>(m_dynamicClientIds);
        }
        StringUtil.toStringTerse(logMsg, "Number of clients", Integer.valueOf(allClientIds.size()), nesting + 1);
        if (CollectionUtil.isEmpty(allClientIds)) {
            return Collections.emptyList();
        }

        Collection<DynamicClientDefinition> clients = new ArrayList<DynamicClientDefinition>(allClientIds.size());
        for (String clientId : allClientIds) {
            DynamicClientDefinition definition = loadClientDefinition(clientId);
            if (null != definition) {
                clients.add(definition);
            }
        }
        // A client removed between the copy and its load makes the counts differ; this is logged,
        // not treated as an error.
        if (clients.size() != allClientIds.size()) {
            StringUtil.messageTerse(logMsg, "Number of clients changed during loading", nesting + 1);
            StringUtil.toStringTerse(logMsg, "Number of clients loaded", Integer.valueOf(clients.size()), nesting + 1);
        }
        return clients;
    }

    /**
     * Removes a client definition and notifies other processors of the removal.
     *
     * @param clientId  The identifier of the client whose definition is to be removed.
     * @param logMsg    The verbose message builder to which diagnostic information will be appended.
     * @param nesting   The diagnostic message nesting level for message text indenting.
     *
     * @throws CoreException Thrown if an error occurs attempting to remove the client definition.
     */
    public void removeClientDefinition(String clientId, LogMessageBuilder logMsg, int nesting)
    throws CoreException {
        removeClientDefinition(clientId, false, logMsg, nesting);
    }

    /**
     * Removes a client definition, optionally notifying other processors of the removal.
     *
     * @param clientId      The identifier of the client whose definition is to be removed.
     * @param suppressNotify {@code true} if other processors are not to be notified of the removal.
     * @param logMsg        The verbose message builder to which diagnostic information will be appended.
     * @param nesting       The diagnostic message nesting level for message text indenting.
     *
     * @throws CoreException Thrown if an error occurs attempting to remove the client definition.
     */
    public void removeClientDefinition(String clientId, boolean suppressNotify, LogMessageBuilder logMsg, int nesting)
    throws CoreException {
        StringUtil.labelTerse(logMsg, "Removing dynamically-registered client definition", nesting);
        StringUtil.toStringTerse(logMsg, "Client identifier", clientId, nesting + 1);

        // Remove the client from storage.
        try {
            // Storing null removes the definition; a deletion marker is also written when peers
            // rely on messages rather than shared storage, so sendClusterUpdate can repeat the
            // deletion later.
            getStorageProvider().setValue(getClientStoragePropertyName(clientId), (String)null);
            if ((null != getClusterMessageHandler()) && !getStorageProvider().isClusterCapable()) {
                getStorageProvider().setValue(getDeletedClientStoragePropertyName(clientId), Boolean.TRUE.toString());
            }
        }
        catch (IOException cause) {
            StackUtil.logThrowable(logMsg, "Error removing serialized client definition", cause, nesting + 1);
            throw new CoreException("Error removing serialized client definition for " + clientId, cause);

        }
        
        // Remove it from the identifier list.
        try (ReadWriteLock.LockState lock = m_dynamicClientLock.lockForWrite()) {
            m_dynamicClientIds.remove(clientId);

            if (null != m_dynamicFailedLoadIds) {
                m_dynamicFailedLoadIds.remove(clientId);
            }
        }

        // Notify any peers.
        if (!suppressNotify) {
            if (null != getClusterMessageHandler()) {
                getClusterMessageHandler().notifyDelete(clientId);
            }
        }
    }
    
    /**
     * This method is called when the service is initializing to verify if encryption keys have been rolled. If they
     * have been, then the stored, encrypted client secrets are updated accordingly.
     *
     * @throws CoreInitializationException Thrown if the stored client definitions cannot be updated or are unusable.
     */
    private void updateDynamicClientSecrets()
    throws CoreInitializationException {
        // Are the encryption keys the same as before the service was initializing?
        TernaryValue keysRolled = getStorageCryptoManager().didKeysRoll();
        // FALSE means the keys did not roll; any other value leads either to re-encryption or to a
        // load check.
        if (keysRolled == TernaryValue.FALSE) {
            return;
        }

        // The encryption keys have been rolled.
        if (keysRolled == TernaryValue.TRUE) {
            try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
                StringUtil.labelTerse(logMsg, "Updating stored encrypted client secrets because encryption keys were rolled", 0);

                // Get a list containing the current clients. This is loaded using the old key(s).
                Collection<? extends DynamicClientDefinition> allClients = loadAllClientDefinitions(logMsg, 1);

                // Process the clients one at a time.
                for (DynamicClientDefinition c : allClients) {
                    // Make sure we don't send cluster notifications.
                    c.setFromClusterMessage();
                    StringUtil.toStringVerbose(logMsg, "Updating client", c.getClient().getClientId(), 1);

                    // Store the client definition again. This will re-encrypt it.
                    try {
                        storeClientDefinition(c, LogMessageBuilder.NULL_INSTANCE, 0);
                    }
                    catch (CoreException cause) {
                        // Let the caller know we couldn't write the dynamic client(s).
                        throw new CoreInitializationException("Error storing dynamic client during encryption key update.", cause);
                    }
                }
            }
        }

        // The encryption keys were not detected as being rolled.
        else {
            // Attempt to read the clients from storage. This will detect any decryption errors due to re-generated
            // or deleted encryption keys.
            try {
                loadAllClientDefinitions(LogMessageBuilder.NULL_INSTANCE, 0);
            }
            catch (CoreInitializationException cause) {
                // Only decryption failures stop initialization here; any other load error is
                // ignored.
                if (cause.getCause() instanceof CryptoException) {
                    throw new CoreInitializationException("Existing dynamic client definitions are unusable because the cryptographic encryption key used to encrypt the client's secret is no longer available.");
                }
            }
        }
    }

    @Override
    public void sendClusterUpdate(String responseTo) {
        // Nothing is sent without a handler, or when peers share cluster-capable storage and read
        // changes directly.
        if ((null == getClusterMessageHandler()) || getStorageProvider().isClusterCapable()) {
            return;
        }

        try {
            // Send creations.
            Collection<? extends DynamicClientDefinition> customDefs = loadAllClientDefinitions(LogMessageBuilder.NULL_INSTANCE, 0);
            for (DynamicClientDefinition customDef : customDefs) {
                byte[] serialized;
                try (MemoryOutputStream baos = new MemoryOutputStream(8192)) {
                    XMLUtil.toStream(customDef.append(null), baos, true);
                    serialized = baos.toByteArray();
                }
                getClusterMessageHandler().notifyCreate(customDef.getClient().getClientId(), serialized);
            }

            // Send deletions.
            for (String deletedClientId : getAllDeletedClientIds()) {
                getClusterMessageHandler().notifyDelete(deletedClientId);
            }
        }
        catch (Throwable cause) {
            StackUtil.logThrowable("Error attempting to send dynamic client definition state notification.", cause, getService().getLogging());
        }
    }

    /**
     * Identifies if the specified HTTP interface implicitly supports TLS client authentication.
     *
     * @param httpInterface The HTTP interface to check for implicit support.
     *
     * @return {@code true} if the specified HTTP interface implicitly supports the {@code tls_client_auth} client
     *          authentication type; otherwise, {@code false}.
     */
    public boolean isTlsClientAuthSupported(CFGOHTTPInterface httpInterface) {
        return isTlsClientAuthImplicitlySupported(httpInterface, "tls_client_auth");
    }

    /**
     * Identifies if the specified HTTP interface implicitly supports self-signed TLS client authentication.
     *
     * @param httpInterface The HTTP interface to check for implicit support.
     *
     * @return {@code true} if the specified HTTP interface implicitly supports the {@code self_signed_tls_client_auth} client
     *          authentication type; otherwise, {@code false}.
     */
    public boolean isSelfSignedTlsClientAuthSupported(CFGOHTTPInterface httpInterface) {
        return isTlsClientAuthImplicitlySupported(httpInterface, "self_signed_tls_client_auth");
    }

    private boolean isTlsClientAuthImplicitlySupported(CFGOHTTPInterface httpInterface,
                                                       String            decorator) {
        if ((null != httpInterface) && StringUtil.isDefined(decorator)) {
            CFGOReference reference = getConfig().getInterfaceReference(httpInterface.getId());
            if (null != reference) {
                for (CFGOReference childRef : reference.getChildReferences(ReferenceType.HTTP_INTERFACE)) {
                    CFGOHTTPInterface childInterface = getService().getTenant().getHttpInterface(childRef.getRefId());
                    // Child references whose interface no longer exists in the tenant are ignored.
                    if ((null != childInterface) && decorator.equals(childRef.getDecorator())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the child HTTP interface configured for TLS client authentication of the specified HTTP interface.
     *
     * @param httpInterface The HTTP interface whose TLS client authentication interface is returned.
     *
     * @return The HTTP interface configured for {@code tls_client_auth} or {@code self_signed_tls_client_auth}, or
     *          {@code null} if none.
     */
    public CFGOHTTPInterface getTlsClientAuthInterface(CFGOHTTPInterface httpInterface) {
        CFGOHTTPInterface childInterface = null;
        if (null != httpInterface) {
            CFGOReference reference = getConfig().getInterfaceReference(httpInterface.getId());
            if (null == reference) {
                return childInterface;
            }
            Iterator<CFGOReference> refs = reference.getChildReferences().iterator();
            while (refs.hasNext() && (null == childInterface)) {
                CFGOReference childRef = refs.next();
                if (childRef.getType() == ReferenceType.HTTP_INTERFACE) {
                    // The first existing child interface with either TLS client auth decorator
                    // wins.
                    if ("tls_client_auth".equals(childRef.getDecorator()) || "self_signed_tls_client_auth".equals(childRef.getDecorator())) {
                        childInterface = getService().getTenant().getHttpInterface(childRef.getRefId());
                        if (null != childInterface) {
                            break;
                        }
                    }
                }
            }
        }
        return childInterface;
    }

    /**
     * Maps TLS client authentication HTTP interfaces to their configured issuer representations.
     *
     * This method uses the mTLS configuration to resolve child interfaces to the parent interface.  If there is no
     * mapping, then {@code httpIface} is returned as-is.
     *
     * @param httpIface The HTTP interface on which the request was received.
     *
     * @return  The discovered/configured issuer HTTP interface.
     */
    public CFGOHTTPInterface normalizeForIssuer(CFGOHTTPInterface httpIface) {
        for (CFGOReference cRef : getConfig().getInterfaceReferences()) {
            CFGOHTTPInterface iface = getService().getTenant().getHttpInterface(cRef.getRefId());
            if (null != iface) {
                for (CFGOReference cChildRef : cRef.getChildReferences()) {
                    if (cChildRef.getType() == ReferenceType.HTTP_INTERFACE) {
                        // An interface listed as a TLS child of several parents maps to the first
                        // parent found.
                        if (cChildRef.getRefId().equals(httpIface.getId())) {
                            if ("tls_client_auth".equals(cChildRef.getDecorator()) || "self_signed_tls_client_auth".equals(cChildRef.getDecorator())) {
                                return iface;
                            }
                        }
                    }
                }
            }
        }
        return httpIface;
    }

    /**
     * Returns the configuration for TLS client authentication.
     *
     * @return  The configuration for TLS client authentication.
     */
    public CFGOAuth2TlsClientAuthDefaults getTlsClientAuth() {
        return getConfig().getTlsClientAuth();
    }

    /**
     * Returns a cached client-specific TLS key set.
     *
     * @param clientId  The identifier of the client for whom the key set was cached.
     *
     * @return  The cached key set or {@code null} if none cached.
     */
    public JWKeySet getClientTlsKeySet(String clientId) {
        return m_clientTlsKeySets.get().get(clientId);
    }

    /**
     * Caches a client-specific TLS key set.
     *
     * @param clientId  The client identifier for whom the TLS key set is being cached.
     * @param jwkSet   The client-specific key set to be cached.
     */
    public void putClientTlsKeySet(String clientId, JWKeySet jwkSet) {
        if (StringUtil.isDefined(clientId)) {
            m_clientTlsKeySets.get().put(clientId, jwkSet);
        }
    }

    //---------- Nested Classes ----------

    private static class JWTSigAlgValidator implements JOSEAlgValidator {

        @Override
        public boolean validateAlgorithm(String algorithmURI) {
            // NONE and DEFAULT both fail validation, as do algorithms the platform does not
            // support.
            SignatureAlgorithm sigAlg = SignatureAlgorithm.NONE.fromXml(algorithmURI);
            return (sigAlg != SignatureAlgorithm.NONE) &&
                   (sigAlg != SignatureAlgorithm.DEFAULT) &&
                   sigAlg.isSupported();
        }

    }

    private static class JWTEncAlgValidator implements JOSEAlgValidator {

        @Override
        public boolean validateAlgorithm(String algorithmURI) {
            KeyManagementAlgorithm kmAlg = KeyManagementAlgorithm.NONE.fromXml(algorithmURI);
            return (kmAlg != KeyManagementAlgorithm.NONE) &&
                   (kmAlg != KeyManagementAlgorithm.DEFAULT) &&
                   kmAlg.isSupported();
        }

    }

    private abstract class JWTClientKeySelector extends SingleKeySelector {

        public SecretKey getSymmetricKey(String alg, String clientId) {
            SecretKey key = null;
            String clientKeyAlias = null;
            CFGOAuth2Application application = getApplication(clientId);
            if (null != application) {
                // The alg argument is tried as a signature, then key management, then content
                // encryption algorithm name, so the first enum that recognises it picks the
                // derived key alias.
                SignatureAlgorithm sigAlg = SignatureAlgorithm.NONE.fromXml(alg);
                if (sigAlg != SignatureAlgorithm.NONE) {
                    clientKeyAlias = getClientSecretKeyAlias(application, sigAlg);
                }
                else {
                    KeyManagementAlgorithm kmAlg = KeyManagementAlgorithm.NONE.fromXml(alg);
                    if (kmAlg != KeyManagementAlgorithm.NONE) {
                        clientKeyAlias = getClientSecretKeyAlias(application, kmAlg);
                    }
                    else {
                        ContentEncryptionAlgorithm ceAlg = ContentEncryptionAlgorithm.DEFAULT.fromXml(alg);
                        if (ceAlg != ContentEncryptionAlgorithm.DEFAULT) {
                            clientKeyAlias = getClientSecretKeyAlias(application, ceAlg);
                        }
                    }
                }
            }
            else {
                // Not a client identifier; use it directly as the key alias.
                clientKeyAlias = clientId;
            }
            if (StringUtil.isDefined(clientKeyAlias)) {
                try {
                    key = (SecretKey)getService().getTenant().getKeyLibrary().getKey(clientKeyAlias);
                }
                catch (ClassCastException ignore) {}
            }
            return key;
        }

    }

    private class JWTSigKeySelector extends JWTClientKeySelector {

        public PublicKey getPublicKey(String signatureAlgorithm) {
            // The single-argument form uses the key ID of the current signing certificate.
            return getPublicKey(signatureAlgorithm, getSigningKeyIdFromAlias("internal.osp.framework.signing-cert"));
        }

        @Override
        public PublicKey getPublicKey(String  signatureAlgorithm,
                                      String  kid) {
            PublicKey key  = null;
            String alias = getAliasFromSigningKeyId(kid);
            // Only the current and aged signing certificates are accepted; other known aliases
            // give no key.
            if ("internal.osp.framework.signing-cert".equals(alias) || "internal.osp.framework.signing-cert-aged".equals(alias)) {
                X509Certificate cert = (X509Certificate)getService().getTenant().getKeyLibrary().getCertificate(alias);
                if (null != cert) {
                    key = cert.getPublicKey();
                }
            }
            return key;
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm,
                                       byte[] thumbprint) {
            PublicKey key  = getThumbprintToPublicKeyMap().get(thumbprint);
            // Every lookup also checks that the key fits the requested algorithm, so a key of the
            // wrong type gives null.
            return (null != key) && JWA.isKeyFor(signatureAlgorithm, key) ? key : null;
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm,
                                      X509Certificate cert) {
            if (null != cert) {
                try {
                    PublicKey key = getCertificateToPublicKeyMap().get(cert.getEncoded());
                    return (null != key) && JWA.isKeyFor(signatureAlgorithm, key) ? key : null;
                }
                catch (Throwable ignore) {
                    return null;
                }
            }
            else {
                return null;
            }
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm,
                                      PublicKey key) {
            if (null != key) {
                try {
                    PublicKey storedKey = getPublicKeyDerToPublicKeyMap().get(key.getEncoded());
                    return (null != storedKey) && JWA.isKeyFor(signatureAlgorithm, storedKey) ? storedKey : null;
                }
                catch (Throwable ignore) {
                    return null;
                }
            }
            else {
                return null;
            }
        }

    }

    private class JWTEncKeySelector extends JWTClientKeySelector {

        public PrivateKey getPrivateKey(String  encryptionAlgorithm) {
            return getPrivateKey(encryptionAlgorithm, getEncryptionKeyIdFromAlias("internal.osp.framework.enc-cert"));
        }

        public PrivateKey getPrivateKey(String  encryptionAlgorithm,
                                        String  kid) {
            PrivateKey key  = null;
            String alias = getAliasFromEncryptionKeyId(kid);
            // The encryption certificate alias maps to its own private-key alias, current or aged;
            // other aliases give no key.
            if ("internal.osp.framework.enc-cert".equals(alias)) {
                key = (PrivateKey)getService().getTenant().getKeyLibrary().getKey("internal.osp.framework.enc-pk");
            }
            else if ("internal.osp.framework.enc-cert-aged".equals(alias)) {
                key = (PrivateKey)getService().getTenant().getKeyLibrary().getKey("internal.osp.framework.enc-pk-aged");
            }
            return (null != key) && JWA.isKeyFor(encryptionAlgorithm, key) ? key : null;
        }

        public PrivateKey getPrivateKey(String encryptionAlgorithm,
                                        byte[] thumbprint) {
            PrivateKey key  = getThumbprintToPrivateKeyMap().get(thumbprint);
            return (null != key) && JWA.isKeyFor(encryptionAlgorithm, key) ? key : null;
        }

        public PrivateKey getPrivateKey(String encryptionAlgorithm,
                                        X509Certificate cert) {
            try {
                byte[] encodedCert = cert.getEncoded();
                PrivateKey key = getCertificateToPrivateKeyMap().get(encodedCert);
                return (null != key) && JWA.isKeyFor(encryptionAlgorithm, key) ? key : null;
            }
            catch (CertificateEncodingException ignore) {
                return null;
            }
        }

        public PrivateKey getPrivateKey(String encryptionAlgorithm,
                                        PublicKey key) {
            byte[] encodedKey = key.getEncoded();
            if (null != encodedKey) {
                PrivateKey privKey = getPublicKeyDerToPrivateKeyMap().get(encodedKey);
                return (null != privKey) && JWA.isKeyFor(encryptionAlgorithm, privKey) ? privKey : null;
            }
            else {
                return null;
            }
        }

    }

    private class JWTClientSigKeySelector extends JWTSigKeySelector {

        private final String m_clientId;

        private JWTClientSigKeySelector(String clientId) {
            m_clientId = clientId;
        }

        protected String getClientId() {
            return m_clientId;
        }

        @Override
        public boolean canRefreshKeys() {
            // Both this method and refreshKeys assume the client still exists; getApplication
            // returning null would make them throw.
            return StringUtil.isDefined(getApplication(getClientId()).getKeySet().getJWKSUri());
        }

        @Override
        public boolean refreshKeys()
        throws HttpException, IOException {
            CFGOAuth2Application application = getApplication(getClientId());
            if (StringUtil.isDefined(application.getKeySet().getJWKSUri())) {
                return getJwksUriKeySelector(application.getKeySet().getJWKSUri()).refreshKeys();
            }
            throw new UnsupportedOperationException("Cannot refresh keys not from a JWKS URI");
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm) {
            return getPublicKey(signatureAlgorithm, getClientId());
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm,
                                      String kid) {
            PublicKey key = null;
            CFGOAuth2Application application = getApplication(getClientId());
            // When the key ID is the client ID, the client's signing keystore entries are tried
            // first, then a JWKS key usable for verification.
            if (getClientId().equals(kid)) {
                if (application.getKeySet().isAnyEnabledKeystore()) {
                    for (CFGOKeyStore keyStore : application.getKeySet().getEnabledKeyStores()) {
                        if (!keyStore.getUses().contains(CFGOKeyStore.KeyStoreUse.SIGNING)) {
                            continue;
                        }
                        String alias = getClientPublicKeyAlias(application, keyStore.getKeyPairAlias(), null);
                        try {
                            key = (PublicKey)getService().getTenant().getKeyLibrary().getKey(alias);
                            if (null != key) {
                                break;
                            }
                        }
                        catch (ClassCastException ignore) {}
                    }
                }
                if ((null == key) && (null != application.getKeySet().getJWKS())) {
                    JWKey jwk = application.getKeySet().getJWKS().getKey(kid);
                    // The && binds tighter than ||, so a found key is replaced only when it has
                    // key ops without "verify" and also a use other than "sig".
                    if ((null == jwk) ||
                        (!jwk.getKeyOps().isEmpty() && !jwk.getKeyOps().contains("verify")) &&
                        StringUtil.isDefined(jwk.getUse()) && !"sig".equals(jwk.getUse())) {
                        jwk = application.getKeySet().getJWKS().findKeyForOpOrUse(signatureAlgorithm, "verify", "sig");
                    }
                    if ((null != jwk) && (jwk.getKey() instanceof PublicKey)) {
                        key = (PublicKey)jwk.getKey();
                    }
                }
            }
            else {
                // For other key IDs the ID is used as a keystore alias, then a JWKS entry, then
                // the client's JWKS URI.
                if (application.getKeySet().isAnyEnabledKeystore()) {
                    String alias = getClientPublicKeyAlias(application, kid, null);
                    try {
                        key = (PublicKey)getService().getTenant().getKeyLibrary().getKey(alias);
                    }
                    catch (ClassCastException ignore) {}
                }
                if ((null == key) && (null != application.getKeySet().getJWKS())) {
                    JWKey jwk = application.getKeySet().getJWKS().getKey(kid);
                        // A JWKS key qualifies when it declares neither ops nor use, or allows
                        // "verify", or has use "sig".
                        if ((null != jwk) &&
                            (((jwk.getKeyOps().isEmpty() && !StringUtil.isDefined(jwk.getUse())) ||
                              jwk.getKeyOps().contains("verify") || "sig".equals(jwk.getUse()))) &&
                              (jwk.getKey() instanceof PublicKey)) {
                        key = (PublicKey)jwk.getKey();
                    }
                }

                // Try to find the key from a JWKS URI key set
                if ((null == key) && StringUtil.isDefined(application.getKeySet().getJWKSUri())) {
                    JOSEKeySelector keySelector = getJwksUriKeySelector(application.getKeySet().getJWKSUri());
                    key = keySelector.getPublicKey(signatureAlgorithm, kid);
                }
            }
            return (null != key) && JWA.isKeyFor(signatureAlgorithm, key) ? key : null;
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm,
                                      byte[] thumbprint) {
            PublicKey key = null;

            // Get the identified key. Try the base class first.
            key = super.getPublicKey(signatureAlgorithm, thumbprint);
            if (null == key) {
                CFGOAuth2Application application = getApplication(getClientId());
                if (StringUtil.isDefined(application.getKeySet().getJWKSUri())) {
                    // Try to find the key from a JWKS URI key set.
                    JOSEKeySelector keySelector = getJwksUriKeySelector(application.getKeySet().getJWKSUri());
                    key = keySelector.getPublicKey(signatureAlgorithm, thumbprint);
                }
            }

            // Select the right key.
            return (null != key) && JWA.isKeyFor(signatureAlgorithm, key) ? key : null;
        }

        @Override
        public PublicKey getPublicKey(String      signatureAlgorithm,
                                      X509Certificate cert) {
            PublicKey key = null;

            // Get the identified key. Try the base class first.
            key = super.getPublicKey(signatureAlgorithm, cert);
            if (null == key) {
                CFGOAuth2Application application = getApplication(getClientId());
                if (StringUtil.isDefined(application.getKeySet().getJWKSUri())) {
                    // Try to find the key from a JWKS URI key set.
                    JOSEKeySelector keySelector = getJwksUriKeySelector(application.getKeySet().getJWKSUri());
                    key = keySelector.getPublicKey(signatureAlgorithm, cert);
                }
            }

            // Select the right key.
            return (null != key) && JWA.isKeyFor(signatureAlgorithm, key) ? key : null;
        }

        @Override
        public PublicKey getPublicKey(String signatureAlgorithm,
                                      PublicKey key) {
            // Get the identified key. Try the base class first.
            PublicKey selectedKey = super.getPublicKey(signatureAlgorithm, key);
            if (null == selectedKey) {
                CFGOAuth2Application application = getApplication(getClientId());
                if (StringUtil.isDefined(application.getKeySet().getJWKSUri())) {
                    // Try to find the key from a JWKS URI key set.
                    JOSEKeySelector keySelector = getJwksUriKeySelector(application.getKeySet().getJWKSUri());
                    selectedKey = keySelector.getPublicKey(signatureAlgorithm, key);
                }
            }

            // Select the right key.
            return (null != selectedKey) && JWA.isKeyFor(signatureAlgorithm, selectedKey) ? selectedKey : null;
        }

        public SecretKey getSymmetricKey(String signatureAlgorithm) {
            return getSymmetricKey(signatureAlgorithm, getClientId());
        }

        @Override
        public SecretKey getSymmetricKey(String signatureAlgorithm,
                                          String clientId) {
            SecretKey key = null;
            // Symmetric keys are only given out for this selector's own client, so one client's
            // selector cannot return another's HMAC key.
            if (getClientId().equals(clientId)) {
                key = super.getSymmetricKey(signatureAlgorithm, clientId);
            }
            return key;
        }

    }

    private class JWTClientEncKeySelector extends JWTEncKeySelector {

        private final String m_clientId;

        private JWTClientEncKeySelector(String clientId) {
            m_clientId = clientId;
        }

        protected String getClientId() {
            return m_clientId;
        }

        public SecretKey getSymmetricKey(String encryptionAlgorithm) {
            return super.getSymmetricKey(encryptionAlgorithm, getClientId());
        }

    }

    private static boolean isSessionRefreshTokenCreated(NIDPSession session) {
        String sessionValue = session.getMarkup(OAUTH2_SESSION_MARKUP_REFRESHTOKEN_CREATED);
        // Both the legacy value "Y" and a boolean "true" mean a refresh token was created.
        return LEGACY_OAUTH2_SESSION_MARKUP_REFRESHTOKEN_CREATED_VALUE.equals(sessionValue) || Boolean.parseBoolean(sessionValue);
    }

    @Override
    public void logoutPreProcessing(NIDPSession session) {
        // If a refresh token was created for this session, remove its token revocation entry.
        if (isSessionRefreshTokenCreated(session) && null != session.getPrincipal()) {
            try {
                // Read the revocation entries from the storage
                UTSOAuthTokenRevocationEntries revEntriesGotten = OAuth2Handler.readTokenRevocationEntries(getService(), session, session.getPrincipal());
                // Remove the revocation entry, if found.
                boolean hasChanged = (null != revEntriesGotten.removeEntry(session.getImmutableId()));
                // Retire any failure entries, as needed.
                hasChanged = (0 != OAuth2Handler.retireTokenRevocationEntries(getService(), revEntriesGotten)) || hasChanged;
                // If anything has changed, we need to write it back.
                if (hasChanged) {
                    OAuth2Handler.writeTokenRevocationEntries(getService(), session, session.getPrincipal(), revEntriesGotten);
                }
                // Clear the markup since the session may be reused.
                session.removeMarkup(OAUTH2_SESSION_MARKUP_REFRESHTOKEN_CREATED);
            }
            catch (Throwable ignore)  {
                StackUtil.logThrowable("Error attempting to remove OAuth 2.0 token revocation entry during session logout.", ignore, getService().getLogging());
            }
        }
    }

    private static class NameOnlyAttrValues extends SourceAttrValuesSingle {

        NameOnlyAttrValues(String nameId) {
            super("{$authsource.NamingAttr}", nameId);
        }

    }

    private static class SecondaryNameAttrValues extends NameOnlyAttrValues {

        private final Collection<? extends String> m_secondaryNamingAttrValue;

        SecondaryNameAttrValues(String nameId,
                        String secondaryNamingAttr) {
            super(nameId);

            m_secondaryNamingAttrValue = (secondaryNamingAttr != null)
                                       ? Collections.singleton(secondaryNamingAttr)
                                       : Collections.<String>emptyList();
        }

        @Override
        public Collection<? extends String> getValues(String name) {
            Collection<? extends String> values = super.getValues(name);
            // The secondary value is only returned for the placeholder name and only when the base
            // values for that name are empty.
            if (CollectionUtil.isEmpty(values) && SRC_SECONDARY_ATTR_NAME.equalsIgnoreCase(name)) {
                values = m_secondaryNamingAttrValue;
            }
            return values;
        }

    }

    private static class JWKeyAndAlias {
        private final JWKey m_key;
        private final String m_alias;

        private JWKeyAndAlias(JWKey key, String alias) {
            m_key = key;
            m_alias = alias;
        }

        public JWKey getKey() {
            return m_key;
        }

        public String getAlias() {
            return m_alias;
        }
    }

    private static class RequestContextState implements AutoCloseable {

        private final OSPTenant m_tenant;
        private final OSPService<?> m_service;

        /**
         * Captures the thread's current tenant and service, or nulls when no request context
         * exists, for restoring on close.
         */
        public RequestContextState() {
            OSPRequestContext context = OSPRequestContext.getThreadLocal();
            if (null != context) {
                m_tenant = context.getTenant();
                m_service = context.getService();
            }
            else {
                m_tenant = null;
                m_service = null;
            }
        }

        @Override
        public void close() {
            OSPRequestContext context = OSPRequestContext.getThreadLocal();
            if (null != context) {
                context.updateTenantAndService(m_service, m_tenant);
            }
        }

    }

    /**
     * Provides the resource identifiers to be used for access control decisions regarding a client.
     */
    private static final class ClientResourceIds implements AuthzPolicyEvaluator.HasResourceIds {

        private final Collection<? extends String> m_resourceIds;

        private ClientResourceIds(CFGOAuth2Application app) {
            // A client's resource URIs are its resource IDs; without any, the client ID serves as
            // the only resource ID.
            if (!CollectionUtil.isEmpty(app.getResourceUris())) {
                Collection<String> ids = new ArrayList<String>(app.getResourceUris().size());
                for (CFGResourceUri uri : app.getResourceUris()) {
                    ids.add(uri.getUri());
                }
                m_resourceIds = ids;
            }
            else {
                m_resourceIds = Collections.singleton(app.getClientId());
            }
        }

        @Override
        public Collection<? extends String> getResourceIds() {
            return m_resourceIds;
        }

    }

    private static class ClientDataCache<T> {

        /**
         * State synchronization lock.
         */
        private final ReadWriteLock m_lock = new ReadWriteLock();

        /**
         * The cache.
         * 
         * {Client identifier, cached data}.
         */
        private final Map<String, T> m_cache = new HashMap<String, T>();

        /**
         * Returns the cache's lock.
         * 
         * @return The lock for managing access to the cache.
         */
        protected ReadWriteLock getLock() {
            return m_lock;
        }

        /**
         * Returns a client's cached data.
         * 
         * @param clientId  The client identifier whose cached data is returned.
         * 
         * @return  The cached data or {@code null} if {@code clientId} has no cached data.
         */
        public T get(String clientId) {
            try (ReadWriteLock.LockState state = getLock().lockForRead()) {
                return m_cache.get(clientId);
            }
        }

        /**
         * Caches a client's data.
         * 
         * @param clientId  The client identifier for whom the data is being re-cached.
         * @param data     The data to be cached.
         */
        public void put(String clientId, T data) {
            try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
                // Replace any existing entry.
                m_cache.remove(clientId);
                m_cache.put(clientId, data);
            }
        }
    }

}
