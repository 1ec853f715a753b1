package internal.osp.oidp.service.configuration;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpDomain;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.security.nist.AuthenticatorAssuranceLevel;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.HasValidationOptions;
import internal.osp.framework.configuration.schema.base.CFGOExternalFile;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOResourceString;
import internal.osp.framework.configuration.schema.base.CFGOResourceStringSet;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.framework.resources.ResourceDescManager;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.aa.configuration.CFGNaafSelectPrincipal;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGIDPAuthentication;
import internal.osp.oidp.configuration.auth.CFGPasswordAuthentication;
import internal.osp.oidp.configuration.auth.CFGSelectPrincipal;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.instance.CFGInstanceStore;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.validation.AuthValidationMessages;
import internal.osp.oidp.configuration.xml.schema.CFGAssertionAttributeMap;
import internal.osp.oidp.configuration.xml.schema.CFGAssertionAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCards;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractGroup;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractGroupEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.configuration.xml.schema.CFGCluster;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.CFGExternalHandler;
import internal.osp.oidp.configuration.xml.schema.CFGLogout;
import internal.osp.oidp.configuration.xml.schema.CFGPublicPage;
import internal.osp.oidp.configuration.xml.schema.CFGRedirectUrl;
import internal.osp.oidp.configuration.xml.schema.CFGSecurity;
import internal.osp.oidp.configuration.xml.schema.CFGSession;
import internal.osp.oidp.configuration.xml.schema.CFGTargetWhitelist;
import internal.osp.oidp.configuration.xml.schema.CFGThrottleByLdapLoad;
import internal.osp.oidp.configuration.xml.schema.CFGUserInterface;
import internal.osp.oidp.configuration.xml.schema.CFGUserLookup;
import internal.osp.oidp.configuration.xml.schema.ui.CFGOriginWhitelist;
import internal.osp.oidp.configuration.xml.schema.ui.WhitelistConfigMode;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.UriWhitelist;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.IAttributeSink;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.IAttributeStore;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.cache.Cache;
import internal.osp.oidp.service.cache.CacheReaper;
import internal.osp.oidp.service.configuration.auto.AutoInterTenantContract;
import internal.osp.oidp.service.configuration.auto.AutoOAuth2ClientAuthSource;
import internal.osp.oidp.service.configuration.auto.AutoOAuth2ROGrantContract;
import internal.osp.oidp.service.configuration.auto.AutoTokenContract;
import internal.osp.oidp.service.configuration.auto.PublicPageFactory;
import internal.osp.oidp.service.listeners.ListenerManager;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.monitoring.SystemEventConstants;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.TemporaryPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.OIDPResourceManager;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.servlets.handler.external.CFGDummyExternalDescriptor;
import internal.osp.oidp.service.servlets.handler.external.ExternalHandlerDescriptor;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.DataSourceManager;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.wsfed.WSFedProtocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Class ConfigurationManager handles loading, monitoring, and access of
 * all OIDP service configuration information.
 */
public class ConfigurationManager implements ReferenceResolver, HasBuildString
{
  /** Some configuration elements need automatic configuration. */
  private static final Collection<? extends AutoConfItem> AUTO_CONF_ITEMS =
      CollectionUtil.finalCollection( new AutoConfItem[] {
          new AutoTokenContract(),
          new AutoOAuth2ClientAuthSource(),
          new AutoOAuth2ROGrantContract() } );

  /**
   * The name prefix we use for temporary principals.
   */
  private static final String TEMPORARY_GUID_PREFIX = "TempNidp:";

  /** Temporary Principal GUID instance index. */
  private final AtomicInteger m_tempPrincipalIdCount = new AtomicInteger( 0 );

  /** Debug mode. */
  private boolean m_debug;

  /** OIDP service security properties. */
  private final Properties m_securityProperties;

  /** The OIDP service. */
  private final NIDPAuthenticationService m_service;

  /** The NIDP logging service. */
  private final NIDPLogging m_logger;

  /** In-memory caches used for session data and other transient runtime state. */
  private final Cache m_cache;

  /** Periodic cleanup job for caches. */
  private ScheduledFuture<?> m_cacheReaper;

  /** Remembers authorities from the prior configuration upon refresh. */
  private Collection<IAuthenticationSource> m_formerAuthorities;

  /** Number of federatable providers. */
  private int m_federatableProviders = 0;

  /** Maps UID to the corresponding contract executable. */
  private final Map<String, ContractExecutable> m_contractExecutables =
      new HashMap<String, ContractExecutable>();

  /** Collection of authentication contracts. */
  private final Collection<AuthenticationContract> m_authContracts =
      new ArrayList<AuthenticationContract>();

  /** Monitors all active data sources. */
  private DataSourceManager m_dataSourceManager;

  /** Collection of all configured attribute stores. */
  private final Collection<IAttributeStore> m_attributeStores =
      new ArrayList<IAttributeStore>();

  /** Identifiers of attribute stores not intended as attribute sources (non-authority). */
  private final Collection<String> m_unmanagedSources = new HashSet<String>();

  /** Collection of all configured attribute sources. */
  private final Collection<IAttributeSource> m_attributeSources =
      new ArrayList<IAttributeSource>();

  /** Collection of all configured attribute sinks. */
  private final Collection<IAttributeSink> m_attributeSinks =
      new ArrayList<IAttributeSink>();

  /** Collection of all configured instance data stores. */
  private final Collection<InstanceDataStore> m_instanceStores =
      new ArrayList<InstanceDataStore>();

  /** Collection of all configured authentication sources. */
  private final Collection<IAuthenticationSource> m_authSources =
      new ArrayList<IAuthenticationSource>();

  /** Read/write lock for attribute maps. */
  private final ReadWriteLock m_attrMapsLock = new ReadWriteLock();

  /** Maps attribute map UID to the corresponding assertion attribute map. */
  private final Map<String, AssertionAttributeMap> m_attrMaps =
      new HashMap<String, AssertionAttributeMap>();

  /** The mapping of protocol UID to the default image set UID for that application. */
  private final Map<String, String> m_protocolIdToDefaultImageSetId =
      new HashMap<String, String>();

  /** The default image set for use by application mark servers. */
  private String m_defaultAppMarkImageSetId;

  private IAuthenticationSource m_defaultUserAuthority;

  /** The overall authentication manager. */
  private AuthenticationManager m_authManager;

  /** The overall attribute manager. */
  private AttributeManager m_attrManager;

  /** Maps protocol UID to the corresponding protocol descriptor. */
  private final Map<String, ProtocolDescriptor<? extends CFGProtocol>>
      m_protocolDescriptors =
          new HashMap<>();

  /** Maps handler UID to the corresponding external handler descriptor. */
  @Deprecated
  private final Map<String, ExternalHandlerDescriptor> m_externalHandlers =
      new HashMap<String, ExternalHandlerDescriptor>();

  /** Entry point for notification listeners. */
  @Deprecated
  private ListenerManager m_listenerManager;

  /** The static/runtime configuration for the enclosing authentication service. */
  private CFGAuthenticationService m_configuration;

  /** Determines if we should look for the cluster coookie in requests. */
  private boolean m_clusterCookieEnabled;

  /** Controls legacy cookie settings. */
  private boolean m_useLegacyCookie;

  /** The last-in-use target whitelist. */
  private UriWhitelist m_uriWhitelist;

  /** Guards the origin whitelist. */
  private final ReadWriteLock m_originWhitelistLock = new ReadWriteLock();

  /**
   * The origin whitelist from all sources combined.
   * Maps from origin to the number of sources. The source count enables
   * smarter whitelist refresh for single origins.
   */
  private Map<Origin, Integer> m_originWhitelist;

  /**
   * The origins whitelisted via manual configuration. These are kept in the
   * whitelist when their last automatic source is removed.
   */
  private Collection<? extends Origin> m_manualWhitelistedOrigins;

  /**
   * Construct a new ConfigurationManager.
   *
   * @param   service               The enclosing OIDP authentication service.
   *
   * @param   securityProperties    The OIDP service security configuration properties.
   */
  public ConfigurationManager( NIDPAuthenticationService service, Properties securityProperties )
  {
    m_service = service;
    m_logger = service.getLogging();
    // A null properties argument is replaced by an empty set so later lookups and constructor
    // arguments never see null.
    m_securityProperties = null != securityProperties ? securityProperties : new Properties();
    // The cache is built here rather than in initialize so close() always has a cache to close,
    // even if initialize never ran or failed.
    m_cache = new Cache( getService() );
  }

  /**
   * Getter for the OIDP service security properties.
   *
   * @return  The OIDP service security properties.
   */
  protected Properties getSecurityProperties()
  {
    return m_securityProperties;
  }

  /**
   * Register a system event for a validation message.
   *
   * @param msg The ValidationMessage for which to report an event.
   */
  protected void reportMonitoredSystemEvent( ValidationMessage msg )
  {
    MonitoredEvent.SystemEventLevel level;

    // ERROR maps to a functional loss, WARNING to a warning, and every other level, including
    // informational messages, to an information event.
    switch( msg.getLevel() )
    {
      case ERROR:
        level = MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS;
        break;

      case WARNING:
        level = MonitoredEvent.SystemEventLevel.WARNING;
        break;

      default:
        level = MonitoredEvent.SystemEventLevel.INFORMATION;
        break;
    }

    // Build monitored event description and parameters
    MonitoredEventParameters params = null;
    String protocolId = AuthValidationMessages.getProtocolId( msg );
    String entityId = AuthValidationMessages.getEntityId( msg );
    XMLBase entityConfig = AuthValidationMessages.getEntityConfig( msg );

    // Protocol-specific parameters are only built when the message carries the entity
    // configuration; otherwise the generic description below is used.
    if ( entityConfig != null )
    {
      if ( OAuth2Protocol.getProtocolId().equals( protocolId ) )
      {
        // Get the OAuth2 client protocol properties
        params = OAuth2Protocol.getMonitoredEventParameters(
            entityConfig, msg.toString() );
      }
      else if ( SAML2Protocol.getProtocolId().equals( protocolId ) ||
          SAMLProtocol.getProtocolId().equals( protocolId ) ||
          WSFedProtocol.getProtocolId().equals( protocolId ) )
      {
        // Get the trusted provider protocol properties
        params = TrustedProviderProtocol.getMonitoredEventParameters(
            entityConfig, protocolId, msg.toString() );
      }
    }

    // Falls back to a plain description when there is no entity configuration or the protocol is
    // not OAuth2, SAML, SAML2 or WS-Fed.
    if ( params == null )
    {
      params = new MonitoredEventParameters();
      params.addDescription( msg.toString() );
    }

    // Defined components for the protocol ID and entity ID will help aggregate monitored events
    Collection<String> components = null;

    if ( StringUtil.isDefined( protocolId ) )
    {
      // Sized for two because at most the protocol ID and the entity ID are added.
      components = new ArrayList<String>( 2 );
      components.add( protocolId );
    }

    if ( StringUtil.isDefined( entityId ) )
    {
      if ( components == null )
      {
        // A singleton list is enough when only the entity ID is defined; it is never added to
        // afterwards, because the protocol branch above did not run.
        components = Collections.singleton( entityId );
      }
      else
      {
        components.add( entityId );
      }
    }

    // Report the problem as a monitored system event
    MonitorSystemEvents.getInstance().add(
        SystemEventConstants.buildServiceComponentString(
            getService().getTenant().getId(), getService().getId(),
            components == null ? null :
                components.toArray( new String[components.size()] ) ),
        level, "oidp.config.validation", params );
  }

  /**
   * Loads the configuration.
   *
   * @param   configuration         The static, validated configuration for the OIDP service.
   *
   * @param   oidpBaseDirectory     The base directory for OIDP configuration files.
   *
   * @throws  Exception             Problem loading configuration.
   */
  public void initialize( CFGAuthenticationService configuration, File oidpBaseDirectory  )
      throws Exception
  {
    // The configuration is stored first because nearly every later step reads it through
    // getConfiguration().
    m_configuration = configuration;

    if ( getLogger().isLoggableConfig() )
    {
      try ( LogMessageBuilder builder =
          new LogMessageBuilder( Level.CONFIG, getLogger() ) )
      {
        StringUtil.labelTerse( builder, "Service configuration", 0 );
        StringUtil.toStringTerse( builder, getConfiguration(), 1 );
      }
    }

    // The authentication manager must exist before contracts and defaults are loaded, and before
    // validation, which may resolve references through it.
    m_authManager = new AuthenticationManager( getService() );
    // Default image sets are detected from the pool before any image sets for this service are
    // added by loadImagePool.
    initDefaultImageSets();

    // Remove any validation-based monitored events of this type so we can provide a clean slate as an initial state
    MonitorSystemEvents.getInstance().removeAllEventsOfType(
        getService().getComponentId(), "oidp.config.validation" );

    try ( AuthValidationMessages messages = new AuthValidationMessages() )
    {
      // Both flags are read once so counting and the fail decision below use the same values as
      // the messages object.
      final boolean mitigate = isMitigateValidationErrors();
      final boolean ignoreInvalidProtocol = isIgnoreInvalidEntities();

      messages.setMitigateErrors( mitigate );
      messages.setIgnoreInvalidProtocolEntities( ignoreInvalidProtocol );

      // Validation runs twice: first on the configuration alone, then with this manager as the
      // resolver so cross references can be checked.
      getConfiguration().validate( messages );
      getConfiguration().validate( this, messages );

      // Need to validate any custom icon references to authorization policies
      loadResourceStringPool();
      validateCustomIcons( messages );

      if ( !messages.isEmpty() )
      {
        // Errors are split by whether they carry a protocol ID, because protocol-entity errors and
        // other errors are tolerated by different settings.
        int errorsProtocol = 0;
        int errorsOther = 0;

        for ( ValidationMessage message : messages.getSortedMessages() )
        {
          // All validation messages will generate monitored events, regardless of log-level
          reportMonitoredSystemEvent( message );

          if ( message.isError() )
          {
            if ( AuthValidationMessages.getProtocolId( message ) != null )
            {
              errorsProtocol++;
            }
            else
            {
              errorsOther++;
            }
          }
        }

        boolean failOnErrors = false;

        // Startup fails if protocol errors exist and invalid entities are not ignored, or if other
        // errors exist and mitigation is off.
        if ( errorsProtocol > 0 && !ignoreInvalidProtocol )
        {
          failOnErrors = true;
        }
        else if ( errorsOther > 0 && !mitigate )
        {
          failOnErrors = true;
        }

        if ( failOnErrors )
        {
          throw new ValidationException(
              getConfiguration().getValidationName() +
              " configuration validation resulted in fatal errors:", messages );
        }
        else
        {
          // When errors or warnings were tolerated the log level stays WARNING; only messages with
          // neither drop to CONFIG.
          Level level = Level.WARNING;
          String err = "the following messages";

          if ( messages.anyErrors() )
          {
            level = Level.WARNING;
            err = "one or more errors";
          }
          else if ( messages.anyWarnings() )
          {
            err = "one or more warnings";
          }
          else
          {
            level = Level.CONFIG;
          }

          try ( LogMessageBuilder builder =
              new LogMessageBuilder( level, getLogger() ) )
          {
            StringUtil.labelTerse( builder,
                "Validation of authentication service configuration resulted in " + err, 0 );
            builder.append( StringUtil.getIndent( 2 ) );
            StringUtil.appendWithIndent( builder, messages.toString(), 2 );
          }
        }
      }
    }

    // Debug mode falls back to the tenant debug mode
    m_debug = OSPContext.getDebugSetting( new DeuceSet( getConfiguration(),
        new HasDebugSetting()
        {
          // The anonymous setting supplies the tenant debug mode as the fallback when the service
          // configuration leaves debug unset.
          @Override
          public TernaryValue getDebug()
          {
            return getService().getTenant().isDebugMode() ?
                TernaryValue.TRUE : TernaryValue.FALSE;
          }
        } ) );

    // Perform any automatic configuration.
    Collection<AutoConfItem> autoConfItems =
        new ArrayList<>( AUTO_CONF_ITEMS.size() );

    // Items are chosen first and configured afterwards, so each wantAutoConfigure check sees the
    // configuration before any item has changed it.
    for ( AutoConfItem autoConfItem : AUTO_CONF_ITEMS )
    {
      if ( autoConfItem.wantAutoConfigure( getConfiguration() ) )
      {
        autoConfItems.add( autoConfItem );
      }
    }

    if ( !autoConfItems.isEmpty() )
    {
      for ( AutoConfItem autoConfItem : autoConfItems )
      {
        autoConfItem.autoConfigure( getConfiguration(), getService().getLogging() );
      }
    }

    // The inter-tenant contract is only considered when the tenant lists other tenants to
    // authenticate against.
    if ( !CollectionUtil.isEmpty( getService().getTenant().getOtherAuthTenantIds() ) )
    {
      AutoConfItem autoConfItem = new AutoInterTenantContract();

      if ( autoConfItem.wantAutoConfigure( getConfiguration() ) )
      {
        autoConfItem.autoConfigure( getConfiguration(), getService().getLogging() );
      }
    }

    // The order of these steps matters: stores and sources must exist before contracts, which
    // reference authentication sources; contracts before defaults; and protocols before both
    // whitelists, which read protocol endpoints.
    loadCluster();
    loadImagePool();
    persistExternalFiles();

    m_attrManager = new AttributeManager( getService() );
    loadStores();
    loadAuthContracts();
    setDefaultContracts();
    loadAttrMaps();

    // The attribute manager is given only managed sources and sinks; stores added as non-sources
    // are left out.
    getAttributeManager().init( getAttrSources( false ), getAttrSinks( false ) );

    m_listenerManager = new ListenerManager(
        getConfiguration().getListeners(), getTenantClassLoader() );

    configProtocols();
    initializeTargetWhitelist();
    initializeOriginWhitelist();
    loadExternalHandlers();
    // Cards are finalized only after protocols and external handlers are in place.
    getAuthManager().finalizeCards();

    if ( getLogger().isLoggableConfig() )
    {
      try ( LogMessageBuilder builder =
          new LogMessageBuilder( Level.CONFIG, getLogger() ) )
      {
        StringUtil.toStringTerse( builder, this, 0 );
      }
    }

    // Init and kickoff in-memory caches reaper
    long sessionInactivity = getSessionInactivityTimeout();
    // The reaper interval is half the inactivity timeout, clamped to between 2 and 10 minutes. For
    // example, a 30-minute timeout (1,800,000 ms) gives 900,000 ms, which is clamped to 600,000
    // ms.
    long interval = sessionInactivity / 2;

    if ( interval < 120000L )
    {
      interval = 120000L;
    }
    else if ( interval > 600000L )
    {
      interval = 600000L;
    }

    // The full inactivity timeout, not the interval, is handed to the reaper for expiry decisions.
    m_cacheReaper = CommonThreadPool.getExecutor().scheduleWithFixedDelay(
        new CacheReaper( getService(), getCache(), sessionInactivity ),
        interval, interval, TimeUnit.MILLISECONDS );
  }

