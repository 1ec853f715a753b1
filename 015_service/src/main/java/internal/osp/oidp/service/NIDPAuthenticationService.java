package internal.osp.oidp.service;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreClassLoadException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.EmptyResDesc;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.net.XFrameOption;
import internal.atlaslite.jcce.oauth2.oic.StandardIdTokenFactory;
import internal.atlaslite.jcce.security.nist.AuthenticatorAssuranceLevel;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.TemplateIntPeriodValue;
import internal.osp.common.ncac.NcacFault;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPContext.OSPComponentState;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.authentication.TenantTokenFactory;
import internal.osp.framework.cluster.HasClusterUpdateNotification;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.ServiceRequestHandler;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.HasOSPCommonLogging;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.oidp.aa.configuration.CFGNaafEvent;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.ui.CFGHtmlMeta;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.classes.oauth2.oidc.OpenIdLogoutRedirectAdapter;
import internal.osp.oidp.service.cache.Cache;
import internal.osp.oidp.service.cluster.ClusterCookieContext;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.health.OfflineHealthCheck;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.message.NIDPCreateAcctMessage;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.message.NIDPLogoutMessage;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.monitoring.NIDPServiceMonitoring;
import internal.osp.oidp.service.monitoring.SystemEventConstants;
import internal.osp.oidp.service.monitoring.clients.MonitorThrottle;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.ImportedPrincipal;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.principal.TemporaryPrincipal;
import internal.osp.oidp.service.principal.TransientPrincipal;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.OIDPResourceManager;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.authentication.SAMLAuthentication;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.authentication.SAML2Authentication;
import internal.osp.oidp.service.security.x509.X509AuthenticationSource;
import internal.osp.oidp.service.security.x509.X509Principal;
import internal.osp.oidp.service.servlets.handler.AuthenticationServiceRequestHandler;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.RedirectUrlAdapter;
import internal.osp.oidp.service.source.DataSourceManager;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.file.FilePrincipal;
import internal.osp.oidp.service.source.jdbci.JDBCIPrincipal;
import internal.osp.oidp.service.source.ldap.LDAPPrincipal;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientPrincipal;
import internal.osp.oidp.service.source.oauth2.OAuth2Principal;
import internal.osp.oidp.service.source.oauth2.oidc.OpenIdPrincipal;
import internal.osp.oidp.service.ui.HtmlMetaTag;
import internal.osp.oidp.service.ui.UIBranding;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.authentication.WSFedAuthentication;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * The authentication service (NIDP Service) of an OSPTenant. The request handlers delegate most of the actual work
 * to methods here.
 */
