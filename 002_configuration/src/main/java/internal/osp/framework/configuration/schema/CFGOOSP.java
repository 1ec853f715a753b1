package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.MarkupContainer;
import internal.atlaslite.jcce.markup.MarkupGroup;
import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.util.AggregateCollection;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.NamedValuesImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalReference;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ConfigIdWithRefsAggregator;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceManager;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class handles the setup of the OSP system and its Tenants.
 */
public class CFGOOSP
   extends
      CFGOSystemHasKeyStores
   implements
      HasNamedValues,
      HasReferenceValidation,
      HasDebugSetting,
      HasExternalReference
   {

   /**
    * The enumeration of the legal values of the Administrator
    * scope.
    */
   public static enum AdminScope
      implements
         XMLEnum<AdminScope>
      {
      /**
       * The OSP administrator can log into this tenant.
       */
      OSP("OSP"),
      /**
       * Only tenant administrators can log into this tenant.
       */
      TENANT("Tenant");

      private final String m_xmlValue;

      AdminScope(String id)
         {
         m_xmlValue = id;
         }

      @Override
      public AdminScope fromXml(String value)
         {
         for (AdminScope scope : values())
            {
            // Compares against the XML spelling, "OSP" or "Tenant", not the Java constant name.
            if (scope.toXml().equalsIgnoreCase(value))
               return scope;
            }
         // When no constant's XML value matches, the receiver is returned, so a caller's default
         // constant becomes the fallback instead of null. Matching ignores case, so "tenant" and
         // "TENANT" both give TENANT.
         return this;
         }

      public String toXml()
         {
         return m_xmlValue;
         }

      @Override
      public AdminScope[] enumValues()
         {
         return values();
         }
      }

   /**
    * The XML name for the propertiesFile attribute on Tenant references.
    */
   public static final String PROPERTIES_FILE_NAME = "propertiesFile";

   /**
    * The XML name for the usePasswordLoader attribute on Tenant references.
    */
   public static final String USE_PASSWORD_LOADER = "usePasswordLoader";

   /**
    * The XML name for the administratorScope attribute on Tenant references.
    */
   public static final String NAME_ADMIN_SCOPE = "administratorScope";

   /**
    * The XML name for the authFromOtherTenants attribute on Tenant references.
    */
   public static final String NAME_AUTH_FROM_OTHER_TENANTS = "authFromOtherTenants";

   /**
    * The default value for the LDAP bind timeout.
    */
   public static final int TCP_TIMEOUT_LDAP_DEFAULT = 15;

   /**
    * The default value for the LDAP read timeout.
    */
   public static final int TCP_TIMEOUT_LDAP_READ_DEFAULT = (int)DateTimeUtil.secondsOrMillisToSeconds(0L);

   /**
    * The default value for the proxy timeout.
    * <P>
    * This value is not used. The value of the corresponding attribute will be ignored.
    */
   public static final int TCP_TIMEOUT_PROXY_DEFAULT = 60;

   /**
    * The default value for the request timeout.
    */
   public static final int TCP_TIMEOUT_REQUEST_DEFAULT = 30;
   // **********************************************************************
   // XML ITEMS
   // **********************************************************************
   /**
    * The XML CFGO qualified tag wrapper for an {@link CFGOOSP}.
    */
   public static final QName QNAME_OSP = new QName("OSP", CFGOConstants.CFGO_NS);

   /**
    * The XML tag name for an {@link CFGOOSP}.
    */
   private static final String TAG_NAME = "OSP";
   // **********************************************************************
   // XML ATTRIBUTES
   // **********************************************************************
   private static final String ATTR_DEBUG = "debug";
   private static final String ATTR_DEVICEFILE = "deviceFile";
   private static final String ATTR_LDAP_BIND_TIMEOUT = "ldapBindTimeout";
   private static final String ATTR_LDAP_READ_TIMEOUT = "ldapReadTimeout";
   private static final String ATTR_TCP_TIMEOUT_PROXY = "TCPTimeoutProxy";
   private static final String ATTR_TCP_TIMEOUT_REQUEST = "TCPTimeoutRequest";
   private static final String ATTR_LEGACY_AUTH_COOKIE = "legacyAuthCookie";
   /**
    * The default setting for legacy auth cookies.
    */
   public static final boolean DEFAULT_LEGACY_AUTH_COOKIE = false;
   private static final String ATTR_LEGACY_OAUTH2_COOKIE = "legacyOAuth2Cookie";
   /**
    * The default setting for legacy OAuth2 cookies.
    */
   public static final boolean DEFAULT_LEGACY_OAUTH2_COOKIE = false;
   // **********************************************************************
   // XML CHILDREN
   // **********************************************************************

   private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES =
      CollectionUtil.finalCollection(ReferenceType.TENANT);

   /**
    * This gets the XMLBaseFactory to process a CFGOOSP entry.
    *
    * @param loaderSupplier The supplier to get tenant class loaders if tenants are defined by
    *     references.
    * @return The factory for the XMLBaseFactory to parse a CFGOOSP entry.
    */
   public static XMLBaseFactory<CFGOOSP> getFactory(final HasTenantClassLoader loaderSupplier)
      {
      return new XMLBaseFactoryImpl<CFGOOSP>(CFGOConstants.CFGO_NS, TAG_NAME)
         {
         @Override
         public CFGOOSP newInstance(Element parent)
            {
            return new CFGOOSP(parent, loaderSupplier);
            }
         };
      }

   // **********************************************************************
   // INSTANCE DATA
   // **********************************************************************
   /**
    * The references to allowed configuration types for the tenant.
    */
   private final ReferenceManager m_references;

   /**
    * The external references.
    */
   private final ReferenceManager m_externalReferences;

   private final Collection<CFGOEntryPoint> m_entryPoints = new ArrayList<>(4);
   private CFGOThreadPool m_threadPool;
   private CFGOHealthCheck m_healthCheck;
   private CFGOThrottleByRequest m_throttleByRequest;
   private CFGOThrottleBySystemMemory m_throttleBySystemMemory;
   private CFGOReloadContext m_reloadContext;
   /**
    * The Liveness check.
    */
   private CFGOLivenessCheck m_livenessCheck;
   /**
    * The single Cluster setting.
    */
   private CFGOCluster m_cluster;
   /**
    * The single TenantStartup setting.
    */
   private CFGOTenantStartup m_tenantStartup;
   /**
    * The debug attribute.
    */
   private TernaryValue m_debug;

   /**
    * The aggregator for enabled child Tenant Configuration objects.
    */
   private final ConfigIdWithRefsAggregator<TenantConfig> m_enabledTenants;

   /**
    * The aggregator for all Tenant Configuration objects, enabled and disabled.
    */
   private final ConfigIdWithRefsAggregator<TenantConfig> m_allTenants;

   /**
    * the deviceFile attribute.
    */
   private String m_strDeviceFile;

   /**
    * The ldapBindTimeout attribute.
    */
   private int m_ldapBindTimeout = TCP_TIMEOUT_LDAP_DEFAULT;

   /**
    * The ldapReadTimeout attribute.
    */
   private int m_ldapReadTimeout = TCP_TIMEOUT_LDAP_READ_DEFAULT;

   /**
    * The proxyTimeout attribute.
    */
   private int m_tcpTimeoutProxy = TCP_TIMEOUT_PROXY_DEFAULT;

   /**
    * The requestTimeout attribute.
    */
   private int m_tcpTimeoutRequest = TCP_TIMEOUT_REQUEST_DEFAULT;

   /**
    * The legacyAuthCookie environment setting.
    */
   private final TemplateBooleanValue m_legacyAuthCookie = new TemplateBooleanValue(
      ATTR_LEGACY_AUTH_COOKIE, DEFAULT_LEGACY_AUTH_COOKIE);

   /**
    * The legacyOAuth2Cookie environment setting.
    */
   private final TemplateBooleanValue m_legacyOAuth2Cookie = new TemplateBooleanValue(
      ATTR_LEGACY_OAUTH2_COOKIE, DEFAULT_LEGACY_OAUTH2_COOKIE);

   /**
    * Suppresses including Tenant toString() output in the toString() output of the parent
    */
   private boolean m_suppressTenantToString;

   /**
    * Creates an object with the content from an XML file using the namespaced elements for OSP.
    *
    * @param element The root of the XML tree used to initialize the object's content.
    * @param loaderSupplier The supplier to get tenant class loaders if tenants are defined by
    *     references.
    */
   private CFGOOSP(Element element, final HasTenantClassLoader loaderSupplier)
      {
      super(element);

      m_references = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
      // Manually add these.
      int nTenantCount = 0;
      // Tenant references found in the XML are registered by hand here so that unnamed ones can be
      // given a decorator before they go into the manager.
      for (CFGOReference reference : newCollection(element, CFGOReference.getFactory()))
         {
         if (reference.getType() == ReferenceType.TENANT)
            {
            // The counter only advances for TENANT references, and it counts named ones too. For
            // example, if the second of three tenant references has no decorator, that reference
            // is named "2".
            ++nTenantCount;
            // Add a name if it doesn't have one.
            if (!StringUtil.isDefined(reference.getDecorator()))
               {
               // A fresh reference is built with the same id, type and namespace and the ordinal
               // as its decorator, so the stored reference always has a defined decorator.
               CFGOReference ref = new CFGOReference(
                  reference.getRefId(),
                  reference.getType(),
                  Integer.toString(nTenantCount),
                  reference.getNamespace());
               // The named values, such as propertiesFile and usePasswordLoader, are copied onto
               // the replacement so that renaming a reference does not lose its attributes.
               ref.setNamedValues(new ConfigNamedValues(reference.getNamedValues()));
               reference = ref;
               }
            }
         m_references.addReference(reference);
         }
      // The external manager starts empty; references only reach it through moveToExternal or a
      // copy.
      m_externalReferences = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);

      m_enabledTenants = new ConfigIdWithRefsAggregator<>(this);
      m_allTenants = new ConfigIdWithRefsAggregator<>(this);

      // Values with a unit suffix are already in seconds; plain values may be seconds or milliseconds.
      setLdapBindTimeout(
         XMLUtil.getIntegerPeriodAttributeNS(element, Namespace.NULL, ATTR_LDAP_BIND_TIMEOUT, TimeUnit.SECONDS, TCP_TIMEOUT_LDAP_DEFAULT),
         DateTimeUtil.isPeriodSuffixed(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LDAP_BIND_TIMEOUT)));
      // Each timeout is read as a period in seconds. The flag is true only when the raw attribute
      // carries a unit suffix. Otherwise the plain number goes through the seconds-or-milliseconds
      // conversion in the setter.
      setLdapReadTimeout(
         XMLUtil.getIntegerPeriodAttributeNS(element, Namespace.NULL, ATTR_LDAP_READ_TIMEOUT, TimeUnit.SECONDS, TCP_TIMEOUT_LDAP_READ_DEFAULT),
         DateTimeUtil.isPeriodSuffixed(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LDAP_READ_TIMEOUT)));
      setTCPTimeoutProxy(
         XMLUtil.getIntegerPeriodAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_PROXY, TimeUnit.SECONDS, TCP_TIMEOUT_PROXY_DEFAULT),
         DateTimeUtil.isPeriodSuffixed(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_PROXY)));
      setTCPTimeoutRequest(
         XMLUtil.getIntegerPeriodAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_REQUEST, TimeUnit.SECONDS, TCP_TIMEOUT_REQUEST_DEFAULT),
         DateTimeUtil.isPeriodSuffixed(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_REQUEST)));
      setDeviceFile(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEVICEFILE));
      setDebug(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DEBUG, TernaryValue.UNDEFINED));
      // Both cookie flags read their own attribute from the element and record whether it was
      // present, which validation uses later to warn only on explicit use.
      getLegacyAuthCookieValue().set(element);
      getLegacyOAuth2CookieValue().set(element);

      // A missing ThreadPool or ReloadContext element yields null here, and the setter replaces it
      // with a default instance, so these two are never null afterwards.
      setThreadPool(newInstance(element, CFGOThreadPool.getFactory()));
      setReloadContext(newInstance(element, CFGOReloadContext.getFactory()));
      setLivenessCheck(newInstance(element, CFGOLivenessCheck.getFactory()));
      setKeyStores(newCollection(element, CFGOKeyStore.getFactory()));
      // Tenants are added unconditionally during parsing, so duplicate ids stay in place for
      // validate() to report or disable rather than being silently dropped.
      setTenants(newCollection(element, CFGOTenant.getFactory(loaderSupplier)), true);
      // An empty or missing entry point list is replaced by the default entry points in
      // setEntryPoints.
      setEntryPoints(newCollection(element, CFGOEntryPoint.getFactory()));
      setHealthCheck(newInstance(element, CFGOHealthCheck.getFactory()));
      setThrottleByRequest(newInstance(element, CFGOThrottleByRequest.getFactory()));
      setThrottleBySystemMemory(newInstance(element, CFGOThrottleBySystemMemory.getFactory()));
      setCluster(newInstance(element, CFGOCluster.getFactory()));
      setTenantStartup(newInstance(element, CFGOTenantStartup.getFactory()));
      }

   /**
    * Creates a new instance with defaults.
    */
   public CFGOOSP()
      {
      // Defaults only: no tenants, no references. Entry points are left empty rather than
      // defaulted, because setEntryPoints is not called here.
      super(TAG_NAME);

      m_references = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
      m_externalReferences = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);

      m_enabledTenants = new ConfigIdWithRefsAggregator<>(this);
      m_allTenants = new ConfigIdWithRefsAggregator<>(this);

      // Passing null makes each setter install its default, so the ThreadPool, ReloadContext,
      // Cluster and TenantStartup are non-null and debug is UNDEFINED. The LivenessCheck stays
      // null.
      setThreadPool(null);
      setReloadContext(null);
      setLivenessCheck(null);
      setDebug(null);
      setCluster(null);
      setTenantStartup(null);
      }

   /**
    * Creates a copy of the given CFGOOSP.
    *
    * @param src The CFGOOSP to copy.
    */
   public CFGOOSP(CFGOOSP src)
      {
      super(src);
      // Both reference managers are rebuilt from the source's managers and owned by this copy.
      m_references = new ReferenceManager(this, src.getReferences());
      m_externalReferences = new ReferenceManager(this, src.getExternalReferenceManager());

      m_allTenants = new ConfigIdWithRefsAggregator<>(this);
      m_enabledTenants = new ConfigIdWithRefsAggregator<>(this);

      // Each TenantConfig is copied, including its CFGOTenant. A copy goes into the enabled
      // aggregator only when it is still enabled, which keeps the enabled set a subset of the full
      // set.
      for (TenantConfig tenantConfig : src.getAllTenantConfigs())
         {
         TenantConfig cfg = new TenantConfig(tenantConfig);
         getAllTenantsAggregator().addValue(cfg);
         if (cfg.isEnabled())
            getEnabledTenantsAggregator().addValue(cfg);
         }

      // The values are already normalised seconds, but the public setters still pass them through
      // the seconds-or-milliseconds conversion.
      setLdapBindTimeout(src.getLdapBindTimeout());
      setLdapReadTimeout(src.getLdapReadTimeout());
      setTCPTimeoutProxy(src.getTCPTimeoutProxy());
      setTCPTimeoutRequest(src.getTCPTimeoutRequest());
      setDeviceFile(src.getDeviceFile());
      setDebug(src.getDebug());
      getLegacyAuthCookieValue().copy(src.getLegacyAuthCookieValue());
      getLegacyOAuth2CookieValue().copy(src.getLegacyOAuth2CookieValue());

      for (ConfigNamedValue namedValue : src.getNamedValues().getNamedValues())
         {
         addNamedValue(new ConfigNamedValue(namedValue));
         }

      // The source's ThreadPool, ReloadContext, Cluster and TenantStartup are copied without a
      // null check. This relies on those setters never leaving them null in the source.
      setThreadPool(new CFGOThreadPool(src.getThreadPool()));
      setReloadContext(new CFGOReloadContext(src.getReloadContext()));

      // Optional children are copied only when present, so null stays null in the copy.
      if (src.getLivenessCheck() != null)
         {
         setLivenessCheck(new CFGOLivenessCheck(src.getLivenessCheck()));
         }

      if (src.getHealthCheck() != null)
         {
         setHealthCheck(new CFGOHealthCheck(src.getHealthCheck()));
         }

      if (src.getThrottleByRequest() != null)
         {
         setThrottleByRequest(new CFGOThrottleByRequest(src.getThrottleByRequest()));
         }

      if (src.getThrottleBySystemMemory() != null)
         {
         setThrottleBySystemMemory(new CFGOThrottleBySystemMemory(src.getThrottleBySystemMemory()));
         }

      // The entry point list starts empty in this constructor path, so addEntryPoint only removes
      // duplicate names that come from the source itself.
      for (CFGOEntryPoint entryPoint : src.getEntryPoints())
         {
         addEntryPoint(new CFGOEntryPoint(entryPoint));
         }

      setCluster(new CFGOCluster(src.getCluster()));
      setTenantStartup(new CFGOTenantStartup(src.getTenantStartup()));
      }
   // **********************************************************************
   // ACCESSORS
   // **********************************************************************

   /**
    * Gets the ReferenceManager instance.
    *
    * @return The instance.
    */
   protected ReferenceManager getReferences()
      {
      return m_references;
      }

   /**
    * Gets the external ReferenceManager instance.
    *
    * @return The instance.
    */
   protected ReferenceManager getExternalReferenceManager()
      {
      return m_externalReferences;
      }

   /**
    * Gets the aggregator that contains the enabled Tenants for this tenant.
    *
    * @return The aggregator that contains the enabled Tenants for this tenant.
    */
   protected ConfigIdWithRefsAggregator<TenantConfig> getEnabledTenantsAggregator()
      {
      return m_enabledTenants;
      }

   /**
    * Gets the aggregator that contains the all the tenants (enabled and disabled) for this tenant.
    *
    * @return The aggregator that contains all the tenants (enabled and disabled) for this tenant.
    */
   protected ConfigIdWithRefsAggregator<TenantConfig> getAllTenantsAggregator()
      {
      return m_allTenants;
      }

   /**
    * Gets the {@link TemplateBooleanValue} support class reference.
    *
    * @return The {@link TemplateBooleanValue} support class reference.
    */
   protected TemplateBooleanValue getLegacyAuthCookieValue()
      {
      return m_legacyAuthCookie;
      }

   /**
    * Gets the {@link TemplateBooleanValue} support class reference.
    *
    * @return The {@link TemplateBooleanValue} support class reference.
    */
   protected TemplateBooleanValue getLegacyOAuth2CookieValue()
      {
      return m_legacyOAuth2Cookie;
      }

   // **********************************************************************
   // FILE LISTING OVERRIDE
   // **********************************************************************
   /**
    * Gets a listing of all external files of this configuration. External files are those files
    * that are included by this configuration but defined in a separate file. This allows tools
    * that are building configurations to find and copy all relevant files to a configuration into
    * the deployment package. The properties files of Tenant references are listed as well.
    *
    * @return A collection of external files. This should always return a collection, even if it
    *     has zero elements.
    */
   @Override
   public Collection<File> getExternalFiles()
      {
      // The base list is returned unchanged unless some tenant reference has a propertiesFile. In
      // that case the list is rebuilt with those files added.
      Collection<File> externalFiles = super.getExternalFiles();

      boolean bScan = false;
      // A first pass only decides whether any work is needed. It covers both own and external
      // tenant references.
      for (CFGOReference tenantRef : getExternalReferences(ReferenceType.TENANT))
         {
         if (StringUtil.isDefined(tenantRef.getNamedValues().get(PROPERTIES_FILE_NAME)))
            {
            bScan = true;
            break;
            }
         }

      if (bScan)
         {
         // LinkedHashSet keeps the base order and drops a properties file that is already listed.
         Collection<File> extraFiles = new LinkedHashSet<>();
         extraFiles.addAll(externalFiles);
         for (CFGOReference tenantRef : getExternalReferences(ReferenceType.TENANT))
            {
            if (StringUtil.isDefined(tenantRef.getNamedValues().get(PROPERTIES_FILE_NAME)))
               {
               File extraFile = new File(tenantRef.getNamedValues().get(PROPERTIES_FILE_NAME));
               // Relative properties paths are resolved against this configuration's location when
               // it is known. For example, "t1.properties" with location /cfg gives
               // /cfg/t1.properties. Without a location the path is kept relative.
               if (getLocation() != null && !extraFile.isAbsolute())
                  {
                  extraFile = new File(getLocation(), extraFile.getPath());
                  }
               extraFiles.add(extraFile);
               }
            }
         externalFiles = extraFiles;
         }

      return externalFiles;
      }

   // **********************************************************************
   // REFERENCE INTERFACE
   // **********************************************************************
   /**
    * Searches for a {@link CFGOReference reference} that matches the given parameters, first
    * among the own references and then among the external ones.
    *
    * @param refId  The identifier of the reference to find.
    * @param type The type to find.
    * @return The first found {@link CFGOReference} or null for none.
    */
   @Override
   public CFGOReference getExternalReference(
      String refId,
      ReferenceType type)
      {
      // Own references take precedence, so an external reference with the same id and type is
      // hidden.
      CFGOReference ref = getReferences().getReference(refId, type);
      if (ref == null)
         {
         ref = getExternalReferenceManager().getReference(refId, type);
         }
      return ref;
      }

   /**
    * Gets all the referenced external configurations.
    *
    * @return The unmodifiable collection of all referenced configurations outside this
    *     configuration.
    */
   @Override
   public Collection<? extends CFGOReference> getExternalReferences()
      {
      // Only TENANT references are reported as external, matching ALLOWED_REFERENCE_TYPES.
      return getExternalReferences(ReferenceType.TENANT);
      }

   @Override
   public Collection<? extends CFGOReference> getExternalReferences(ReferenceType type)
      {
      Collection<? extends CFGOReference> defaultReferences = getReferences().getReferences(type);
      Collection<? extends CFGOReference> externalReferences =
         getExternalReferenceManager().getReferences(type);

      // The result is a combined view of both managers with the own references first, not a
      // snapshot.
      return new AggregateCollection<>(defaultReferences, externalReferences);
      }

   /**
    * Moves all of the references of the given type to the external list.
    *
    * @param type The type of entry to move.
    */
   public void moveToExternal(ReferenceType type)
      {
      // The loop iterates over a snapshot, because removeReference changes the collection being
      // read.
      for (CFGOReference ref : new ArrayList<>(getReferences().getReferences(type)))
         {
         getReferences().removeReference(ref);
         getExternalReferenceManager().addReference(ref);
         }
      }

   // **********************************************************************
   // REFERENCE ACCESS
   // **********************************************************************
   /**
    * Gets an unmodifiable collection of only the {@link ReferenceType#TENANT} references.
    *
    * @return An unmodifiable collection of only the {@link ReferenceType#TENANT} references.
    */
   public Collection<CFGOReference> getTenantReferences()
      {
      // Only own references are returned here; references moved to the external manager are not
      // included.
      return getReferences().getReferences(ReferenceType.TENANT);
      }

   /**
    * Sets the {@link ReferenceType#TENANT} references.
    *
    * @param references The new collection of references.
    */
   public void setTenantReferences(Collection<? extends CFGOReference> references)
      {
      getReferences().setReferences(references, ReferenceType.TENANT);
      }

   /**
    * Searches for a {@link ReferenceType#TENANT} {@link CFGOReference reference} that matches
    * the given identifier.
    *
    * @param id  The identifier of the reference to find.
    * @return The first found {@link CFGOReference} or null for none.
    */
   public CFGOReference getTenantReference(String id)
      {
      return getReferences().getReference(id, ReferenceType.TENANT);
      }

   /**
    * Adds a new {@link ReferenceType#TENANT} reference.
    *
    * @param ref The configuration reference to add.
    */
   public void addTenantReference(final CFGOReference ref)
      {
      getReferences().addReference(ref, ReferenceType.TENANT);
      }

   /**
    * Removes an {@link ReferenceType#TENANT} reference given an ID.
    *
    * @param strTenantId The identifier of the Tenant to remove.
    * @return True if the Tenant reference was removed.
    */
   public boolean removeTenantReference(String strTenantId)
      {
      // The external removal is evaluated into a variable first, so the || below cannot
      // short-circuit it. Both managers are always purged, and the result is true if either held
      // the id.
      boolean external = null != getExternalReferenceManager().removeReference(strTenantId, ReferenceType.TENANT);
      return (null != getReferences().removeReference(strTenantId, ReferenceType.TENANT)) || external;
      }
   // **********************************************************************
   // TENANT ACCESS
   // **********************************************************************

   /**
    * Gets the unmodifiable collection of Tenant configurations.
    *
    * @return The unmodifiable collection of tenant configurations.
    */
   public Collection<TenantConfig> getTenantConfigs()
      {
      // Only enabled tenants are included; disabled ones stay reachable through
      // getAllTenantConfigs.
      return getEnabledTenantsAggregator().getValues();
      }

   /**
    * Gets the unmodifiable collection of all (enabled and disabled) Tenant configurations for this
    * tenant.
    *
    * @return The unmodifiable collection of all (enabled and disabled) tenant configurations for
    *     this tenant.
    */
   public Collection<? extends TenantConfig> getAllTenantConfigs()
      {
      return getAllTenantsAggregator().getValues();
      }

   /**
    * Gets a collection of {@link #getTenantConfigs() enabled} Tenants.
    *
    * @return A collection of enabled Tenants.
    */
   public Collection<CFGOTenant> getTenants()
      {
      // Each call builds a new list of the CFGOTenant objects, which are shared with the
      // containers rather than copied.
      if (getTenantConfigs().isEmpty())
         {
         return Collections.emptyList();
         }

      Collection<CFGOTenant> tenants = new ArrayList<>(getTenantConfigs().size());
      for (TenantConfig cfg : getTenantConfigs())
         {
         tenants.add(cfg.getConfig());
         }

      return tenants;
      }

   /**
    * Gets a collection of {@link #getAllTenantConfigs() all} Tenants (enabled and disabled).
    *
    * @return A collection of all Tenants (enabled and disabled).
    */
   public Collection<CFGOTenant> getAllTenants()
      {
      if (getAllTenantConfigs().isEmpty())
         {
         return Collections.emptyList();
         }

      Collection<CFGOTenant> tenants = new ArrayList<>(getAllTenantConfigs().size());
      for (TenantConfig cfg : getAllTenantConfigs())
         {
         tenants.add(cfg.getConfig());
         }

      return tenants;
      }

   /**
    * Queries for and gets an {@link #getTenants() enabled} Tenant configuration given an ID.
    *
    * @param id The identifier of the Tenant.
    * @return The Tenant, or null for none.
    */
   public CFGOTenant getTenant(String id)
      {
      TenantConfig cfg = getTenantConfig(id);
      return cfg != null ? cfg.getConfig() : null;
      }

   /**
    * Queries for and gets an {@link #getAllTenants() any} Tenant configuration given an ID.
    *
    * @param id The identifier of the Tenant.
    * @return The Tenant, or null for none.
    */
   public CFGOTenant getTenantUnqualified(String id)
      {
      TenantConfig cfg = getTenantConfigUnqualified(id);
      return cfg != null ? cfg.getConfig() : null;
      }

   /**
    * Queries for and gets an {@link #getTenants() enabled} Tenant configuration given an ID.
    *
    * @param id The identifier of the Tenant.
    * @return The Tenant, or null for none.
    */
   public TenantConfig getTenantConfig(String id)
      {
      return getEnabledTenantsAggregator().getValue(id);
      }

   /**
    * Queries for and gets an {@link #getAllTenants() any} Tenant configuration given an ID.
    *
    * @param id The identifier of the Tenant.
    * @return The Tenant, or null for none.
    */
   public TenantConfig getTenantConfigUnqualified(String id)
      {
      // A linear search over all configs, including disabled ones, rather than a keyed lookup in
      // the aggregator.
      return CollectionUtil.findById(id, getAllTenantConfigs());
      }

   /**
    * Removes an Tenant configuration from this system.
    *
    * @param id The identifier of the Tenant configuration to remove.
    * @return True if the Tenant configuration was removed.
    */
   public boolean removeTenant(String id)
      {
      // The tenant is removed from both aggregators. The result reflects only the full set,
      // because every enabled config is also in the full set.
      getEnabledTenantsAggregator().removeValue(id);
      return getAllTenantsAggregator().removeValue(id) != null;
      }

   /**
    * Sets this to the Tenant configurations given in the collection, replacing any existing
    * Tenant configurations.
    * <P>
    * ATTENTION: this sets the AdminScope to OSP and removes any authFromOtherTenants.
    *
    * @param tenants The collection of Tenants to use.
    */
   public void setTenants(Collection<? extends CFGOTenant> tenants)
      {
      setTenants(tenants, false);
      }

   /**
    * Sets this to the Tenant configurations given in the collection, replacing any existing
    * Tenant configurations.
    * <P>
    * ATTENTION: this sets the AdminScope to OSP and removes any authFromOtherTenants.
    *
    * @param tenants The collection of Tenants to use.
    * @param bUnConditional Whether to add the Tenants unconditionally, even if they are
    *     duplicates as determined by ID.
    */
   protected void setTenants(Collection<? extends CFGOTenant> tenants, boolean bUnConditional)
      {
      // Both aggregators are cleared first, so a null or empty argument leaves no tenants.
      getAllTenantsAggregator().setValues(null);
      getEnabledTenantsAggregator().setValues(null);

      if (!CollectionUtil.isEmpty(tenants))
         {
         for (CFGOTenant config : tenants)
            {
            // add non-duplicates unless unconditional
            if (bUnConditional || getAllTenantsAggregator().getValue(config.getId()) == null)
               {
               TenantConfig tenantConfig = new TenantConfig(AdminScope.OSP, null, null, config);
               getAllTenantsAggregator().addValue(tenantConfig);
               // New containers start enabled, so they go into both sets.
               getEnabledTenantsAggregator().addValue(tenantConfig);
               }
            }
         }
      }

   /**
    * Replace the current tenants with the specified configurations.
    *
    * @param tenantConfigs The new collection of tenants.
    */
   public void setTenantConfigs(Collection<? extends TenantConfig> tenantConfigs)
      {
      // The enabled set is derived from the new full set rather than taken from the caller, which
      // keeps it consistent with each config's enabled flag.
      getAllTenantsAggregator().setValues(tenantConfigs);
      getEnabledTenantsAggregator().setValues(null);

      for (TenantConfig cfg : getAllTenantConfigs())
         {
         if (cfg.isEnabled())
            {
            getEnabledTenantsAggregator().addValue(cfg);
            }
         }
      }

   /**
    * Adds the Tenant configuration given, replacing any existing Tenant configuration with the
    * same ID.
    * <P>
    * ATTENTION: this sets the AdminScope to OSP and removes any authFromOtherTenants.
    *
    * @param tenant The Tenant to use.
    */
   public void addTenant(CFGOTenant tenant)
      {
      // A null tenant is ignored, and an existing config with the same id is replaced through
      // addTenant(TenantConfig).
      if (tenant != null)
         {
         addTenant(new TenantConfig(AdminScope.OSP, null, null, tenant));
         }
      }

   /**
    * Adds the Tenant configuration unconditionally, even if it is a duplicate.
    *
    * @param eAdminScope The scope of allowed administrators.
    * @param otherAuthTenants Optional list of other Tenants whose users can authenticate to
    *     this Tenant.
    * @param contextDirTenant The context directory for the Tenant. All relative
    *     paths in the Tenant settings, such as keystores or trust stores are relative to this
    *     context.
    * @param tenant The Tenant to use.
    */
   public void addTenantUnconditionally(AdminScope eAdminScope, Collection<? extends String> otherAuthTenants, File contextDirTenant, CFGOTenant tenant)
      {
      // Nothing is added unless both the scope and the tenant are given. Duplicates by id are
      // allowed here, unlike addTenant.
      if ((eAdminScope != null) && (tenant != null))
         {
         TenantConfig cfg = new TenantConfig(eAdminScope, otherAuthTenants, contextDirTenant, tenant);
         getAllTenantsAggregator().addValue(cfg);
         getEnabledTenantsAggregator().addValue(cfg);
         }
      }

   /**
    * Adds the Tenant configuration, replacing any existing Tenant configuration with this
    * same ID.
    *
    * @param cfg The Tenant configuration to add.
    */
   public void addTenant(TenantConfig cfg)
      {
      if (cfg != null)
         {
         // remove any existing Tenant configuration with the same ID
         removeTenant(cfg.getId());
         getAllTenantsAggregator().addValue(cfg);
         // A disabled config is kept only in the full set, so getTenantConfigs never returns it.
         if (cfg.isEnabled())
            {
            getEnabledTenantsAggregator().addValue(cfg);
            }
         }
      }
      // **********************************************************************
      // ENTRY POINTS
      // **********************************************************************

   /**
    * Gets an unmodifiable collection of entry points for the system.
    *
    * @return An unmodifiable collection of entry points for the system.
    */
   public Collection<? extends CFGOEntryPoint> getEntryPoints()
      {
      // A read-only view over the live list, so later changes show through.
      return Collections.unmodifiableCollection(m_entryPoints);
      }

   /**
    * Sets the entry points for the system.
    *
    * @param entryPoints The system entry points.
    */
   public void setEntryPoints(Collection<? extends CFGOEntryPoint> entryPoints)
      {
      // Any non-empty collection replaces the list as given, with no check for duplicate names.
      // Duplicate names are disabled in validate().
      m_entryPoints.clear();

      if (entryPoints != null && !entryPoints.isEmpty())
         {
         m_entryPoints.addAll(entryPoints);
         }
      else
         {
         // default entry points, in the default order
         m_entryPoints.add(new CFGOEntryPoint("Main", CFGOEntryPoint.Access.OPEN));
         m_entryPoints.add(new CFGOEntryPoint("Heartbeat", CFGOEntryPoint.Access.CLOSED));
         m_entryPoints.add(new CFGOEntryPoint("System", CFGOEntryPoint.Access.CLOSED));
         m_entryPoints.add(new CFGOEntryPoint("Monitor", CFGOEntryPoint.Access.CLOSED));
         }
      }

   /**
    * Adds or replaces an entry point for the system.
    *
    * @param entryPoint An entry point to add to the system.
    */
   public void addEntryPoint(final CFGOEntryPoint entryPoint)
      {
      if (entryPoint != null)
         {
         // Simple: Remove any with the same name, add new one.
         Iterator<CFGOEntryPoint> iter = m_entryPoints.iterator();
         // Every existing entry with the same name is removed before the new one is appended, so a
         // replaced entry moves to the end. Entries without a name are never removed.
         while (iter.hasNext())
            {
            String strName = iter.next().getName();
            if (strName != null && strName.equals(entryPoint.getName()))
               iter.remove();
            }
         m_entryPoints.add(entryPoint);
         }
      }
      // **********************************************************************
      // TIMEOUTS
      // **********************************************************************

   /**
    * Gets the settings for ldapBindTimeout.
    *
    * @return The settings for ldapBindTimeout.
    */
   public int getLdapBindTimeout()
      {
      return m_ldapBindTimeout;
      }

   /**
    * Sets the settings for ldapBindTimeout.
    *
    * @param ldapBindTimeout The new value for ldapBindTimeout.
    */
   public void setLdapBindTimeout(int ldapBindTimeout)
      {
      // Public setters always treat the value as seconds-or-milliseconds and convert it, so a
      // large plain number may be read as milliseconds.
      setLdapBindTimeout(ldapBindTimeout, false);
      }

   /**
    * Sets the settings for ldapBindTimeout.
    *
    * @param ldapBindTimeout The new value for ldapBindTimeout.
    * @param bInSeconds Whether the new timeout is already in seconds; otherwise it may be
    *     given in seconds or milliseconds.
    */
   protected void setLdapBindTimeout(int ldapBindTimeout, boolean bInSeconds)
      {
      // When the value is already in seconds (suffixed XML), it is stored as is. Otherwise
      // DateTimeUtil decides between seconds and milliseconds.
      m_ldapBindTimeout = bInSeconds ? ldapBindTimeout : (int)DateTimeUtil.secondsOrMillisToSeconds(ldapBindTimeout);
      }

   /**
    * Gets the settings for ldapReadTimeout.
    *
    * @return The settings for ldapReadTimeout.
    */
   public int getLdapReadTimeout()
      {
      return m_ldapReadTimeout;
      }

   /**
    * Sets the settings for ldapReadTimeout.
    *
    * @param ldapReadTimeout The new value for ldapReadTimeout.
    */
   public void setLdapReadTimeout(int ldapReadTimeout)
      {
      setLdapReadTimeout(ldapReadTimeout, false);
      }

   /**
    * Sets the settings for ldapReadTimeout.
    *
    * @param ldapReadTimeout The new value for ldapReadTimeout.
    * @param bInSeconds Whether the new timeout is already in seconds; otherwise it may be
    *     given in seconds or milliseconds.
    */
   protected void setLdapReadTimeout(int ldapReadTimeout, boolean bInSeconds)
      {
      // A value of 0 or less is reported by validate() as no read timeout. The default is the
      // conversion of 0.
      m_ldapReadTimeout = bInSeconds ? ldapReadTimeout : (int)DateTimeUtil.secondsOrMillisToSeconds(ldapReadTimeout);
      }

   /**
    * Gets the settings for TCPTimeoutProxy.
    * <P>
    * The value of this setting is no longer used.
    *
    * @return The settings for TCPTimeoutProxy.
    */
   public int getTCPTimeoutProxy()
      {
      return m_tcpTimeoutProxy;
      }

   /**
    * Sets the settings for TCPTimeoutProxy.
    * <P>
    * The value of this setting is no longer used.
    *
    * @param tcpTimeout The new value for TCPTimeoutProxy.
    */
   public void setTCPTimeoutProxy(int tcpTimeout)
      {
      setTCPTimeoutProxy(tcpTimeout, false);
      }

   /**
    * Sets the settings for TCPTimeoutProxy.
    *
    * @param tcpTimeout The new value for TCPTimeoutProxy.
    * @param bInSeconds Whether the new timeout is already in seconds; otherwise it may be
    *     given in seconds or milliseconds.
    * @deprecated The value of this setting is no longer used. The ability for value to be
    *     set will be removed in a future release.
    */
   @Deprecated
   protected void setTCPTimeoutProxy(int tcpTimeout, boolean bInSeconds)
      {
      // The value is still stored, written out and compared, though the attribute is marked
      // deprecated in the validation definitions.
      m_tcpTimeoutProxy = bInSeconds ? tcpTimeout : (int)DateTimeUtil.secondsOrMillisToSeconds(tcpTimeout);
      }

   /**
    * Gets the settings for TCPTimeoutRequest.
    *
    * @return The settings for TCPTimeoutRequest.
    */
   public int getTCPTimeoutRequest()
      {
      return m_tcpTimeoutRequest;
      }

   /**
    * Sets the settings for TCPTimeoutRequest.
    *
    * @param tcpTimeout The new value for TCPTimeoutRequest.
    */
   public void setTCPTimeoutRequest(int tcpTimeout)
      {
      setTCPTimeoutRequest(tcpTimeout, false);
      }

   /**
    * Sets the settings for TCPTimeoutRequest.
    *
    * @param tcpTimeout The new value for TCPTimeoutRequest.
    * @param bInSeconds Whether the new timeout is already in seconds; otherwise it may be
    *     given in seconds or milliseconds.
    */
   protected void setTCPTimeoutRequest(int tcpTimeout, boolean bInSeconds)
      {
      m_tcpTimeoutRequest = bInSeconds ? tcpTimeout : (int)DateTimeUtil.secondsOrMillisToSeconds(tcpTimeout);
      }

   /**
    * Gets the global setting for whether debug is enabled.
    *
    * @return The global setting for whether debug is enabled.
    */
   public boolean isDebug()
      {
      // Only TRUE counts as debug; both FALSE and UNDEFINED give false.
      return getDebug() == TernaryValue.TRUE;
      }

   /**
    * Gets the global setting for whether debug is enabled.
    *
    * @return The global setting for whether debug is enabled.
    */
   public TernaryValue getDebug()
      {
      return m_debug;
      }

   /**
    * Sets whether global debug is enabled.
    *
    * @param eDebug Whether debug is enabled.
    */
   public void setDebug(TernaryValue eDebug)
      {
      // Null is normalised to UNDEFINED, so getDebug never returns null and the attribute is
      // omitted on output.
      m_debug = eDebug != null ? eDebug : TernaryValue.UNDEFINED;
      }

   /**
    * Gets whether the legacy auth cookie should be used.
    *
    * @return Whether the legacy auth cookie should be used.
    */
   public boolean isLegacyAuthCookie()
      {
      return getLegacyAuthCookieValue().get();
      }

   /**
    * Gets whether the legacy auth cookie flag was specified in configuration.
    *
    * @return Whether the legacy auth cookie flag was specified.
    */
   public boolean isLegacyAuthCookieSet()
      {
      // This is true only when the flag was set explicitly in XML or through the setter,
      // independent of the value.
      return getLegacyAuthCookieValue().isSet();
      }

   /**
    * Sets whether the legacy auth cookie should be used.
    *
    * @param bLegacy Whether the legacy auth cookie should be used.
    */
   public void setLegacyAuthCookie(boolean bLegacy)
      {
      getLegacyAuthCookieValue().set(bLegacy);
      }

   /**
    * Gets whether the legacy OAuth2 state cookie should be used.
    *
    * @return Whether the legacy OAuth2 state cookie should be used.
    */
   public boolean isLegacyOAuth2Cookie()
      {
      return getLegacyOAuth2CookieValue().get();
      }

   /**
    * Gets whether the legacy OAuth2 cookie flag was specified in configuration.
    *
    * @return Whether the legacy OAuth2 cookie flag was specified.
    */
   public boolean isLegacyOAuth2CookieSet()
      {
      return getLegacyOAuth2CookieValue().isSet();
      }

   /**
    * Sets whether the legacy OAuth2 cookie should be used.
    *
    * @param bLegacy Whether the legacy OAuth2 cookie should be used.
    */
   public void setLegacyOAuth2Cookie(boolean bLegacy)
      {
      getLegacyOAuth2CookieValue().set(bLegacy);
      }

   // **********************************************************************
   // DEVICE FILE
   // **********************************************************************

   /**
    * Gets the deviceFile.
    *
    * @return The deviceFile.
    */
   public String getDeviceFile()
      {
      return m_strDeviceFile;
      }

   /**
    * Sets the contents of deviceFile.
    *
    * @param strDeviceFile The contents of deviceFile.
    */
   public void setDeviceFile(String strDeviceFile)
      {
      m_strDeviceFile = strDeviceFile;
      }
   // **********************************************************************
   // THREADPOOL
   // **********************************************************************

   /**
    * Gets the {@link CFGOThreadPool ThreadPool} containing thread count settings for the
    * server.
    *
    * @return The {@link CFGOThreadPool ThreadPool} containing thread count settings for the
    *     server.
    */
   public CFGOThreadPool getThreadPool()
      {
      return m_threadPool;
      }

   /**
    * Sets the values of the {@link CFGOThreadPool CFGOThreadPool} containing thread count
    * settings for the server.
    *
    * @param threadPool The {@link CFGOThreadPool ThreadPool} containing thread count settings
    *     for the server.
    */
   public void setThreadPool(CFGOThreadPool threadPool)
      {
      // Null installs a default pool, so getThreadPool never returns null.
      m_threadPool = (threadPool != null) ? threadPool : new CFGOThreadPool();
      }
   // **********************************************************************
   // RELOAD
   // **********************************************************************

   /**
    * Gets the {@link CFGOReloadContext ReloadContext} containing reload console settings this
    * version of the server.
    *
    * @return The {@link CFGOReloadContext ReloadContext} containing reload console settings this
    *     version of the server.
    */
   public CFGOReloadContext getReloadContext()
      {
      return m_reloadContext;
      }

   /**
    * Sets the values of the {@link CFGOReloadContext CFGOReloadContext} containing reload
    * console settings this version of the server.
    *
    * @param reloadContext The {@link CFGOReloadContext ReloadContext} containing reload
    *     console settings this version of the server.
    */
   public void setReloadContext(CFGOReloadContext reloadContext)
      {
      // Null installs a default reload context, so getReloadContext never returns null.
      m_reloadContext = (reloadContext != null) ? reloadContext : new CFGOReloadContext();
      }
    // **********************************************************************
    // LIVENESS CHECK
    // **********************************************************************
    /**
     * Gets the {@link CFGOLivenessCheck Liveness} containing liveness check
     * settings for this version of the server.
     *
     * @return The {@link CFGOLivenessCheck Liveness Check} containing liveness
     *     check settings for this version of the server.
     */
    public CFGOLivenessCheck getLivenessCheck()
       {
       return m_livenessCheck;
       }

    /**
     * Sets the values of the {@link CFGOLivenessCheck CFGOLivenessCheck} containing liveness
     * check settings for this version of the server.
     *
     * @param livenessCheck The {@link CFGOLivenessCheck Liveness Check} containing liveness
     *     check settings this version of the server.
     */
    public void setLivenessCheck(CFGOLivenessCheck livenessCheck)
       {
       // Unlike the other sub-settings, null is stored as is, and the element is then omitted.
       m_livenessCheck = livenessCheck;
       }
    // **********************************************************************
    // CLUSTER
    // **********************************************************************

    /**
     * Gets the {@link CFGOCluster Cluster} containing cluster settings for the server.
     *
     * @return The {@link CFGOCluster Cluster} containing cluster settings for the server.
     */
    public CFGOCluster getCluster()
       {
       return m_cluster;
       }

   /**
    * Sets the values of the {@link CFGOCluster CFGOCluster} containing cluster settings for the
    * server. Will put in the default if passed null.
    *
    * @param cluster The new copy of the {@link CFGOCluster CFGOCluster} containing cluster
    *     settings for the server.
    */
   public void setCluster(CFGOCluster cluster)
      {
      // Null installs a default cluster, so getCluster never returns null.
      m_cluster = (cluster != null) ? cluster : new CFGOCluster();
      }

   public CFGOCluster getEffectiveClusterSettings()
      {
      // This currently returns the own cluster setting unchanged.
      return getCluster();
      }

   /**
    * Sets the health check configuration.
    *
    * @param dCFG The configuration to set.
    */
   public void setHealthCheck(CFGOHealthCheck dCFG)
      {
      m_healthCheck = dCFG;
      }
   /**
    * Gets the health check configuration.
    *
    * @return The health check configuration.
    */
   public CFGOHealthCheck getHealthCheck()
      {
      return m_healthCheck;
      }

   /**
    * Gets the ThrottleByRequest configuration settings.
    *
    * @return The ThrottleByRequest configuration settings.
    */
   public CFGOThrottleByRequest getThrottleByRequest()
      {
      return m_throttleByRequest;
      }

   /**
    * Sets the ThrottleByRequest configuration.
    *
    * @param throttleByRequest The configuration to set.
    */
   public void setThrottleByRequest(CFGOThrottleByRequest throttleByRequest)
      {
      m_throttleByRequest = throttleByRequest;
      }

   /**
    * Gets current ThrottleBySystemMemory configuration settings.
    *
    * @return current ThrottleBySystemMemory configuration settings.
    */
   public CFGOThrottleBySystemMemory getThrottleBySystemMemory()
      {
      return m_throttleBySystemMemory;
      }

   /**
    * Sets the ThrottleBySystemMemory configuration.
    *
    * @param throttleBySystemMemory The configuration to set.
    */
   public void setThrottleBySystemMemory(CFGOThrottleBySystemMemory throttleBySystemMemory)
      {
      m_throttleBySystemMemory = throttleBySystemMemory;
      }

   /**
    * Gets the {@link CFGOTenantStartup TenantStartup} settings.
    *
    * @return The {@link CFGOTenantStartup TenantStartup} settings.
    */
   public CFGOTenantStartup getTenantStartup()
      {
      return m_tenantStartup;
      }

   /**
    * Sets the values of the {@link CFGOTenantStartup CFGOTenantStartup} containing the
    * server's Tenant startup settings. Will put in the default if passed null.
    *
    * @param tenantStartup The new copy of the {@link CFGOTenantStartup CFGOTenantStartup}.
    */
   public void setTenantStartup(CFGOTenantStartup tenantStartup)
      {
      // Null installs a default, so getTenantStartup never returns null.
      m_tenantStartup = (tenantStartup != null) ? tenantStartup : new CFGOTenantStartup();
      }

   /**
    * Sets all the values from this {@link CFGOOSP} object, except for the {@link CFGOTenant} children.
    *
    * @param cfgOsp the source object.
    */
   public void setAllSansTenants(CFGOOSP cfgOsp)
      {
      // The timeouts pass through the converting public setters, as in the copy constructor.
      setLdapBindTimeout(cfgOsp.getLdapBindTimeout());
      setLdapReadTimeout(cfgOsp.getLdapReadTimeout());
      setTCPTimeoutProxy(cfgOsp.getTCPTimeoutProxy());
      setTCPTimeoutRequest(cfgOsp.getTCPTimeoutRequest());
      getLegacyAuthCookieValue().copy(cfgOsp.getLegacyAuthCookieValue());
      getLegacyOAuth2CookieValue().copy(cfgOsp.getLegacyOAuth2CookieValue());
      setDeviceFile(cfgOsp.getDeviceFile());
      setDebug(cfgOsp.getDebug());
      // The loggers, named values, health check, throttles and keystores are handed over as the
      // source's objects, not copies. The ThreadPool, ReloadContext, LivenessCheck, Cluster and
      // TenantStartup are copied.
      setLoggers(cfgOsp.getLoggers());
      setNamedValues(cfgOsp.getNamedValues());
      setThreadPool(new CFGOThreadPool(cfgOsp.getThreadPool()));
      setReloadContext(new CFGOReloadContext(cfgOsp.getReloadContext()));
      setLivenessCheck(cfgOsp.getLivenessCheck() != null ? new CFGOLivenessCheck(cfgOsp.getLivenessCheck()) : null);
      setHealthCheck(cfgOsp.getHealthCheck());
      setThrottleByRequest(cfgOsp.getThrottleByRequest());
      setThrottleBySystemMemory(cfgOsp.getThrottleBySystemMemory());
      // An empty entry point list in the source installs the default entry points here.
      setEntryPoints(cfgOsp.getEntryPoints());
      setKeyStores(cfgOsp.getKeyStores());
      setCluster(new CFGOCluster(cfgOsp.getCluster()));
      setTenantStartup(new CFGOTenantStartup(cfgOsp.getTenantStartup()));
      }
      // **********************************************************************
      // DIRTY
      // **********************************************************************

   public void markAllDirty()
      {
      // Marks this object and then every tenant, disabled ones included.
      addMarkupItem(new CFGOMarkupDirty());
      for (CFGOTenant tenant : getAllTenants())
         {
         tenant.markAllDirty();
         }
      }

   // **********************************************************************
   // OUTPUT
   // **********************************************************************
   public boolean getAutoAddNamespaceDeclaration()
      {
      return true;
      }

   /**
    * Constructs a XML tree for this configuration entry.
    *
    * @param document The document node into which the element should be
    *      created.
    * @return An element with all children associated with this entry.
    */
   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);

      // Each timeout attribute is written in seconds and skipped when it equals its default.
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_LDAP_BIND_TIMEOUT,
         TimeUnit.SECONDS, getLdapBindTimeout(), TCP_TIMEOUT_LDAP_DEFAULT);
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_LDAP_READ_TIMEOUT,
         TimeUnit.SECONDS, getLdapReadTimeout(), TCP_TIMEOUT_LDAP_READ_DEFAULT);
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_PROXY,
         TimeUnit.SECONDS, getTCPTimeoutProxy(), TCP_TIMEOUT_PROXY_DEFAULT);
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_REQUEST,
         TimeUnit.SECONDS, getTCPTimeoutRequest(), TCP_TIMEOUT_REQUEST_DEFAULT);
      getLegacyAuthCookieValue().append(element);
      getLegacyOAuth2CookieValue().append(element);

      // The debug attribute is omitted when UNDEFINED.
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEBUG, getDebug(), TernaryValue.UNDEFINED);
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEVICEFILE, getDeviceFile());

      // Elements must be in order.
      append(element, getThreadPool());
      append(element, getLivenessCheck());
      // Cluster and TenantStartup are always non-null, so they are written only when they hold
      // something beyond the defaults.
      appendIfNotEmpty(element, getCluster());
      appendIfNotEmpty(element, getTenantStartup());
      append(element, getReloadContext());
      append(element, getEntryPoints());

      // All tenants are written, including disabled ones.
      for (CFGOTenant next : getAllTenants())
         {
         // Tenants defined by a reference are written as that reference.
         if (getTenantReference(next.getId()) == null)
            {
            append(element, next);
            }
         }
      append(element, getHealthCheck());
      append(element, getThrottleByRequest());
      append(element, getThrottleBySystemMemory());

      return element;
      }

   @Override
   protected void firstContent(Element element)
      {
      // References are emitted before the base class's first content, so they lead the element's
      // children.
      append(element, getReferences());
      super.firstContent(element);
      }

   /**
    * Each timeout accepts 0 to Integer.MAX_VALUE seconds. The proxy timeout is flagged as
    * deprecated.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      // Common items.
      new AttrDefEnum(ATTR_DEBUG, TernaryValue.UNDEFINED)
         .defaultValue(TernaryValue.UNDEFINED),
      new AttrDefString(ATTR_DEVICEFILE),
      new AttrDefInteger(ATTR_LDAP_BIND_TIMEOUT, 0, Integer.MAX_VALUE)
         .period(TimeUnit.SECONDS).defaultValue(TCP_TIMEOUT_LDAP_DEFAULT),
      new AttrDefInteger(ATTR_LDAP_READ_TIMEOUT, 0, Integer.MAX_VALUE)
         .period(TimeUnit.SECONDS).defaultValue(TCP_TIMEOUT_LDAP_READ_DEFAULT),
      new AttrDefInteger(ATTR_TCP_TIMEOUT_PROXY, Deprecation.DEPRECATED,
         "The value specified by this attribute is unused. Support for it will be removed", 0, Integer.MAX_VALUE)
         .period(TimeUnit.SECONDS).defaultValue(TCP_TIMEOUT_PROXY_DEFAULT),
      new AttrDefInteger(ATTR_TCP_TIMEOUT_REQUEST, 0, Integer.MAX_VALUE)
         .period(TimeUnit.SECONDS).defaultValue(TCP_TIMEOUT_REQUEST_DEFAULT),
      new AttrDefBoolean(ATTR_LEGACY_AUTH_COOKIE).defaultValue(DEFAULT_LEGACY_AUTH_COOKIE),
      new AttrDefBoolean(ATTR_LEGACY_OAUTH2_COOKIE).defaultValue(DEFAULT_LEGACY_OAUTH2_COOKIE),
      CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
      CFGOTenant.ELEMENT_DEF_ZERO_OR_MORE,
      CFGOEntryPoint.ELEMENT_DEF_ZERO_OR_MORE,
      CFGOThreadPool.ELEMENT_DEF_ZERO_OR_ONE,
      CFGOReloadContext.ELEMENT_DEF_ZERO_OR_ONE,
      CFGOLivenessCheck.ELEMENT_DEF_ZERO_OR_ONE,
      CFGOHealthCheck.ELEMENT_DEF_ZERO_OR_ONE,
      CFGOThrottleByRequest.ELEMENT_DEF_ZERO_OR_ONE,
      CFGOThrottleBySystemMemory.ELEMENT_DEF_ZERO_OR_ONE,
      CFGOCluster.ZERO_OR_ONE,
      CFGOTenantStartup.ZERO_OR_ONE);

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      increment = super.getValidationItems(increment);
      if (null != increment)
         {
         // Named-value validation items are added only for the standard implementation.
         if (getNamedValuesImpl() instanceof NamedValuesImpl)
            {
            increment = getNamedValuesImpl().getValidationItems(increment);
            }
         increment.addAll(VALIDATION_DEFINITIONS);
         }
      return increment;
      }

   @Override
   public void validate(ValidationMessages messages)
      {
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         super.validate(tempMessages);
         validate(tempMessages, getReferences());
         // Having no tenants at all is informational, not an error.
         if (getTenantReferences().isEmpty() && getAllTenants().isEmpty())
            {
            tempMessages.addInformation("Zero Tenants specified.");
            }

         // Without mitigation, duplicate tenant ids are reported. With mitigation, duplicates are
         // disabled, and the enabled set is rebuilt because those configs may no longer be
         // enabled.
         if (!tempMessages.isMitigateErrors())
            {
            validateNoDuplicateIds(tempMessages, getAllTenantsAggregator().getValues());
            }
         else
            {
            ConfigurationUtil.disableDuplicateIds(getAllTenantsAggregator().getValues(), tempMessages);
            getEnabledTenantsAggregator().setValues(null);

            for (TenantConfig cfg : getAllTenantConfigs())
               {
               if (cfg.isEnabled())
                  {
                  getEnabledTenantsAggregator().addValue(cfg);
                  }
               }
            }
         validate(tempMessages, getThreadPool());
         validate(tempMessages, getReloadContext());
         validate(tempMessages, getEntryPoints());
         // Entry points with duplicate ids are disabled whether or not mitigation is on.
         ConfigurationUtil.disableDuplicateIds(getEntryPoints(), tempMessages);
         validate(tempMessages, getKeyStores());
         // Records the trust and TLS uses already claimed by enabled keystores, in definition
         // order.
         Collection<CFGOKeyStore.KeyStoreUse> uses = new HashSet<>(CollectionUtil.getHashInitialCapacity(CFGOKeyStore.KeyStoreUse.values().length));
         for (CFGOKeyStore keyStore : getKeyStores())
            {
            // Disabled keystores claim no use, so they cannot cause conflicts.
            if (keyStore.isEnabled())
               {
               for (CFGOKeyStore.KeyStoreUse use : keyStore.getUses())
                  {
                  switch (use)
                     {
                     // valid
                     case TLS_TRUST:
                     case OCSP_TRUST:
                     case TLS:
                     {
                     // A second enabled keystore with the same TLS, TLS_TRUST or OCSP_TRUST use
                     // gets an error and may be disabled. The first one keeps the use.
                     if (uses.contains(use))
                        {
                        try (ValidationMessages tl = tempMessages.pushEntityContext(keyStore, keyStore.getLoggableName()))
                           {
                           tl.addError("Use \"" + use.toXml() + "\" already provided by a preceding keystore definition.");
                           ConfigUtil.disableIfError(keyStore, tl);
                           }
                        }
                     // The use is recorded even for a conflicting keystore. The set only decides
                     // which keystore came first.
                     uses.add(use);
                     break;
                     }
                     // Any other use is not valid at system level and only produces a warning; the
                     // keystore stays enabled.
                     default:
                        {
                        try (ValidationMessages tl = tempMessages.pushContext(keyStore))
                           {
                           tl.addWarning("Ignored because use \"" + use.toXml() + "\" is not valid at the OSP system level.");
                           }
                        break;
                        }
                     }
                  }
               }
            }
         validate(tempMessages, getHealthCheck());
         validate(tempMessages, getThrottleByRequest());
         validate(tempMessages, getThrottleBySystemMemory());
         validate(tempMessages, getCluster());
         validate(tempMessages, getLivenessCheck());
         validate(tempMessages, getTenantStartup());

         tempMessages.addInformation("OSP system LDAP bind timeout is " + getLdapBindTimeout() + " seconds.");
         if (getLdapReadTimeout() <= 0)
            {
            tempMessages.addInformation("No OSP system LDAP read timeout.");
            }
         else
            {
            tempMessages.addInformation("OSP system LDAP read timeout is " + getLdapReadTimeout() + " seconds.");
            }
         // The warning appears only when the flag was given explicitly and is true, not when the
         // default applies.
         if (isLegacyAuthCookieSet() && isLegacyAuthCookie())
            {
            tempMessages.addWarning("Attribute " + ATTR_LEGACY_AUTH_COOKIE + ": The legacy session cookie format is deprecated and support for it will be removed in the future. Please plan your upgrade cycle(s) to eliminate using the legacy session cookie format.");
            }
         if (isLegacyOAuth2CookieSet() && isLegacyOAuth2Cookie())
            {
            tempMessages.addWarning("Attribute " + ATTR_LEGACY_OAUTH2_COOKIE + ": The legacy OAuth 2.0 state cookie format is deprecated and support for it will be removed in the future. Please plan your upgrade cycle(s) to eliminate using the legacy OAuth 2.0 state cookie format.");
            }
         }
      }

   @Override
   public void validate(ReferenceResolver resolver, ValidationMessages messages)
      {
      try (ValidationMessages tml = messages.pushContext(this))
         {
         // Only own references are resolved here; external ones are not checked by this method.
         getReferences().validate(resolver, tml);
         }
      }
   /**
    * Gets whether the full toString() output of Tenant configurations is excluded from this instance's toString() output.
    * <p>
    * By default, the output is <b>included</b> (<code>false</code>).
    *
    * @return <code>true</code> to exclude
    */
   public boolean isSuppressTenantToString()
      {
      return m_suppressTenantToString;
      }

   /**
    * Sets the suppression of the full toString() output of Tenant configurations from this instance's toString() output.
    * <p>
    * By default, the output is <b>included</b> (<code>false</code>).
    *
    * @param setting <code>true</code> to exclude
    */
   public void setSuppressTenantToString(boolean setting)
      {
      m_suppressTenantToString = setting;
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);

      StringUtil.toString(buffer, getReferences(), indent + 1);
      StringUtil.toString(buffer, getExternalReferenceManager(), indent + 1);
      StringUtil.toString(buffer, "Debug", getDebug(), indent + 1);
      StringUtil.toString(buffer, "Device File", getDeviceFile(), indent + 1);
      // Seconds are multiplied by 1000L in long arithmetic, so large values cannot overflow int.
      // For example, 15 gives 15000 ms. A read timeout of 0 is treated as the default and passed
      // as 0L.
      StringUtil.toStringPeriod(buffer, "LDAP bind timeout", getLdapBindTimeout() * 1000L, indent + 1);
      StringUtil.toStringPeriod(buffer, "LDAP read timeout", getLdapReadTimeout() * 1000L, 0L, indent + 1);
      StringUtil.toStringPeriod(buffer, "TCP request timeout", getTCPTimeoutRequest() * 1000L, indent + 1);
      StringUtil.toString(buffer, "Use legacy auth cookies", getLegacyAuthCookieValue(), indent + 1);
      StringUtil.toString(buffer, "Use legacy OAuth2 cookies", getLegacyOAuth2CookieValue(), indent + 1);
      StringUtil.toString(buffer, getThreadPool(), indent + 1);
      StringUtil.toStringNotEmpty(buffer, getCluster(), indent + 1);
      StringUtil.toStringNotEmpty(buffer, getTenantStartup(), indent + 1);
      StringUtil.toString(buffer, getReloadContext(), indent + 1);
      StringUtil.toString(buffer, getKeyStores(), indent + 1);
      StringUtil.toString(buffer, getEntryPoints(), indent + 1);
      // All configs, disabled ones included, are listed unless suppressed.
      if (!isSuppressTenantToString())
         {
         StringUtil.toString(buffer, getAllTenantConfigs(), indent + 1);
         }
      StringUtil.toString(buffer, getHealthCheck(), indent + 1);
      StringUtil.toString(buffer, getThrottleByRequest(), indent + 1);
      StringUtil.toString(buffer, getThrottleBySystemMemory(), indent + 1);
      StringUtil.toString(buffer, getLivenessCheck(), indent + 1);
      return buffer;
      }

   // **********************************************************************
   // EQUALITY
   // **********************************************************************
   /**
    * Gets whether two {@link CFGOOSP} objects are equal except for their Tenants.
    *
    * @param obj The reference object with which to compare.
    * @return True if this object is the same as the obj argument; false otherwise.
    */
   public boolean equalsSansTenants(Object obj)
      {
      if (this == obj)
         return true;

      if (obj instanceof CFGOOSP)
         {
         // Collections are compared ignoring order. Sub-settings are compared through
         // null-tolerant equality.
         return StringUtil.areReferencesEqual(getDeviceFile(), ((CFGOOSP)obj).getDeviceFile())
               && (getLdapBindTimeout() == ((CFGOOSP)obj).getLdapBindTimeout())
               && (getLdapReadTimeout() == ((CFGOOSP)obj).getLdapReadTimeout())
               && (getTCPTimeoutProxy() == ((CFGOOSP)obj).getTCPTimeoutProxy())
               && (getTCPTimeoutRequest() == ((CFGOOSP)obj).getTCPTimeoutRequest())
               && getLegacyAuthCookieValue().equals(((CFGOOSP)obj).getLegacyAuthCookieValue())
               && getLegacyOAuth2CookieValue().equals(((CFGOOSP)obj).getLegacyOAuth2CookieValue())
               && (getDebug() == ((CFGOOSP)obj).getDebug())
               && ObjectUtil.areReferencesEqual(getThreadPool(), ((CFGOOSP)obj).getThreadPool())
               && ObjectUtil.areReferencesEqual(getReloadContext(), ((CFGOOSP)obj).getReloadContext())
               && CollectionUtil.equalsIgnoreOrder(getLoggers(), ((CFGOOSP)obj).getLoggers())
               && CollectionUtil.equalsIgnoreOrder(getKeyStores(), ((CFGOOSP)obj).getKeyStores())
               && CollectionUtil.equalsIgnoreOrder(getEntryPoints(), ((CFGOOSP)obj).getEntryPoints())
               && CollectionUtil.equalsIgnoreOrder(getNamedValues().getNamedValues(), ((CFGOOSP)obj).getNamedValues().getNamedValues())
               && ObjectUtil.areReferencesEqual(getHealthCheck(), ((CFGOOSP)obj).getHealthCheck())
               && ObjectUtil.areReferencesEqual(getThrottleByRequest(), ((CFGOOSP)obj).getThrottleByRequest())
               && ObjectUtil.areReferencesEqual(getThrottleBySystemMemory(), ((CFGOOSP)obj).getThrottleBySystemMemory())
               && ObjectUtil.areReferencesEqual(getCluster(), ((CFGOOSP)obj).getCluster())
               && ObjectUtil.areReferencesEqual(getLivenessCheck(), ((CFGOOSP)obj).getLivenessCheck())
               && ObjectUtil.areReferencesEqual(getTenantStartup(), ((CFGOOSP)obj).getTenantStartup());
         }

      return false;
      }


   /**
    * Encapsulates all the configuration settings for a single tenant, plus the additional data
    * necessary to instantiate the Tenant object on which everything else sits.
    */
   public static class TenantConfig
      implements
         HasId,
         HasIsEnabled,
         HasBuildString,
         HasLoggableName,
         CanAppend,
         HasValidation,
         HasReferenceValidation,
         Markupable
      {

      private final HasIsEnabledImpl<TenantConfig> m_isEnabledImpl;
      /**
       * The scope of allowed administrators.
       */
      private final AdminScope m_adminScope;
      /**
       * The list of other tenants whose users can authenticate to this tenant.
       */
      private final Collection<? extends String> m_otherAuthTenants;
      /**
       * The resource directory file.
       */
      private final File m_contextDir;
      /**
       * The actual Tenant configuration.
       */
      private final CFGOTenant m_config;

      /**
       * This is the markup storage.
       */
      private MarkupContainer m_markup;

      /**
       * Container class for a Tenant's configuration, plus some metadata.
       *
       * @param eAdminScope The scope of allowed administrators.
       * @param otherAuthTenants Optional list of other tenants whose users can authenticate to
       *     this tenant.
       * @param contextDirTenant The context directory for the tenant. All relative
       *     paths in the tenant settings, such as keystores or trust stores are relative to this
       *     context.
       * @param tenant The actual Tenant configuration.
       */
      public TenantConfig(AdminScope eAdminScope, Collection<? extends String> otherAuthTenants, File contextDirTenant, CFGOTenant tenant)
         {
         // New containers start enabled.
         m_isEnabledImpl = new HasIsEnabledImpl<>(this, true);
         // A null scope defaults to OSP.
         m_adminScope = (eAdminScope != null) ? eAdminScope : AdminScope.OSP;
         // The other-auth list is copied into a final list, and empty or null becomes an empty
         // list, so the getter never returns null.
         m_otherAuthTenants = !CollectionUtil.isEmpty(otherAuthTenants) ? CollectionUtil.finalize(new ArrayList<>(otherAuthTenants)) : Collections.<String>emptyList();
         m_contextDir = contextDirTenant;
         m_config = tenant;
         }

      /**
       * Builds a copy of the passed source; the Tenant configuration itself is copied.
       *
       * @param src The source to copy from.
       */
      public TenantConfig(TenantConfig src)
         {
         // The enabled state is copied from the source's support object.
         m_isEnabledImpl = new HasIsEnabledImpl<>(this, src.getIsEnabledImpl());
         m_adminScope = src.getAdminScope();
         // The other-auth list is shared with the source rather than copied, while the CFGOTenant
         // itself is deep-copied.
         m_otherAuthTenants = src.getOtherAuthTenants();
         m_contextDir = src.getContextDir();
         m_config = new CFGOTenant(src.getConfig());
         // Markup is copied only when present; otherwise it is created lazily.
         if (src.m_markup != null)
            {
            m_markup = new MarkupContainer(src.m_markup);
            }
         }
      // **********************************************************************
      // ENABLED ACCESSORS
      // **********************************************************************

      /**
       * Gets the {@link HasIsEnabledImpl is enabled support object}.
       *
       * @return The {@link HasIsEnabledImpl is enabled} given to this
       *     configuration if any.
       */
      protected HasIsEnabledImpl<TenantConfig> getIsEnabledImpl()
         {
         return m_isEnabledImpl;
         }

      /**
       * Gets whether this configuration is <b>enabled</b> and should be used.
       * When <code>true</code>, the configuration should be considered valid for use
       * when marshalling and saving.
       *
       * @return <code>true</code> if enabled.
       */
      @Override
      public boolean isEnabled()
         {
         return getIsEnabledImpl().isEnabled();
         }

      /**
       * Flags this {@link TenantConfig} as disabled.
       */
      public void disable()
         {
         // Adds a DisableItem only once. Calling this on a disabled config does nothing.
         if (isEnabled())
            {
            addMarkupItem(new DisableItem(this));
            }
         }
      // **********************************************************************
      // TENANT ACCESSORS
      // **********************************************************************

      /**
       * Tenant configuration identifier.
       *
       * @return The tenant identifier.
       */
      @Override
      public String getId()
         {
         return getConfig().getId();
         }

      /**
       * Gets the scope of allowed administrators.
       *
       * @return The scope of allowed administrators.
       */
      public AdminScope getAdminScope()
         {
         return m_adminScope;
         }

      /**
       * Gets the unmodifiable list of other tenants whose users can authenticate to this
       * tenant.
       *
       * @return An unmodifiable list of other tenants whose users can authenticate to this
       *     tenant. This will never be null, but may be empty.
       */
      public Collection<? extends String> getOtherAuthTenants()
         {
         return m_otherAuthTenants;
         }

      /**
       * Gets the context directory for the tenant. All relative paths in the tenant settings, such
       * as keystores or trust stores are relative to this context.
       *
       * @return The context directory for the tenant. All relative paths in the tenant settings, such
       *     as keystores or trust stores are relative to this context. This may be null.
       */
      public File getContextDir()
         {
         return m_contextDir;
         }

      /**
       * Gets the actual tenant configuration.
       * <p>
       * ATTENTION: the entity is shared with this container.
       *
       * @return CFGOTenant The actual tenant configuration.
       */
      public CFGOTenant getConfig()
         {
         return m_config;
         }
      // **********************************************************************
      // OUTPUT
      // **********************************************************************

      /**
       * Appends this element and its children to the passed node.
       *
       * @param parent The parent that this element and its child elements should be appended
       *     to.
       * @return The newly appended element (child of parent).
       */
      @Override
      public Element append(Node parent)
         {
         // The container adds no XML of its own; only the tenant element is written.
         return getConfig().append(parent);
         }

      @Override
      public String getLoggableName()
         {
         // For example, a tenant named "t1" with TENANT scope gives "t1:TENANT", because the enum
         // name is used rather than the XML value.
         return getConfig().getLoggableName() + ':' + getAdminScope();
         }

      public void validate(ValidationMessages messages)
         {
         getConfig().validate(messages);
         }

      @Override
      public void validate(ReferenceResolver resolver, ValidationMessages messages)
         {
         getConfig().validate(resolver, messages);
         }

      public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
         {
         // put the children there
         return getConfig().getValidationItems(increment);
         }

      public String getValidationName()
         {
         // match on the inner item
         return getConfig().getValidationName();
         }
      // **********************************************************************
      // MARKUP ACCESSORS
      // **********************************************************************

      /**
       * Adds a markup item to the markup container. This will also initialize the markup items.
       * Ensures this object is added as an owner.
       *
       * @param value The value to add as a markup item.
       */
      public void addMarkupItem(MarkupItem value)
         {
         if (null == m_markup)
            {
            // The markup container is created on first use. The getters below return null until
            // then.
            m_markup = new MarkupContainer();
            }
         // We know this is a self item so we add these.
         m_markup.addMarkupItem(value, this);
         }

      /**
       * Gets all instances of a markup item for this container, or all groups.
       *
       * @param value The value to find.
       * @return The markup items found by type, or null for none found.
       */
      public Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> value)
         {
         if (null == m_markup)
            {
            return null;
            }
         return m_markup.getMarkupItems(value);
         }

      /**
       * Gets all instances of a markup item for this container, or all groups.
       *
       * @param value The value to find.
       * @param group The owning group to match.
       * @return The markup items found by type, or null for none found.
       */
      public Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> value, MarkupGroup group)
         {
         if (null == m_markup)
            {
            return null;
            }
         return m_markup.getMarkupItems(value, group);
         }

      public MarkupItem getMarkupItem(Class<? extends MarkupItem> value)
         {
         if (null == m_markup)
            {
            return null;
            }
         return m_markup.getMarkupItem(value);
         }

      public MarkupItem getMarkupItem(Class<? extends MarkupItem> value, MarkupGroup group)
         {
         if (null == m_markup)
            {
            return null;
            }
         return m_markup.getMarkupItem(value, group);
         }

      public MarkupItem getMarkupItem(String key)
         {
         if (null == m_markup)
            {
            return null;
            }
         return m_markup.getMarkupItem(key);
         }

      public void removeMarkupItems(Class<? extends MarkupItem> value)
         {
         if (null != m_markup)
            {
            m_markup.removeMarkupItems(value);
            }
         }

      public void removeMarkupItem(String key)
         {
         if (null != m_markup)
            {
            m_markup.removeMarkupItem(key);
            }
         }

      public StringBuilder buildString(StringBuilder destination, int indent)
         {
         StringUtil.toStringAbbreviated(destination, "Configuration for", getConfig(), indent);
         // "Disabled" is printed only when true; false is the omitted default.
         StringUtil.toString(destination, "Disabled", Boolean.valueOf(!isEnabled()), Boolean.valueOf(false), indent + 1);
         StringUtil.toString(destination, "Admin scope", getAdminScope(), indent + 1);
         StringUtil.toString(destination, "Auth from other tenants", getOtherAuthTenants(), indent + 1);
         StringUtil.toString(destination, "Context dir", getContextDir(), indent + 1);
         StringUtil.toString(destination, getConfig(), indent + 1);
         return destination;
         }

      public final String toString(int indent)
         {
         return buildString(new StringBuilder(), indent).toString();
         }

      @Override
      public final String toString()
         {
         // All toString output goes through buildString at indent 0.
         return toString(0);
         }
      }
   }