  /**
   * Close all resources held by this manager.
   */
  public void close()
  {
    // getCache() is never null after construction; the check only guards subclasses that override
    // it.
    if ( getCache() != null )
    {
      getCache().close();
    }
  }

  /**
   * Since tag translations can reference authorization policies, verify that
   * custom UI icon policy references resolve. Errors are added to the
   * specified messages.
   */
  protected void validateCustomIcons( ValidationMessages messages )
  {
    OIDPResourceManager resources = getService().getOIDPResourceManager();
    ResDesc endUserRes = resources.getEndUserResDesc();
    String prefix = endUserRes.getTagPrefix() + ".";
    // Icon tags come in groups of ten keys starting at 70000. Offset 0 is the icon itself and
    // offset 6 is its policy, so the first group uses keys 70000 and 70006, then 70010 and 70016.
    int ismindex = 70000;

    while ( true )
    {
      boolean custom = false;
      // Adding zero keeps the icon key parallel with the policy key at offset 6 below.
      String iconKey = prefix + ( ismindex + 0 );

      // The iteration order of locale names is case-insensitive
      Collection<String> localeNames = new TreeSet<>( StringUtil.CASE_IGNORE_COMPARATOR );
      localeNames.addAll( ResourceDescManager.getDefaultLocaleNames() );
      localeNames.addAll( resources.getCustomResourceFileLocales() );

      for ( String localeName : localeNames )
      {
        // Locale names are sorted case-insensitively, so the order of locales and the order of the
        // errors they add is repeatable.
        Locale locale = new Locale( localeName );

        if ( ResourceManager.getInstance().existsString(
            endUserRes, iconKey, locale, new String[] { null } ) )
        {
          custom = true;

          // Get the icon policy to validate
          String policyKey = prefix + ( ismindex + 6 );

          if ( ResourceManager.getInstance().existsString(
              endUserRes, policyKey, locale, new String[] { null } ) )
          {
            // Verify referenced policy exists
            String policy = ResourceManager.getInstance().getString( endUserRes,
                policyKey, locale );

            // Every locale whose policy cannot be resolved adds its own error, so one bad policy
            // may be reported once per locale.
            if ( getAuthPolicy( policy ) == null )
            {
              try ( ValidationMessages ms = messages.pushContext(
                  new HasValidation()
                  {
                    // The icon key is captured so the validation context names the resource key
                    // that failed.
                    private final String m_resourceId = iconKey;

                    @Override
                    public void validate( ValidationMessages messages )
                    {
                      // No implementation needed
                    }

                    @Override
                    public String getValidationName()
                    {
                      return m_resourceId;
                    }

                    @Override
                    public Collection<ValidationItem> getValidationItems(
                        Collection<ValidationItem> items )
                    {
                      return items;
                    }
                  } ) )
              {
                ms.addError( "UI Icon reference to authorization policy '" +
                    policy + "' cannot be resolved." );
              }
            }
          }
        }
      }

      // The scan stops at the first group whose icon key is defined in no locale, so any gap in
      // the numbering ends the scan.
      if ( !custom )
      {
        return;
      }
      else
      {
        ismindex += 10;
      }
    }
  }

  /**
   * Truth check for mitigation of validation exceptions.
   *
   * @return  boolean indicating if we 'turn off' exceptions due to config (true) or not (false).
   */
  public boolean isMitigateValidationErrors()
  {
    return getConfiguration().isMitigateValidationErrors( new HasValidationOptions[] {
        getService().getTenant().getTenantConfiguration(),
        OSPContext.getOSPContext().getConfig() } );
  }

  /**
   * Truth check for ignoring invalid protocol entities (e.g. SPs). If set then we will ignore
   * errors from all protocol entities and allow the service to start (this does not apply
   * to errors at the top level authentication service configuration).
   *
   * @return  boolean indicating if we should mitigate errors in entity configuration.
   */
  public boolean isIgnoreInvalidEntities()
  {
    // An explicit protocols setting wins; otherwise the general mitigation setting decides.
    if ( getConfiguration().getAuthentication().getProtocols().isIgnoreInvalidEntitiesSet() )
    {
      return getConfiguration().getAuthentication().getProtocols().isIgnoreInvalidEntities();
    }

    return isMitigateValidationErrors();
  }

  /**
   * Retrieve the debug mode flag.
   *
   * @return  Returns if we are in debug mode or not.
   */
  public boolean isDebug()
  {
    return m_debug;
  }

  /**
   * Getter for the authentication manager.
   *
   * @return  The authentication manager.
   */
  public AuthenticationManager getAuthManager()
  {
    return m_authManager;
  }

  /**
   * Accessor for the attribute manager.
   *
   * @return  The attribute manager.
   */
  public AttributeManager getAttributeManager()
  {
    return m_attrManager;
  }

  /**
   * Access the enclosing OIDP service.
   *
   * @return  The OIDP service.
   */
  public NIDPAuthenticationService getService()
  {
    return m_service;
  }

  /**
   * Provides access to the NIDP logger.
   *
   * @return The NIDP logger.
   */
  protected NIDPLogging getLogger()
  {
    return m_logger;
  }

  /**
   * Access the data source manager. Monitors all active data sources.
   *
   * @return  The data source manager.
   */
  public DataSourceManager getDataSourceManager()
  {
    return m_dataSourceManager;
  }

  /**
   * Access the collection of attribute stores.
   *
   * @return  Returns the attribute stores.
   */
  public Collection<? extends IAttributeStore> getAttrStores()
  {
    return Collections.unmodifiableCollection( m_attributeStores );
  }

  /**
   * Lookup an attribute store by its configuration identifier.
   *
   * @param   id                The identifier, as specified in the static configuration.
   *
   * @return  Returns the attribute store source with a corresponding ID. Null if one is
   *          not found.
   */
  public IAttributeStore getAttrStore( String id )
  {
    IAttributeStore store = null;

    for ( IAttributeStore storeLoop : getAttrStores() )
    {
      // The match is exact and case-sensitive; a null id matches nothing because getId() is the
      // receiver.
      if ( storeLoop.getId().equals( id ) )
      {
        store = storeLoop;
        break;
      }
    }

    return store;
  }

  /**
   * Construct and add a runtime configuration attribute store.
   *
   * @param   config            The configuration element.
   *
   * @param   intendedAsSource  Flag indicating if this item is intended as an
   *                            attribute source.
   *
   * @return  The newly-added store.
   *
   * @throws  CoreInitializationException   The specified identifier already exists.
   */
  public IAttributeStore addAttrStore( CFGAttrStore config, boolean intendedAsSource )
      throws CoreInitializationException
  {
    // Duplicate identifiers are rejected before any class is loaded.
    if ( getAttrStore( config.getId() ) != null )
    {
      throw new CoreInitializationException(
        "Failed to add attribute store because identifier already exists: " +
        config.getId() );
    }

    try
    {
      // The store class is loaded through the same reflective path as stores loaded from
      // configuration.
      IAttributeStore store = new AttributeStoreLoader(
          isMitigateValidationErrors() ).getInstanceLoader().newInstance( config );

      // The store is added before it is marked unmanaged, so it is always visible in
      // getAttrStores().
      m_attributeStores.add( store );

      // Stores not intended as attribute sources are excluded from the
      // managed attribute sources and sinks.
      if ( !intendedAsSource )
        m_unmanagedSources.add( store.getId() );

      return store;
    }
    catch ( Exception ex )
    {
      throw new CoreInitializationException( "Error initializing attribute store", ex );
    }
  }

  /**
   * Access the merged collection of attribute sources. This may the same as
   * {@link #getAttrStores()}.
   *
   * @param   includeUnmanaged  True to include unmanaged attribute stores.
   *
   * @return  Returns the attribute sources.
   */
  public Collection<? extends IAttributeSource> getAttrSources( boolean includeUnmanaged )
  {
    // With no stores a read-only view of the plain sources is returned; otherwise a fresh,
    // modifiable list is returned on every call.
    if ( !getAttrStores().isEmpty() )
    {
      // Merge stores with regular sources
      Collection<IAttributeSource> merged =
          new ArrayList<IAttributeSource>(
              m_attributeSources.size() + getAttrStores().size() );

      // Add only those that are intended as sources of attributes
      for ( IAttributeSource source : getAttrStores() )
      {
        if ( !includeUnmanaged &&
            m_unmanagedSources.contains( source.getId() ) )
        {
          continue;
        }

        merged.add( source );
      }

      // Stores come first in the merged list, followed by the plain sources.
      merged.addAll( m_attributeSources );
      return merged;
    }

    return Collections.unmodifiableCollection( m_attributeSources );
  }

  /**
   * Access the merged collection of attribute sinks. This may the same as
   * {@link #getAttrStores()}.
   *
   * @param   includeUnmanaged  True to include all attribute sinks.
   *
   * @return  Returns the attribute sinks.
   */
  public Collection<? extends IAttributeSink> getAttrSinks( boolean includeUnmanaged )
  {
    // This follows the same rules as getAttrSources: stores first, unmanaged stores skipped unless
    // requested, and a fresh list when any store exists.
    if ( !getAttrStores().isEmpty() )
    {
      // Merge stores with regular sinks
      Collection<IAttributeSink> merged =
          new ArrayList<IAttributeSink>(
              m_attributeSinks.size() + getAttrStores().size() );

      // Add only those that are intended as sinks of attributes
      for ( IAttributeSink source : getAttrStores() )
      {
        if ( !includeUnmanaged &&
            m_unmanagedSources.contains( source.getId() ) )
        {
          continue;
        }

        merged.add( source );
      }

      merged.addAll( m_attributeSinks );
      return merged;
    }

    return Collections.unmodifiableCollection( m_attributeSinks );
  }

  /**
   * Access the collection of instance data stores.
   *
   * @return  Returns the instance stores.
   */
  public Collection<? extends InstanceDataStore> getInstanceStores()
  {
    return Collections.unmodifiableCollection( m_instanceStores );
  }

  /**
   * Lookup an instance store by its configuration identifier.
   *
   * @param   id                The identifier, as specified in the static configuration.
   *
   * @return  Returns the instance store with a corresponding ID. Null if one is not found.
   */
  public InstanceDataStore getInstanceStore( String id )
  {
    InstanceDataStore store = null;

    for ( InstanceDataStore storeLoop : getInstanceStores() )
    {
      if ( storeLoop.getId().equals( id ) )
      {
        store = storeLoop;
        break;
      }
    }

    return store;
  }

  /**
   * Construct and add a runtime configuration instance store.
   *
   * @param   config                The configuration element.
   *
   * @return  The instance store element.
   *
   * @throws  CoreInitializationException   Error configuring the store or the
   *                                        specified identifier already exists.
   */
  public InstanceDataStore addInstanceStore( CFGInstanceStore config )
      throws CoreInitializationException
  {
    if ( getInstanceStore( config.getId() ) != null )
    {
      throw new CoreInitializationException(
        "Failed to add instance data store because identifier already exists: " +
        config.getId() );
    }

    try
    {
      // Loading failures are wrapped, so callers always see a CoreInitializationException.
      InstanceDataStore store = new InstanceStoreLoader( isMitigateValidationErrors() ).getInstanceLoader().
          newInstance( config );

      m_instanceStores.add( store );
      return store;
    }
    catch ( Exception ex )
    {
      // Wrap appropriately
      throw new CoreInitializationException( "Error initializing instance store", ex );
    }
  }

  /**
   * Access the cache for mappings and other key artifacts.
   *
   * @return  The cache for mappings and other key artifacts.
   */
  public Cache getCache()
  {
    return m_cache;
  }

  /**
   * Query if we are to use a cluster cookie for session persistence.
   *
   * @return  boolean indicating if we want to use a cluster cookie, or not.
   */
  public boolean isClusterCookieEnabled()
  {
    return m_clusterCookieEnabled;
  }

  /**
   * Query if we want to use a legacy authentication cookie.
   *
   * @return  boolean indicating if we want to use a legacy authentication cookie or not.
   */
  public boolean isUseLegacyCookie()
  {
    return m_useLegacyCookie;
  }

  /**
   * Access the current target whitelist.
   *
   * @return  Returns the last-in-use target whitelist.
   */
  public UriWhitelist getUriWhitelist()
  {
    return m_uriWhitelist;
  }

  /**
   * Determines if the specified origin is whitelisted.
   *
   * @param   origin    The origin to check.
   *
   * @return  Returns true if the origin is valid for use when the origin
   *          whitelist is active.
   */
  public boolean isOriginWhitelisted( Origin origin )
  {
    if ( origin != null )
    {
      // A null whitelist, which means the feature is disabled, reports every origin as not
      // whitelisted.
      try ( ReadWriteLock.LockState state = m_originWhitelistLock.lockForRead() )
      {
        return m_originWhitelist != null ?
            m_originWhitelist.containsKey( origin ) : false;
      }
    }

    return false;
  }