public class NIDPAuthenticationService
        extends NIDPAuthenticationFederationService<CFGAuthenticationService>
        implements IResourceKeyResolver, AuthService, HasOSPCommonLogging
{
    /**
     * Thread local storage key for the auto-authentication flag
     */
    private static final String KEY_AUTO_AUTH = NIDPAuthenticationService.class.getName() + ".auto-auth";

    private static final EndpointData NULL_ENDPOINT = new EndpointData(
            new EndpointDataSpecifier().setName("NotUsed").setTaxonomy(XdasTaxonomy.XDAS_UNKNOWN)
                    .setEventName("NotUsed").setEventDescription("NotUsed"));

    private final String m_componentId;
    private final AtomizedStrings m_atomizedStrings = new AtomizedStrings();

    private HealthCheck m_healthCheck;

    private NIDPLogging m_logging;

    /**
     * Used to throttle monitoring clients
     */
    private MonitorThrottle m_monitorThrottle;

    /**
     * Handles the resolving of any "oidp" namespace resource bundle-based key-values.
     */
    private OIDPResourceManager m_oidpResourceManager;

    private ReadWriteLock m_aaLock = new ReadWriteLock();
    private TernaryValue m_advancedAuthentication = TernaryValue.UNDEFINED;

    /**
     * HTML <META> Tags configured for this service
     */
    private final Collection<HtmlMetaTag> m_htmlMetaTags = new LinkedHashSet<>();

    /**
     * Whitelist used to determine if URLs passed in target are allowed
     */
    private UriWhitelist m_targetWhitelist;

    /**
     * The maximum clock skew allowed between servers in the cluster. This is used by many tasks.
     */
    private long m_maxClusterClockSkew = -1;

    /**
     * Lazy-allocated tenant token factory for this service.
     */
    private final LazyAllocator<TenantTokenFactory> m_tenantTokenFactory = new LazyAllocator<>(
            new LazyAllocator.HasAllocate<TenantTokenFactory>()
            {
                @Override
                public TenantTokenFactory allocate()
                {
                    TenantTokenFactory tenantTokenFactory = TenantTokenFactory.getNewInstance();
                    tenantTokenFactory.setMaxClockSkew(getClusterMaxSkew());
                    return tenantTokenFactory;
                }
            });

    /**
     * Lazy-allocated STF for this service.
     */
    private final LazyAllocator<StandardIdTokenFactory> m_standardIdTokenFactory = new LazyAllocator<>(
            new LazyAllocator.HasAllocate<StandardIdTokenFactory>()
            {
                @Override
                public StandardIdTokenFactory allocate()
                {
                    StandardIdTokenFactory stf = StandardIdTokenFactory.getNewInstance();
                    stf.setMaxClockSkew(getClusterMaxSkew());
                    return stf;
                }
            });


    private final LazyAllocator<IAuthenticationSource> m_x509AuthSource = new LazyAllocator<>(
            new LazyAllocator.HasAllocate<IAuthenticationSource>()
            {
                @Override
                public IAuthenticationSource allocate()
                {
                    IAuthenticationSource result = null;
                    ConfigurationManager configurationManager = getConfigurationManager();
                    if (configurationManager != null)
                    {
                        Collection<IAuthenticationSource> x509Sources = null;
                        Collection<IAuthenticationSource> allSources = configurationManager.getAuthSources();
                        for (IAuthenticationSource authSource : allSources)
                        {
                            if (authSource instanceof X509AuthenticationSource)
                            {
                                if (x509Sources == null)
                                {
                                    x509Sources = new ArrayList<>();
                                }
                                x509Sources.add(authSource);
                            }
                        }
                        if (CollectionUtil.isEmpty(x509Sources) == false)
                        {
                            if (x509Sources.size() > 1)
                            {
                                for (IAuthenticationSource authSource : x509Sources)
                                {
                                    X509AuthenticationSource x509Source = (X509AuthenticationSource)authSource;
                                    if (x509Source.isDefault() == true)
                                    {
                                        result = authSource;
                                        break;
                                    }
                                }
                            }
                            if (result == null)
                            {
                                result = CollectionUtil.getFirst(x509Sources);
                            }
                        }
                    }
                    return result;
                }
            });

    /**
     * Sets the service's configuration and initializes its security properties.
     *
     * @param config         configuration settings for this service
     * @param tenant         the tenant to which this service is associated
     * @param securityPolicy security policy for this service (possibly from this tenant's security policy)
     * @throws Exception
     */
    public NIDPAuthenticationService(CFGAuthenticationService config, OSPTenant tenant, Properties securityPolicy)
            throws Exception
    {
        super(config, tenant, securityPolicy);
        m_componentId = SystemEventConstants.buildServiceComponentString(this.getTenant().getId(), this.getId());
        m_monitorThrottle = new MonitorThrottle();
        m_logging = new NIDPLogging(tenant);
        getSecurityProperties().put(AuthService.class.getSimpleName(), this);
        setState(OSPComponentState.STATE_STOPPED);
        m_healthCheck = new HealthCheck(this);
        CommonHandler.registerURLCommandMap();
        registerStaticStringsForSession();
    }

    /**
     * The order of this list fixes the session atom for each name. New names belong at the end,
     * inside the reserved spare room, so that existing atoms stay unchanged.
     */
    private static final Collection<? extends String> PRINCIPAL_CLASS_NAMES = CollectionUtil.finalCollection(
            FilePrincipal.class.getName(),
            IdpPrincipal.class.getName(),
            ImportedPrincipal.class.getName(),
            InterTenantPrincipal.class.getName(),
            JDBCIPrincipal.class.getName(),
            LDAPPrincipal.class.getName(),
            OAuth2ClientPrincipal.class.getName(),
            OAuth2Principal.class.getName(),
            "pn_available1",
            OpenIdPrincipal.class.getName(),
            TemporaryPrincipal.class.getName(),
            TransientPrincipal.class.getName(),
            X509Principal.class.getName());

    /**
     * This must equal the size of PRINCIPAL_CLASS_NAMES, because it sizes the reserved span that
     * starts at the first atom of the list.
     */
    private static final int INITIAL_PRINCIPAL_CLASS_NAME_COUNT = 13;

    private static final Collection<? extends String> TPA_CLASS_NAMES = CollectionUtil.finalCollection(
            SAML2Authentication.class.getName(),
            SAMLAuthentication.class.getName(),
            WSFedAuthentication.class.getName());

    /**
     * This must equal the size of TPA_CLASS_NAMES.
     */
    private static final int INITIAL_TPA_CLASS_NAME_COUNT = 3;

    private static final Collection<? extends String> LOGOUT_REDIRECT_CLASS_NAMES = CollectionUtil.finalCollection(
            RedirectUrlAdapter.class.getName(),
            OpenIdLogoutRedirectAdapter.class.getName());

    /**
     * This must equal the size of LOGOUT_REDIRECT_CLASS_NAMES.
     */
    private static final int INITIAL_LOGOUT_REDIRECT_CLASS_NAME_COUNT = 2;

    private static final Collection<? extends String> PROTOCOL_NAMES = CollectionUtil.finalCollection(
            SAMLProtocol.getProtocolId(),
            SAML2Protocol.getProtocolId(),
            WSFedProtocol.getProtocolId(),
            OAuth2Protocol.getProtocolId());

    /**
     * This must equal the size of PROTOCOL_NAMES.
     */
    private static final int INITIAL_PROTOCOL_NAME_COUNT = 4;

    /**
     * The position of each entry in this list determines its session atom. Reordering or inserting
     * entries changes the atoms of every later string.
     */
    private static final Collection<? extends String> AUTH_SERVICE_CONSTANTS = CollectionUtil.finalCollection(
            Boolean.TRUE.toString(),
            Boolean.FALSE.toString(),
            "system",
            "IDPAdministrator",
            "tenant",
            "{$default-card-image}",
            "/uri/anyauthentication",
            "local",
            "federated",
            IDPAuthenticationHandler.NAME_TRUSTED_DATA,
            "itan.p",
            "as_available1",
            "as_available2",
            "lp.fbci",
            "cxp.su.n",
            NIDPMessage.class.getSimpleName(),
            NIDPError.class.getSimpleName(),
            NIDPLogoutMessage.class.getSimpleName(),
            NIDPCreateAcctMessage.class.getSimpleName(),
            "no-nego",
            "lolnd",
            "oidc.acr",
            "oAth2RfrshTknCrtd",
            "internal.osp.oidp.idp.auth-card-id",
            "sid",
            "exid",
            "tpAuthCardId",
            "acAuthCardId",
            "contractId",
            "client_id",
            "privateId",
            "irdpkg",
            "post_logout_redirect_uri",
            "target");

    /**
     * This must equal the number of entries in AUTH_SERVICE_CONSTANTS.
     */
    private static final int INITIAL_AUTH_SERVICE_CONSTANT_COUNT
            = 34;

    /**
     * This caps the HTTP interfaces that get atoms. It also sizes the spare room of the principal
     * group and the three-URIs-per-interface span in registerGeneralURIs.
     */
    private static final int MAX_HTTP_INTERFACE_ATOMS = 10;

    private static final int MAX_DATA_SOURCE_ATOMS = 50;

    private static final int MAX_AUTH_SOURCE_ATOMS = 50;

    private static final int MAX_CONTRACT_ATOMS = 200;

    /**
     * Each protocol descriptor gets a span of this many atoms. The span is reserved even when the
     * descriptor is missing, so later protocols keep their atoms.
     */
    private static final int MAX_PER_PROTOCOL_ATOMS = 100;

    /**
     * Audit event data key prefix for SP identifier
     */
    public static final String TRUSTEDSP_ID = "TrustedSPId";
    /**
     * Audit event data key prefix for SP display name.
     */
    public static final String TRUSTEDSP_DISPLAYNAME = "TrustedSPDisplayName";
    /**
     * Audit event data key prefix for Identity Provider identifier
     */
    public static final String TRUSTEDIDP_ID = "TrustedIDPId";
    /**
     * Audit event data key prefix for Identity Provider display name.
     */
    public static final String TRUSTEDIDP_DISPLAYNAME = "TrustedIDPDisplayName";


    /**
     * Register string atoms for session serialization. Each group of strings is followed by a
     * reserved range of atoms so that later additions keep the atoms of the following groups stable.
     *
     * @throws CoreReflectionException
     */
    private void registerStaticStringsForSession()
            throws CoreReflectionException, CoreInitializationException
    {
        // Each group below records the next free atom, registers its strings and then moves the
        // next-atom mark to a fixed offset from that start. The atoms of later groups therefore do
        // not shift when a group gains a member, as long as the group stays inside its reserved
        // span.
        int initialAtom = getAtomizedStrings().getNextAtom();
        for (String className : PRINCIPAL_CLASS_NAMES)
        {
            getAtomizedStrings().register(className);
        }
        // The principal span is 13 names plus 10 spare, so the next group starts 23 atoms after
        // this one began. If more names are registered than the span holds, setNextAtom is asked
        // to move backwards and reserveAtoms turns the rejection into an initialization failure.
        reserveAtoms(
                initialAtom + INITIAL_PRINCIPAL_CLASS_NAME_COUNT + MAX_HTTP_INTERFACE_ATOMS,
                "Too many NIDPPrincipal-derived classes registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String className : TPA_CLASS_NAMES)
        {
            getAtomizedStrings().register(className);
        }
        // The spare room here is MAX_DATA_SOURCE_ATOMS / 10, which is 5, so this group covers 3 +
        // 5 = 8 atoms.
        reserveAtoms(initialAtom + INITIAL_TPA_CLASS_NAME_COUNT + (MAX_DATA_SOURCE_ATOMS / 10),
                "Too many TrustedProverAuthentication classes registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String className : LOGOUT_REDIRECT_CLASS_NAMES)
        {
            getAtomizedStrings().register(className);
        }
        // This group covers 2 + 5 = 7 atoms. Its overflow message is the same as the one for the
        // previous group.
        reserveAtoms(initialAtom + INITIAL_LOGOUT_REDIRECT_CLASS_NAME_COUNT + (MAX_DATA_SOURCE_ATOMS / 10),
                "Too many TrustedProverAuthentication classes registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String protocolName : PROTOCOL_NAMES)
        {
            getAtomizedStrings().register(protocolName);
        }
        // MAX_AUTH_SOURCE_ATOMS / 10 is 5, so the four protocol identifiers get a span of 4 + 5 =
        // 9 atoms.
        reserveAtoms(initialAtom + INITIAL_PROTOCOL_NAME_COUNT + (MAX_AUTH_SOURCE_ATOMS / 10),
                "Too many protocol identifiers registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String acType : SAML2PConstants.AC_TYPE_TO_AC_ALIAS.keySet())
        {
            getAtomizedStrings().register(acType);
        }
        // The span is a literal 19 plus 5 spare. If the key count of the map grows past 24,
        // startup fails with this message.
        reserveAtoms(initialAtom + 19 + (MAX_AUTH_SOURCE_ATOMS / 10),
                "Too many SAML 2.0 auth context reference values registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String binding : SAML2Constants.BINDING_TO_ALIAS.keySet())
        {
            getAtomizedStrings().register(binding);
        }
        // The span is a literal 6 plus 5 spare, which is 11 atoms for the binding URIs.
        reserveAtoms(initialAtom + 6 + (MAX_AUTH_SOURCE_ATOMS / 10),
                "Too many SAML 2.0 binding URIs registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String format : SAML2Constants.NAME_FORMAT_TO_ALIAS.keySet())
        {
            getAtomizedStrings().register(format);
        }
        // The span is a literal 9 plus 5 spare, which is 14 atoms for the NameID formats.
        reserveAtoms(initialAtom + 9 + (MAX_AUTH_SOURCE_ATOMS / 10),
                "Too many SAML 2.0 NameID format URIs registered; no more reserved string atom space.");

        initialAtom = getAtomizedStrings().getNextAtom();
        for (String constant : AUTH_SERVICE_CONSTANTS)
        {
            getAtomizedStrings().register(constant);
        }
        // The constants get 34 atoms plus 50 spare, so 84 atoms in all.
        reserveAtoms(initialAtom + INITIAL_AUTH_SERVICE_CONSTANT_COUNT + MAX_DATA_SOURCE_ATOMS,
                "Too many auth service constant strings registered; no more reserved string atom space.");

        // The module may be absent. Its strings still get their own reserved range, which is set
        // inside loadModuleStaticStrings.
        loadModuleStaticStrings("internal.osp.oidp.aa.AdvancedAuthModule");

        // The mark moves to a fixed absolute atom. Static registrations must end below 1024,
        // otherwise construction fails. Configuration strings registered at start begin from 1024.
        reserveAtoms(1024, "Too many static string atoms registered.");
    }

    /**
     * Loads an arbitrary module and gets static strings for atom registration.
     *
     * @param className module class to call
     * @throws CoreReflectionException
     * @throws CoreInitializationException
     */
    private void loadModuleStaticStrings(String className)
            throws CoreReflectionException, CoreInitializationException
    {
        Class targetClass = null;
        try
        {
            // A class that cannot be loaded is accepted here: nothing is registered and no atoms
            // are reserved.
            targetClass = ClassUtil.getClassFromName(this, className, Object.class);
        }
        catch (CoreClassLoadException e)
        {
            // not available, this is legal
            return;
        }

        Method m = null;
        try
        {
            m = targetClass.getMethod("registerStaticStringsForSession", AtomizedStrings.class);
        }
        catch (NoSuchMethodException e)
        {
            // legal - not available
            return;
        }

        int mod = m.getModifiers();
        // The method is called only when it is both public and static, because invoke is given a
        // null target.
        if (Modifier.isPublic(mod) && Modifier.isStatic(mod))
        {
            // The start is taken before the call, so a failing module still advances the mark by a
            // full MAX_CONTRACT_ATOMS span.
            int initialAtom = getAtomizedStrings().getNextAtom();
            try
            {
                m.invoke(null, getAtomizedStrings());
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
                // An exception from the module is logged and not rethrown. Any strings it
                // registered before the failure remain.
                StackUtil.logThrowable("Error calling module string registration", e, getTenant().getLogging());
            }
            int registered = getAtomizedStrings().getNextAtom() - initialAtom;
            // The module gets MAX_CONTRACT_ATOMS, which is 200 atoms. The count registered is
            // included in the message when that limit is exceeded.
            reserveAtoms(initialAtom + MAX_CONTRACT_ATOMS,
                    "Too many strings (" + registered + ") registered by module " + className);
        }
        // not available through reflection, ok, return
    }

    /**
     * Register strings from the configuration which should not change for the system.
     */
    private void registerConfigurationStringsForSession()
            throws CoreInitializationException
    {
        // Configuration strings are registered after the static groups. Each collection is cut to
        // its maximum by getBoundedIterable, so the reserve below can never be exceeded by this
        // loop alone.
        int nextAtom = getAtomizedStrings().getNextAtom();
        for (CFGOHTTPInterface i
                : CollectionUtil.getBoundedIterable(getTenant().getHttpInterfaces(), MAX_HTTP_INTERFACE_ATOMS))
        {
            getAtomizedStrings().register(i.getId());
        }
        reserveAtoms(nextAtom + MAX_HTTP_INTERFACE_ATOMS, "Too many HTTP interfaces registered");
        // The general URIs use their own range, which follows the interface ID span.
        registerGeneralURIs();

        nextAtom = getAtomizedStrings().getNextAtom();
        for (IDataSource dataSource : CollectionUtil.getBoundedIterable(
                getConfigurationManager().getDataSourceManager().getDataSources(), MAX_DATA_SOURCE_ATOMS))
        {
            getAtomizedStrings().register(dataSource.getId());
        }
        reserveAtoms(nextAtom + MAX_DATA_SOURCE_ATOMS, "Too many data sources registered");

        nextAtom = getAtomizedStrings().getNextAtom();
        for (IAuthenticationSource authSource : CollectionUtil.getBoundedIterable(getConfigurationManager().getAuthSources(), MAX_AUTH_SOURCE_ATOMS))
        {
            getAtomizedStrings().register(authSource.getId());
        }
        reserveAtoms(nextAtom + MAX_AUTH_SOURCE_ATOMS, "Too many auth sources registered");

        nextAtom = getAtomizedStrings().getNextAtom();
        // The contract URIs and the auth card IDs share the 200-atom limit, but each has its own
        // span.
        for (AuthenticationContract contract : CollectionUtil.getBoundedIterable(
                getConfigurationManager().getAuthManager().getContracts(), MAX_CONTRACT_ATOMS))
        {
            getAtomizedStrings().register(contract.getUri());
        }
        reserveAtoms(nextAtom + MAX_CONTRACT_ATOMS, "Too many contract URIs registered.");

        nextAtom = getAtomizedStrings().getNextAtom();
        for (AuthenticationCard authCard : CollectionUtil.getBoundedIterable(
                getConfigurationManager().getAuthManager().getAuthCards(), MAX_CONTRACT_ATOMS))
        {
            getAtomizedStrings().register(authCard.getId());
        }
        reserveAtoms(nextAtom + MAX_CONTRACT_ATOMS, "Too many auth card IDs registered.");

        // now, for each protocol, add the strings they want to register
        for (String protocolName : PROTOCOL_NAMES)
        {
            @SuppressWarnings("unchecked")
            ProtocolDescriptor<?> desc
                    = (ProtocolDescriptor<?>)getDescriptor(protocolName);
            // The start is taken before the null check, so a missing descriptor still consumes a
            // 100-atom span.
            nextAtom = getAtomizedStrings().getNextAtom();
            if (null != desc)
            {
                desc.registerSessionStrings(getAtomizedStrings());
            }
            reserveAtoms(nextAtom + MAX_PER_PROTOCOL_ATOMS,
                    "Too many strings registered by protocol " + protocolName);
        }
    }

    /**
     * Register the general login, logout and contract-continue URLs for each HTTP interface.
     *
     * @throws CoreInitializationException
     */
    private void registerGeneralURIs()
            throws CoreInitializationException
    {
        int nextAtom = getAtomizedStrings().getNextAtom();
        for (CFGOHTTPInterface config : CollectionUtil.getBoundedIterable(getTenant().getHttpInterfaces(),
                MAX_HTTP_INTERFACE_ATOMS))
        {
            // Mask 1595 is the same set of URI enablement bits used in isInterTenantTarget and
            // isRequestFor.
            GenericURI tenantUri = new GenericURI(OSPRequestContext.getRequestInterfaceBaseUrl(config,
                    1595, OSPContext.getOSPContext().getWebAppContextPath(),
                    getTenant().getId(), this.getId()).toString());
            GenericURI parsed = new GenericURI(tenantUri);
            parsed.appendPathComponent("app");
            parsed.appendPathComponent("login");
            getAtomizedStrings().register(parsed.toString());
            parsed = new GenericURI(tenantUri);
            parsed.appendPathComponent("app");
            parsed.appendPathComponent("logout");
            getAtomizedStrings().register(parsed.toString());
            parsed = new GenericURI(tenantUri);
            parsed.appendPathComponent("app");
            parsed.appendPathComponent("contractcontinue");
            getAtomizedStrings().register(parsed.toString());
        }
        // Three URIs are registered per interface: login, logout and contractcontinue. So 10
        // interfaces × 3 gives a 30-atom span.
        reserveAtoms(nextAtom + (MAX_HTTP_INTERFACE_ATOMS * 3), "Registered too many URIs");
    }

    /**
     * Helper to reserve atoms and convert exception to something
     * appropriate for this method.
     *
     * @param atom    atom to reserve
     * @param message message to use for initialization execption
     * @throws CoreInitializationException
     */
    private void reserveAtoms(int atom, String message)
            throws CoreInitializationException
    {
        try
        {
            // setNextAtom throws IllegalArgumentException when the requested atom is behind what
            // is already in use. That is how an overflow of a group is detected.
            getAtomizedStrings().setNextAtom(atom);
        }
        catch (IllegalArgumentException ex)
        {
            throw new CoreInitializationException(message);
        }
    }

    /**
     * Returns the unique identifier for this service instance within the device.
     *
     * @return composite tenant/service identifier
     */
    @Override
    public String getComponentId()
    {
        return m_componentId;
    }

    /**
     * Gets the atomized string handler for this service.
     *
     * @return the atomized string handler for this service.
     */
    public AtomizedStrings getAtomizedStrings()
    {
        return m_atomizedStrings;
    }

    /**
     * Flags the current request as auto-authentication.
     */
    @Override
    public void setAutoAuthentication()
    {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        if (null != ctx)
        {
            // The flag lives in the request context of the current thread. Without a context it is
            // silently not set.
            ctx.putServiceObject(KEY_AUTO_AUTH, Boolean.TRUE);
        }
    }

    /**
     * Clears the auto-authentication flag of the current request.
     */
    @Override
    public void resetAutoAuthentication()
    {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        if (null != ctx)
        {
            // remove the flag from the request context
            ctx.removeServiceObject(KEY_AUTO_AUTH);
        }
    }

    /**
     * Gets whether the authentication was initiated internally, by another service (using the service itself),
     * rather than being initiated from external (user) means. <em>Normal authentication scenarios have a false value
     * for this attribute.</em>
     *
     * @return true if the authentication was initiated via auto-authentication; false if not
     */
    @Override
    public boolean isAutoAuthentication()
    {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        if (null != ctx)
        {
            Boolean value = ctx.getServiceObject(KEY_AUTO_AUTH, Boolean.class);
            // A missing flag, or a value that is not TRUE, counts as false.
            return value != null && value.booleanValue();
        }
        return false;
    }

    /**
     * @return if Advanced Authentication is configured
     */
    public boolean isAdvancedAuthentication()
    {
        // first get a read lock
        try (ReadWriteLock.LockState state = m_aaLock.lockForRead())
        {
            // The result is cached after the first calculation. UNDEFINED means it has not been
            // computed yet.
            if (m_advancedAuthentication != TernaryValue.UNDEFINED)
            {
                return m_advancedAuthentication == TernaryValue.TRUE;
            }
        }
        // calculate if AA configured
        boolean aaConfigured = false;
        // The scan runs outside any lock, so several threads may compute at once. The write lock
        // below keeps the first stored value.
        for (CFGContractExecutable executable : getConfigurationManager().getConfiguration().getAuthentication()
                .getContractExecutables())
        {
            if (executable.isEnabled())
            {
                // Only an enabled CFGNaafEvent executable marks Advanced Authentication as
                // configured.
                if (executable instanceof CFGNaafEvent)
                {
                    aaConfigured = true;
                    break;
                }
            }
        }
        try (ReadWriteLock.LockState state = m_aaLock.lockForWrite())
        {
            // This re-check under the write lock stops a slower thread from overwriting a value
            // that another thread already stored.
            if (m_advancedAuthentication == TernaryValue.UNDEFINED)
            {
                m_advancedAuthentication = aaConfigured ? TernaryValue.TRUE : TernaryValue.FALSE;
            }
            return m_advancedAuthentication == TernaryValue.TRUE;
        }
    }

    /**
     * Get an indication whether the service is interested in cluster messaging.
     *
     * @return <code>true</code> if the service is interested in cluster
     *         messaging; <code>false</code> otherwise.
     */
    @Override
    public boolean isClusterMessaging()
    {
        return true;
    }

    /**
     * Send a cluster update across all nodes in the cluster. The message is
     * formatted by the protocol-specific implementation (a simple String).
     *
     * @param responseTo the id of the cluster update request being answered.
     */
    @Override
    public void sendClusterUpdate(String responseTo)
    {
        // When there is no configuration manager or no cache, the update is dropped and protocols
        // are not notified either.
        if ((null != getConfigurationManager()) && (null != getConfigurationManager().getCache()))
        {
            getConfigurationManager().getCache().sendClusterUpdate(responseTo);
            // Now, send it to any protocols that want it
            for (ProtocolDescriptor<?> descriptor : getDescriptors())
            {
                if (descriptor instanceof HasClusterUpdateNotification)
                {
                    ((HasClusterUpdateNotification)descriptor).sendClusterUpdate(responseTo);
                }
            }
        }
    }

    /**
     * Gets the whitelist to be used for target URIs.
     *
     * @return the target whitelist
     */
    protected UriWhitelist getTargetWhitelist()
    {
        return m_targetWhitelist;
    }

    /**
     * Sets the whitelist to be used for target URIs.
     *
     * @param whitelist the new target whitelist
     */
    protected void setTargetWhitelist(UriWhitelist whitelist)
    {
        m_targetWhitelist = whitelist;
    }

    /**
     * Gets the logging provider of this service.
     *
     * @return the logging handler of this service
     */
    @Override
    public NIDPLogging getLogging()
    {
        return m_logging;
    }

    /**
     * Gets the tenant-specific token factory for the service.
     *
     * @return the tenant-specific token factory for the service.
     */
    public TenantTokenFactory getTenantTokenFactory()
    {
        return m_tenantTokenFactory.get();
    }

    /**
     * Gets the standard ID token factory for the service.
     *
     * @return the standard ID token factory for the service.
     */
    public StandardIdTokenFactory getStandardIdTokenFactory()
    {
        return m_standardIdTokenFactory.get();
    }

    /**
     * Gets the X509 authentication source for this service.
     *
     * @return the X509 authentication source for this service; <code>null</code> if none configured.
     */
    public IAuthenticationSource getX509AuthenticationSource()
    {
        return m_x509AuthSource.get();
    }

    /**
     * Returns the datacache instance for this NIDP Authentication Service
     *
     * @return cache instance if available; null if not
     */
    public Cache getCache()
    {
        ConfigurationManager configMgr = getConfigurationManager();
        if (null != configMgr)
        {
            return configMgr.getCache();
        }
        return null;
    }

    /**
     * Checks whether the configuration manager of the service is available.
     *
     * @return true if the configuration manager is available; false if not
     */
    private boolean isValidConfigAuthority()
    {
        if (null == getConfigurationManager())
        {
            return false;
        }

        return true;
    }

    /**
     * Returns the AuthenticationManager for the service.
     *
     * @return AuthenticationManager associated with the tenant service instance; null if not configured
     */
    public AuthenticationManager getAuthenticationManager()
    {
        if (!isValidConfigAuthority())
        {
            return null;
        }

        return getConfigurationManager().getAuthManager();
    }

    /**
     * Returns the AttributeManager for the service.
     *
     * @return AttributeManager associated with the tenant service instance
     */
    public AttributeManager getAttributeManager()
    {
        return getConfigurationManager().getAttributeManager();
    }

    /**
     * Returns true if the service is in a state where it can accept requests
     *
     * @return if RUNNING state; false if not
     */
    public boolean isRunning()
    {
        return OSPComponentState.STATE_STARTED == this.getState();
    }

    /**
     * Returns true if the service is in a state where it is stopped
     *
     * @return if STOPPED state; false if not
     */
    @Override
    public boolean isStopped()
    {
        return OSPComponentState.STATE_STOPPED == this.getState();
    }

    /**
     * Gets the <code>HTML META</code> tags configured for this service.
     *
     * @return a <code>Collection</code> of <code>HTML META</code> tags configured for this service.
     */
    public Collection<? extends HtmlMetaTag> getHtmlMetaTags()
    {
        return Collections.unmodifiableCollection(m_htmlMetaTags);
    }

    /**
     * Stops the Authentication service and all of the components underneath it.
     *
     * @param isAbandon unused
     */
    @Override
    public void stop(boolean isAbandon)
    {
        // The tenant and logger are captured first so the finally block and the catch block still
        // have them after teardown.
        String tenantId = (getTenant() != null ? getTenant().getId() : null);
        OSPCommonLogger logger = getLogging() != null ? getLogging() : OSPLogging.getLogger();
        try
        {
            try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, logger))
            {
                StringUtil.messageTerse(msg, "Stopping the authentication service", 0);
                if (msg.isLoggableVerbose())
                {
                    MonitorSystemEvents.getInstance().logEvents(this.getComponentId(), msg, 1);
                }
            }

            try
            {
                // These objects are torn down from the bottom up.
                if (null != getConfigurationManager())
                {
                    // The configuration manager is stopped before the superclass stop, which
                    // follows the bottom-up teardown order.
                    getConfigurationManager().stop();
                }
                super.stop();

                setState(OSPComponentState.STATE_STOPPED);
                MonitorSystemEvents.getInstance().reset(this.getComponentId());
            }
            finally
            {
                // The branding cache is cleared and the skew reset even when the stop steps throw.
                // The next start then recomputes the skew.
                if (tenantId != null)
                {
                    UIBranding.clearTenantCache(tenantId);
                }
                // reset for next time
                m_maxClusterClockSkew = -1;
            }
        }
        catch (Throwable t)
        {
            // Every Throwable is logged here, so stop never propagates a failure.
            StackUtil.logThrowable("Unexpected exception stopping NIDPAuthenticationService", t, logger);
        }
    }

    @Override
    public synchronized void process()
    {
        // Nothing needed here.
    }

    /**
     * Reloads the configuration of the service and refreshes the target whitelist.
     *
     * @param config updated configuration refresh
     * @param oidpDir NIDP tenant directory to configure the authentication service instance
     *
     * @throws Exception
     */
    @Override
    public synchronized void refresh(CFGAuthenticationService config, File oidpDir)
            throws Exception
    {
        if (getLogging().isLoggableInfo())
        {
            getLogging().logInfo("The authentication service has received a reconfigure command.");
        }

        try
        {
            // An interrupt during the pause skips the whitelist update below. The flag is then
            // cleared rather than restored.
            getConfigurationManager().refresh();
            // give a second or two of quiet to make sure all components complete reconfigure
            Thread.sleep(2000);
            setTargetWhitelist(getConfigurationManager().getUriWhitelist());
        }
        catch (InterruptedException e)
        {
            // this is okay
            Thread.interrupted();
        }
    }

    /**
     * Initializes the authentication service from its configuration, audits the configuration, registers the
     * configuration strings for session serialization and marks the service as started.
     */
    @Override
    protected void handleStart()
            throws Exception
    {
        // When a configuration manager already exists this is a restart, so the existing
        // configuration is refreshed first.
        boolean startup = getConfigurationManager() == null;
        MonitorSystemEvents.getInstance().reset(this.getComponentId());
        if (!startup)
        {
            this.refresh(getConfig(), this.getTenantDir());
        }
        m_oidpResourceManager = new OIDPResourceManager(OSPContext.getOSPContext().getDeviceId(), this.getTenant(), getConfig().getId());
        // A new configuration manager is installed on every start. Everything after this reads
        // from the new one.
        super.initialize(new ConfigurationManager(this, this.getSecurityProperties()), getConfig(), this.getTenantDir());
        setTargetWhitelist(getConfigurationManager().getUriWhitelist());
        m_inactivityTimeout = getConfigurationManager().getSessionInactivityTimeout();
        m_sessionMaxAge = getConfigurationManager().getSessionMaxAge();
        // (re)build the list of html meta tags
        m_htmlMetaTags.clear();
        for (CFGHtmlMeta config : getConfigurationManager().getConfiguration().getUserInterface().getEnabledMetaTags())
        {
            m_htmlMetaTags.add(HtmlMetaTag.newInstance(config));
        }
        if (getLogging().isLoggableTrace())
        {
            getLogging().logTrace(
                    "Initializing from XML: " + getConfig().getLocalName() + ", startup: "
                            + startup);
        }

        // Audit the configuration details.
        if (getLogging().isAuditable(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG, Level.ALL))
        {
            AuditEvent configAuditEvent = getLogging().buildConfigurationAudit(
                    XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG, Level.ALL);

            configAuditEvent.eventLogData("ServiceConfiguration")
                    .eventDescription("Service Configuration Completed").xdasOutcome(XdasOutcome.XDAS_OUT_SUCCESS);

            Collection<? extends TrustedProvider> serviceProviders = getTrustedProviders(true);
            int countSP = 0;
            for (TrustedProvider partner : serviceProviders)
            {
                String sID = partner.getId();
                String sName = partner.getDisplayName();
                // Partners without an ID are skipped and do not consume an index. The keys
                // therefore stay contiguous: TrustedSPId0, TrustedSPId1, and so on.
                if (StringUtil.isDefined(sID))
                {
                    String auditKey = TRUSTEDSP_ID + countSP;
                    configAuditEvent.setEventData(auditKey, sID);

                    if (StringUtil.isDefined(sName))
                    {
                        auditKey = TRUSTEDSP_DISPLAYNAME + countSP;
                        configAuditEvent.setEventData(auditKey, sName);
                    }
                    countSP++;
                }
            }
            Collection<? extends TrustedProvider> idps = getTrustedProviders(false);
            int countIDP = 0;
            for (TrustedProvider partner : idps)
            {
                String sID = partner.getId();
                String sName = partner.getDisplayName();
                if (StringUtil.isDefined(sID))
                {
                    String auditKey = TRUSTEDIDP_ID + countIDP;
                    configAuditEvent.setEventData(auditKey, sID);

                    if (StringUtil.isDefined(sName))
                    {
                        auditKey = TRUSTEDIDP_DISPLAYNAME + countIDP;
                        configAuditEvent.setEventData(auditKey, sName);
                    }
                    countIDP++;
                }
            }
            getLogging().audit(configAuditEvent);
        }
        // UIBranding can be cached *anywhere*, so inform it that things have changed.
        UIBranding.clearTenantCache(getTenant().getId());
        // This must run after initialize, because it reads data sources, auth sources, contracts
        // and cards from the new configuration manager.
        registerConfigurationStringsForSession();
        if (NIDPSession.isLogSession(this))
        {
            try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINEST, getLogging()))
            {
                StringUtil.label(msg, "Registered string atoms for session serialization", 0);
                StringUtil.toString(msg, "Total atoms assigned or reserved", getAtomizedStrings().getNextAtom(), 1);
                StringUtil.label(msg, "Atom = String", 1);
                getAtomizedStrings().dumpAtoms(msg.getStringBuilder(), 2);
            }
        }
        // if branding injection is enabled report it as deprecated
        String enableBrandingInjection = ResourceManager.getInstance().getString(this, OIDPEndUserResDesc.BRANDING_INJECTION);
        // Only a defined value that parses as true triggers the warning.
        if (StringUtil.isDefined(enableBrandingInjection) && Boolean.parseBoolean(enableBrandingInjection))
        {
            try (LogMessageBuilder msg = new LogMessageBuilder(Level.WARNING, getLogging()))
            {
                StringUtil.label(msg, "Branding injection is deprecated", 0);
                StringUtil.message(msg, "Support for branding injection will be removed", 1);
                StringUtil.message(msg, "Use instead CSS overrides", 1);
            }
        }
        if(getConfigurationManager().isUseLegacyCookie())
        {
            try (LogMessageBuilder msg = new LogMessageBuilder(Level.WARNING, getLogging()))
            {
                StringUtil.label(msg, "The legacy session cookie format is deprecated", 0);
                StringUtil.message(msg, "Support for the legacy format will be removed", 1);
                StringUtil.message(msg, "Discontinue using the legacy format as soon as possible", 1);
            }
        }
        // The service is marked started only after every step above succeeds. An exception leaves
        // the earlier state unchanged.
        setState(OSPComponentState.STATE_STARTED);
    }

    // ========================================================================
    // Authentication processing
    // ========================================================================

    /**
     * Returns a request handler for this service.
     *
     * @return an NIDP authentication request handler
     */
    @Override
    public ServiceRequestHandler<NIDPAuthenticationService> getHandler()
            throws CoreRequestException
    {
        return new AuthenticationServiceRequestHandler(this);
    }

    /**
     * Determine whether a specified target URL is allowed.
     * Targets are allowed when no whitelist is set, when the whitelist allows them, or when they address
     * another tenant whose OtherAuthTenantIds contain the current tenant.
     *
     * @param target target URL
     * @return true if allowed
     */
    public boolean isTargetAllowed(String target)
    {
        // A missing whitelist allows every target.
        return (getTargetWhitelist() == null
                || getTargetWhitelist().isUriAllowed(target)
                || isInterTenantTarget(target));
    }

    /**
     * Determines if a target addresses an HTTP interface of another tenant which names the current tenant
     * in its OtherAuthTenantIds.
     *
     * @param target the target URL
     * @return true if the target is for another tenant
     */
    private boolean isInterTenantTarget(String target)
    {
        if (StringUtil.isDefined(target))
        {
            GenericURI targetUri = new GenericURI(target);
            List<String> targetPath = targetUri.getPathComponents();
            for (OSPTenant tenant : OSPContext.getOSPContext().getTenants())
            {
                // Only tenants that list the current tenant among their OtherAuthTenantIds are
                // considered.
                if (tenant.getOtherAuthTenantIds().contains(getTenant().getId()))
                {
                    // This is created once per tenant and not per interface. Paths added for one
                    // interface remain when the next interface is checked.
                    Collection<String> tenantPath = new ArrayList<>();
                    int urienables = 1595;
                    // ..and check each of the HTTP interfaces...
                    for (CFGOHTTPInterface httpiface : tenant.getHttpInterfaces())
                    {
                        if (httpiface.isReverseProxy())
                        {
                            if (StringUtil.areReferencesEqualIgnoreCase(httpiface.getProxyScheme(), targetUri.getScheme())
                                    && StringUtil.areReferencesEqualIgnoreCase(httpiface.getProxyDomain(), targetUri.getHost())
                                    && TcpUtil.getPort(httpiface.getProxyScheme(), httpiface.getProxyPort()) == TcpUtil
                                    .getPort(targetUri.getScheme(), targetUri.getPort()))
                            {
                                // Proxy only disables the base enablement--no change in anything else.
                                urienables = urienables & ~httpiface.getProxyPathMask();
                            }
                            else
                            {
                                // no match for reverse proxy
                                continue;
                            }
                        }
                        else
                        {
                            if (!(StringUtil.areReferencesEqualIgnoreCase(httpiface.getScheme(),
                                    targetUri.getScheme())
                                    && StringUtil.areReferencesEqualIgnoreCase(httpiface.getDomainName(),
                                    targetUri.getHost())
                                    && TcpUtil.getPort(httpiface.getScheme(), httpiface.getPort()) == TcpUtil
                                    .getPort(targetUri.getScheme(), targetUri.getPort())))
                            {
                                // no match
                                continue;
                            }
                        }
                        // Bit 0x10 adds the web app context path, 0x20 adds "a", and 0x200 adds
                        // the tenant ID. The components are added in that order.
                        if ((urienables & 0x10) != 0)
                        {
                            tenantPath.addAll(OSPContext.getOSPContext().getWebAppContextPath());
                        }
                        if ((urienables & 0x20) != 0)
                        {
                            tenantPath.add("a");
                        }
                        if ((urienables & 0x200) != 0)
                        {
                            tenantPath.add(tenant.getId());
                        }
                        // An empty expected path matches any target on a matching host. Otherwise
                        // the target path must start with every component of the expected path.
                        if (tenantPath.isEmpty() || (targetPath.size() >= tenantPath.size()
                                && CollectionUtil.equals(tenantPath, targetPath.subList(0, tenantPath.size()))))
                        {
                            // the target path starts with the tenant's path
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets the referrer policy setting for this service. The service
     * may inherit this value from its associated tenant.
     *
     * @return the referrer policy settings.
     */
    @Override
    public ReferrerPolicy getReferrerPolicy()
    {
        if (getConfig().isReferrerPolicySet())
        {
            return getConfig().getReferrerPolicy();
        }
        else
        {
            return this.getTenant().getReferrerPolicy();
        }
    }

    /**
     * Gets the health of this service.
     */
    @Override
    public OSPHealthComponent healthCheck(Locale locale, LogMessageBuilder builder, int indent)
    {
        return m_healthCheck.getHealth(locale, builder, indent);
    }

    /**
     * Gets the heartbeat of this service.
     */
    @Override
    public OSPHealthComponent heartbeat(Locale locale, LogMessageBuilder builder, int indent)
    {
        return m_healthCheck.getHeartbeat(locale, builder, indent);
    }

    public static OSPHealthComponent offlineHealthCheck(String tenantId, CFGAuthenticationService config, Locale locale,
            LogMessageBuilder builder, int indent)
    {
        return new OfflineHealthCheck(tenantId, config).getHealth(locale, builder, indent);
    }

    /**
     * Gets the heartbeat of a service from its configuration alone.
     */
    public static OSPHealthComponent offlineHeartbeat(String tenantId, CFGAuthenticationService config, Locale locale,
            LogMessageBuilder builder, int indent)
    {
        return new OfflineHealthCheck(tenantId, config).getHeartbeat(locale, builder, indent);
    }

    /**
     * @return <code>MonitorThrottle</code> instance
     */
    public MonitorThrottle getMonitorThrottle()
    {
        return m_monitorThrottle;
    }


    /**
     * Writes the monitoring data of this service.
     */
    @Override
    public void monitor(StringBuilder entityBody, Map<String, Object> query, MediaType mediaType, Map<String, Object> filter)
    {
        filter.put(MonitorThrottle.class.getName(), getMonitorThrottle());
        ConfigurationManager config = this.getConfigurationManager();
        if (null != config)
        {
            filter.put(DataSourceManager.class.getName(), config.getDataSourceManager());
            filter.put(Cache.class.getName(), config.getCache());
        }
        new NIDPServiceMonitoring().monitor(entityBody, query, mediaType, filter);
    }

    /**
     * @return the <code>OIDPResourceManager</code> for this tenant service.
     */
    public OIDPResourceManager getOIDPResourceManager()
    {
        return m_oidpResourceManager;
    }

    /**
     * Resolves a key to an instance of <code>ResDesc</code>.
     *
     * @param key the resource key.
     * @return the resolved <code>ResDesc</code> instance, or an instance of <code>EmptyResDesc</code> if the key could
     *         not be resolved.
     */
    @Override
    public ResDesc resolve(String key)
    {
        ResDesc result = null;
        if (null != getOIDPResourceManager())
        {
            result = getOIDPResourceManager().resolve(key);
        }
        if ((null == result) || (result instanceof EmptyResDesc))
        {
            result = OSPContext.getOSPContext().resolve(key);
        }
        if (null == result)
        {
            if (getOIDPResourceManager() != null)
            {
                result = getOIDPResourceManager().getEmptyResDesc();
            }
            else
            {
                // per contract, should never return null
                result = new EmptyResDesc("invalid");
            }
        }
        return result;
    }

    /**
     * Gets the maximum clock skew allowed for checking times across servers. This is used by many tasks.
     * <p>
     * <em><strong>Warning:</strong> this implementation is not thread-safe.</em>
     *
     * @return the maximum clock skew allowed for checking times across servers, in milliseconds.
     */
    public long getClusterMaxSkew()
    {
        // A negative value means not yet computed. Stop resets the value to -1, and the
        // calculation is not guarded against concurrent callers.
        if (m_maxClusterClockSkew < 0)
        {
            TemplateIntPeriodValue maxSkew = new TemplateIntPeriodValue("maxClockSkew", TimeUnit.MILLISECONDS,
                    500);
            // The setting of the service is applied first. If it leaves the value unset, the
            // effective tenant cluster setting is used next.
            if (getConfig().getCluster().isEnabled())
            {
                maxSkew.applyTemplate(getConfig().getCluster().getMaxClockSkewValue());
            }
            if (!maxSkew.isSet())
            {
                CFGOCluster cluster = getTenant().getTenantConfiguration()
                        .getEffectiveClusterSettings(getTenant().getSystemConfig());
                if (cluster.isEnabled())
                {
                    maxSkew.applyTemplate(cluster.getMaxClockSkewValue());
                    // Setting the value to itself turns the template default into an explicit
                    // value. This is how the 500 ms default takes effect when only clustering is
                    // enabled.
                    maxSkew.set(maxSkew.get());
                }
                else if (getConfig().getCluster().isEnabled())
                {
                    maxSkew.set(maxSkew.get());
                }
            }
            if (maxSkew.isSet())
            {
                m_maxClusterClockSkew = maxSkew.get();
            }
            else
            {
                // With no cluster enabled anywhere, the skew is 0 and time comparisons are exact.
                m_maxClusterClockSkew = 0;
            }
        }
        return m_maxClusterClockSkew;
    }

    /**
     * Compares a local time with a remote time. This method applies the clock skew detection mechanism and does
     * not check the remote time itself. Returns:
     * <ul>
     * <li>-1 if the remote time is known to be after the local time.</li>
     * <li>0 if the local time is within the skew limits of the remote time.</li>
     * <li>1 if the remote time is known to be before the local time.</li>
     * </ul>
     *
     * @param t1 a local time
     * @param t2 a remote time
     * @return comparison results.
     * @see #getClusterMaxSkew()
     */
    public int compareLocalToRemoteTime(long t1, long t2)
    {
        long maxSkew = getClusterMaxSkew();
        // For example, with a 500 ms skew, a local time of 1000 and a remote time of 1400 gives 0.
        // A remote time of 1600 gives -1, and a remote time of 400 gives 1.
        if ((t1 >= t2 - maxSkew) && (t1 <= t2 + maxSkew))
        {
            return 0;
        }
        else
        {
            if (t2 - maxSkew > t1)
            {
                return -1;
            }
            else
            {
                return 1;
            }
        }
    }

    /**
     * Is the time specified before <code>System.currentTimeMillis()</code> will return when this cluster is considered
     * to be in sync with the rest of the cluster.
     *
     * @param time a time.
     * @return true if local Now is before the time value, false otherwise.
     */
    public boolean isBefore(long time)
    {
        return time - getClusterMaxSkew() > System.currentTimeMillis();
    }

    /**
     * Is the time specified after <code>System.currentTimeMillis()</code> will return when this cluster is considered
     * to be in sync with the rest of the cluster.
     *
     * @param time a time.
     * @return true if local Now is after the time value, false otherwise.
     */
    public boolean isAfter(long time)
    {
        return time + getClusterMaxSkew() < System.currentTimeMillis();
    }

    /**
     * Is the period of time specified valid. That is, does <code>System.currentTimeMillis()</code> fal between the two
     * times passed in?
     *
     * @param startTime a local time.
     * @param endTime   a time after <code>startTime</code>.
     * @return <code>true</code> if <code>System.currentTimeMillis()</code> falls between the two times passed in;
     *         <code>false</code> otherwise.
     */
    public boolean isInWindow(long startTime, long endTime)
    {
        long skew = getClusterMaxSkew();
        long now = System.currentTimeMillis();
        // Both ends of the window are widened by the skew. For example, with a 500 ms skew, the
        // window 1000 to 2000 accepts a current time from 501 to 2499.
        return (startTime - skew) < now && (endTime + skew) > now;
    }

    /**
     * The default is 900000 ms, which is 15 minutes. Start replaces it with the configured value.
     */
    private long m_inactivityTimeout = 900000L;
    private long m_sessionMaxAge = 128849018820000L;

    /**
     * Gets the default (configured) number of milliseconds for a session to remain alive. This value is set from the
     * service configuration.
     *
     * @return the default number of milliseconds ofr a session to remain alive.
     */
    public long getDefaultSessionTimeout()
    {
        return m_inactivityTimeout;
    }

    public long getDefaultSessionMaxAge()
    {
        return m_sessionMaxAge;
    }

    public AuthenticatorAssuranceLevel getAAL()
    {
        return getConfigurationManager().getConfiguration().getSession().getAAL();
    }

    private long m_lLastSSLRequestTime;
    private int m_iLastSSLPort;
    private int m_iLastSuccessfulSSLPort;
    private String m_strLastSuccessfulSSLIpAddress;

    public void setLastSSLRequestTime(long lTime)
    {
        m_lLastSSLRequestTime = lTime;
    }

    public void setLastSuccessfulSSLPort(int iPort)
    {
        m_iLastSuccessfulSSLPort = iPort;
    }

    public void setLastSuccessfulSSLIpAddress(String strIpAddress)
    {
        m_strLastSuccessfulSSLIpAddress = strIpAddress;
    }

    /**
     * Records the time and the server port of the request if it uses the https scheme.
     *
     * @param request {@link HttpServletRequest} instance containing information on the request
     */
    public void setLastSSLRequestTime(HttpServletRequest request)
    {
        // Determine if the request uses the SSL (https) scheme
        if (request.getScheme().equalsIgnoreCase("https"))
        {
            // Non-https requests leave both the recorded time and the port unchanged.
            m_lLastSSLRequestTime = System.currentTimeMillis();
            // retrieve and set the port of the https scheme
            m_iLastSSLPort = request.getServerPort();
        }
    }

    /**
     * Gets the time of the last SSL request.
     */
    public long getLastSSLRequestTime()
    {
        return m_lLastSSLRequestTime;
    }

    /**
     * Gets the server port of the last SSL request.
     */
    public int getLastSSLPort()
    {
        return m_iLastSSLPort;
    }

    public int getLastSuccessfulSSLPort()
    {
        return m_iLastSuccessfulSSLPort;
    }

    public String getLastSuccessfulSSLIpAddress()
    {
        return m_strLastSuccessfulSSLIpAddress;
    }

    public void setXFrameOptionsHeader(HttpServletResponse response, XFrameOption frameOptions)
    {
        //Set X-Frame-Options header if no other non null header set
        if (!response.containsHeader("X-Frame-Options"))
        {
            String newHeader = null;
            if (frameOptions != null)
            {
                switch (frameOptions)
                {
                    // INVALID, NONE and ALLOW_FROM passed in by the caller produce no header
                    // value.
                    case INVALID:
                    case NONE:
                    case ALLOW_FROM:
                        break;
                    default:
                        newHeader = frameOptions.getValue();
                        break;
                }
            }
            ConfigurationManager configManager = getConfigurationManager();
            if (configManager != null && configManager.getConfiguration() != null
                    && configManager.getConfiguration().getUserInterface() != null)
            {
                // A configured value overrides the caller's value. NONE suppresses the header
                // completely, and INVALID keeps the caller's choice.
                XFrameOption menuFOValue = configManager.getConfiguration().getUserInterface().getXFrameOption();
                switch (menuFOValue)
                {
                    case INVALID:
                        break;
                    case NONE:
                        newHeader = null;
                        break;
                    case ALLOW_FROM:
                        StringBuilder sb = new StringBuilder();
                        sb.append(XFrameOption.ALLOW_FROM.getValue());
                        sb.append(" ");
                        // ALLOW_FROM is sent as its value followed by a space and the configured
                        // origin.
                        sb.append(configManager.getConfiguration().getUserInterface().getXFrameAllowedFrom());
                        newHeader = sb.toString();
                        break;
                    default:
                        newHeader = menuFOValue.getValue();
                        break;
                }
            }
            if (newHeader != null)
            {
                response.setHeader("X-Frame-Options", newHeader);
            }
        }

    }

    /**
     * Sleeps for a configured amount of time between [min,max] to trying to avoid
     * analysis (timing or otherwise) of the user's data.
     */
    public void securityDelay()
    {
        long minDelay = getConfigurationManager().getConfiguration().getSecurity().getMinDelay();
        long maxDelay = getConfigurationManager().getConfiguration().getSecurity().getMaxDelay();

        // A maximum of zero or less turns the delay off.
        if (maxDelay > 0)
        {
            long timeout = maxDelay;
            if (minDelay < maxDelay)
            {
                // nextLong excludes the upper bound, so the delay is at least minDelay and below
                // maxDelay. When min is at or above max, exactly maxDelay is used.
                timeout = ThreadLocalRandom.current().nextLong(minDelay, maxDelay);
            }

            try
            {
                Thread.sleep(timeout);
            }
            catch (InterruptedException e)
            {
                Thread.interrupted();
            }
        }
    }

    /**
     * Updates the session-related data in thread local storage, prior to, or
     * separate from, committing the session to the backing store.
     *
     * @param session the NIDP authentication session.
     */
    public void updateSessionData(NIDPSession session)
    {
        updateSessionData(session, false);
    }

    /**
     * Updates the session-related data in thread local storage, prior to, or
     * separate from, committing the session to the backing store.
     *
     * @param session      the NIDP authentication session.
     * @param force        force the log field switch (used for deferred triggered)
     */
    public void updateSessionData(NIDPSession session, boolean force)
    {
        if (null != session)
        {
            // A locale override on the request is copied into the session. Otherwise an override
            // stored in the session is applied back to the request.
            if (OSPRequestContext.getThreadLocal().wasLocaleOverridden())
            {
                session.setLocaleOverrideLanguage(OSPRequestContext.getThreadLocal().getLocaleOverrideLanguage());
                session.setLocaleOverrideCountry(OSPRequestContext.getThreadLocal().getLocaleOverrideCountry());
            }
            else if (session.wasLocaleOverridden())
            {
                OSPRequestContext.getThreadLocal().setLocaleOverride(session.getLocaleOverrideLanguage(),
                        session.getLocaleOverrideCountry());
            }
            OSPRequestContext.getThreadLocal().putServiceObject("OIDPSESSION", session);

            OSPServlet.RequestAuditData fields = OSPRequestContext.getThreadLocal().getAuditData();
            // The tracking ID goes into the preamble only for non-temporary or authenticated
            // sessions, unless force is set.
            if (force || session.getType() != NIDPSession.SessionType.TEMPORARY || session.checkAuthenticated())
            {
                fields.putValue(PreambleFields.FIELD_AUTH_TRACKING, session.getAuthTrackingId());
            }
            fields.putValue(SessionFields.OIDP_FIELD_SESSIONID, session.getImmutableId());
            fields.putValue(InitiatorFields.FIELD_INITIATORUSERAUTHID, session.getAuthTrackingId());
            if (session.checkAuthenticated() && session.getPrincipal() != null)
            {
                fields.putValue(InitiatorFields.FIELD_INITIATORNAME, session.getPrincipal().getUserIdentifier());
                fields.putValue(InitiatorFields.FIELD_INITIATORID, session.getPrincipal().getGuid());
            }
        }
    }

    /**
     * Gets the NIDP session for the current request.
     *
     * @param request  the HTTP servlet request.
     * @param response the HTTP servlet response.
     * @param handler  the request handler.
     * @return the NIDP session; <code>null</code> if none could be resolved.
     * @throws CoreException
     */
    public NIDPSession resolveSession(HttpServletRequest request, HttpServletResponse response, BaseHandler handler)
            throws CoreException
    {
        NIDPSession session = null;
        // the session is resolved from the cluster cookie, else by the handler of the request
        if (this.getConfigurationManager().isClusterCookieEnabled())
        {
            session = ClusterCookieContext.resolveSession(this, request);
        }
        if (session == null && handler != null)
        {
            try
            {
                session = handler.resolveSession(request);
            }
            catch (CoreException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new CoreException("Error resolving the session of the request.", e);
            }
        }

        updateSessionData(session);
        return session;
    }

    /**
     * Attempt to authorize the request so that the caller can proceed
     * with other processing.
     * <p>
     * If an authenticated session exists, it is checked for the required roles. Otherwise,
     * a login is attempted with the requested or the default token contract.
     *
     * @param realm         realm parameter, null or a URI
     * @param requiredRoles roles of which the session needs at least one
     * @return a non-null collection of roles associated with the session; an exception (unauthorized or forbidden) is thrown if no
     *         match is found
     * @throws CoreRequestException if a problem occurred processing the request
     */
    public Collection<? extends OSPRole> authorize(String realm, Collection<? extends OSPRole> requiredRoles)
            throws CoreRequestException
    {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        // This handler exists only so resolveSession has a BaseHandler. Its endpoint data and
        // processing do nothing.
        BaseHandler handler = new BaseHandler("temp", this)
        {
            @Override
            public EndpointData getEndpointData()
                    throws CoreRequestException
            {
                return NULL_ENDPOINT;
            }

            @Override
            public boolean processRequest()
                    throws Exception
            {
                //this method does not do anything, it is just here to satisfy the abstract method requirements.
                return false;
            }
        };

        NIDPSession session;

        if (!StringUtil.isDefined(realm))
        {
            // realm can only be null or a URI at this time
            realm = new GenericURI(request.getRequestURI()).getRawPath();
        }

        // The service's atom table is pushed for the duration of the lookup, so session strings
        // decode with these atoms.
        try (OSPRequestContext.AtomizedStringsState atomizedState = ctx.pushAtomizedStrings(getAtomizedStrings()))
        {
            session = resolveSession(request, response, handler);
        }
        catch (CoreRequestException e)
        {
            throw e;
        }
        catch (CoreException e)
        {
            throw new CoreRequestException(e);
        }

        // should we pay attention to the session?
        if (session != null && session.isAuthenticated() && hasRequiredRoles(session, requiredRoles))
        {
            // The session is committed only when the current request belongs to another tenant or
            // service, or to no service at all.
            if (!ctx.serviceExists()
                    || !StringUtil.areReferencesEqual(ctx.getTenantId(), getTenant().getId())
                    || !StringUtil.areReferencesEqual(ctx.getServiceId(), getId()))
            {
                // ping session for usage maintenance and cross-service protocol cleanup constraints
                AuthenticationServiceRequestHandler.commitSession(this, session, getSecurityProperties(),
                        Boolean.valueOf(OSPRequestContext.getThreadLocal().getParameter("bgr")));
            }
            return session.getOSPRoles();
        }
        else if (session != null)
        {
            // try to log in
            String authCardId = CommonHandler.getCardOrContractId();
            // With no card or contract in the request, the default TOKEN contract is used. If none
            // is configured, the fixed contract URI is used instead.
            if (!StringUtil.isDefined(authCardId))
            {
                AuthenticationContract contract = null;
                String idTokenContractId = getConfigurationManager().getConfiguration().getAuthentication()
                        .getDefaultContractRefId(AuthClassType.TOKEN);
                if (StringUtil.isDefined(idTokenContractId))
                {
                    contract = getConfigurationManager().getAuthManager().getContractById(idTokenContractId);
                }
                else
                {
                    contract = getConfigurationManager().getAuthManager()
                            .getContractByURI("urn:uiid:b1f60b0f-fef1-4072-9b97-a4ca6440d835");
                }
                if (null != contract)
                {
                    authCardId = contract.getCard().getId();
                }
            }

            if (StringUtil.isDefined(authCardId))
            {
                Properties securityPolicy = PropertiesUtil.copy(getSecurityProperties());
                securityPolicy.setProperty("Realm", realm);

                // A login is tried only when a card ID was found. The copied security policy
                // carrying the realm is not passed to the login profile.
                LoginProfile profile = new LoginProfile(this, session, authCardId);

                // Try to advance the authentication one step from where it was.
                try
                {
                    profile.login();
                }
                catch (Exception e)
                {
                    throw new CoreRequestException(e);
                }
            }
        }

        // This is checked again because the login attempt above may have authenticated the
        // session.
        if (session != null && session.isAuthenticated())
        {
            if (hasRequiredRoles(session, requiredRoles))
            {
                updateSessionData(session);
                return session.getOSPRoles();
            }
            else
            {
                // correct an identity, but not the correct roles required
                throw new OSPForbiddenException("Insufficient permission.");
            }
        }

        // not authenticated: add the challenges unless one has already been set
        Collection authHeaders;
        // A challenge that is already on the response is kept. Otherwise both Basic and Bearer
        // challenges for the realm are sent.
        if (response.containsHeader("WWW-Authenticate"))
        {
            authHeaders = Collections.emptyList();
        }
        else
        {
            authHeaders = new DeuceSet<>(HttpUtil.getBasicChallenge(realm), HttpUtil.getBearerChallenge(realm));
        }
        throw new OSPUnauthorizedException("Unauthorized", authHeaders);
    }

    // ////////////////////////////////////////////////////////////

    /**
     * Show the error page for a fault.
     *
     * @param responder the UI responder
     * @param problem   the NCAC problem
     */
    public void errorPage(UIResponder responder, NcacFault problem)
    {
        PageToShow pts = new PageToShow("err");
        if (StringUtil.isDefined(problem.getReason()))
        {
            pts.addAttribute("usermessage", problem.getReason());
        }
        pts.addAttribute("service", this);
        responder.setPageToShow(pts);
    }

    /**
     * Check if a specified session has one of a collection of required roles.
     *
     * @param session       NIDP session
     * @param requiredRoles roles to be checked
     * @return true if user has (at least) on of the roles in the session
     */
    private boolean hasRequiredRoles(NIDPSession session, Collection<? extends OSPRole> requiredRoles)
    {
        // An empty role collection, or the single ANY_ROLE, counts as satisfied. Otherwise the
        // session needs at least one of the roles.
        return CollectionUtil.isEmpty(requiredRoles) || (requiredRoles.size() == 1
                && OSPConstants.ANY_ROLE.equals(CollectionUtil.getFirst(requiredRoles)))
                || session.hasOneRole(requiredRoles);
    }

    @Override
    public boolean isRequestFor(String uri)
    {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        if (StringUtil.isDefined(uri) && ctx != null)
        {
            GenericURI targetUri = new GenericURI(uri);
            GenericURI ourUri = new GenericURI(ctx.getRequestInterfaceBaseUrl(1595)
                    .toString());
            // Scheme and host are compared case-sensitively here, unlike the case-insensitive
            // match in isInterTenantTarget.
            if (StringUtil.areReferencesEqual(targetUri.getScheme(), ourUri.getScheme())
                    && StringUtil.areReferencesEqual(targetUri.getHost(), ourUri.getHost())
                    && targetUri.getPort() == ourUri.getPort())
            {
                List<String> ourPath = ourUri.getPathComponents();
                List<String> theirPath = targetUri.getPathComponents();
                // The target must begin with every path component of this service's base URL. A
                // shorter path never matches.
                if (theirPath.size() >= ourPath.size())
                {
                    return CollectionUtil.equals(ourPath, theirPath.subList(0, ourPath.size()));
                }
            }
        }
        return false;
    }
}
