package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.persistence.CFGOPersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorageFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceManager;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.service.ServiceFactory;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration of a tenant: its identifier, HTTP interfaces, key stores, persistent storages,
 * loggers, cluster and health check settings, and its services, embedded or referenced.
 * Services are kept apart from the tenant element: they are written by whoever writes the tenant,
 * each into the tenant element or into its own file.
 */
public class CFGOTenant
   extends
      CFGOSystemHasKeyStores
   implements
      HasId,
      HasReferenceValidation,
      ReferenceResolver
   {
   // **********************************************************************
   // XML ITEMS
   // **********************************************************************
   /**
    * The XML tag name for an {@link CFGOTenant}.
    */
   private static final String TAG_NAME = "Tenant";

   /**
    * The XML CFGO qualified tag wrapper for an {@link CFGOTenant}.
    */
   public static final QName QNAME_TENANT = new QName(TAG_NAME, CFGOConstants.CFGO_NS);

   private static final String ATTR_ID = "id";
   private static final String ATTR_DISPLAY_NAME = "displayName";
   private static final String ATTR_DEBUG = "debug";
   private static final String ATTR_MAC_ALGORITHMS = "macAlgorithms";
   private static final String ATTR_ENCRYPTION_ALGORITHMS = "encryptionAlgorithms";

   /**
    * The Tenant element may appear any number of times within its parent.
    */
   public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
      new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

   /**
    * A tenant may reference only service configurations held in their own files.
    */
   private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES =
      CollectionUtil.finalCollection(ReferenceType.SERVICE);

   /**
    * This gets the XMLBaseFactory to process a CFGOTenant entry.
    *
    * @param loaderSupplier The supplier of the tenant's class loader, which finds the service,
    *     logger and storage factories of the tenant's libraries; may be null.
    * @return The factory.
    */
   public static XMLBaseFactory<CFGOTenant> getFactory(final HasTenantClassLoader loaderSupplier)
      {
      // A new factory is built on each call because it captures the given loader supplier.
      return new XMLBaseFactoryImpl<CFGOTenant>(CFGOConstants.CFGO_NS, TAG_NAME)
         {
         @Override
         public CFGOTenant newInstance(Element element)
            {
            return new CFGOTenant(element, loaderSupplier);
            }
         };
      }

   /**
    * Loads a service configuration file; its root element may be any element a
    * {@link ServiceFactory} found through the class loader creates.
    *
    * @param serviceFile The service configuration file.
    * @param loader The class loader of the tenant.
    * @param properties The properties used to resolve variable references, or null.
    * @param usePasswordLoader Whether password attributes hold aliases for the password loader.
    * @return The service configuration.
    * @throws XmlParseException If the file is not well-formed XML.
    * @throws FileNotFoundException If the file does not exist.
    * @throws CoreInitializationException If no service factory knows the root element or the
    *     service cannot be built from it.
    */
   public static CFGOService newService(File serviceFile, ClassLoader loader, Properties properties, boolean usePasswordLoader)
      throws XmlParseException, FileNotFoundException, CoreInitializationException
      {
      // isFile is false for a directory as well, which is reported the same way as a missing file.
      if (!serviceFile.isFile())
         {
         throw new FileNotFoundException("Service configuration file \"" + serviceFile + "\" not found.");
         }
      // Without a tenant loader, factories are looked up through the loader of this class.
      if (loader == null)
         {
         loader = CFGOTenant.class.getClassLoader();
         }

      Element root;
      // The stream is closed even when reading fails. Any IOException is wrapped in an
      // XmlParseException, including a FileNotFoundException from a file removed after the check
      // above.
      try (InputStream stream = new FileInputStream(serviceFile))
         {
         root = XMLUtil.loadConfigStream(stream, null).getDocumentElement();
         }
      catch (IOException e)
         {
         throw new XmlParseException("Error reading service configuration file \"" + serviceFile + "\".", e);
         }

      XMLBaseFactory<?> serviceFactory = null;
      // Only factories that are ExecutableFactoryImpl instances are searched; other ServiceFactory
      // implementations are skipped.
      for (ExecutableFactory<?> factory : ServiceLoader.load(ServiceFactory.class, loader))
         {
         if (factory instanceof ExecutableFactoryImpl)
            {
            for (Object itemFactory : ((ExecutableFactoryImpl<?>)factory).getFactories())
               {
               // The first matching item factory wins. Later matches are ignored, although the
               // loops run to the end.
               if ((serviceFactory == null) && (itemFactory instanceof XMLBaseFactory) && ((XMLBaseFactory<?>)itemFactory).matches(root))
                  {
                  serviceFactory = (XMLBaseFactory<?>)itemFactory;
                  }
               }
            }
         }
      if (serviceFactory == null)
         {
         throw new CoreInitializationException("No service is known for the root element of \"" + serviceFile + "\".");
         }

      // Stays null when password attributes are to be left as they are written.
      Collection<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = null;
      if (usePasswordLoader)
         {
         passwordAttrs = new ArrayList<>();
         // Collects the password attributes declared by the service factories visible to the
         // loader.
         CFGOUtil.getPasswordAttrs(passwordAttrs, Collections.singleton(ServiceFactory.class), null, loader);
         }
      // The file is passed again, this time with the properties and password attributes; the read
      // above only chose the factory.
      return ConfigurationUtil.<CFGOService>loadConfigFile(serviceFile, serviceFactory, properties, passwordAttrs);
      }

   // **********************************************************************
   // INSTANCE DATA
   // **********************************************************************
   private String m_id;
   private String m_displayName;
   /**
    * Stays UNDEFINED unless a debug value is set.
    */
   private TernaryValue m_debug = TernaryValue.UNDEFINED;

   /**
    * The class loader of the tenant's libraries.
    */
   private ClassLoader m_classLoader;

   /**
    * The properties used to resolve the variable references of the tenant's configuration.
    */
   private Properties m_properties;

   /**
    * The references to the service configurations held in their own files.
    */
   private final ReferenceManager m_references;

   private final Collection<CFGOHTTPInterface> m_httpInterfaces = new ArrayList<>();
   private final Collection<CFGOPersistentStorage> m_storageProviders = new ArrayList<>();
   private final Collection<CFGOService> m_services = new ArrayList<>();
   private CFGOCluster m_cluster;
   private CFGOHealthCheck m_healthCheck;

   /**
    * The MAC algorithms of the tenant's symmetric keys, besides the default ones.
    */
   private final Collection<HmacAlgorithm> m_macAlgorithms = new LinkedHashSet<>();

   /**
    * The encryption algorithms of the tenant's symmetric keys, besides the default ones.
    */
   private final Collection<String> m_encryptionAlgorithms = new LinkedHashSet<>();

   /**
    * Creates a tenant with no services.
    *
    * @param id The identifier of the tenant.
    * @param displayName The display name of the tenant.
    */
   public CFGOTenant(String id, String displayName)
      {
      super(TAG_NAME);
      // The reference manager is final and is set before any other step of every constructor.
      m_references = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
      setId(id);
      setDisplayName(displayName);
      // Installs the default, disabled cluster settings, so getCluster is never null.
      setCluster(null);
      }

   /**
    * Creates a copy of a tenant; the services, interfaces and other children are copied too,
    * while the class loader and properties are shared.
    *
    * @param src The tenant to copy.
    */
   public CFGOTenant(CFGOTenant src)
      {
      super(src);
      // The copy gets its own reference manager, filled from the source's references.
      m_references = new ReferenceManager(this, src.getReferences());
      setId(src.getId());
      setDisplayName(src.getDisplayName());
      setDebug(src.getDebug());
      // The class loader and properties are shared with the source, not copied.
      setClassLoader(src.getClassLoader());
      setProperties(src.getProperties());
      setKeyStoreResolver(src.getKeyStoreResolver());
      setPasswordLoader(src.getPasswordLoader());
      setXmlSource(src.getXmlSource());
      setLocation(src.getLocation());
      for (CFGOHTTPInterface httpInterface : src.getHttpInterfaces())
         {
         m_httpInterfaces.add(new CFGOHTTPInterface(httpInterface));
         }
      // Storage and service configurations are built by their own factories; they are shared.
      m_storageProviders.addAll(src.getStorageProviders());
      m_services.addAll(src.getServices());
      // getCluster is never null, so the source settings can always be copied.
      setCluster(new CFGOCluster(src.getCluster()));
      // The health check is optional, so a null one stays null.
      setHealthCheck(src.getHealthCheck() != null ? new CFGOHealthCheck(src.getHealthCheck()) : null);
      m_macAlgorithms.addAll(src.getMACAlgorithms());
      m_encryptionAlgorithms.addAll(src.getEncryptionAlgorithms());
      }

   /**
    * Creates a tenant from its element.
    *
    * @param element The Tenant element.
    * @param loaderSupplier The supplier of the tenant's class loader; may be null.
    */
   private CFGOTenant(Element element, HasTenantClassLoader loaderSupplier)
      {
      super(element);
      // References are read from the element before the other children.
      m_references = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES, element);
      setId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ID));
      setDisplayName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME));
      setDebug(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DEBUG, TernaryValue.UNDEFINED));
      // A tenant loader is asked for only when there is both a supplier and an identifier.
      // Otherwise, setClassLoader falls back to the loader of this class.
      ClassLoader loader = ((loaderSupplier != null) && (getId() != null)) ? loaderSupplier.getTenantClassLoader(getId()) : null;
      // This must come before the storage and service lookups below, which find their factories
      // through getClassLoader.
      setClassLoader(loader);
      CollectionUtil.copy(m_httpInterfaces, newCollection(element, CFGOHTTPInterface.getFactory()));
      CollectionUtil.copy(m_storageProviders,
         ExecutableFactoryImpl.newExecutables(getQName(), element, PersistentStorageFactory.class, getClassLoader()));
      CollectionUtil.copy(m_services,
         ExecutableFactoryImpl.newExecutables(getQName(), element, ServiceFactory.class, getClassLoader()));
      setCluster(newInstance(element, CFGOCluster.getFactory()));
      setHealthCheck(newInstance(element, CFGOHealthCheck.getFactory()));
      // Algorithms are separated by white space or commas, for example "HMACSHA256 HMACSHA512".
      for (String name : splitList(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_MAC_ALGORITHMS)))
         {
         // Names are matched against the XML form of each algorithm, ignoring case.
         HmacAlgorithm algorithm = toHmacAlgorithm(name);
         if (algorithm != null)
            {
            m_macAlgorithms.add(algorithm);
            }
         else
            {
            // An unknown name is recorded as a construction error instead of being thrown, and the
            // known names are still kept.
            getConstructionMessages().addConstructionError("Unknown MAC algorithm \"" + name + "\".");
            }
         }
      // Encryption algorithm names are kept as written, without checking; the set drops
      // duplicates.
      m_encryptionAlgorithms.addAll(splitList(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_ALGORITHMS)));
      }

   private static Collection<String> splitList(String value)
      {
      // Trimming removes leading and trailing white space, so " HMACSHA256, HMACSHA512 " gives two
      // names. A missing or undefined value gives an empty list.
      return StringUtil.isDefined(value) ? Arrays.asList(value.trim().split("[\\s,]+")) : Collections.<String>emptyList();
      }

   private static HmacAlgorithm toHmacAlgorithm(String name)
      {
      for (HmacAlgorithm algorithm : HmacAlgorithm.values())
         {
         if (algorithm.toXml().equalsIgnoreCase(name))
            {
            return algorithm;
            }
         }
      return null;
      }

   private static String joinList(Collection<?> values)
      {
      StringBuilder result = new StringBuilder();
      for (Object value : values)
         {
         if (result.length() > 0)
            {
            result.append(' ');
            }
         // HMAC algorithms are written in the same XML form that toHmacAlgorithm matches on read;
         // other values use toString. Values are separated by single spaces.
         result.append((value instanceof HmacAlgorithm) ? ((HmacAlgorithm)value).toXml() : value);
         }
      // Returns null rather than an empty string when there are no values.
      return (result.length() > 0) ? result.toString() : null;
      }

   // **********************************************************************
   // ACCESSORS
   // **********************************************************************

   protected ReferenceManager getReferences()
      {
      return m_references;
      }

   @Override
   public String getId()
      {
      return m_id;
      }

   public void setId(String id)
      {
      m_id = StringUtil.notEmpty(id);
      }

   public String getDisplayName()
      {
      return m_displayName;
      }

   public void setDisplayName(String displayName)
      {
      m_displayName = StringUtil.notEmpty(displayName);
      }

   /**
    * Gets the debug setting of the tenant.
    *
    * @return The debug setting; UNDEFINED when not given.
    */
   public TernaryValue getDebug()
      {
      return m_debug;
      }

   public void setDebug(TernaryValue debug)
      {
      // getDebug never returns null; a null argument becomes UNDEFINED.
      m_debug = (debug != null) ? debug : TernaryValue.UNDEFINED;
      }

   /**
    * Gets the class loader of the tenant's libraries.
    *
    * @return The class loader; the loader of this class when no tenant loader was given.
    */
   public ClassLoader getClassLoader()
      {
      return m_classLoader;
      }

   public void setClassLoader(ClassLoader classLoader)
      {
      // getClassLoader never returns null.
      m_classLoader = (classLoader != null) ? classLoader : CFGOTenant.class.getClassLoader();
      }

   /**
    * Gets the properties used to resolve the variable references of the tenant's configuration.
    *
    * @return The properties, or null when none were loaded.
    */
   public Properties getProperties()
      {
      return m_properties;
      }

   public void setProperties(Properties properties)
      {
      m_properties = properties;
      }

   @Override
   public String getLoggableName()
      {
      // For example, display name "Sales" and identifier "t1" give "Sales (t1)". Without a display
      // name, only the identifier is used.
      return StringUtil.isDefined(getDisplayName()) ? getDisplayName() + " (" + getId() + ')' : getId();
      }

   /**
    * Gets the MAC algorithms of the tenant's symmetric keys, besides the default ones.
    *
    * @return The unmodifiable algorithms.
    */
   public Collection<HmacAlgorithm> getMACAlgorithms()
      {
      return Collections.unmodifiableCollection(m_macAlgorithms);
      }

   /**
    * Gets the encryption algorithms of the tenant's symmetric keys, besides the default ones.
    *
    * @return The unmodifiable algorithm names, such as AES.
    */
   public Collection<String> getEncryptionAlgorithms()
      {
      return Collections.unmodifiableCollection(m_encryptionAlgorithms);
      }

   // **********************************************************************
   // SERVICES
   // **********************************************************************

   /**
    * Gets the services of the tenant, embedded or loaded from referenced files.
    *
    * @return The unmodifiable services, in definition order.
    */
   public Collection<CFGOService> getServices()
      {
      return Collections.unmodifiableCollection(m_services);
      }

   /**
    * Gets a service of the tenant.
    *
    * @param id The identifier of the service.
    * @return The service, or null for none.
    */
   public CFGOService getService(String id)
      {
      return CollectionUtil.findById(id, m_services);
      }

   /**
    * Adds a service, replacing any service with the same identifier.
    *
    * @param service The service; null is ignored.
    */
   public void addService(CFGOService service)
      {
      if (service != null)
         {
         // Removing first keeps at most one service per identifier. A replaced service moves to
         // the end of the definition order.
         removeService(service.getId());
         m_services.add(service);
         }
      }

   /**
    * Removes a service.
    *
    * @param id The identifier of the service.
    * @return The removed service, or null if there was none.
    */
   public CFGOService removeService(String id)
      {
      Iterator<CFGOService> iterator = m_services.iterator();
      while (iterator.hasNext())
         {
         CFGOService service = iterator.next();
         // Only the first match is removed; addService keeps identifiers unique.
         if (StringUtil.areReferencesEqual(id, service.getId()))
            {
            iterator.remove();
            return service;
            }
         }
      return null;
      }

   /**
    * Gets the references to the service configurations held in their own files.
    *
    * @return The references, in definition order.
    */
   public Collection<CFGOReference> getServiceReferences()
      {
      return getReferences().getReferences(ReferenceType.SERVICE);
      }

   /**
    * Gets a reference to a service configuration.
    *
    * @param id The identifier of the service.
    * @return The reference, or null for none.
    */
   public CFGOReference getServiceReference(String id)
      {
      return getReferences().getReference(id, ReferenceType.SERVICE);
      }

   /**
    * Adds a reference to a service configuration, replacing any with the same identifier.
    *
    * @param reference The reference.
    */
   public void addServiceReference(CFGOReference reference)
      {
      getReferences().addReference(reference, ReferenceType.SERVICE);
      }

   /**
    * Removes a reference to a service configuration.
    *
    * @param id The identifier of the service.
    * @return True if a reference was removed.
    */
   public boolean removeServiceReference(String id)
      {
      return getReferences().removeReference(id, ReferenceType.SERVICE) != null;
      }

   // **********************************************************************
   // HTTP INTERFACES, STORAGE, CLUSTER, HEALTH CHECK
   // **********************************************************************

   /**
    * Gets the HTTP interfaces of the tenant.
    *
    * @return The unmodifiable interfaces, in definition order.
    */
   public Collection<CFGOHTTPInterface> getHttpInterfaces()
      {
      return Collections.unmodifiableCollection(m_httpInterfaces);
      }

   /**
    * Gets an HTTP interface of the tenant.
    *
    * @param id The identifier of the interface.
    * @return The interface, or null for none.
    */
   public CFGOHTTPInterface getHttpInterface(String id)
      {
      return CollectionUtil.findById(id, m_httpInterfaces);
      }

   public void setHttpInterfaces(Collection<? extends CFGOHTTPInterface> httpInterfaces)
      {
      CollectionUtil.copy(m_httpInterfaces, httpInterfaces);
      }

   /**
    * Gets the persistent storage configurations of the tenant.
    *
    * @return The unmodifiable storage configurations, in definition order.
    */
   public Collection<CFGOPersistentStorage> getStorageProviders()
      {
      return Collections.unmodifiableCollection(m_storageProviders);
      }

   /**
    * Gets the cluster settings of the tenant itself.
    *
    * @return The settings; never null.
    */
   public CFGOCluster getCluster()
      {
      return m_cluster;
      }

   /**
    * Sets the cluster settings; null sets the default, disabled settings.
    *
    * @param cluster The settings.
    */
   public void setCluster(CFGOCluster cluster)
      {
      // null installs new default settings, so getCluster never returns null.
      m_cluster = (cluster != null) ? cluster : new CFGOCluster();
      }

   /**
    * Gets the cluster settings that apply to the tenant: its own when given, otherwise those of
    * the system.
    *
    * @param system The system configuration, may be null.
    * @return The settings that apply.
    */
   public CFGOCluster getEffectiveClusterSettings(CFGOOSP system)
      {
      // Empty settings of the tenant fall back to those of the system. With no system given, the
      // tenant's own settings are returned even when empty.
      if (getCluster().isEmpty() && (system != null))
         {
         return system.getEffectiveClusterSettings();
         }
      return getCluster();
      }

   public CFGOHealthCheck getHealthCheck()
      {
      return m_healthCheck;
      }

   public void setHealthCheck(CFGOHealthCheck healthCheck)
      {
      m_healthCheck = healthCheck;
      }

   /**
    * Marks the tenant and its services as changed.
    */
   public void markAllDirty()
      {
      // Each service gets its own markup item.
      addMarkupItem(new CFGOMarkupDirty());
      for (CFGOService service : getServices())
         {
         service.addMarkupItem(new CFGOMarkupDirty());
         }
      }

   // **********************************************************************
   // REFERENCE RESOLUTION
   // **********************************************************************

   @Override
   public TernaryValue isResolvable(String refId, ReferenceType referenceType)
      {
      // Object.class makes any resolved object count as resolvable.
      return (resolve(refId, referenceType, Object.class) != null) ? TernaryValue.TRUE : TernaryValue.FALSE;
      }

   @Override
   public TernaryValue isResolvable(int referenceId, ReferenceType referenceType)
      {
      return (resolve(referenceId, referenceType, Object.class) != null) ? TernaryValue.TRUE : TernaryValue.FALSE;
      }

   /**
    * Resolves the tenant itself, its services, HTTP interfaces and persistent storages.
    */
   @Override
   public <T> T resolve(String refId, ReferenceType referenceType, Class<? extends T> clazz)
      {
      Object value = null;
      if ((referenceType != null) && StringUtil.isDefined(refId))
         {
         switch (referenceType)
            {
            case TENANT:
               // refId is defined here because of the check above.
               value = refId.equals(getId()) ? this : null;
               break;
            case SERVICE:
               value = getService(refId);
               break;
            case HTTP_INTERFACE:
               value = getHttpInterface(refId);
               break;
            case PERSISTENT_STORAGE:
               value = CollectionUtil.findById(refId, m_storageProviders);
               break;
            default:
               break;
            }
         }
      return ReferenceUtil.returnOrDelegate(refId, referenceType, clazz, value, null);
      }

   /**
    * The tenant holds no objects with numeric identifiers.
    */
   @Override
   public <T> T resolve(int referenceId, ReferenceType referenceType, Class<? extends T> clazz)
      {
      // Always null, so isResolvable with a numeric identifier always gives FALSE.
      return null;
      }

   // **********************************************************************
   // VALIDATION
   // **********************************************************************

   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      new AttrDefString(ATTR_ID, Required.REQUIRED),
      new AttrDefString(ATTR_DISPLAY_NAME),
      new AttrDefEnum(ATTR_DEBUG, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
      new AttrDefString(ATTR_MAC_ALGORITHMS),
      new AttrDefString(ATTR_ENCRYPTION_ALGORITHMS),
      CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
      CFGOHTTPInterface.ELEMENT_DEF_ZERO_OR_MORE,
      ServiceFactory.ELEMENT_DEF_ZERO_OR_MORE,
      CFGOCluster.ZERO_OR_ONE,
      CFGOHealthCheck.ELEMENT_DEF_ZERO_OR_ONE);

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      // A null from the superclass is returned unchanged.
      increment = super.getValidationItems(increment);
      if (null != increment)
         {
         increment.addAll(VALIDATION_DEFINITIONS);
         }
      return increment;
      }

   @Override
   public void validate(ValidationMessages messages)
      {
      // The pushed context is closed at the end of the block, even when a check throws.
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         super.validate(tempMessages);
         // The attribute definition marks the identifier as required, but a tenant built in code
         // is checked here as well.
         if (!StringUtil.isDefined(getId()))
            {
            tempMessages.addError("Missing tenant identifier.");
            }
         validate(tempMessages, getReferences());
         validate(tempMessages, getHttpInterfaces());
         // The backing list is passed because getHttpInterfaces returns an unmodifiable view.
         ConfigurationUtil.disableDuplicateIds(m_httpInterfaces, tempMessages);
         validate(tempMessages, getStorageProviders());
         validate(tempMessages, getServices());
         validate(tempMessages, getCluster());
         validate(tempMessages, getHealthCheck());
         }
      }

   @Override
   public void validate(ReferenceResolver resolver, ValidationMessages messages)
      {
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         getReferences().validate(resolver, tempMessages);
         for (CFGOService service : getServices())
            {
            // Services without reference validation are skipped.
            if (service instanceof HasReferenceValidation)
               {
               ((HasReferenceValidation)service).validate(resolver, tempMessages);
               }
            }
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
    * Writes the tenant without its services, which the writer of the tenant adds.
    */
   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ID, getId());
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME, getDisplayName());
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEBUG, getDebug(), TernaryValue.UNDEFINED);
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAC_ALGORITHMS, joinList(m_macAlgorithms));
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_ALGORITHMS, joinList(m_encryptionAlgorithms));
      // Services are not appended; the writer of the tenant adds each one, either here or in its
      // own file.
      append(element, getHttpInterfaces());
      append(element, getStorageProviders());
      // Empty cluster settings are left out of the element.
      appendIfNotEmpty(element, getCluster());
      append(element, getHealthCheck());
      return element;
      }

   @Override
   protected void firstContent(Element element)
      {
      // References are written ahead of the content added by the superclass.
      append(element, getReferences());
      super.firstContent(element);
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);
      StringUtil.toString(buffer, "Id", getId(), indent + 1);
      StringUtil.toString(buffer, "Display name", getDisplayName(), indent + 1);
      StringUtil.toString(buffer, "Debug", getDebug(), indent + 1);
      StringUtil.toString(buffer, getReferences(), indent + 1);
      StringUtil.toString(buffer, getHttpInterfaces(), indent + 1);
      StringUtil.toString(buffer, getStorageProviders(), indent + 1);
      StringUtil.toStringNotEmpty(buffer, getCluster(), indent + 1);
      StringUtil.toString(buffer, getHealthCheck(), indent + 1);
      // Services are listed in the string form, although createElement leaves them out.
      StringUtil.toString(buffer, getServices(), indent + 1);
      return buffer;
      }
   }