  /**
   * Add the indicated origin to the origin whitelist.
   * Nothing is added if the whitelist is disabled or manually configured.
   *
   * @param origin    The origin to include.
   *
   * @return  Returns true if the valid origin whitelist was
   *          updated as a result of this call.
   */
  public boolean addToOriginWhitelist( Origin origin )
  {
    // In manual mode the list comes from configuration only, so runtime additions are refused and
    // false is returned.
    if ( origin != null &&
        getConfiguration().getOriginWhitelist().isEnabled() &&
        getConfiguration().getOriginWhitelist().getConfigMode() != WhitelistConfigMode.MANUAL )
    {
      try ( ReadWriteLock.LockState state = m_originWhitelistLock.lockForWrite() )
      {
        // The map is created on first use in case it was never initialized or was cleared.
        if ( m_originWhitelist == null )
        {
          m_originWhitelist = new HashMap<>();
        }

        // Increase the source count for this origin
        Integer count = m_originWhitelist.get( origin );

        if ( count == null )
        {
          m_originWhitelist.put( origin, 1 );
        }
        else
        {
          m_originWhitelist.put( origin, count.intValue() + 1 );
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Remove the indicated origin from the origin whitelist.
   * Nothing is removed if the whitelist is disabled or manually configured.
   *
   * @param origin    The origin to remove.
   */
  public void removeFromOriginWhitelist( Origin origin )
  {
    if ( origin != null &&
        getConfiguration().getOriginWhitelist().isEnabled() &&
        getConfiguration().getOriginWhitelist().getConfigMode() != WhitelistConfigMode.MANUAL )
    {
      try ( ReadWriteLock.LockState state = m_originWhitelistLock.lockForWrite() )
      {
        if ( m_originWhitelist != null )
        {
          Integer count = m_originWhitelist.get( origin );

          if ( count != null )
          {
            // The entry is dropped only when its last reference is removed and the origin was not
            // listed manually; a manual origin stays in the map with a count of 1.
            if ( count.intValue() == 1 )
            {
              // Keep manually-added origins around
              if ( m_manualWhitelistedOrigins == null ||
                  !m_manualWhitelistedOrigins.contains( origin ) )
              {
                m_originWhitelist.remove( origin );
              }
            }
            else
            {
              m_originWhitelist.put( origin, count.intValue() - 1 );
            }
          }
        }
      }
    }
  }

  /**
   * Access the authentication service configuration.
   *
   * @return  The authentication service configuration.
   */
  public CFGAuthenticationService getConfiguration()
  {
    return m_configuration;
  }

  /**
   * Access the registered protocol descriptors.
   *
   * @return  Returns the registered protocol descriptors.
   */
  public Map<String, ProtocolDescriptor<? extends CFGProtocol>>
      getProtocolDescriptors()
  {
    return Collections.unmodifiableMap( m_protocolDescriptors );
  }

  /**
   * Lookup a protocol by one of its identifiers.
   *
   * @param   protocolId        The protocol identifier to look up, as registered
   *                            in the descriptor.
   *
   * @return  Returns the corresponding protocol descriptor. Null if no corresponding
   *          protocol descriptor found for the specified protocol identifier.
   */
  public ProtocolDescriptor<? extends CFGProtocol>
      getProtocolDescriptor( String protocolId )
  {
    return m_protocolDescriptors.get( protocolId );
  }

  /**
   * Convenience method to get the "Me" provider for the indicated protocol.
   * This searches across the registered protocol descriptors by their IDs.
   *
   * @param   protocolId            The protocol identifier to look up, as
   *                                registered in the descriptor.
   *
   * @param   supportsGet           True for the identity provider, false for
   *                                the service provider.
   *
   * @param   httpInterface         The HTTP interface to use for constructing
   *                                endpoints.
   *
   * @return  Returns the corresponding protocol descriptor's "Me"
   *          provider. Null if no corresponding protocol descriptor found for
   *          the specified protocol UID.
   */
  public MeProvider getMeProvider( String protocolId, boolean supportsGet,
    CFGOHTTPInterface httpInterface )
  {
    MeProvider provider = null;
    ProtocolDescriptor<?> descriptor = getProtocolDescriptor( protocolId );

    if ( null != descriptor )
    {
      provider = supportsGet ?
        descriptor.getMeIDP( httpInterface ) :
        descriptor.getMeSP( httpInterface );
    }

    return provider;
  }

  /**
   * Reverse-lookup for a protocol ID by its descriptor instance.
   *
   * @param desc    The descriptor instance to lookup.
   *
   * @return  Returns the identifier for a corresponding descriptor. null if
   *          unable to locate the descriptor.
   */
  public String getKeyForProtocolDescriptor( ProtocolDescriptor<?> desc )
  {
    for ( Map.Entry<String, ProtocolDescriptor<? extends CFGProtocol>> entry :
        getProtocolDescriptors().entrySet() )
    {
      // Identity comparison is used, so only the registered instance itself is found, not an equal
      // copy.
      if ( desc == entry.getValue() )
      {
        return entry.getKey();
      }
    }

    return null;
  }

  /**
   * Access the external authentication handler descriptors by handler identifier.
   *
   * @return  Returns the collection of registered external authentication
   *          handler descriptors.
   */
  @Deprecated
  public Map<String, ExternalHandlerDescriptor> getExternalHandlerDescriptors()
  {
    return Collections.unmodifiableMap( m_externalHandlers );
  }

  /**
   * Getter for the collection of authentication (user data) sources.
   *
   * @return  The collection of authentication source objects.
   */
  public Collection<IAuthenticationSource> getAuthSources()
  {
    return Collections.unmodifiableCollection( m_authSources );
  }

  /**
   * Lookup for an authentication source reference by its identifier.
   *
   * @param   id                The authentication source identifier.
   *
   * @return  Returns corresponding authority. Null if the authenication source
   *          is not found.
   */
  public IAuthenticationSource getAuthSource( String id )
  {
    // The literal DEFAULT_AUTHENTICATION_SOURCE always maps to the configured default source,
    // which may be null.
    if ( "DEFAULT_AUTHENTICATION_SOURCE".equals( id ) )
    {
      return getDefaultAuthSource();
    }

    return CollectionUtil.findById( id, getAuthSources() );
  }

  /**
   * Lookup the collection of authentication sources for the indicated
   * identifiers.
   *
   * @param   ids               Identifiers of authentication sources of
   *                            interest. This may be null.
   *
   * @return  Returns collection of identified authentication sources. Null
   *          or empty input returns an empty collection.
   */
  public Collection<IAuthenticationSource> getAuthSources(
    Collection<? extends String> ids )
  {
    if ( CollectionUtil.isEmpty( ids ) )
    {
      return Collections.emptyList();
    }

    Collection<IAuthenticationSource> matches =
        new ArrayList<IAuthenticationSource>( ids.size() );

    for ( String id : ids )
    {
      IAuthenticationSource auth = getAuthSource( id );

      // Unknown identifiers are skipped silently, so the result can be smaller than the input.
      if ( auth != null )
      {
        matches.add( auth );
      }
    }

    return matches;
  }

  /**
   * Lookup the collection of authentication sources for the indicated
   * identifiers.
   *
   * @param   refs              Identifiers of authentication sources of
   *                            interest. This may be null.
   *
   * @param   log               A logging builder, if verbose.
   *
   * @param   nested            Nesting level, if verbose.
   *
   * @return  Returns collection of identified authentication sources. Null
   *          or empty input returns an empty collection.
   */
  protected Collection<? extends AuthenticationSourceReference> getAuthenticationSourceReferences(
    Collection<? extends CFGOReference> refs, LogMessageBuilder log, int nested )
  {
    if ( CollectionUtil.isEmpty( refs ) )
    {
      return Collections.emptyList();
    }

    Collection<AuthenticationSourceReference> matches =
        new ArrayList<AuthenticationSourceReference>( refs.size() );

    for ( CFGOReference ref : refs )
    {
      IAuthenticationSource auth = getAuthSource( ref.getRefId() );

      if ( auth != null )
      {
        // There are special cases here for nested USER_LOOKUP references
        // under source references.
        int userLookupCount = 0;

        // Only undecorated USER_LOOKUP children are counted. With exactly one, it is re-added with
        // the "UserLookup" decorator; with zero or several, the references are left as they are.
        for ( CFGOReference ari : ref.getChildReferences() )
        {
          if ( ari.getType() == ReferenceType.USER_LOOKUP &&
               !StringUtil.isDefined( ari.getDecorator() ) )
          {
            userLookupCount++;
          }
        }

        // A single undecorated user lookup under the reference element
        // is turned into the decorated user lookup reference.
        if ( userLookupCount == 1 )
        {
          // The reference is copied before changing it, so the shared configuration object is not
          // altered.
          ref = new CFGOReference( ref );
          CFGOReference activeUl =
            CollectionUtil.getFirst(
              ref.getChildReferences( ReferenceType.USER_LOOKUP ) );

          if ( ref.removeChildReference( activeUl ) )
          {
            // Add as the decorator reference
            ref.addChildReference( new CFGOReference(
                activeUl.getRefId(), activeUl.getType(), "UserLookup",
                activeUl.getNamespace() ) );
          }
        }

        AuthenticationSourceReference aref =
            new AuthenticationSourceReference( auth, ref.getProperties() );

        matches.add( aref );

        // Identity comparison picks out the default source for the log message.
        if ( getDefaultAuthSource() == auth )
        {
          StringUtil.messageTerse( log,
              "Added default authentication source", nested );
        }
        else
        {
          StringUtil.toStringAbbreviatedTerse( log,
              "Added authentication source", auth, nested );
        }
      }
    }

    return matches;
  }

  /**
   * Get global default contract refId.
   *
   * @return  Returns the defaultContractRefId.
   */
  private String getDefaultContractRefId()
  {
    if ( m_configuration.getAuthentication() != null )
    {
      return m_configuration.getAuthentication().getDefaultContractRefId();
    }
    else
    {
      return null;
    }
  }

  /**
   * Getter for default authentication source.
   *
   * @return  Returns the defaultAuthenticationSource.
   */
  protected IAuthenticationSource getDefaultAuthSource()
  {
    return m_defaultUserAuthority;
  }

  /**
   * Determines whether any attribute maps have been configured.
   *
   * @return  Returns true if attribute maps are configured.
   */
  public boolean existsAssertionAttributeMaps()
  {
    return !CollectionUtil.isEmpty( getConfiguration().getAssertionAttrMaps() );
  }

  /**
   * Lookup all assertion attribute maps.
   *
   * @return  Returns all assertion attribute maps.
   */
  public Collection<? extends AssertionAttributeMap> getAttributeMaps()
  {
    Collection<AssertionAttributeMap> maps = new ArrayList<AssertionAttributeMap>();

    try ( ReadWriteLock.LockState state = m_attrMapsLock.lockForRead() )
    {
      maps.addAll( m_attrMaps.values() );
    }

    return maps;
  }

  /**
   * Lookup an assertion attribute map by identifier.
   *
   * @param   mapUid            The UID of the map to fetch.
   *
   * @return  Returns the corresponding map. The result is null if the
   *          specified map is not found.
   */
  public AssertionAttributeMap getAttributeMap( String mapUid )
  {
    try ( ReadWriteLock.LockState state = m_attrMapsLock.lockForRead() )
    {
      return m_attrMaps.get( mapUid );
    }
  }

  /**
   * Add an assertion attribute map to the runtime set.
   *
   * @param   map               The map to add.
   *
   * @return  The active map. This may be the provided host map,
   *          or the previous map instance if a map already exists
   *          with the same identifier. The result is null if the
   *          input map is null.
   */
  public AssertionAttributeMap putAttributeMap( AssertionAttributeMap map )
  {
    if ( map != null )
    {
      try ( ReadWriteLock.LockState state = m_attrMapsLock.lockForWrite() )
      {
        AssertionAttributeMap active = m_attrMaps.get( map.getId() );

        if ( active == null )
        {
          m_attrMaps.put( map.getId(), map );
        }
        else
        {
          map = active;
        }
      }
    }

    return map;
  }

  /**
   * Lookup for an authorization policy by identifier.
   *
   * @param   name              The name of the authz policy of interest.
   *
   * @return  Returns the corresponding authz policy. Null if the corresponding policy
   *          if not found.
   */
  public CFGAuthorizationPolicy getAuthPolicy( String name )
  {
    return getConfiguration().getAuthPolicy( name );
  }

  /**
   * Query if the cache size is unlimited.
   *
   * @return  boolean indicating if the cache size is unlimited.
   */
  public boolean isMaximumAttributeCacheSizeUnLimited()
  {
    return m_configuration.getSession().isMaxAttributeCacheSizeUnLimited();
  }

  /**
   * Getter for the maximum attribute cache size.
   *
   * @return  The maximum attribute cache size.
   */
  public long getMaximumAttributeCacheSize()
  {
    return m_configuration.getSession().getMaxAttributeCacheSize();
  }

  /**
   * Get the maximum number of entries any one session instance
   * data store can hold.
   *
   * @return  Returns the maximum number of entries any one session
   *          instance data store can hold.
   */
  public int getMaxSessionDataInstances()
  {
    return getConfiguration().getSession().getMaxSessionDataInstances();
  }

  /**
   * Get the maximum session instance data store TTL
   *
   *
   * @return  Returns the maximum number of milliseconds an instance
   *          of session data will exist in an instance store, after
   *          which time it will be removed.
   */
  public long getSessionDataInstanceTTL()
  {
    // The configured TTL is in minutes; for example, 30 becomes 1,800,000 ms.
    return getConfiguration().getSession().getSessionDataInstanceTTL() * 60000L;
  }

  /**
   * Accessor for the configured session inactivity timeout. This value can be
   * constrained by the AAL settings and the lesser between the session-specified
   * timeout and AAL timeout will be used.
   *
   * @return  The session inactivity timeout, measured in milliseconds.
   */
  public long getSessionInactivityTimeout()
  {
    CFGSession session = getConfiguration().getSession();
    // The configured inactivity timeout is in seconds, but the AAL limit is in minutes. For
    // example, 1800 s gives 1,800,000 ms; an AAL limit of 15 minutes caps it at 900,000 ms.
    long value = session.getInactivityTimeout() * 1000L;

    // With no AAL set the configured value is used unchanged.
    if ( session.getAAL() != AuthenticatorAssuranceLevel.NONE )
    {
      if ( value > session.getAAL().getMaxSessionInactivity() * 60000L )
      {
        value = session.getAAL().getMaxSessionInactivity() * 60000L;
      }
    }

    return value;
  }

  /**
   * Accessor for the maximum session age. This value can be constrained by the
   * NIST AAL settings and the lesser between the session-specific and AAL value
   * is returned.
   *
   * @return  The maximum session age, measured in milliseconds.
   */
  public long getSessionMaxAge()
  {
    CFGSession session = getConfiguration().getSession();
    // The maximum session age is configured in minutes and then capped by the AAL maximum when an
    // AAL is set.
    long value = session.getMaxSessionAge() * 60000L;

    if ( session.getAAL() != AuthenticatorAssuranceLevel.NONE )
    {
      if ( value > session.getAAL().getMaxSessionAge() * 60000L )
      {
        value = session.getAAL().getMaxSessionAge() * 60000L;
      }
    }

    return value;
  }

  /**
   * Determine if authentication requests should be signed.
   *
   * @return  Flag indicating if authentication requests should be signed or not.
   */
  public boolean getSignAuthnRequests()
  {
    return m_configuration.getAuthentication().getProtocols().getSignAuthnRequests();
  }

  /**
   * Getter for the service provider introduction domain.
   *
   * @return  The service provider introduction domain.
   */
  public HttpDomain getSPIntroDomain()
  {
    return m_configuration.getAuthentication().getProtocols().getSPIntroDomain();
  }

  /**
   * Getter for the identity provider introduction domain.
   *
   * @return  The identity provider introduction domain.
   */
  public HttpDomain getIDPIntroDomain()
  {
    return m_configuration.getAuthentication().getProtocols().getIDPIntroDomain();
  }

  /**
   * Getter for the identity provider introduction common domain.
   *
   * @return  The identity provider introduction common domain.
   */
  public HttpDomain getIDPIntroCommonDomain()
  {
    return m_configuration.getAuthentication().getProtocols().getIDPIntroCommonDomain();
  }

  /**
   * Determine if authentication requests are required to be signed.
   *
   * @return  Flag indicating if authentication requests are required to be signed or not.
   */
  public boolean getRequireSignedAuthnRequests()
  {
    return m_configuration.getAuthentication().getProtocols().getRequireSignedAuthnRequests();
  }

  /**
   * Determine if assertions are required to be signed.
   *
   * @return  Flag indicating if assertions are required to be signed or not.
   */
  public boolean getRequireSignedAssertions()
  {
    return m_configuration.getAuthentication().getProtocols().getRequireSignedAssertions();
  }

  /**
   * Query if a logout confirmation page is to be shown.
   *
   * @return  Flag indicating if logout confirmation is to be shown.
   */
  public boolean isShowLogoutConfirmation()
  {
    return m_configuration.getAuthentication().getProtocols().isShowLogoutConfirmation();
  }

  ///////////////////////////////////////////////////////
  // Accessors for the throttleLDAPLoad element
  ///////////////////////////////////////////////////////

  public boolean isLDAPThrottleEnabled()
  {
    CFGThrottleByLdapLoad throttleConfiguration = getThrottleByLDAPLoad();

    if ( null == throttleConfiguration || !throttleConfiguration.isEnabled() )
    {
      return false;
    }

    // An enabled throttle with a threshold of 0 is treated as disabled.
    return 0 == throttleConfiguration.getThreshold() ? false : true;
  }

  public long getLDAPThrottleThreshold()
  {
    CFGThrottleByLdapLoad throttleConfiguration = getThrottleByLDAPLoad();

    if ( null == throttleConfiguration )
    {
      return 0l;
    }
    else
    {
      return throttleConfiguration.getThreshold();
    }
  }

  public boolean rejectNewRequestsWhenLDAPThrottled()
  {
    CFGThrottleByLdapLoad throttleConfiguration = getThrottleByLDAPLoad();

    if ( null == throttleConfiguration )
    {
      // With no throttle element, new requests are rejected by default and the throttle value
      // defaults to 2000.
      return true;
    }
    else
    {
      return throttleConfiguration.getRejectNewRequests();
    }
  }

  public long getLDAPThrottle()
  {
    CFGThrottleByLdapLoad throttleConfiguration = getThrottleByLDAPLoad();

    if ( null == throttleConfiguration )
    {
      return 2000L;
    }
    else
    {
      return throttleConfiguration.getThrottle();
    }
  }

  private CFGThrottleByLdapLoad getThrottleByLDAPLoad()
  {
    return m_configuration.getThrottleByLdapLoad();
  }

  /**
   * Getter for the health check configuration.
   *
   * @return  The health check configuration.
   */
  public CFGOHealthCheck getHealthCheck()
  {
    return m_configuration.getHealthCheck();
  }

  /**
   * Access the collection of configured authentication methods (cards).
   *
   * @return  Returns the configured authentication methods.
   */
  public CFGAuthCards getAuthCards()
  {
    if ( m_configuration.getAuthentication() != null )
    {
      return m_configuration.getAuthentication().getAuthCards();
    }
    else
    {
      // A service without an authentication element gets an empty, read-only card set, so callers
      // never see null.
      return new EmptyAuthCards();
    }
  }

  /**
   * Lookup an authentication card directly from the authentication service configuration.
   *
   * @param   cardId            The card to fetch.
   *
   * @return  Returns the corresponding authentication card from the configuration. Null if
   *          no corresponding card found.
   */
  public CFGAuthCard getAuthCard( String cardId )
  {
    return getAuthCards().getAuthCard( cardId );
  }

  /**
   * Prepare for a configuration refresh and initiate data source shut down.
   */
  public void refresh()
  {
    // Capture the current authorities for later checking
    m_formerAuthorities = new ArrayList<IAuthenticationSource>( m_authSources );

    if ( getDataSourceManager() != null )
    {
      getDataSourceManager().initiateShutDown();
    }
  }

  /**
   * Stop the service.
   */
  public void stop()
  {
    // Shutdown all protocols
    for ( ProtocolDescriptor<?> pdesc : getProtocolDescriptors().values() )
    {
      try
      {
        // Each protocol is shut down on its own, so one failure does not stop the others.
        pdesc.shutdown();
      }
      catch ( Throwable ex )
      {
        StackUtil.logThrowable( "Unexpected error shutting down protocol '" +
            pdesc.getId() + "'.", ex, getService().getLogging() );
      }
    }

    if ( getDataSourceManager() != null )
    {
      getDataSourceManager().initiateShutDown();
    }

    // Cancel the cache reaper task
    if ( null != m_cacheReaper )
    {
      // The reaper is cancelled before waiting for data sources, so no cleanup runs while they
      // shut down.
      m_cacheReaper.cancel( true );
      m_cacheReaper = null;
    }

    if ( getDataSourceManager() != null )
    {
      try ( LogMessageBuilder log = new LogMessageBuilder(
          Level.FINER, Level.FINEST, getService().getLogging() ) )
      {
        // The wait is bounded at 5 seconds; a timeout is only logged and stop() returns anyway.
        if ( !getDataSourceManager().awaitShutdown( 5000L ) )
        {
          StringUtil.messageTerse( log, "Timed out waiting for data source manager shutdown", 0 );
        }
        else
        {
          StringUtil.messageTerse( log, "Data source manager shutdown completed", 0 );
        }
      }
    }
  }

  /**
   * Increment the federatable providers count.
   */
  public void incFederatableProviders()
  {
    // This counter is not synchronized.
    m_federatableProviders++;
  }

  /**
   * Access the federatable providers count.
   *
   * @return  Returns the current number of federatable providers.
   */
  public int getFederatableProviders()
  {
    return m_federatableProviders;
  }

  /**
   * Retrieves a temporary principal that is valid for this configuration.
   *
   * @return A temporary user.
   */
  public NIDPPrincipal getTemporaryPrincipal()
  {
    // The counter gives each temporary principal a distinct ID within this manager. The ID is
    // hex-encoded using the platform charset; for example, "TempNidp:0" becomes the hex of its
    // bytes.
    final String samlNameId =
        TEMPORARY_GUID_PREFIX +
        Integer.toString( m_tempPrincipalIdCount.getAndIncrement() );

    return new TemporaryPrincipal(
        getService(), HexUtil.bytesToHex( samlNameId.getBytes() ) );
  }

  /**
   * Notifies the specified sessions of previous authorities that are
   * no longer valid after a reconfiguration.
   *
   * @param   sessions          The current collection of active sessions.
   */
  public void invalidateSessions( Collection<? extends NIDPSession> sessions )
  {
    // This does nothing unless refresh() captured the previous authorities first.
    if ( m_formerAuthorities == null )
      return;

    // Verify all authorities still exist
    Iterator<IAuthenticationSource> iter = m_formerAuthorities.iterator();

    while ( iter.hasNext() )
    {
      IAuthenticationSource authority = iter.next();
      IAuthenticationSource authority2 = getAuthSource( authority.getId() );

      // An authority is kept in the removed list if its ID is gone or the new instance is not the
      // same as the old one; it is dropped if it is unchanged.
      if ( authority2 == null || !authority2.isSameAs( authority ) )
      {
        // Leave it on the list of removed authorities
        getLogger().logFinest( "User authority is no longer valid: " +
          authority.getDisplayName() );
      }
      else
      {
        // Still valid
        iter.remove();
      }
    }

    Collection<IAuthenticationSource> removedAuthorities = m_formerAuthorities;
    // The list is cleared so a second call does nothing until the next refresh.
    m_formerAuthorities = null;

    if ( !removedAuthorities.isEmpty() )
    {
      Collection<String> removedIds = new ArrayList<String>( removedAuthorities.size() );

      for ( IAuthenticationSource a : removedAuthorities )
      {
        removedIds.add( a.getId() );
      }

      // Let each session handle the removed authorities
      for ( NIDPSession session : sessions )
      {
        session.handleReconfigure( removedIds );
      }
    }
  }

  /**
   * Getter for the organization name configuration setting.
   *
   * @return  The organization name configuration setting.
   */
  public String getOrgName()
  {
    return m_configuration.getOrgName();
  }

  /**
   * Getter for the organization display name configuration setting.
   *
   * @return  The organization display name configuration setting.
   */
  public String getOrgDisplayName()
  {
    return m_configuration.getOrgDisplayName();
  }

  /**
   * Access the organization URL.
   *
   * @return  Returns the organization URL.
   */
  public String getOrgURL()
  {
    return m_configuration.getOrgURL();
  }

  /**
   * Getter for the contact type configuration setting.
   *
   * @return  The contact type configuration setting.
   */
  public String getContactType()
  {
    return m_configuration.getContactType();
  }

  /**
   * Getter for the contact company configuration setting.
   *
   * @return  The contact company configuration setting.
   */
  public String getContactCompany()
  {
    return m_configuration.getContactCompany();
  }

  /**
   * Getter for the contact given name configuration setting.
   *
   * @return  The contact given name configuration setting.
   */
  public String getContactGivenName()
  {
    return m_configuration.getContactGivenName();
  }

  /**
   * Getter for the contact surname configuration setting.
   *
   * @return  The contact surname configuration setting.
   */
  public String getContactSurName()
  {
    return m_configuration.getContactSurName();
  }

  /**
   * Getter for the contact e-mail configuration setting.
   *
   * @return  The contact e-mail configuration setting.
   */
  public String getContactEmail()
  {
    return m_configuration.getContactEmail();
  }

  /**
   * Getter for the contact telephone configuration setting.
   *
   * @return  The contact telephone configuration setting.
   */
  public String getContactTelephone()
  {
    return m_configuration.getContactTelephone();
  }

  /**
   * Accessor for the client IP address checking mode.
   *
   * @return  The client IP address checking mode.
   */
  public CFGSecurity.ClientSpoofingCheckMode getClientIpSppofingCheckMode()
  {
    return getConfiguration().getSecurity().getClientIpSpoofingCheckMode();
  }

  public CFGSecurity.PhishingCheckMode getPhishingCheckMode()
  {
    return getConfiguration().getSecurity().getPhishingCheckMode();
  }

  /**
   * Getter for the display name configuration.
   *
   * @return  The display name for the enclosing OIDP service.
   */
  public String getDisplayName()
  {
    return getConfiguration().getDisplayName();
  }

  /**
   * Accessor for the public pages.
   *
   * @return  The collection of public page names, with the "jsp" extension.
   *          Returns an empty collection on none.
   */
  public Collection<? extends String> getPublicPages()
  {
    CFGUserInterface ui = getConfiguration().getUserInterface();
    Collection<String> names = new HashSet<String>();

    for ( CFGPublicPage pp : ui.getPublicPages() )
    {
      names.add( FileUtil.addExtension( pp.getValue(), "jsp" ) );
    }

    // Factory pages are loaded through the tenant class loader unless default public pages are
    // turned off. The set removes duplicate names.
    if ( !ui.isNoDefaultPublicPages() )
    {
      Iterator<PublicPageFactory> ifcs = ServiceLoader.load(
          PublicPageFactory.class, getTenantClassLoader() ).iterator();

      while ( ifcs.hasNext() )
      {
        for ( CFGPublicPage pp : ifcs.next().getPublicPages() )
        {
          names.add( FileUtil.addExtension( pp.getValue(), "jsp" ) );
        }
      }
    }

    return Collections.unmodifiableCollection( names );
  }

  /**
   * Get the context for this service provider.
   *
   * @return  Always null.
   */
  public String getContext()
  {
    return null;
  }

  /**
   * Getter for the role policy.
   *
   * @return  Always null.
   */
  public String getRolePolicy()
  {
    return null;
  }

  /**
   * Accessor for the listener manager.
   *
   * @return  The listener manager.
   */
  public ListenerManager getListenerManager()
  {
    return m_listenerManager;
  }

  /**
   * Lookup an user lookup configuration.
   *
   * @param   name              The unique identifier of this configuration.
   *
   * @return  The corresponding enabled user lookup configuration. Null if not found.
   */
  public CFGUserLookup getUserLookup( String name )
  {
    CFGUserLookup uL = m_configuration.getUserLookup( name );
    // A configured but disabled user lookup is reported as missing.
    return uL != null && uL.isEnabled() ? uL : null;
  }

  /**
   * Loads the cluster cookie configuration.
   *
   * @throws  Exception         Error loading cluster.
   */
  private void loadCluster() throws Exception
  {
    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getService().getLogging() ) )
    {
      log.append( "Loading cluster configuration:\n" );

      CFGCluster cc = getConfiguration().getCluster();
      m_clusterCookieEnabled = cc.getClusterCookie().isEnabled();

      StringUtil.toStringTerse( log,
          "Cluster cookie enabled", Boolean.valueOf( m_clusterCookieEnabled ), 1 );

      if ( !m_clusterCookieEnabled && log.isLoggableTerse() )
      {
        StringUtil.messageTerse( log, "NOTE: clustering not enabled", 1 );
      }

      // The platform legacy cookie setting applies unless clustering is on and the cluster cookie
      // sets its own value.
      boolean legacy =
          OSPContext.getOSPContext().getConfig().isLegacyAuthCookie();

      if ( isClusterCookieEnabled() && cc.getClusterCookie().isLegacyCookieSet() )
      {
        legacy = cc.getClusterCookie().isLegacyCookie();
      }

      m_useLegacyCookie = legacy;
    }
  }

  /**
   * Loads the assertion attribute maps.
   */
  private void loadAttrMaps()
  {
    if ( existsAssertionAttributeMaps() )
    {
      try ( LogMessageBuilder log = new LogMessageBuilder(
          Level.FINER, Level.FINEST, getService().getLogging() ) )
      {
        for ( CFGAssertionAttributeMap cmap : getConfiguration().getAssertionAttrMaps() )
        {
          StringUtil.toStringAbbreviatedTerse( log, "Processing", cmap, 0 );

          AssertionAttributeMap map = new AssertionAttributeMap(
              cmap.getDisplayName(), cmap.getId() );

          map.setAuthTrackingIdAttrName( cmap.getAuthTrackingIdAttrName() );

          for ( CFGAssertionAttributeMapEntry cmae : cmap.getMapEntries() )
          {
            // Disabled entries are left out of the map, but the map itself is still registered.
            if ( cmae.isEnabled() )
            {
              map.put(
                  cmae.getLocalAttrName(), cmae.getSamlName(),
                  cmae.getNameSpace(), cmae.getNameFormat() );
            }
          }

          // This write happens during initialize and does not take the lock; a later map with the
          // same ID replaces an earlier one.
          m_attrMaps.put( cmap.getId(), map );
        }
      }
    }
  }

  /**
   * Detects and initializes the default AppMark image sets for
   * OSP and standard protocols.
   */
  private void initDefaultImageSets()
  {
    for ( String id : OSPImagePool.getInstance().getImageSetIds(
        OSPImagePool.ANY_CLIENT ) )
    {
      String an = OSPImagePool.getAppmarkName( id );

      // The names are matched case-insensitively. A "saml" set serves both SAML and SAML2, and if
      // several sets match, the last one wins.
      if ( "default".equalsIgnoreCase( an ) )
      {
        m_defaultAppMarkImageSetId = id;
      }
      else if ( "saml".equalsIgnoreCase( an ) )
      {
        m_protocolIdToDefaultImageSetId.put( SAML2Protocol.getProtocolId(), id );
        m_protocolIdToDefaultImageSetId.put( SAMLProtocol.getProtocolId(), id );
      }
    }
  }

  /**
   * Getter for the identifier of the default image set. This is
   * intended for use by application mark servers.
   *
   * @return  The identifier of the default image set.
   */
  public String getDefaultAppMarkImageSetId()
  {
    return m_defaultAppMarkImageSetId;
  }

  /**
   * Getter for the default image set for a particular profile/protocol.
   *
   * @param   protocolId        The UID of the protocol for which we want the
   *                            default image set.
   *
   * @return  Returns the image set UID for the profile. This may default
   *          to the default AppMark image set if no other image set
   *          is defined.
   */
  public String getDefaultImageSetForProtocol( String protocolId )
  {
    String id = m_protocolIdToDefaultImageSetId.get( protocolId );

    if ( id == null )
    {
      id = m_defaultAppMarkImageSetId;
    }

    return id;
  }

  /**
   * Indicates if the specified image set UID is a default image set.
   *
   * @param   imageSetId        The UID of the image set of interest.
   *
   * @return  Returns if the indicated image set was added as part of the
   *          default set.
   */
  public boolean isDefaultImageSet( String imageSetId )
  {
    return OSPImagePool.getInstance().getImageSet(
        OSPImagePool.ANY_CLIENT, imageSetId ) != null;
  }

  /**
   * Loads the image set configuration.
   *
   * @throws  Exception         Error loading image sets.
   */
  private void loadImagePool() throws Exception
  {
    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getService().getLogging() ) )
    {
      OSPImagePool.getInstance().add(
          getService().getTenant(), getService(),
          getConfiguration().getEnabledImageSets(), log, 0 );
    }
  }

  /**
   * Writes all configured resource strings to the configured resources
   * directory, grouped by resource descriptor and locale.
   *
   * @throws  IOException         Problem writing resource strings.
   */
  private void loadResourceStringPool() throws IOException
  {
    // These will hold all our new resource strings
    List<String> prefixes = new ArrayList<String>();
    Map<ResDesc, Map<String, Properties>> resourceDescriptorLocalizedStrings = new HashMap<>();
    for ( ResDesc descriptor : getService().getOIDPResourceManager().getResDescs() )
    {
      resourceDescriptorLocalizedStrings.put( descriptor, new HashMap<String, Properties>() );
      prefixes.add( descriptor.getTagPrefix() );
    }

    int count = 0;

    for ( CFGOResourceStringSet set : getConfiguration().getEnabledResourceStringSets() )
    {
      Collection<? extends CFGOResourceString> strings = set.getEnabledResourceStrings();

      if ( !CollectionUtil.isEmpty( strings ) )
      {
        String locale = set.getLocale();

        if ( !StringUtil.isDefined( locale ) || "*".equals( locale ) )
        {
          // A blank or "*" locale becomes the empty locale, meaning the base bundle.
          locale = "";
        }

        for ( CFGOResourceString string : strings )
        {
          String id = string.getKey();
          String value = string.getValue();

          // Decode as needed
          if ( EncodingType.BASE64 == string.getEncoding() )
          {
            value = StringUtil.toUTF8String( Base64Util.decode( value ) );
          }
          else if ( EncodingType.HEX == string.getEncoding() )
          {
            value = StringUtil.toUTF8String( HexUtil.hexToBytes( value ) );
          }
          else if ( EncodingType.URL == string.getEncoding() )
          {
            value = URLUtil.urlDecode( value );
          }

          boolean found = false;

          // There may be more than 1 descriptor, need to try them all
          for ( ResDesc descriptor : resourceDescriptorLocalizedStrings.keySet() )
          {
            // One string can match several descriptors and is then written to each, counting once
            // for every match.
            if ( descriptor.isTagForThisDescriptor( id ) )
            {
              Map<String, Properties> localesToProperties =
                  resourceDescriptorLocalizedStrings.get( descriptor );

              Properties properties = localesToProperties.get( locale );
              if ( null == properties )
              {
                properties = new Properties();
                localesToProperties.put( locale, properties );
              }

              properties.put( id, value );
              count++;
              found = true;
            }
          }

          // No descriptor found for this ID, it will not be used
          if ( !found )
          {
            MonitorSystemEvents.getInstance().addWarning(
                SystemEventConstants.buildServiceComponentString(
                    getService().getTenant().getId(), getService().getId()  ),
                "oidp.config.validation",
                "Configured resource string \"" + id + "\" has no associated resource descriptor. " +
                "Available, configured resource string prefixes are: " + StringUtil.toSingleString( prefixes ) + "." );
          }
        }
      }
    }

    // Finally, write the configured resource bundles
    File dir = OIDPResourceManager.getConfiguredResourcesPath( getService().getTenant().getId() );

    // Existing files are purged on every load, so strings removed from the configuration do not
    // survive a restart.
    if ( dir.exists() )
    {
      FileUtil.purgeDirectoryFiles( dir );
    }
    else
    {
      if ( !dir.mkdirs() )
      {
        getLogger().logSevere( "Unable to create directory " + dir );
      }
    }

    // Files are written only when at least one string matched a descriptor; otherwise the
    // directory is left empty.
    if ( 0 != count )
    {
      for ( Map.Entry<ResDesc, Map<String, Properties>> desc : resourceDescriptorLocalizedStrings.entrySet() )
      {
        for ( Map.Entry<String, Properties> bundle : desc.getValue().entrySet() )
        {
          String name = desc.getKey().buildCompleteBundleNameFromDescriptor( "oidpconfigured", bundle.getKey() );

          try ( FileWriter fw = new FileWriter( new File( dir, name ) ) )
          {
            bundle.getValue().store( fw, "Auto-generated by OSP OIDP Service: Tenant: " +
                getService().getTenant().getId() + ", Date: " +
                DateTimeUtil.getCurrentTime( DateTimeUtil.DF_YMDHMSM ) );
          }
        }
      }
    }
  }

  /**
   * Loads all configured data sources, attribute sources, sinks and stores,
   * instance stores and authentication sources.
   *
   * @throws  Exception         Error loading data source(s).
   */
  private void loadStores() throws Exception
  {
    // The data source manager must exist before DataSourceLoader runs, because each loaded data
    // source is added to it.
    m_dataSourceManager = new DataSourceManager( getService() );
    
    boolean mitigate = isMitigateValidationErrors();

    // Data sources are loaded first because the sources and stores that follow may depend on them.
    new DataSourceLoader( mitigate ).load();
    new AttributeSourceLoader( mitigate ).load( m_attributeSources );
    new AttributeSinkLoader( mitigate ).load( m_attributeSinks );
    new AttributeStoreLoader( mitigate ).load( m_attributeStores );
    new InstanceStoreLoader( mitigate ).load( m_instanceStores );
    // Authentication sources load last; their loader also sets the default user authority.
    new AuthenticationSourceLoader( mitigate ).load( m_authSources );
  }

  /**
   * Adds one configured data source to the Data Source Manager.
   *
   * @param   dataSource        New data source configuration to store.
   */
  public void addDataSource( CFGDataSource dataSource )
  {
    try
    {
      new DataSourceLoader( isMitigateValidationErrors(), Collections.singleton( dataSource ) ).load();
    }
    catch ( Throwable ex )
    {
      // Just log it
      getLogger().log(
          Level.SEVERE,
          "Error loading single data source",
          ex );
    }
  }

  /**
   * Adds one configured authentication source.
   *
   * @param   authSource        New authentication source configuration to store.
   */
  public void addAuthSource( CFGAuthSource authSource )
  {
    try
    {
      // The single-item loader uses a placeholder default ID, so adding a source never changes the
      // default authority.
      new AuthenticationSourceLoader( isMitigateValidationErrors(), Collections.singleton( authSource ) ).load( m_authSources );
    }
    catch ( Throwable ex )
    {
      // Just log it
      getLogger().log(
          Level.SEVERE,
          "Error loading single authentication source",
          ex );
    }
  }

  /**
   * Loads and persists all configured runtime files.
   *
   * @throws  IOException       Error loading or persisting.
   */
  private void persistExternalFiles() throws IOException
  {
    Collection<? extends CFGOExternalFile> files = getConfiguration().getRuntimeFiles();

    if ( CollectionUtil.isEmpty( files ) )
    {
      return;
    }

    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getService().getLogging() ) )
    {
      StringUtil.labelTerse( log, "Processing external file configuration", 0 );

      for ( CFGOExternalFile file : files )
      {
        if ( file.isEnabled() )
        {
          StringUtil.toStringAbbreviatedTerse( log, "File", file, 1 );

          try
          {
            // Construct the path for the file, and ensure it exists
            File dir = new File( file.getPath() );

            StringUtil.toStringVerbose( log, "Path", dir, 1 );

            // A failure to create the directory is only logged; the write below then fails and its
            // exception is rethrown.
            if ( !dir.exists() )
            {
              if ( !dir.mkdirs() )
              {
                boolean termse = log.isLoggableTerse();

                try ( LogMessageBuilder.LevelState logstat = log.pushLevel( Level.SEVERE ) )
                {
                  StringUtil.labelTerse( log, "Unable to create directory for external file", 1 );

                  if ( termse )
                  {
                    StringUtil.toStringAbbreviatedTerse( log, "File", file, 1 );
                    StringUtil.toStringVerbose( log, "Path", dir, 1 );
                  }
                }
              }
            }

            File output = new File( dir, file.getName() );

            StringUtil.toStringVerbose( log, "Filename", output.getName(), 1 );

            try ( FileOutputStream fos = new FileOutputStream( output );
                DataOutputStream dos = new DataOutputStream( fos ); )
            {
              if ( file.isEncodingBase64() )
              {
                // The text is trimmed before decoding. Plain and XML text are written with
                // writeBytes, which keeps only the low byte of each char.
                dos.write( Base64Util.decode( file.getText().trim() ) );
              }
              else if ( file.isEncodingXML() )
              {
                dos.writeBytes( XMLUtil.fixFromXML( file.getText().trim() ) );
              }
              else
              {
                dos.writeBytes( file.getText().trim() );
              }
            }
          }
          catch ( IOException e )
          {
            boolean termse = log.isLoggableTerse();

            try ( LogMessageBuilder.LevelState logstat = log.pushLevel( Level.SEVERE ) )
            {
              StringUtil.labelTerse( log, "Error persisting external file content", 1 );

              if ( termse )
              {
                StringUtil.toStringAbbreviatedTerse( log, "File", file, 1 );
              }

              StackUtil.logThrowable( log, "Error", e, 1 );
            }

            // Rethrow
            throw e;
          }
        }
        else
        {
          StringUtil.toStringAbbreviatedTerse( log, "Ignoring disabled file", file, 1 );
        }
      }
    }
  }

  /**
   * Create and (if successful) add a contract executable to the runtime contract executables collection.
   *
   * @param   configuration The configuration element.
   * @param   log           A log message builder.
   * @param   nested        The number of nesting levels.
   * @return  The new instance. Null if unable to create.
   */
  private ContractExecutable loadContractExecutable(
    CFGContractExecutable configuration,
    LogMessageBuilder log,
    int nested )
  {
    if ( configuration.isEnabled() )
    {
      StringUtil.toStringVerbose( log, "Loading contract executable",
          configuration.getValidationName(), nested );

      // The list stays null when there are no undecorated source references, and
      // getAuthenticationSourceReferences then returns an empty list.
      Collection<CFGOReference> srcRefs = null;

      // Gather any undecorated authentication source references
      for ( CFGOReference aref : configuration.getReferences() )
      {
        if ( aref.getType() == ReferenceType.AUTHENTICATION_SOURCE &&
             !StringUtil.isDefined( aref.getDecorator() ) )
        {
          if ( srcRefs == null )
          {
            srcRefs = new ArrayList<CFGOReference>();
          }

          srcRefs.add( aref );
        }
      }

      // Get the parameters
      Properties params = new Properties();

      // Add references so modules have a way to access the runtime configuration
      params.put( "AuthService", getService() );
      
      if ( configuration instanceof HasNamedValues )
      {
        PropertiesUtil.mergeProperties( ( (HasNamedValues)configuration ).getNamedValues().getAsProperties(), params, true );
      }
      
      if ( ( params.size() > 0 ) && log.isLoggableVerbose() )
      {
        StringUtil.toStringVerbose( log, "Named value(s)", StringUtil.toSingleString( params.keySet() ), nested + 1 );
      }

      // Create the contract executable
      try
      {
        ContractExecutable contractExecutable =
            new ContractExecutable( getService(), configuration,
                getTenantClassLoader(), params,
                getAuthenticationSourceReferences( srcRefs, log, nested + 1 ) );
        // The executable is cached by ID only when it loads successfully, so a failed one is
        // retried on the next lookup.
        m_contractExecutables.put( configuration.getId(), contractExecutable );
        return contractExecutable;
      }
      catch ( CoreException e )
      {
        StackUtil.logThrowable( log,
            "Error loading contract executable", e, nested + 1 );
      }

      return null;
    }
    else
    {
      StringUtil.toStringVerbose( log, "Ignoring disabled contract executable",
          configuration.getValidationName(), nested );
      return null;
    }
  }

  /**
   * Retrieve the HTTP interfaces for the indicated set of identifiers.
   *
   * @param   httpInterfaceRefIds   The identifiers of interfaces of interest.
   *                                The list may be null in which case the
   *                                'default' single HTTP interface is returned.
   *
   * @param   nested                Optional comparator used to select the
   *                                default interface when there are
   *                                multiple enabled HTTP interfaces.
   *
   * @return  Returns the HTTP interfaces in the collection of configured
   *          interfaces.
   */
  public Collection<? extends CFGOHTTPInterface> getHttpInterfaces(
    Collection<? extends String> httpInterfaceRefIds,
    Comparator<? super CFGOHTTPInterface> nested )
  {
    if ( CollectionUtil.isEmpty( httpInterfaceRefIds ) )
    {
      // Get the default interface
      CFGOHTTPInterface ref = getHttpInterface( null, nested );

      return ref != null ?
          Collections.singleton( ref ) :
          Collections.<CFGOHTTPInterface>emptyList();
    }

    Collection<? extends CFGOHTTPInterface> defs =
        getService().getTenant().getHttpInterfaces();

    Collection<CFGOHTTPInterface> refs = new ArrayList<CFGOHTTPInterface>();

    for ( String id : httpInterfaceRefIds )
    {
      CFGOHTTPInterface def = CollectionUtil.findById( id, defs );

      if ( def != null )
      {
        refs.add( def );
      }
    }

    return refs;
  }

  /**
   * Retrieve an HTTP interface for the indicated identifier.
   *
   * @param   httpInterfaceRefId    The identifier of interest. This may be
   *                                null in which case the first enabled interface
   *                                is returned. If multiple enabled interfaces
   *                                exist and no comparator is specified,
   *                                the first is returned.
   *
   * @param   nested                Optional comparator when there are multiple
   *                                enabled interfaces. An interface replaces the
   *                                current choice when the comparator ranks the
   *                                current choice greater.
   *
   * @return  Returns the HTTP interface instance if a matching one exists.
   *          Null if no HTTP interface with a corresponding identifier is found.
   */
  public CFGOHTTPInterface getHttpInterface( String httpInterfaceRefId,
    Comparator<? super CFGOHTTPInterface> nested )
  {
    Collection<? extends CFGOHTTPInterface> ifcs =
        getService().getTenant().getHttpInterfaces();

    if ( !StringUtil.isDefined( httpInterfaceRefId ) )
    {
      CFGOHTTPInterface ifc = null;

      for ( CFGOHTTPInterface def : ifcs )
      {
        if ( def.isEnabled() )
        {
          if ( ifc == null )
          {
            ifc = def;
          }
          else
          {
            if ( nested != null )
            {
              // The current choice is replaced only when the comparator ranks it above the
              // candidate. Ties keep the earlier interface, and with no comparator the first
              // enabled interface wins.
              if ( nested.compare( ifc, def ) > 0 )
              {
                ifc = def;
              }
            }
          }
        }
      }

      return ifc;
    }
    else
    {
      return CollectionUtil.findById( httpInterfaceRefId, ifcs );
    }
  }

  /**
   * Access the contract executable loaded from configuration.
   *
   * @param   uid               The UID of interest.
   *
   * @return  Returns the corresponding contract executable. The result is null
   *          if not found.
   */
  public ContractExecutable getContractExecutable( String uid )
  {
    return m_contractExecutables.get( uid );
  }

  /**
   * Access the collection of authentication contracts.
   *
   * @return  Returns the collection of authentication contracts.
   */
  public Collection<? extends AuthenticationContract> getAuthenticationContracts(){
    return Collections.unmodifiableCollection(m_authContracts);
  }

  /**
   * Lookup an authentication contract by its identifier.
   *
   * @param   id                The identifier to lookup.
   *
   * @return  The corresponding authentication contract instance. Null if no
   *          contract matches.
   */
  public AuthenticationContract getAuthenticationContract( String id )
  {
    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getLogger() ) )
    {
      return getAuthenticationContract( id, log, 0 );
    }
  }

  /**
   * Lookup an authentication contract by its identifier.
   *
   * @param   id                The identifier to lookup.
   *
   * @param   log               Logging message builder.
   *
   * @param   nested            Message nesting level.
   *
   * @return  The corresponding authentication contract instance. Null if no
   *          contract matches.
   */
  public AuthenticationContract getAuthenticationContract( String id,
    LogMessageBuilder log, int nested  )
  {
    if ( StringUtil.isDefined( id ) )
    {
      AuthenticationContract contract = CollectionUtil.findById( id, getAuthenticationContracts() );

      if ( contract != null )
      {
        return contract;
      }
      else
      {
        // On a miss the known contracts are listed to help diagnose a wrong ID.
        if ( log.isLoggableVerbose() )
        {
          log.append( StringUtil.getSpaces( nested ) ).
            append( "Authentication contract not found:\n" );

          StringUtil.toString( log, "Identifier", id,  nested + 1 );

          log.append( StringUtil.getSpaces( nested + 1 ) ).
            append( "Existing authentication contracts:\n" );

          for ( AuthenticationContract contract2 : getAuthenticationContracts() )
          {
            log.append( StringUtil.getSpaces( nested + 2 ) ).
              append( contract2.getLoggableName()  ).append( '\n' );
          }
        }
      }
    }

    return null;
  }

  /**
   * Access the authentication contract for the resource owner-password credentials
   * flow for a particular OAuth2 client.
   *
   * @param   client          The client of interest.
   *
   * @return  Returns the corresponding authentication contract. Null if no
   *          contract is authorized.
   */
  public AuthenticationContract getROGrantAuthContract( CFGOAuth2Application client )
  {
    AuthenticationContract contract = null;

    if ( client != null && client.getSupportsROCredentials() )
    {
      contract = CollectionUtil.findById( client.getROGrantContractRefId(), getAuthenticationContracts() );

      if ( contract == null )
      {
        // If the explicitly referenced RO grant contract is not found, the auto-configured one is
        // tried.
        contract = CollectionUtil.findById( client.getAutoROGrantRefId(), getAuthenticationContracts() );
      }
    }

    return contract;
  }

  /**
   * Access the authentication contract for the client credentials flow for
   * a particular OAuth2 client.
   *
   * @param   client          The client of interest.
   *
   * @return  Returns the corresponding authentication contract. Null if no
   *          contract is authorized.
   */
  public AuthenticationContract getCCGrantAuthContract( CFGOAuth2Application client )
  {
    AuthenticationContract contract = null;

    if ( client != null && client.getSupportsClientCredentials() )
    {
      contract = CollectionUtil.findById( client.getCCGrantContractRefId(), getAuthenticationContracts() );
    }

    return contract;
  }

  /**
   * Loads all local authentication contracts from the authentication configuration.
   */
  private void loadAuthContracts()
  {
    Collection<CFGAuthContract> authContracts = getConfiguration().getAuthentication().getAuthLocalContracts();

    if ( CollectionUtil.isEmpty( authContracts ) )
    {
      return;
    }

    AuthenticationManager authManager = getAuthManager();

    for ( CFGAuthContract authContract : authContracts )
    {
      try ( LogMessageBuilder log = new LogMessageBuilder(
          Level.FINER, Level.FINEST, getService().getLogging() ) )
      {
        StringUtil.labelTerse( log, "Processing authentication contact", 0 );
        StringUtil.toStringAbbreviatedTerse( log, "Contract", authContract, 1 );

        if ( authContract.isEnabled() )
        {
          if ( !CollectionUtil.isEmpty( authContract.getContractExecutableReferences() ) )
          {
            StringUtil.labelTerse( log, "Processing contract executable references", 1 );

            Collection<ContractExecutable> executables = new ArrayList<ContractExecutable>();

            for ( CFGOReference execRef : authContract.getContractExecutableReferences() )
            {
              // It's okay if the contract executable is disabled.
              HasIsEnabled ref =
                  resolve( execRef.getRefId(), execRef.getType(), HasIsEnabled.class );

              if ( ref == null )
              {
                StringUtil.messageTerse( log, "Referenced contract executable not found", 2 );
                StringUtil.toStringTerse( log, "Executable identifier", execRef.getRefId(), 3 );

                // A reference that cannot be resolved stops loading of all contracts, because this
                // exception is not caught here.
                throw new InvalidParameterException( "Referenced contract executable " +
                    execRef.getRefId() + " for " + authContract.getValidationName() + " not found." );
              }
              else if ( ref.isEnabled() )
              {
                // Executables are loaded on first reference and cached, so contracts that share
                // one reuse the same instance.
                ContractExecutable exec = getContractExecutable( execRef.getRefId(), log, 2 );

                // Should always be found, as we just resolved it.  However, if it isn't we want to
                // report it as an error.
                if ( exec != null )
                {
                  executables.add( exec );

                  StringUtil.toStringVerbose( log,
                      "Executable added to contract", exec.getName(), 2 );
                }
                else
                {
                  StringUtil.messageTerse( log, "Referenced contract executable not found", 2 );
                  StringUtil.toStringTerse( log, "Executable identifier", execRef.getRefId(), 3 );

                  throw new InvalidParameterException( "Referenced contract executable " +
                      execRef.getRefId() + " for " + authContract.getValidationName() + " not found." );
                }
              }
              else
              {
                StringUtil.messageTerse( log, "Ignored disabled referenced contract executable", 1 );
                StringUtil.toStringTerse( log, "Executable identifier", execRef.getRefId(), 2 );
              }
            }

            AuthenticationContract contract = new AuthenticationContract( getService(),
                authContract, executables, getAuthenticationSourceReferences(
                    authContract.getAuthenticationSourceReferences(), log, 1 ) );

            Properties props = authContract.getNamedValues().getAsProperties();

            // Set the main JSP from the contract's named values, if any
            if ( !props.isEmpty() )
            {
              // The main JSP is set only when named values exist, and may be null if the specific
              // parameter is absent.
              contract.setMainJSP( props.getProperty( contract.getMainJSPParam() ) );
            }

            contract.setProperties( props );

            // Wire up the authentication cards to the contract.
            if ( authContract.getAuthCards().isEmpty() && contract.isLocalContract() )
            {
              // A local contract without cards gets a generic local card.
              AuthenticationCard card = new LocalAuthenticationCard( getService(), contract );
              card.setLoginCard( true );
              contract.setCard( card );
            }
            else
            {
              for ( CFGAuthCard cfgCard : authContract.getAuthCards().getAuthCards() )
              {
                // Only create cards if the contract is local.
                if ( contract.isLocalContract() )
                {
                  AuthenticationCard card = new LocalAuthenticationCard( getService(), contract, cfgCard );
                  card.setLoginCard( cfgCard.isShow() );
                  contract.setCard( card );
                  StringUtil.toStringTerse( log, "Authentication card added to contract", 1 );
                  StringUtil.toStringAbbreviatedTerse( log, "Card", cfgCard, 2 );
                }
              }
            }

            // The contract is registered with the manager before it is added to the list that ID
            // lookups search.
            authManager.addContract( contract, log, 1 );
            m_authContracts.add( contract );
          }
        }
        else
        {
          StringUtil.messageTerse( log, "Ignoring because disabled", 1 );
        }
      }
    }
  }

  /**
   * Set the default contracts.  Defaulting order prefers the defaultContractRefId over the defined default contract groups.
   */
  private void setDefaultContracts()
  {
    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getService().getLogging() ) )
    {
      StringUtil.labelTerse( log, "Initializing default contracts", 0 );

      AuthenticationManager authManager = getAuthManager();

      CFGAuthentication authentication = getConfiguration().getAuthentication();

      AuthenticationContract contract = null;

      // The default reference may name either a contract or a contract group
      String defaultRefId = getDefaultContractRefId();

      if ( StringUtil.isDefined( defaultRefId ) )
      {
        StringUtil.labelTerse( log, "Resolve default contract", 1 );

        contract = getAuthenticationContract( defaultRefId );

        if ( null != contract )
        {
          StringUtil.toStringTerse( log, "Contract identifier", defaultRefId, 2 );
          authManager.setDefaultContract( contract.getUri(),log, 2);
        }
        else
        {
          // Next try to resolve it as a contract group
          CFGAuthContractGroup group = authentication.getAuthContractGroupById( defaultRefId );

          if ( null != group )
          {
            StringUtil.toStringTerse( log, "Contract group identifier", defaultRefId, 2 );
            // For a group, its default entry becomes the default contract, and the result of that
            // call becomes the contract checked below.
            contract = authManager.setDefaultContract( group, group.getDefault().getAuthContractReferenceId(), log, 3 );
          }
          else
          {
            StringUtil.messageTerse( log, "Not configured", 1 );
          }
        }
      }

      // If we still don't have a default contract, prefer password, then IDP, then
      // select principal contracts.

      if ( contract == null )
      {
        StringUtil.messageTerse( log,
            "No explicitly-specified default contract could be selected; " +
            "attempting to choose a default from any available contracts", 1 );

        CFGAuthContract passwordContract = null;
        CFGAuthContract idpContract = null;
        CFGAuthContract selectContract = null;

        // First enumerate the configured contracts before loading the Java classes.
        for ( CFGAuthContract curAuthContract : getConfiguration().getAuthentication().getAuthLocalContracts() )
        {
          // Skip any auto-configured contracts
          if ( curAuthContract.getId() != null && curAuthContract.getId().startsWith( "{$auto" ) )
          {
            continue;
          }

          for ( String contractExecutableRefId : curAuthContract.getContractExecutableRefIds() )
          {
            CFGContractExecutable execCfg =
                getContractExecutable( contractExecutableRefId, CFGContractExecutable.class );

            // Find the generic class types.
            if ( ( execCfg instanceof CFGPasswordAuthentication ) && ( passwordContract == null ) )
            {
              passwordContract = curAuthContract;
            }

            if ( ( execCfg instanceof CFGIDPAuthentication ) && ( idpContract == null ) )
            {
              idpContract = curAuthContract;
            }

            if ( ( ( execCfg instanceof CFGSelectPrincipal ) || ( execCfg instanceof CFGNaafSelectPrincipal ) ) && ( selectContract == null ) )
            {
              selectContract = curAuthContract;
            }
          }
        }

        // Password contracts are preferred, then IDP, then select-principal. Within each kind the
        // first contract in configuration order wins.
        if ( passwordContract != null )
        {
          authManager.setDefaultContract( passwordContract.getUri(),log,2);
        }
        else if ( idpContract != null )
        {
          authManager.setDefaultContract( idpContract.getUri(),log,2);
        }
        else if ( selectContract != null )
        {
          authManager.setDefaultContract( selectContract.getUri(),log,2);
        }
      }

      // Also set any per-type defaults.
      for ( Map.Entry<AuthClassType,String> entry : authentication.getDefaultContractRefIds().entrySet() )
      {
        StringUtil.toStringTerse( log, "Default contract for type", entry.getKey(), 1 );

        // Both the configuration and the loaded contract must exist; a disabled contract is logged
        // but not set as the default for its type.
        CFGAuthContract cfg = resolve( entry.getValue(),
           ReferenceType.AUTH_CONTRACT, CFGAuthContract.class );
        AuthenticationContract curContract = getAuthenticationContract( entry.getValue() );

        if ( cfg != null && curContract != null )
        {
          StringUtil.toStringTerse( log, "Contract identifier", entry.getValue(), 2 );

          if ( cfg.isEnabled() )
          {
            authManager.setDefaultContractForType( curContract.getUri(), entry.getKey() );
          }

          StringUtil.toStringTerse( log, "Enabled", Boolean.valueOf( cfg.isEnabled() ), 2 );
        }
        else
        {
          CFGAuthContractGroup group = authentication.getAuthContractGroupById( entry.getValue() );

          if ( null != group )
          {
            StringUtil.toStringTerse( log, "Contract group identifier", entry.getValue(), 2 );

            if ( group.isEnabled() )
            {
              CFGAuthContractGroupEntry defaultGroupEntry = group.getDefault();
              authManager.setDefaultContractForType(
                  defaultGroupEntry.getAuthContractReferenceId(), entry.getKey(), group );

              StringUtil.toStringVerbose( log, "Associated default authentication contract",
                  defaultGroupEntry.getAuthContractReferenceId(), 3 );
            }

            StringUtil.toStringTerse( log, "Enabled", Boolean.valueOf( group.isEnabled() ), 2 );
          }
        }
      }

      // Set cross-tenant default
      String refId = authentication.getDefaultInterTenantContractRefId();

      if ( StringUtil.isDefined( refId ) )
      {
        StringUtil.labelTerse( log, "Default cross-tenant contract", 1 );
        StringUtil.toStringTerse( log, "Contract identifier", refId, 2 );

        AuthenticationContract contract2 = getAuthenticationContract( refId );

        if ( contract2 != null )
        {
          authManager.setDefaultInterTenantContract( contract2.getUri(), log, 2 );
        }
        else
        {
          StringUtil.messageTerse( log, "Referenced contract not found", 2 );
        }
      }
    }
  }

  /**
   * Creates and initializes the set of configured protocol instances.
   *
   * @throws CoreInitializationException
   */
  private void configProtocols() throws CoreInitializationException
  {
    Collection<? extends CFGProtocol> configs =
        getConfiguration().getAuthentication().
            getProtocols().getProtocols();

    Collection<String> protocolIds = new ArrayList<String>( configs.size() );

    for ( CFGProtocol config : configs )
    {
      // Disabled protocols are neither loaded nor initialized. A failure to load one stops the
      // whole configuration.
      if ( config.isEnabled() )
      {
        protocolIds.add( loadProtocol( config ).getProtocolID() );
      }
    }

    // The external handlers' path (.../external/<id>) is served through the "external" protocol.
    if ( !CollectionUtil.isEmpty( getConfiguration().getAuthentication().getExternalHandlers() ) )
    {
      protocolIds.add( loadProtocol( new CFGDummyExternalDescriptor() ).getProtocolID() );
    }

    // Allow all protocols to initialize themselves.
    initializeProtocols( protocolIds );
  }

  /**
   * Configures the origin whitelist. This method should be called after
   * loading all protocol descriptors.
   *
   * @throws   CoreException    Problem configuring the whitelist.
   */
  private void initializeOriginWhitelist() throws CoreException
  {
    // This runs after configProtocols because automatic entries come from the loaded protocol
    // descriptors.
    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getLogger() ) )
    {
      CFGOriginWhitelist owcfg = getConfiguration().getOriginWhitelist();

      // If the whitelist is not enabled, disable it and we're done.
      if ( !owcfg.isEnabled() )
      {
        // Disabling clears both fields, so isOriginWhitelisted reports false for every origin.
        m_originWhitelist = null;
        m_manualWhitelistedOrigins = null;
        return;
      }

      Map<Origin, Integer> allow = new HashMap<Origin, Integer>();

      // If the whitelist is manual or mixed, add the configured origins.
      if ( ( owcfg.getConfigMode() == WhitelistConfigMode.MANUAL ||
             owcfg.getConfigMode() == WhitelistConfigMode.MIXED ) &&
             !CollectionUtil.isEmpty( owcfg.getValidOriginList() ) )
      {
        // Duplicate manual entries raise the count, but the manual set keeps each origin once.
        Collection<Origin> setOrigins = new HashSet<Origin>();

        for ( String s : owcfg.getValidOriginList() )
        {
          Origin o = new Origin( s );
          Integer count = allow.get( o );

          if ( count == null )
          {
            allow.put( o, 1 );
          }
          else
          {
            allow.put( o, count.intValue() + 1 );
          }

          setOrigins.add( o );
        }

        // Keep for later use in the event origins are removed to keep those
        // that are manually whitelisted.
        m_manualWhitelistedOrigins = CollectionUtil.finalHashSet( setOrigins );
      }

      // If configured to be automatic or mixed, add the origins of the protocol
      // whitelist endpoints and of the logout redirect URLs.
      if ( owcfg.getConfigMode() == WhitelistConfigMode.AUTO ||
          owcfg.getConfigMode() == WhitelistConfigMode.MIXED )
      {
        for ( ProtocolDescriptor<?> protocol : getProtocolDescriptors().values() )
        {
          for ( String url : protocol.getWhitelistEndpoints() )
          {
            Origin o = new Origin( url );
            Integer count = allow.get( o );

            if ( count == null )
            {
              allow.put( o, 1 );
            }
            else
            {
              allow.put( o, count.intValue() + 1 );
            }
          }
        }

        // Logout redirect whitelist entries
        CFGLogout logout = getConfiguration().getLogout();

        if ( logout != null && !logout.getRedirectUrls().isEmpty() )
        {
          for ( CFGRedirectUrl url : logout.getRedirectUrls() )
          {
            if ( StringUtil.isDefined( url.getUrl() ) )
            {
              Origin o = new Origin( url.getUrl() );
              Integer count = allow.get( o );

              if ( count == null )
              {
                allow.put( o, 1 );
              }
              else
              {
                allow.put( o, count.intValue() + 1 );
              }
            }
          }
        }
      }

      // Assign the new values and report to the log.
      m_originWhitelist = allow;
      StringUtil.labelVerbose( log, "Configured origin whitelist", 0 );

      if ( !m_originWhitelist.isEmpty() )
      {
        log.append( StringUtil.getSpaces( 1 ) ).
            append( StringUtil.toSingleString( m_originWhitelist.keySet() ) );
      }
      else
      {
        log.append( StringUtil.getSpaces( 1 ) ).
            append( "<empty>" );
      }
    }
  }

  /**
   * Configures the target whitelist. This method should be called after
   * loading all protocol descriptors.
   *
   * @throws   CoreException    Problem configuring the whitelist.
   */
  private void initializeTargetWhitelist() throws CoreException
  {
    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getLogger() ) )
    {
      CFGTargetWhitelist cwlcfg = getConfiguration().getTargetWhitelist();

      // If the whitelist is not enabled, disable it and we're done.
      if ( !cwlcfg.isEnabled() )
      {
        m_uriWhitelist = null;
        return;
      }

      Collection<CFGOUrl> cfgComplete;
      Collection<CFGOUrlParts> cfgParts;

      // If the whitelist is manual, use the configured entries only.
      if ( cwlcfg.getConfigMode() == WhitelistConfigMode.MANUAL )
      {
        cfgComplete = cwlcfg.getUrlList().getEnabledUrls();
        cfgParts = cwlcfg.getUrlList().getEnabledUrlParts();
      }
      else
      {
        // Linked sets keep insertion order and remove duplicates: interfaces first, then
        // protocols, then logout URLs, and manual entries last in mixed mode.
        cfgComplete = new LinkedHashSet<CFGOUrl>();
        cfgParts = new LinkedHashSet<CFGOUrlParts>();

        // Add protocol specific entries.
        constructHttpInterfaceWhitelist( cfgParts );
        constructProtocolTargetWhitelist( cfgParts );
        constructLogoutTargetWhitelist( cfgParts );
        constructAuthCardTargetWhitelist( cfgComplete );

        if ( cwlcfg.getConfigMode() == WhitelistConfigMode.MIXED )
        {
          // Add manually configured entries next, if any.
          cfgComplete.addAll( cwlcfg.getUrlList().getEnabledUrls() );
          cfgParts.addAll( cwlcfg.getUrlList().getEnabledUrlParts() );
        }
      }

      // Assign the new values and report to the log.
      m_uriWhitelist = new UriWhitelist( cfgComplete, cfgParts );
      StringUtil.labelVerbose( log, "Configured target whitelist", 0 );
      StringUtil.toStringVerbose( log, getUriWhitelist(), 1 );
    }
  }

  private void constructHttpInterfaceWhitelist( Collection<CFGOUrlParts> parts )
  {
    Collection<String> base = OSPContext.getOSPContext().getWebAppContextPath();
    StringBuilder path = new StringBuilder( 256 );

    for ( CFGOHTTPInterface ifc :
        getService().getTenant().getHttpInterfaces() )
    {
      // The same pattern is built for every interface, enabled or not.
      UriConstructor uric = OSPRequestContext.getRequestInterfaceBaseUrl(
          ifc, 1595, base, getService().getTenant().getId(),
          getService().getId() );

      // Add URL parts based on those provided.
      GenericURI uri = new GenericURI( uric.toString() );
      String scheme = uri.getScheme();
      String host = uri.getHost();
      // An absent port resolves to the scheme default, so the port is always set.
      int port = TcpUtil.getPort( scheme, uri.getPort() );

      // Build the path of the NIDP service.
      List<String> comps = uri.getPathComponents();
      path.setLength( 0 );

      for ( String comp : comps )
      {
        path.append( '/' ).append( comp );
      }

      // A trailing slash keeps the match inside this service's path, so a sibling path such as
      // /nidpx does not match /nidp.
      if ( path.length() == 0 || path.charAt( path.length() -1 ) != '/' )
      {
        // Ensure the match is restricted to the specific
        // service context.
        path.append( '/' );
      }

      // The path is escaped as a literal and only the ".*" suffix is a pattern. For example,
      // /osp/a/t/auth/ becomes the escaped literal followed by .*.
      String literalPath = CFGOUrlParts.escapeLiteral( path.toString() );

      path.setLength( 0 );
      path.append( literalPath );

      // Anything is fine after the literal path
      path.append( ".*" );

      String rePath = path.toString();

      // Now construct a part set.
      CFGOUrlParts part = new CFGOUrlParts();
      part.setScheme( CFGOUrlParts.escapeLiteral( scheme ) );
      part.setHost( CFGOUrlParts.escapeLiteral( host ) );

      // If the port is the default port for the given scheme,
      // it may also be absent.
      part.setPortMode(
          TcpUtil.isDefaultPort( scheme, port ) ?
              CFGOUrlParts.PortMode.MATCH_OR_ABSENT :
              CFGOUrlParts.PortMode.MATCH );

      part.setPortValue( port );
      part.setPath( rePath );

      // Add this URL.
      parts.add( part );

      // If address is defined and not matching the hostname, add
      // an entry for it as well.
      if ( !ifc.isReverseProxy() &&
           StringUtil.isDefined( ifc.getIpAddress() ) &&
           !ifc.getIpAddress().equals( host ) )
      {
        // Construct the same except for the host.
        CFGOUrlParts part2 = new CFGOUrlParts( part );
        part2.setHost( CFGOUrlParts.escapeLiteral( ifc.getIpAddress() ) );
        parts.add( part2 );
      }
    }
  }

  private static CFGOUrlParts fromUri( String uri )
  {
    final GenericURI guri = new GenericURI( uri );

    // Check if we have the necessary components to match on.
    if ( StringUtil.isDefined( guri.getScheme() ) &&
         StringUtil.isDefined( guri.getHost() ) )
    {
      CFGOUrlParts parts = new CFGOUrlParts();
      parts.setScheme( CFGOUrlParts.escapeLiteral( guri.getScheme() ) );
      parts.setHost( CFGOUrlParts.escapeLiteral( guri.getHost() ) );

      CFGOUrlParts.PortMode pm;
      int port = guri.getPort();

      // A non-default explicit port must match exactly. A default or absent port matches either
      // that port or no port.
      if ( port > 0 && !TcpUtil.isDefaultPort( guri.getScheme(), port ) )
      {
        pm = CFGOUrlParts.PortMode.MATCH;
      }
      else
      {
        // We need to use the default port.
        port = TcpUtil.getPort( guri.getScheme(), port );
        pm = CFGOUrlParts.PortMode.MATCH_OR_ABSENT;
      }

      parts.setPortMode( pm );
      parts.setPortValue( port );

      // Match case-insensitively.
      parts.setCaseSensitive( false );

      // Add this part set.
      return parts;
    }

    // URIs with no scheme or no host are skipped by callers because of this null.
    return null;
  }

  /**
   * Construct a target whitelist from the collection of protocols.
   *
   * @param   parts             The collection to which URL parts of various
   *                            endpoints are added.
   */
  private void constructProtocolTargetWhitelist(
    Collection<CFGOUrlParts> parts )
  {
    for ( ProtocolDescriptor<?> protocol : getProtocolDescriptors().values() )
    {
      // Add 1:1 whitelist values.
      for ( String uri : protocol.getWhitelistEndpoints() )
      {
        CFGOUrlParts p = fromUri( uri );

        if ( p != null )
        {
          parts.add( p );
        }
      }

      // Add special whitelist patterns.
      for ( CFGOUrlParts part : protocol.getWhitelistEndpointPatterns() )
      {
        // Construct a new part from the data.
        CFGOUrlParts p = new CFGOUrlParts();

        p.setScheme( part.getScheme() );
        p.setHost( part.getHost() );
        p.setPortMode( part.getPortMode() );
        p.setPortValue( part.getPortValue() );
        p.setCaseSensitive( part.isCaseSensitive() );
        parts.add( p );
      }
    }
  }

  /**
   * Construct a target whitelist from the logout redirect URI's configured under
   * the logout configuration.
   *
   * @param   parts             The collection to which URL parts of various
   *                            endpoints are added.
   */
  private void constructLogoutTargetWhitelist( Collection<CFGOUrlParts> parts )
  {
    CFGLogout logout = getConfiguration().getLogout();

    if ( logout == null || logout.getRedirectUrls().isEmpty() )
    {
      return;
    }

    for ( CFGRedirectUrl url : logout.getRedirectUrls() )
    {
      // Create and load the URI.
      CFGOUrlParts ps = fromUri( url.getUrl() );

      if ( ps != null )
      {
        parts.add( ps );
      }
    }
  }

  /**
   * Construct a target whitelist from the collection of authentication cards.
   *
   * @param   whiteList         The collection to which entries are added.
   */
  private void constructAuthCardTargetWhitelist( Collection<CFGOUrl> whiteList )
  {
    // Add the endpoint URLs of all authentication cards.
    for ( CFGAuthCard card : getConfiguration().getAuthentication().
        getAllAuthCards() )
    {
      if ( StringUtil.isDefined( card.getEndpointUrl() ) )
      {
        String s = card.getEndpointUrl();
        // The card endpoint is used as-is for all three constructor arguments.
        whiteList.add( new CFGOUrl( s, s, s ) );
      }
    }
  }

  /**
   * Load the configured collection of external authentication handlers.
   *
   * @throws  Exception         Error loading handlers.
   */
  @Deprecated
  private void loadExternalHandlers() throws Exception
  {
    Collection<CFGExternalHandler> configs =
        getConfiguration().getAuthentication().getExternalHandlers();

    if ( CollectionUtil.isEmpty( configs ) )
    {
      return;
    }

    try ( LogMessageBuilder log = new LogMessageBuilder(
        Level.FINER, Level.FINEST, getService().getLogging() ) )
    {
      StringUtil.labelTerse( log, "Processing external protocol handlers", 0 );

      for ( CFGExternalHandler handler : configs )
      {
        if ( handler.isEnabled() )
        {
          StringUtil.toStringAbbreviatedTerse( log, "Handler", handler, 1 );

          ExternalHandlerDescriptor descriptor = new ExternalHandlerDescriptor(
              getService(), getTenantClassLoader(), handler.getId(),
              handler.getDisplayName(), handler.getJavaClass(), getSecurityProperties() );

          // Named values are added once for each type declared on the handler.
          for ( ConfigNamedValues namedValues : handler.getAllNamedValuesTypes() )
          { 
            descriptor.addNamedValues( namedValues.getType(), namedValues.getAsMap() );
          }

          m_externalHandlers.put( descriptor.getId(), descriptor );
        }
        else
        {
          StringUtil.toStringAbbreviatedTerse( log, "Ignoring disabled handler", handler, 1 );
        }
      }
    }
  }

  /**
   * Creates and loads an individual protocol instance.
   *
   * @param   config                The configuration for the protocol to be
   *                                moved to a runtime state.
   *
   * @return  The loaded protocol descriptor.
   *
   * @throws  CoreInitializationException   Error loading protocol.
   */
  private ProtocolDescriptor<? extends CFGProtocol>
      loadProtocol( CFGProtocol config ) throws CoreInitializationException
  {
    try
    {
      // Get the class for loading the protocol.
      @SuppressWarnings("unchecked") // Due to class reflection.
      Class<? extends ProtocolDescriptor<?>> tmp =
          (Class<? extends ProtocolDescriptor<?>>)
          ClassUtil.getClassFromName( getTenantClassLoader(), this,
              config.getJavaClass(), ProtocolDescriptor.class );

      // The descriptor must have a public constructor taking the service, the exact configuration
      // class and the security properties.
      Constructor<? extends ProtocolDescriptor<?>> ctor = tmp.getConstructor(
          NIDPAuthenticationService.class, config.getClass(), Properties.class );
      ProtocolDescriptor<?> inst = ctor.newInstance( getService(), config, getSecurityProperties() );
      // The descriptor is stored under the ID it reports itself, not an ID from the configuration.
      m_protocolDescriptors.put( inst.getProtocolID(), inst );
      return inst;
    }
    catch ( Throwable e )
    {
      String theStrError = ( e.getLocalizedMessage() == null ) ? "" : e.getLocalizedMessage();
      try
      {
        // Localize the monitored alert parameters.
        String mStrLoadProtoError = ResourceManager.getInstance().getString( getService(),
            OIDPEndUserResDesc.SYSEVENTS_ERROR_LOADING_PROTOCOL, Locale.getDefault(), new String[] { e.toString() } );
        String mStrLoadProtoClassName = ResourceManager.getInstance().getString( getService(),
            OIDPEndUserResDesc.SYSEVENTS_ERROR_PROTOCOL_CLASSNAME, Locale.getDefault(), new String[] { config.getJavaClass() } );
        String mStrLoadProtoUID = ResourceManager.getInstance().getString( getService(),
            OIDPEndUserResDesc.SYSEVENTS_ERROR_PROTOCOL_TRUSTED_PROVIDER_ID, Locale.getDefault(), new String[] { config.getDisplayName() } );

        // Generate a monitored alert event.
        List<String> monitoredEventParams = new ArrayList<>();

        monitoredEventParams.add( mStrLoadProtoError );
        monitoredEventParams.add( mStrLoadProtoClassName );
        monitoredEventParams.add( mStrLoadProtoUID );

        MonitorSystemEvents.getInstance().addFunctionalLoss(
            SystemEventConstants.buildServiceComponentString(
                getService().getTenant().getId(), getService().getId(),
                config.getType() ),
                "oidp.protocol.load.error",
                monitoredEventParams );
      }
      catch( Throwable ex )
      {
        // Ignore failures reporting the event.
      }

      String displayName = config.getDisplayName();

      // The Java class name stands in when there is no display name, so the error message is never
      // blank.
      if ( !StringUtil.isDefined( displayName ) )
      {
        displayName = config.getJavaClass();
      }

      // Standard loggable message.
      throw new CoreInitializationException( new LoggableMessageBuilder(
          "Error loading protocol " + displayName ).level( Level.SEVERE ).build(), e );
    }
  }

  /**
   * Initialize a set of protocols.
   *
   * @param   protocolIds               The identifiers of the protocols to
   *                                    initialize.

   * @throws  CoreInitializationException   Error initializing protocol(s).
   */
   private void initializeProtocols( Collection<? extends String> protocolIds )
      throws CoreInitializationException
   {
     if ( CollectionUtil.isEmpty( protocolIds ) )
     {
       return;
     }

     try ( LogMessageBuilder log = new LogMessageBuilder(
         Level.FINER, Level.FINEST, getService().getLogging() ) )
     {
       StringUtil.toStringTerse( log, "Starting initialization for the following protocols",
           StringUtil.toSingleString( protocolIds ), 0 );
     }

     for ( String protocolId : protocolIds )
     {
       // IDs come from descriptors registered just before, so a missing one is skipped.
       ProtocolDescriptor<?> descriptor = getProtocolDescriptors().get( protocolId );

       if ( descriptor == null )
       {
         continue;
       }

       try
       {
         // The first protocol that fails to initialize stops the rest; those after it stay
         // registered but are never initialized.
         descriptor.initialize( this );
       }
       catch ( Throwable e )
       {
         try
         {
           // Localize the monitored alert parameters.
           String mStrLoadProtoError = ResourceManager.getInstance().getString( getService(),
               OIDPEndUserResDesc.SYSEVENTS_ERROR_INITIALIZING_PROTOCOL, Locale.getDefault(), new String[] {
                   StackUtil.extractMessages( e, ", " ) } );

           String mStrLoadProtoName = ResourceManager.getInstance().getString( getService(),
               OIDPEndUserResDesc.SYSEVENTS_ERROR_PROTOCOL_NAME, Locale.getDefault(), new String[] { protocolId } );

           String mStrLoadProtoDisplayName = ResourceManager.getInstance().getString( getService(),
               OIDPEndUserResDesc.SYSEVENTS_ERROR_PROTOCOL_TRUSTED_PROVIDER_ID, Locale.getDefault(),
               new String[] { descriptor.getDisplayName() } );

           // Generate a monitored alert event.
           List<String> monitoredEventParams = new ArrayList<>();

           monitoredEventParams.add( mStrLoadProtoError );
           monitoredEventParams.add( mStrLoadProtoName );
           monitoredEventParams.add( mStrLoadProtoDisplayName );

           MonitorSystemEvents.getInstance().addFunctionalLoss(
               SystemEventConstants.buildServiceComponentString(
                   getService().getTenant().getId(), getService().getId(), protocolId ),
               "oidp.protocol.initialize.error", monitoredEventParams );
         }
         catch( Throwable ex )
         {
           // Ignore failures reporting the event.
         }

         // Log the specific error locally.
         StackUtil.logThrowable( "Error loading protocol " +
             descriptor.getDisplayName(), e, getLogger() );

         throw new CoreInitializationException( "Error loading protocol " +
             descriptor.getDisplayName(), e );
       }
     }

     try ( LogMessageBuilder log = new LogMessageBuilder(
         Level.FINER, Level.FINEST, getService().getLogging() ) )
     {
       StringUtil.messageTerse(log, "Completed protocol initialization", 0 );
     }
   }

  /**
   * Access the collection of loaded contract executables.
   *
   * @return  Returns the contract executables.
   */
  public Collection<? extends ContractExecutable> getContractExecutables()
  {
    return Collections.unmodifiableCollection( m_contractExecutables.values() );
  }

  /**
   * Retrieve the contract executable for the specified identifier. If it is
   * not loaded yet, an enabled executable from the configuration is loaded.
   *
   * @param   uid               The identifier of interest.
   *
   * @param   log               Logging message builder.
   *
   * @param   nested            Message nesting depth.
   *
   * @return  Returns the corresponding executable. Null if none matches, the
   *          matching executable is disabled or it fails to load.
   */
  private ContractExecutable getContractExecutable( String uid,
    LogMessageBuilder log, int nested )
  {
    ContractExecutable exec = getContractExecutable( uid );

    if ( exec == null )
    {
      try
      {
        // Not loaded yet, look through the configuration for a
        // corresponding, enabled executable.
        CFGContractExecutable cexec =
            getConfiguration().getAuthentication().getContractExecutable( uid );

        // Disabled executables are never loaded here, and load errors are logged and turn into
        // null.
        if ( cexec != null && cexec.isEnabled() )
        {
          exec = loadContractExecutable( cexec, log, nested  );
        }
      }
      catch ( Throwable e )
      {
        StackUtil.logThrowable(
            log, "Error loading contract executable", e, nested );
      }
    }

    return exec;
  }

  /**
   * Retrieve the contract executable configuration for the specified identifier.
   * Searches the authentication configuration first, then resolves through the
   * authentication manager.
   *
   * @param   uid               The identifier of interest.
   *
   * @param   type              The class for the requested executable.
   *
   * @return  Returns the corresponding executable configuration. Null if none
   *          matches or it is not of the requested type.
   */
  @SuppressWarnings("unchecked")
  public <C extends CFGContractExecutable> C
      getContractExecutable( String uid, Class< ? extends C > type )
  {
    CFGContractExecutable exec =
        getConfiguration().getAuthentication().
            getContractExecutable( uid );

    if ( exec == null )
    {
      // When the authentication element has no such executable, resolution falls back to the
      // authentication manager.
      exec = getAuthManager().resolve(
          uid, ReferenceType.CONTRACT_EXECUTABLE,
          CFGContractExecutable.class );
    }

    // An executable of the wrong type returns null rather than failing the cast.
    if ( exec != null && type.isAssignableFrom( exec.getClass() ) )
    {
      return (C) exec;
    }
    else
    {
      return null;
    }
  }

  /**
   * Gets the class loader local to this tenant.
   *
   * @return  The tenant class loader.
   */
  protected ClassLoader getTenantClassLoader()
  {
    return getService().getTenant().getTenantConfiguration().getClassLoader();
  }

  /**
   * Get a class from it's name.
   *
   * @param   name                    The class name to be found.
   *
   * @param   baseClass               The expected base class (and return type),
   *                                  This can just be the super class if a class where
   *                                  we expect to return subclasses is built.
   *
   * @return  Returns a class
   *
   * @throws  CoreReflectionException Error loading the class name.
   */
  public <T> Class<? extends T> getClassFromName(
      String name, Class<T> baseClass ) throws CoreReflectionException
  {
    return ClassUtil.getClassFromName( getTenantClassLoader(), this, name, baseClass );
  }

  /**
   * Determines if the specified reference is resolved.
   *
   * @param   refId             The identifier of interest.
   *
   * @param   type              The type of reference to resolve.
   *
   * @return  True if the reference could be resolved.
   *
   * @throws  RuntimeException  Resolution error.
   */
  @Override
  public TernaryValue isResolvable( String refId, ReferenceType type )
  {
    Object value = resolve( refId, type, Object.class );
    return value != null ? TernaryValue.TRUE : TernaryValue.FALSE;
  }

  public TernaryValue isResolvable( int refId, ReferenceType type )
  {
    // Integer references resolve if either the tenant or the service configuration knows them.
    if ( TernaryValue.TRUE !=
        getService().getTenant().isResolvable( refId, type ) )
    {
      if ( TernaryValue.TRUE !=
          getConfiguration().isResolvable( refId, type ) )
      {
        return TernaryValue.FALSE;
      }
    }

    return TernaryValue.TRUE;
  }

  /**
   * Resolves the specified reference.
   *
   * @param   refId             The identifier of interest.
   *
   * @param   type              The type of reference to resolve.
   *
   * @param   resultClass       The class of resolved result reference.
   *
   * @return  The element corresponding to the reference.
   *
   * @throws  RuntimeException  Resolution error.
   */
  @Override
  public <T> T resolve( String refId, ReferenceType type, Class<? extends T> resultClass )
  {
    Object value = null;

    // Image sets are looked up in the local pool first
    if ( type != null && !type.isInteger() && StringUtil.isDefined( refId ) )
    {
      if ( type == ReferenceType.IMAGE_SET )
      {
        // Image sets are looked up first in the service's image pool, then through the tenant
        // configuration, then the service configuration.
        value = OSPImagePool.getInstance().getImageSet(
            getService().getTenant().getId(), getService().getId(), refId );
      }

      if ( value == null )
      {
        value = getService().getTenant().getTenantConfiguration().resolve( refId, type, resultClass );

        if ( value == null )
        {
          value = getConfiguration().resolve( refId, type, resultClass );
        }
      }
    }

    return ReferenceUtil.returnOrDelegate( refId, type, resultClass, value, null );
  }

  @Override
  public <T> T resolve( int refId, ReferenceType type, Class<? extends T> resultClass )
  {
    return ReferenceUtil.returnOrDelegate( refId, type, resultClass,
        getService().getTenant().resolve( refId, type, resultClass ), getConfiguration() );
  }

  /**
   * Construct a string to respect indentation levels.
   *
   * @param   target            The target string builder. Input text is
   *                            preserved.
   *
   * @param   indent            The indentation levels.
   *
   * @return  Returns the provided string builder instance, with the result appended.
   */
  @Override
  public StringBuilder buildString( StringBuilder target, int indent )
  {
    StringUtil.label(
        target, "Authentication service runtime configuration", indent );

    StringUtil.toString( target, getProtocolDescriptors().values(), indent + 1 );
    StringUtil.toString( target, getContractExecutables(), indent + 1 );
    StringUtil.toString( target, getAuthenticationContracts(), indent + 1 );
    StringUtil.toString( target, getAttributeMaps(), indent + 1 );
    StringUtil.toString( target, getAuthManager(), indent + 1 );
    StringUtil.toString( target, getListenerManager(), indent + 1 );

    return target;
  }

  /**
   * Render the instance as a string.
   *
   * @param   indent            The indentation level.
   *
   * @return  Returns this object rendered as a string.
   */
  public final String toString( int indent )
  {
    return buildString( new StringBuilder( 2048 ), indent ).toString();
  }

  /**
   * Render the instance as a string.
   *
   * @return  Returns this object as a string.
   */
  @Override
  public final String toString()
  {
    return toString( 0 );
  }

  /**
   * Abstract support for loading/instantiating implementation classes..
   *
   * @param <T>         The configuration representation.
   *
   * @param <I>         The base class for the implementation.
   */
  private abstract class InstanceLoader<T extends ExecutableConfig, I>
  {
    private final Class< ? > [] m_constructorArgumentTypes;

    private final Class<? extends I> m_instanceClass;

    /**
     * Basic constructor.
     *
     * @param   instanceClass               The base class for the instance.
     *                                      The class must have a constructor
     *                                      that accepts the specified argument
     *                                      types.
     *
     * @param   argTypes                    The constructor argument types.
     */
    protected InstanceLoader( Class<? extends I> instanceClass, Class<?>[] argTypes )
    {
      m_instanceClass = instanceClass;
      m_constructorArgumentTypes = argTypes;
    }

    /**
     * Getter for the base class of the instance.
     *
     * @return  The base class of the instance.
     */
    protected Class<? extends I> getInstanceClass()
    {
      return m_instanceClass;
    }

    /**
     * Getter for the desired constructor. The actual method invokation is
     * separate.
     *
     * @param   instanceClass           The loaded implementation class.
     * @param   config                  The configuration.
     *
     * @return  Returns the constructor instance.
     */
    @SuppressWarnings("unchecked")
    protected Constructor<? extends I> getConstructor( Class<? extends I> instanceClass, T config )
        throws NoSuchMethodException, SecurityException
    {
      // The default looks up a constructor with the fixed argument types. Subclasses here override
      // it so the concrete configuration class is used.
      return (Constructor<? extends I>)
          instanceClass.getConstructor( getConstructorArgumentTypes() );
    }

    /**
     * Getter for the list of constructor argument class types.
     *
     * @return  The class of the constructor arguments. The output argument must
     *          correspond to the argument list required by the implementation
     *          instance. Subclasses may override
     *          {@link #getConstructor(Class, ExecutableConfig)} instead.
     */
    protected Class< ? > [] getConstructorArgumentTypes()
    {
      return m_constructorArgumentTypes;
    }

    /**
     * Getter for the constructor arguments.
     *
     * @param   config                  The configuration element for the
     *                                  instance being loaded.
     *
     * @return  The constructor arguments.
     */
    protected abstract Object[] getConstructorArguments( T config );

    /**
     * Loads and initializes a configuration entity.
     *
     * @param   config            The configuration object for the instance.
     *
     * @return  The instance. This must be added to the appropriate collection
     *          as prescribed by the final implementation.
     *
     * @throws  Exception
     */
    public I newInstance( T config ) throws Exception
    {
      try
      {
        // The class is loaded through the tenant class loader and must extend the instance base
        // class.
        return getConstructor(
            ClassUtil.getClassFromName(
                getTenantClassLoader(), this,
                config.getJavaClass(), getInstanceClass() ),
                config ).newInstance( getConstructorArguments( config ) );
      }
      catch ( Exception e )
      {
        Throwable t = e;

        StringBuilder desc = new StringBuilder();

        // Only try to process if we are going to log
        if ( getLogger().isLoggableSevere() )
        {
          // Build a message for the error we are about to rethrow and log it
          // at severe level.
          String loadWhat = config.getValidationName() + ": " + config.getJavaClass();

          // The reflective wrapper is unwrapped so the message describes the constructor's own
          // failure.
          if ( t instanceof InvocationTargetException &&
              ( (InvocationTargetException)t ).getTargetException() != null )
          {
            t = ( (InvocationTargetException)t ).getTargetException();
          }

          if ( t instanceof CoreException )
          {
            Throwable root = t.getCause();

            // Wrap the exception to resolve its loggable message, and
            // append the cause if there is one.
            desc.append( new CoreException( new LoggableMessage(
                "Error loading " + loadWhat, Level.SEVERE ), t ).
                    resolveLoggableMessage( 0, "\n", Level.FINER ) );

            if ( root != null )
            {
              desc.append( StringUtil.getSpaces( 1 ) ).append( "Cause:\n" );
              StringUtil.appendWithIndent( desc, root.toString(), 2 );
            }
          }
          else
          {
            // Default exception handling: report the exception class name,
            // a description of the failure and the cause message, if any.
            String desce = t.getClass().getName();
            String descc = null;
            String descp = null;

            if ( null != t.getCause() &&
                StringUtil.isDefined( t.getCause().getMessage() ) )
            {
              descp = t.getCause().getMessage();
              descc = " Cause: " + descp;
            }

            String descm;

            if ( t instanceof NoSuchMethodException )
            {
              descm = "Error finding java implementation class constructor.";
            }
            else if ( t instanceof InstantiationException ||
                t instanceof IllegalAccessException ||
                t instanceof IllegalArgumentException ||
                t instanceof InvocationTargetException )
            {
              descm = "Error instantiating java implementation class.";
            }
            else
            {
              descm = "Unknown error finding or instantiating java implementation class.";
            }

            if ( null != descc )
            {
              descm += descc;
            }

            desc.append( "Exception loading " ).
                append( loadWhat ).append( ": " ).
                append( desce ).append( '\n' );

            desc.append( "Error: " ).append( descm ).append( '\n' );
          }

          LogEntry le = getLogger().
              buildConfigurationLog( desc.toString(), Level.SEVERE );

          getLogger().log( le );
        }

        throw e;
      }
    }
  }

  /**
   * Class for loading authentication sources.
   */
  private class AuthenticationSourceInstanceLoader
    extends InstanceLoader<CFGAuthSource, IAuthenticationSource>
  {
    AuthenticationSourceInstanceLoader()
    {
      super( IAuthenticationSource.class,
          new Class<?>[] { NIDPAuthenticationService.class, CFGAuthSource.class } );
    }

    @Override
    protected Constructor<? extends IAuthenticationSource> getConstructor(
        Class<? extends IAuthenticationSource> instanceClass, CFGAuthSource cfg )
      throws NoSuchMethodException, SecurityException
    {
      return instanceClass.getConstructor(
        NIDPAuthenticationService.class, cfg.getClass() );
    }

    @Override
    protected Object[] getConstructorArguments( CFGAuthSource cfg )
    {
      return new Object[] { getService(), cfg };
    }
  }

  /**
   * Class for loading attribute stores.
   */
  private class AttributeStoreInstanceLoader
    extends InstanceLoader<CFGAttrStore, IAttributeStore>
  {
    AttributeStoreInstanceLoader()
    {
      super( IAttributeStore.class,
          new Class<?>[] { NIDPAuthenticationService.class, CFGAttrStore.class } );
    }

    @Override
    protected Constructor<? extends IAttributeStore> getConstructor(
        Class<? extends IAttributeStore> instanceClass, CFGAttrStore cfg )
      throws NoSuchMethodException, SecurityException
    {
      return instanceClass.getConstructor(
        NIDPAuthenticationService.class, cfg.getClass() );
    }

    @Override
    protected Object[] getConstructorArguments( CFGAttrStore cfg )
    {
      return new Object[] { getService(), cfg };
    }
  }

  /**
   * Class for loading attribute sources.
   */
  private class AttributeSourceInstanceLoader
    extends InstanceLoader<CFGAttrSource, IAttributeSource>
  {
    AttributeSourceInstanceLoader()
    {
      super( IAttributeSource.class,
          new Class<?>[] { NIDPAuthenticationService.class, CFGAttrSource.class } );
    }

    @Override
    protected Constructor<? extends IAttributeSource> getConstructor(
        Class<? extends IAttributeSource> instanceClass, CFGAttrSource cfg )
      throws NoSuchMethodException, SecurityException
    {
      return instanceClass.getConstructor(
        NIDPAuthenticationService.class, cfg.getClass() );
    }

    @Override
    protected Object[] getConstructorArguments( CFGAttrSource cfg )
    {
      return new Object[] { getService(), cfg };
    }
  }

  /**
   * Class for loading attribute sinks.
   */
  private class AttributeSinkInstanceLoader
    extends InstanceLoader<CFGAttrSink, IAttributeSink>
  {
    AttributeSinkInstanceLoader()
    {
      super( IAttributeSink.class,
          new Class<?>[] { NIDPAuthenticationService.class, CFGAttrSink.class } );
    }

    @Override
    protected Constructor<? extends IAttributeSink> getConstructor(
        Class<? extends IAttributeSink> instanceClass, CFGAttrSink cfg )
      throws NoSuchMethodException, SecurityException
    {
      return instanceClass.getConstructor(
        NIDPAuthenticationService.class, cfg.getClass() );
    }

    @Override
    protected Object[] getConstructorArguments( CFGAttrSink cfg )
    {
      return new Object[] { getService(), cfg };
    }
  }

  /**
   * Class for loading instance data stores.
   */
  private class InstanceStoreInstanceLoader
    extends InstanceLoader<CFGInstanceStore, InstanceDataStore>
  {
    InstanceStoreInstanceLoader()
    {
      super( InstanceDataStore.class,
          new Class<?>[] { NIDPAuthenticationService.class, CFGInstanceStore.class } );
    }

    @Override
    protected Constructor<? extends InstanceDataStore> getConstructor(
        Class<? extends InstanceDataStore> instanceClass, CFGInstanceStore cfg )
      throws NoSuchMethodException, SecurityException
    {
      return instanceClass.getConstructor(
        NIDPAuthenticationService.class, cfg.getClass() );
    }

    @Override
    protected Object[] getConstructorArguments( CFGInstanceStore cfg )
    {
      return new Object[] { getService(), cfg };
    }
  }

  /**
   * Class for loading data sources.
   */
  private class DataSourceInstanceLoader
    extends InstanceLoader<CFGDataSource, IDataSource>
  {
    DataSourceInstanceLoader()
    {
      super( IDataSource.class, new Class<?>[] {
        CFGDataSource.class, NIDPAuthenticationService.class,
        Properties.class
      } );
    }

    @Override
    protected Constructor<? extends IDataSource> getConstructor(
        Class<? extends IDataSource> instanceClass, CFGDataSource cfg )
      throws NoSuchMethodException, SecurityException
    {
      return instanceClass.getConstructor(
        cfg.getClass(), NIDPAuthenticationService.class, Properties.class );
    }

    @Override
    protected Object[] getConstructorArguments( CFGDataSource cfg )
    {
      return new Object[] { cfg, getService(), getSecurityProperties() };
    }
  }

  /**
   * Helper class for loading elements of configuration collections.
   *
   * @param <T>       The configuration object type.
   *
   * @param <I>       The instance element type (where loaded elements are added)
   */
  private abstract class CollectionLoader<T extends ExecutableConfig, I>
  {
    private final String m_label;
    private final Collection<? extends T> m_configCollection;
    private final boolean m_mitigateErrors;

    /**
     * Basic constructor.
     *
     * @param   label             Word descriptor for the configuration entities
     *                            being loaded, without numerical context.
     *
     * @param   mitigateErrors    Flag indicating if errors are mitigated as
     *                            defined by {@link
     *                            ConfigurationManager#isMitigateValidationErrors()}.
     *
     * @param   configCollection  The configuration collection to process.
     */
    protected CollectionLoader( String label, boolean mitigateErrors, Collection<? extends T> configCollection )
    {
      m_label = label;
      m_configCollection = configCollection;
      m_mitigateErrors = mitigateErrors;
    }

    /**
     * Getter for the label used for outputting the collection loading state.
     *
     * @return  The loggable string tag.
     */
    protected String getLabel()
    {
      return m_label;
    }

    /**
     * Getter for the configuration collection to process.
     *
     * @return  The configuration collection. This may be null or empty.
     */
    protected Collection<? extends T> getConfigCollection()
    {
      return m_configCollection;
    }

    /**
     * Truth test for mitigation of exceptions.
     *
     * @return  Flag indicating if exceptions are ignored.
     */
    protected boolean isMitigateErrors()
    {
      return m_mitigateErrors;
    }

    /**
     * Getter for the object loader associated with the collection.
     *
     * @return  The object loader for the corresponding element.
     */
    protected abstract InstanceLoader<T, I> getInstanceLoader();

    /**
     * Loads all enabled configuration elements of the configuration collection.
     *
     * @param   instanceColl  The collection to which loaded object instances
     *                        are added.
     *
     * @throws  Exception     Error loading element(s).
     */
    @SuppressWarnings( "unchecked")
    public void load( Collection<I> instanceColl )
      throws Exception
    {
      if ( CollectionUtil.isEmpty( getConfigCollection() ) )
      {
        return;
      }

      try ( LogMessageBuilder log = new LogMessageBuilder(
          Level.FINER, getLogger() ) )
      {
        StringUtil.labelTerse( log, "Processing " + getLabel(), 0 );

        InstanceLoader<T, I> loader = getInstanceLoader();

        for ( ExecutableConfig config : getConfigCollection() )
        {
          if ( config.isEnabled() )
          {
            try
            {
              instanceColl.add( loader.newInstance( (T)config ) );

              StringUtil.toStringAbbreviatedTerse( log, "Loaded", config, 1 );
            }
            catch ( Throwable ex )
            {
              // Exception when loading.
              if ( isMitigateErrors() )
              {
                StackUtil.logThrowable(
                    log, "Error initializing " + config.getLoggableName(), ex, 1 );
              }
              else
              {
                // Rethrow
                if ( ex instanceof CoreException )
                {
                  throw ex;
                }

                // Wrap other exceptions and throw.
                throw new CoreInitializationException(
                    "Error initializing " + config.getLoggableName(), ex );
              }
            }
          }
          else
          {
            StringUtil.toStringAbbreviatedTerse(
                log, "Ignored", config, 1 );
          }
        }
      }
    }
  }

  /**
   * Class for loading data sources.
   */
  private class DataSourceLoader
    extends CollectionLoader<CFGDataSource, IDataSource>
  {
    DataSourceLoader( boolean mitigateErrors )
    {
      this( mitigateErrors, getConfiguration().getDataSources() );
    }

    DataSourceLoader( boolean mitigateErrors, Collection<? extends CFGDataSource> configCollection )
    {
      super( "Data source(s)", mitigateErrors, configCollection );
    }

    @Override
    protected InstanceLoader<CFGDataSource, IDataSource> getInstanceLoader()
    {
      return new DataSourceInstanceLoader();
    }

    public void load()
      throws Exception
    {
      // Each loaded data source is automatically added to the data manager.
      super.load( new AbstractCollection<IDataSource>() {

        @Override
        public boolean add( IDataSource ds )
        {
          // Loaded data sources go straight to the data source manager; this collection keeps
          // nothing.
          m_dataSourceManager.add( ds );
          return true;
        }

        @Override
        public Iterator<IDataSource> iterator()
        {
          return Collections.emptyIterator();
        }

        @Override
        public int size()
        {
          return 0;
        }
      }
    );
    }
  }

  /**
   * Class for loading attribute stores.
   */
  private class AttributeStoreLoader
    extends CollectionLoader<CFGAttrStore, IAttributeStore>
  {
    AttributeStoreLoader( boolean mitigateErrors )
    {
      super( "Attribute stores(s)", mitigateErrors,
          getConfiguration().getAttrStores() );
    }

    @Override
    protected InstanceLoader<CFGAttrStore, IAttributeStore> getInstanceLoader()
    {
      return new AttributeStoreInstanceLoader();
    }
  }

  /**
   * Class for loading attribute sources.
   */
  private class AttributeSourceLoader
    extends CollectionLoader<CFGAttrSource, IAttributeSource>
  {
    AttributeSourceLoader( boolean mitigateErrors )
    {
      super( "Attribute source(s)",
          mitigateErrors, getConfiguration().getAttrSources() );
    }

    @Override
    protected InstanceLoader<CFGAttrSource, IAttributeSource> getInstanceLoader()
    {
      return new AttributeSourceInstanceLoader();
    }
  }

  /**
   * Class for loading attribute sinks.
   */
  private class AttributeSinkLoader
    extends CollectionLoader<CFGAttrSink, IAttributeSink>
  {
    AttributeSinkLoader( boolean mitigateErrors )
    {
      super( "Attribute sink(s)", mitigateErrors,
          getConfiguration().getAttrSinks() );
    }

    @Override
    protected InstanceLoader<CFGAttrSink, IAttributeSink> getInstanceLoader()
    {
      return new AttributeSinkInstanceLoader();
    }
  }

  /**
   * Class for loading instance data stores.
   */
  private class InstanceStoreLoader
    extends CollectionLoader<CFGInstanceStore, InstanceDataStore>
  {
    InstanceStoreLoader( boolean mitigateErrors )
    {
      super( "Principal instance data store(s)", mitigateErrors,
          getConfiguration().getInstanceStores() );
    }

    @Override
    protected InstanceLoader<CFGInstanceStore, InstanceDataStore> getInstanceLoader()
    {
      return new InstanceStoreInstanceLoader();
    }
  }

  /**
   * Class for loading authentication sources.
   */
  private class AuthenticationSourceLoader
    extends CollectionLoader<CFGAuthSource, IAuthenticationSource>
  {
    private final String m_defaultAuthSourceId;

    AuthenticationSourceLoader( boolean mitigateErrors )
    {
      super( "Authentication source(s)", mitigateErrors,
          getConfiguration().getAuthSources() );

      m_defaultAuthSourceId = getConfiguration().getDefaultAuthSourceRefId();
    }

    AuthenticationSourceLoader( boolean mitigateErrors,
        Collection<? extends CFGAuthSource> configCollection )
    {
      super( "Authentication source(s)", mitigateErrors, configCollection );

      // This placeholder ID keeps single-source loads from changing the default authority, unless
      // a source really uses that ID.
      m_defaultAuthSourceId = "}ignore{";
    }

    @Override
    protected InstanceLoader<CFGAuthSource, IAuthenticationSource> getInstanceLoader()
    {
      return new AuthenticationSourceInstanceLoader();
    }

    @Override
    public void load( Collection<IAuthenticationSource> instanceColl )
      throws Exception
    {
      super.load( instanceColl );

      // The default is looked up in the whole target collection, so an already loaded source with
      // that ID can also be chosen.
      IAuthenticationSource def =
          CollectionUtil.findById( m_defaultAuthSourceId, instanceColl );

      // If the default ID matches nothing, the previous default user authority stays in place.
      if ( def != null )
      {
        m_defaultUserAuthority = def;
      }
    }
  }

  private static class EmptyAuthCards
    implements CFGAuthCards
  {
    @Override
    public StringBuilder buildString( StringBuilder buffer, int indent )
    {
      return buffer;
    }

    @Override
    public Iterable<? extends CFGAuthCard> getAllAuthCards()
    {
      return Collections.emptyList();
    }

    @Override
    public void validate( ValidationMessages messages )
    {
    }

    @Override
    public String getValidationName()
    {
      return "";
    }

    @Override
    public void validate( ReferenceResolver resolver,
        ValidationMessages messages )
    {
    }

    @Override
    public Collection<ValidationItem> getValidationItems(
        Collection<ValidationItem> inputItems )
    {
      return inputItems;
    }

    @Override
    public Element append( Node parent )
    {
      // Nothing is appended; the parent is returned when it is an element, otherwise null.
      return parent != null && parent.getNodeType() == Node.ELEMENT_NODE ?
          (Element) parent : null;
    }

    @Override
    public Collection< ? extends CFGAuthCard> getAuthCards()
    {
      return Collections.emptyList();
    }

    @Override
    public void setAuthCards(
        Collection< ? extends CFGAuthCard> authCards )
    {
      // The empty card set is read-only: queries report no cards and every change throws.
      throw new UnsupportedOperationException();
    }

    @Override
    public CFGAuthCard getAuthCard(final String id )
    {
      return null;
    }

    @Override
    public void addAuthCard( CFGAuthCard authCard )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public CFGAuthCard removeAuthCard( String id )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public CFGAuthCard removeAuthCard( CFGAuthCard authCard )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public CFGAuthCard replaceAuthCard( CFGAuthCard authCard )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty()
    {
      return true;
    }

    @Override
    public int size()
    {
      return 0;
    }
  }
}
