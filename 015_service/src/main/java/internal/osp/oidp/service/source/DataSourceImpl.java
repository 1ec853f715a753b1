package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.encoding.EncodingUtil;
import internal.atlaslite.jcce.encoding.HasEncodingDefinition;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.TimeOfDayToNumber;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.oidp.configuration.attr.store.identity.CFGIdentityAttributeStore;
import internal.osp.oidp.configuration.datasource.CFGAttributeInfo;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.datasource.synattr.CFGSyntheticAttribute;
import internal.osp.oidp.configuration.instance.CFGSingleAttrInstanceStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.data.CalculatedAttribute;
import internal.osp.oidp.service.source.data.CompositePseudoAttribute;
import internal.osp.oidp.service.source.data.ConstantAttribute;
import internal.osp.oidp.service.source.data.ConstructedAttribute;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceSchema;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.PseudoAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class is a common base for data sources.
 * 
 * 
 * @exclude
 */
public abstract class DataSourceImpl<C extends CFGDataSource>
  extends CoreIdentifiers
  implements IDataSource, HasSecurityProperties
  {
  protected static final String MSG_UNINITIALIZED = "uninitialized";

  private final NIDPAuthenticationService m_service;
  private final C m_config;
  private final Properties m_securityProperties;

  private final Map<String,CFGAttributeInfo> m_attrInfo;
  private final Map<String,PseudoAttribute> m_pseudoAttrs;
  private final Collection<String> m_componentAttrNames;
  /**
   * Built on first use from whatever pseudo attributes exist at that moment; attributes added
   * afterwards are not picked up by this cached collection.
   */
  private final LazyAllocator<Collection<? extends CompositePseudoAttribute>> m_compositePseudoAttrs = new LazyAllocator<>(
      new LazyAllocator.HasAllocate<Collection<? extends CompositePseudoAttribute>>()
        {
        @Override
        public Collection<? extends CompositePseudoAttribute> allocate()
          {
          ArrayList<CompositePseudoAttribute> composite = new ArrayList<>();
          Collection<String> componentNames = new ArrayList<>();
          for (PseudoAttribute attr : getPseudoAttributes())
            {
            if (attr instanceof CompositePseudoAttribute)
              {
              composite.add((CompositePseudoAttribute) attr);
              componentNames.addAll(((CompositePseudoAttribute) attr).getComponentNames());
              }
            }
          // An empty result leaves m_componentAttrNames untouched, so no component names are
          // recorded when no composites exist.
          if (composite.isEmpty())
            return Collections.emptyList();

          composite.trimToSize();
          // Component names are published here only after the composite list is known to be
          // non-empty, so the set grows together with the cached collection.
          m_componentAttrNames.addAll(componentNames);
          return Collections.unmodifiableCollection(composite);
          }
        });

  /**
   * The schema returned from {@link #getNativeIdentitySchema()} and
   * access to it has to be thread-safe since it is cached.
   */
  private final ReadWriteLock m_schemaLock = new ReadWriteLock();
  private IdentitySchema m_identitySchema;

  /**
   * Access to the following variables has to be thread-safe since 
   * they might be changed dynamically in {@link #getAttributes(DataSourceContext, ObjectIdentifier, Collection)}
   */
  private final ReadWriteLock m_calculatedLock = new ReadWriteLock();
  private volatile boolean m_initCalculatedAttributes = false;

  /**
   * Constructor.
   * 
   * @param config A <code>CFGDataSource</code> configuration object.
   * @param service A reference to the <code>NIDPAuthenticationService</code>.
   * @param securityProperties Protocol dependant security properties.
   */
  protected DataSourceImpl(C config, NIDPAuthenticationService service, Properties securityProperties)
    {
    super(config.getId(), config.getDisplayName());
    m_config = config;
    m_securityProperties = securityProperties;
    m_service = service;

    // Filled lazily from composite and calculated attributes; its case rule must match the maps,
    // since applyPseudoAttributes tests names against it.
    m_componentAttrNames = newAttrNameSet(-1);
    // Pseudo attributes are keyed with the same case rule as every other attribute map, so a
    // lookup by any spelling the source accepts finds the entry.
    m_pseudoAttrs = areAttributeNamesCaseSensitive() ? new HashMap<String,PseudoAttribute>() : new TreeMap<String,PseudoAttribute>(StringUtil.CASE_IGNORE_COMPARATOR);

    final Map<String,CFGAttributeInfo> attrInfo;
    // An empty configuration gets a shared immutable empty map; getAttrInfo then always returns
    // null.
    if (getConfig().getAttrInfo().isEmpty())
      attrInfo = Collections.emptyMap();
    else
      {
      // Only enabled attribute infos are kept, so a disabled entry behaves exactly like an absent
      // one for encoding and conversion lookups.
      attrInfo = areAttributeNamesCaseSensitive() ? new HashMap<String,CFGAttributeInfo>(CollectionUtil.getHashInitialCapacity(getConfig().getAttrInfo().size())) : new TreeMap<String,CFGAttributeInfo>(
          StringUtil.CASE_IGNORE_COMPARATOR);
      for (CFGAttributeInfo a : getConfig().getAttrInfo())
        {
        if (a.isEnabled())
          attrInfo.put(a.getName(), a);
        }
      }
    m_attrInfo = attrInfo;

    // Constant synthetic attributes are added right away; any with a definition or construction
    // only set the flag, because building them needs the native schema to know attribute types.
    for (CFGSyntheticAttribute sa : getConfig().getEnabledSyntheticAttrs())
      {
      // If we have a Constant, add it as a pseudo attribute now.
      // If we have an expression, we will trigger initCalculatedAttributes so it
      // can get added later.  Need to use expression first, because we need
      // to know the 'real' schema so we can determine the data types of
      // attributes referenced in the expression.
      if ((sa.getDefinition() == null) && (sa.getConstruction() == null))
        addPseudoAttribute(new ConstantAttribute(sa));
      else
        m_initCalculatedAttributes = true; // lazily initialized data sources can change this later on...
      }

    }

  /**
   * Retrieves the lock for accessing the schema.
   * 
   * @return The schema lock.
   */
  protected ReadWriteLock getSchemaLock()
    {
    return m_schemaLock;
    }

  /**
   * Retrieves the lock for accessing synthetic values.
   * 
   * @return The calculated attribute lock.
   */
  protected ReadWriteLock getCalculatedLock()
    {
    return m_calculatedLock;
    }

  /**
   * Creates a new attribute name set.
   * 
   * @param size The approximate set size.
   * @return A new set compatible with the 
   *         {@link #areAttributeNamesCaseSensitive() case-sensitivity settings}.
   */
  protected Set<String> newAttrNameSet(int size)
    {
    if (areAttributeNamesCaseSensitive())
      {
      return size>0 ? new HashSet<String>(CollectionUtil.getHashInitialCapacity(size)) : new HashSet<String>();
      }
    else
      return new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
    }

  /**
   * Creates a new attribute value map.
   * 
   * @param size The approximate set size.
   * @return A new mapcompatible with the 
   *         {@link #areAttributeNamesCaseSensitive() case-sensitivity settings}.
   */
  protected <V> Map<String,Collection<? extends V>> newAttrValueMap(int size)
    {
    if (areAttributeNamesCaseSensitive())
      {
      return size>0 ? new HashMap<String,Collection<? extends V>>(CollectionUtil.getHashInitialCapacity(size)) : new HashMap<String,Collection<? extends V>>();
      }
    else
      return new TreeMap<String,Collection<? extends V>>(StringUtil.CASE_IGNORE_COMPARATOR);
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties getSecurityProperties()
    {
    return m_securityProperties;
    }

  /**
   * Gets a reference to the service.
   * 
   * @return A reference to the service.<P>
   *         Never <CODE>null</CODE>.
   */
  protected NIDPAuthenticationService getService()
    {
    return m_service;
    }

  /**
   * Returns an <code>SSLSocketFactory</code> applicable to this part of the configuration.
   * 
   * @return An <code>SSLSocketFactory</code> applicable to this part of the configuration.
   */
  public SSLSocketFactory getSSLSocketFactory()
    {
    return getService().getTenant().getKeys().getSocketFactory();
    }

  /**
   * Gets a reference to the configuration.
   * 
   * @return A reference to the configuration.
   */
  public C getConfig()
    {
    return m_config;
    }

  protected Collection<? extends String> getComponentAttrNames()
    {
    // make sure that the calculated attribute component names are part of schema and store map 
    initCalculatedAttributes(); // Make sure we have tried to load anything needed for calculated
    return Collections.unmodifiableCollection(m_componentAttrNames);
    }

  /**
   * Adds a pseudo attribute to the list.
   * 
   * @param attr The attribute to add.
   */
  protected void addPseudoAttribute(PseudoAttribute attr)
    {
    m_pseudoAttrs.put(attr.getName(), attr);
    // A composite needs its component names recorded, so adding one re-arms the lazy
    // initialisation even after it has already run.
    if (attr instanceof CompositePseudoAttribute)
      m_initCalculatedAttributes = true;
    }

  /**
   * Adds multiple pseudo attribute to the list.
   * 
   * @param attrs An optional collection of attributes to add.
   */
  protected void addPseudoAttributes(Collection<? extends PseudoAttribute> attrs)
    {
    if (attrs != null)
      {
      for (PseudoAttribute attr : attrs)
        addPseudoAttribute(attr);
      }
    }

  /**
   * Builds calculated and constructed attributes once, using a check under the read lock, work
   * outside any lock, and a recheck under the write lock.
   */
  private void initCalculatedAttributes()
    {
    final boolean init;
    try (final ReadWriteLock.LockState readLock = getCalculatedLock().lockForRead())
      {
      init = m_initCalculatedAttributes;
      }

    // A false flag means either nothing was pending or another thread already finished; both cases
    // return here without touching the schema.
    if (!init)
      return;// work already completed

    // If we reach here, we need to try and init the calculated attributes
    // We need to do so outside of the scoped lock 
    // since creating a composite attribute will, in-turn execute a lazyAllocator get.
    // That Get can then take the calculated lock then, resulting in a deadlock.
    // Since this method is called prior to the lazyAllocator get (see getPseudoAttributes), we should be ok to exceute this
    // outside the scoped lock;
    getCompositePseudoAttributes();

    // Attributes are collected into local lists first so the native schema fetch and attribute
    // construction run without holding the calculated lock.
    Collection<PseudoAttribute> calculated = new ArrayList<>();
    Collection<String> dependencies = new ArrayList<>();
    for (CFGSyntheticAttribute sa : getConfig().getEnabledSyntheticAttrs())
      {
      if (sa.getDefinition() != null)
        {
        try
          {
          CalculatedAttribute attr = new CalculatedAttribute(sa, this, getNativeIdentitySchema());
          calculated.add(attr);
          dependencies.addAll(attr.getComponentNames());
          }
        catch (CoreExceptionWithOutcome e)
          {
          StackUtil.logThrowable("Unexpected error while initializing calculated attributes", e, getService().getLogging());
          continue;
          }
        }
      else if(sa.getConstruction() != null)
        {
        ConstructedAttribute attr = new ConstructedAttribute(sa, this);
        calculated.add(attr);
        dependencies.addAll(attr.getComponentNames());
        }
      }
    try (final ReadWriteLock.LockState writeLock = getCalculatedLock().lockForWrite())
      {
      // Two threads can both pass the read check; only the first to take the write lock adds its
      // results, so attributes are never added twice.
      if (m_initCalculatedAttributes)// recheck since another thread may have beat us to it
        {
        addPseudoAttributes(calculated);
        m_componentAttrNames.addAll(dependencies);
        m_initCalculatedAttributes = false;
        }
      }
    }

  /**
   * Checks whether the given name denotes a pseudo attribute, including
   * calculated or constructed attributes that have not been initialized yet.
   * 
   * @param attrName A requested attribute name.
   * @return <code>true</code> if the name denotes a pseudo attribute.
   */
  protected boolean isPseudoAttribute(String attrName)
    {
    // A registered pseudo attribute answers directly without taking the lock.
    if (getPseudoAttribute(attrName) != null)
      return true;

    try (final ReadWriteLock.LockState readLock = getCalculatedLock().lockForRead())
      {
      // Once initialisation is done every synthetic attribute is already in the map, so the lookup
      // above is authoritative.
      if (!m_initCalculatedAttributes)
        return false;
      }

    if (!getConfig().getEnabledSyntheticAttrs().isEmpty())
      {
      Comparator<String> compare = areAttributeNamesCaseSensitive() ? StringUtil.CASE_COMPARATOR : StringUtil.CASE_IGNORE_COMPARATOR;
      for (CFGSyntheticAttribute sa : getConfig().getEnabledSyntheticAttrs())
        {
        // Before initialisation, names are matched against the configuration with the same case
        // rule the maps use, so a not-yet-built attribute still counts.
        if ((sa.getConstruction() != null || sa.getDefinition() != null) && compare.compare(attrName, sa.getName()) == 0)
          return true;
        }
      }
    return false;
    }

  /**
   * Gets a <code>PseudoAttribute</code> if it exists.
   * 
   * @param attrName A requested attribute name.
   * @return The matching <code>PsuedoAttribute</code>.<P>
   *         May be <CODE>null</CODE> if expression not defined.
   */
  protected PseudoAttribute getPseudoAttribute(String attrName)
    {
    return m_pseudoAttrs.get(attrName);
    }

  /**
   * Gets all <code>PseudoAttribute</code> definitions.
   * 
   * @return A collection of <code>PseudoAttribute</code> definitions.
   */
  protected Collection<? extends PseudoAttribute> getPseudoAttributes()
    {
    return Collections.unmodifiableCollection(m_pseudoAttrs.values());
    }

  /**
   * Gets the composite subset of pseudo attribute definitions.
   * 
   * @return A collection of <code>PseudoAttribute</code> definitions.
   */
  protected Collection<? extends CompositePseudoAttribute> getCompositePseudoAttributes()
    {
    return m_compositePseudoAttrs.get();
    }

  /**
   * Applies any pseudo attribute definitions to the data retrieved from the source.
   * 
   * @param ctx Execution context.
   * 
   * @param dataObject The object to compute pseudo attributes from.
   * @param requested The attribute names to resolve.
   * @return The modified data object.
   */
  protected DataObject applyPseudoAttributes(DataSourceContext ctx, DataObject dataObject, Collection<? extends String> requested)
    {
    if (dataObject != null)
      {
      // Initialize any calculated attributes.  Need to do this before we get attributes mostly to remove stale values in dataObject
      initCalculatedAttributes(); // Try to load those component attributes that depend on other attributes
      if (!getPseudoAttributes().isEmpty())
        {
        for (String attr : requested)
          {
          final PseudoAttribute psuedoAttr = getPseudoAttribute(attr);
          if (psuedoAttr != null)
            {
            Collection<? extends String> value = psuedoAttr.getValue(ctx, dataObject);
            // Empty or null values skip conversion but are still written, which clears any value
            // the object held under that name.
            if (!CollectionUtil.isEmpty(value))
              {
              CFGAttributeInfo info = getAttrInfo(attr);
              if(info != null)
                {
                final Map.Entry<String, Collection<? extends Object>> entry = CollectionUtil.newEntry(attr, value);
                try
                  {
                  if (isConversionNeeded(entry))
                    value = convertFromGet(entry);
                  }
                catch(Throwable t)
                  {
                  StackUtil.logThrowable("Unexpected error applying conversion to pseudo attribute "+attr, t, getService().getLogging());
                  }
                }
              }
            dataObject.setAttribute(attr, value);
            }
          }

        // Remove component attributes that were not requested to avoid exposing those outside the data source
        Collection<? extends String> componentNames = getComponentAttrNames();        
        if (!componentNames.isEmpty())
          {
          for (String componentName : componentNames)
            if (!requested.contains(componentName))
              dataObject.setAttribute(componentName, (Collection<? extends String>) null);
          }
        }
      }
    return dataObject;
    }

  /**
   * Creates a pair of attribute name arrays. One containing the originally requested
   * attributes, the other containing only tnative attributes that should be requested
   * from the server.
   * 
   * @param requested The requested (potentially including pseudo) attributes.
   * @return A pair of attribute name arrays.
   */
  protected AttrNames getAdjustedAttrNames(Collection<? extends String> requested)
    {
    // Must run first so calculated composites are known when expanding the request into native
    // names.
    initCalculatedAttributes(); // Try to load those component attributes that depend on other attributes
    // Without pseudo attributes both lists are the same collection instance.
    if (getPseudoAttributes().isEmpty())
      return new AttrNames(requested, requested);

    // A set removes duplicates when several composites share a component, e.g. two attributes that
    // both need the same field yield one native name.
    Collection<String> natural = newAttrNameSet(requested.size());
    for (String attr : requested)
      {
      PseudoAttribute pseudoAttr = getPseudoAttribute(attr);
      // Non-composite pseudo attributes, such as constants, request nothing from the store.
      if (pseudoAttr == null)
        natural.add(attr);
      else
        {
        if (pseudoAttr instanceof CompositePseudoAttribute)
          natural.addAll(((CompositePseudoAttribute)pseudoAttr).getComponentNames());
        }
      }
    return new AttrNames(requested, natural);
    }

  /**
   * Implementation specific call to fill the specified attribute list.
   * 
   * @param ctx Execution context.
   * 
   * @param objectId The object unique id.
   * @param attrNames The names of the attribute values to get.
   * @return The attributes found.<P>
   *         Values may be <code>null</code>.
   *         Never <code>null</code>.
   * @throws CoreException Thrown on any error.
   */
  protected abstract DataObject getAttributesImpl(DataSourceContext ctx, ObjectIdentifier objectId, Collection<? extends String> attrNames) throws CoreException;

  /**
   * {@inheritDoc}
   */
  @Override
  public DataObject getAttributes(DataSourceContext ctx, ObjectIdentifier objectId, Collection<? extends String> attrNames) throws CoreException
    {
    // Only native names reach the implementation; the original names decide which pseudo values
    // are applied and which components are stripped.
    final AttrNames attrArrays = getAdjustedAttrNames(attrNames);
    return applyPseudoAttributes(ctx, getAttributesImpl(ctx, objectId, attrArrays.getNaturalAttrs()), attrNames);    
    }

  /**
   * Implementation specific call to retrieve the schema for the bound storage.
   * 
   * @return The native schema for this store.
   * @throws CoreExceptionWithOutcome Thrown on any error.
   */
  protected abstract IdentitySchema getNativeIdentitySchema() throws CoreExceptionWithOutcome;

  /**
   * {@inheritDoc}
   */
  @Override
  public IdentitySchema getSchema() throws CoreExceptionWithOutcome
    {
    final IdentitySchema schemaCpy;
    
    try (final ReadWriteLock.LockState readLock = getSchemaLock().lockForRead())
      {
      schemaCpy = m_identitySchema;
      }
    if (schemaCpy == null)
      {
      // The schema is built outside the write lock; a racing thread may build one too, but only
      // the first stored copy is ever returned.
      IdentitySchema schemaNew = getNativeIdentitySchema();
      // Pseudo attributes present at this moment are merged into the cached schema; ones added
      // later do not appear in it.
      if(!getPseudoAttributes().isEmpty())
        schemaNew = new DataSourceSchema(schemaNew, getPseudoAttributes());
      try (final ReadWriteLock.LockState writeLock = getSchemaLock().lockForWrite())
        {
        if (m_identitySchema == null)// recheck in case another thread beat us to it...
          {
          m_identitySchema = schemaNew;
          return schemaNew;
          }
        else
          return  m_identitySchema;
        }
      }
    else
      return schemaCpy;
    }

  /*
   * Methods called to access information about the data source in a health check.
   */

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
    {
    // The null check lets health checks and logging work on a partly built subclass instance.
    return getConfig() != null ? getConfig().getId() : MSG_UNINITIALIZED;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
    {
    return getConfig() != null ? getConfig().getDisplayName() : MSG_UNINITIALIZED;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLoggableName()
    {
    return StringUtil.buildLoggableName(this);
    }

  /**
   * Lean implementation which is intended to be completed in child classes
   * 
   * @see IDataSource#healthCheckEx(Locale, boolean, LogMessageBuilder, int)
   */
  protected void performHealthCheck(OSPHealthComponent parentComp, Locale locale, boolean includePasses, LogMessageBuilder log, int logLevel)
    {
    // Do nothing
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public OSPHealthComponent healthCheckEx(Locale locale, boolean includePasses, LogMessageBuilder log, int logLevel)
    {
    OSPHealthComponent outcome = HealthCheck.initHealthComponent(getService(), "DataSource", locale, this);
    performHealthCheck(outcome, locale, includePasses, log, logLevel);
    // The success description is added only if the subclass check left the status at PASSED.
    if (outcome.getStatus() == OSPHealthComponent.Status.PASSED)
      {
      outcome.addDescription(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_DATASOURCE_SUCCESS, locale, new String[]
        {
          getDisplayName()
        }));
      }
    return outcome;
    }

  /**
   * Shuts down the identity store and cleans up any resources. Implementations may cleanup connections, etc.
   * 
   * @param joinThread whether to join to a related background thread.
   */
  @Override
  public void shutDown(boolean joinThread)
    {
    // Default to doing nothing...
    }

  /**
   * Returns whether the data source is shut down (has been called) or not. Returns false when the source is not performing any task related to shutdown.
   * 
   * @return <code>true</code> if the shutdown was called.
   */
  @Override
  public boolean isShutDown()
    {
    // The base class reports shut down unconditionally; subclasses with resources override both
    // methods.
    return true;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isId(String id)
    {
    if (null != getConfig())
      return StringUtil.areReferencesEqual(id, getConfig().getId());

    return false;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLoad()
    {
    // Default to the most useable value.
    // Implementations may have better values.
    // e.g. JNDI providers or thread pools...
    return 0;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<? extends MonitoringSchemaDataSet> getMonitorDataSetSchema(Map<String,Object> parameters)
    {
    return Collections.emptyList();
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public InstanceDataStore getDefaultInstanceDataStore()
    {
    // Data sources in general don't support this.
    return null;
    }

  /**
   * Gets the attributes information associated with the given attribute
   * 
   * @param name attribute name.
   * @return The information for the attribute.
   */
  protected CFGAttributeInfo getAttrInfo(String name)
    {
    return m_attrInfo.get(name);
    }

  /**
   * Retrieves the output encoding for a given attribute.
   * 
   * @param name attribute name.
   * @return The encoding type.
   */
  @Override
  public EncodingType getAttrOutEncoding(String name)
    {
    CFGAttributeInfo info = getAttrInfo(name);
    return info != null ? info.getOutEncoding() : EncodingType.NONE;
    }

  /**
   * Returns whether the given attribute needs to be converted or not
   * 
   * @param entry An attribute and its values pair.
   * @return <code>true</code> if the conversion is needed.
   * @throws CoreExceptionWithOutcome if an error occurs while determining if the conversion is needed or not
   */
  protected boolean isConversionNeeded(Map.Entry<? extends String, ? extends Collection<?>> entry) throws CoreExceptionWithOutcome
    {
    // Empty value lists never need conversion, which also keeps getSchema from being called for
    // them.
    if (entry.getValue().isEmpty())
      return false;// There is no value on which to perform the conversion.

    // Calls getSchema, so the first conversion check may trigger building and caching the schema.
    ValueConverter<?> valueConverter = getSchema().getNumberConverter(entry.getKey());
    if (valueConverter instanceof DateTimeValueConverter)
      {
      DateTimeValueConverter dateTimeValueConverter = (DateTimeValueConverter) valueConverter;
      if (!dateTimeValueConverter.isStandardFormat())
        {
        // Convert from the text date time (non standard) into a number
        return true;
        }
      }

    HasEncodingDefinition loadInfo = getAttrInfo(entry.getKey());
    if (loadInfo != null)
      {
      // Any encoding change or a charset other than UTF-8 forces conversion even for plain string
      // values.
      if ((loadInfo.getInEncoding() != loadInfo.getOutEncoding()) || !StringUtil.UTF_8.equals(loadInfo.getCharset()))
        return true;
      }

    // Non-string values, such as byte arrays, always need decoding into strings.
    for (Object value : entry.getValue())
      {
      if (!(value instanceof String))
        return true;
      }
    return false;
    }

  /**
   * Returns whether the given attributes needs to be converted or not
   * 
   * @param entries An attribute and its values pair.
   * @return <code>true</code> if the conversion is needed.
   * @throws CoreExceptionWithOutcome if an error occurs while determining if the conversion is needed or not
   */
  protected boolean isConversionNeeded(Collection<? extends Map.Entry<? extends String, ? extends Collection<?>>> entries) throws CoreExceptionWithOutcome
    {
    for (Map.Entry<? extends String, ? extends Collection<?>> e : entries)
      {
      if (isConversionNeeded(e))
        return true;
      }
    return false;
    }

  /**
   * Asks for the conversion of the given value as retrieved from the data source.
   * 
   * <p>
   * If a <code>encodingConverter</code> was provided, it is used to decode the value.
   * Otherwise a value that is not a String is decoded with the default settings.
   * <p>
   * Date time values in a non standard format are converted into the standard format.
   * 
   * @param value The value to convert.
   * @param valueConverter The value converter.
   * @param encodingConverter The encoding converter.
   * @return The converted value.
   */
  protected String convertFromGet(Object value, ValueConverter<?> valueConverter, HasEncodingDefinition encodingConverter)
    {
    String result;
    // An attribute info decodes with its own settings; otherwise only non-strings are decoded,
    // with default settings.
    if (encodingConverter != null)
      result = EncodingUtil.decode(value, encodingConverter.getInEncoding(), encodingConverter.getOutEncoding(), encodingConverter.getCharset());
    else
      {
      if (!(value instanceof String))
        {
        result = EncodingUtil.decode(value, null, null, null);
        }
      else
        result = value.toString();
      }

    if (valueConverter instanceof DateTimeValueConverter)
      {
      // Convert to a long value.
      DateTimeValueConverter dateTimeConverter = (DateTimeValueConverter) valueConverter;
      // Date values are also normalised when the configured input encoding or charset is not plain
      // UTF-8, even if the format is standard.
      if (!dateTimeConverter.isStandardFormat() || ((encodingConverter != null) && ((encodingConverter.getInEncoding() != EncodingType.NONE) || !StringUtil.UTF_8.equals(encodingConverter.getCharset()))))
        {
        // Convert from the configured date time (non standard) into a number
        ValueConverter<Long> longConverter;
        if (dateTimeConverter.isTimeOfDayOnly())
          longConverter = TimeOfDayToNumber.TIME_OF_DAY_TO_NUMBER;
        else
          longConverter = DateTimeToNumber.DATE_TIME_CONVERTER;

        // Parses with the configured format and rewrites in the numeric form; a null result keeps
        // the decoded text unchanged.
        Long longValue = dateTimeConverter.convert(result);
        if (longValue != null)
          {
          result = longConverter.convertToString(longValue);
          }
        }
      }
    return result;
    }

  /**
   * Converts the values of the given entry as retrieved from a store.
   * 
   * @param entry An attribute and its values pair to convert.
   * @return The converted values.
   * @throws CoreExceptionWithOutcome When something goes wrong.
   */
  protected Collection<? extends String> convertFromGet(Map.Entry<? extends String, ? extends Collection<? extends Object>> entry) throws CoreExceptionWithOutcome
    {
    if (entry.getValue().isEmpty())
      return Collections.emptyList();

    ValueConverter<?> valueConverter = getSchema().getNumberConverter(entry.getKey());
    HasEncodingDefinition loadInfo = getAttrInfo(entry.getKey());
    // A single value yields an immutable singleton, so callers must not add to the returned
    // collection.
    if (entry.getValue().size() == 1)
      return Collections.singleton(convertFromGet(CollectionUtil.getFirst(entry.getValue()), valueConverter, loadInfo));
    else
      {
      Collection<String> result = new ArrayList<>(entry.getValue().size());
      for (Object value : entry.getValue())
        {
        result.add(convertFromGet(value, valueConverter, loadInfo));
        }
      return result;
      }
    }

  /**
   * Converts the given attributes and values as retrieved from a store.
   * 
   * @param entries The attributes and their values to convert.
   * @return The converted attributes and their values.
   * @throws CoreExceptionWithOutcome When something goes wrong.
   */
  protected Map<? extends String, ? extends Collection<? extends String>> convertFromGet(Map<? extends String, ? extends Collection<? extends Object>> entries) throws CoreExceptionWithOutcome
    {
    // If nothing needs conversion the caller's map is returned as is and no copy is made.
    if (!isConversionNeeded(entries.entrySet()))
      {
      // No conversion required.
      return (Map<? extends String, ? extends Collection<? extends String>>) entries;
      }
    // The result map uses the case rule of this source, so keys that differ only by case collapse
    // when names are case-insensitive.
    Map<String, Collection<? extends String>> result = newAttrValueMap(CollectionUtil.getHashInitialCapacity(entries.size()));
    for (Map.Entry<? extends String, ? extends Collection<?>> e : entries.entrySet())
      {
      if (!isConversionNeeded(e))
        result.put(e.getKey(), (Collection<? extends String>) e.getValue());
      else
        {
        result.put(e.getKey(), convertFromGet(e));
        }
      }
    return result;
    }

  /**
   * Asks for the conversion of the given value to make the value suitable to be stored into the data source.
   * 
   * <p>
   * Only String values are converted; any other value is returned unchanged.
   * <p>
   * If a <code>encodingConverter</code> was provided, it is used to encode the String value.
   * 
   * @param value The value to convert.
   * @param valueConverter The value converter.
   * @param encodingConverter The encoding converter.
   * @return The converted value.
   */
  protected Object convertForSet(Object value, ValueConverter<?> valueConverter, HasEncodingDefinition encodingConverter)
    {
    // Values that are not strings pass through untouched, with no date or encoding handling.
    if (value instanceof String)
      {
      if (valueConverter instanceof DateTimeValueConverter)
        {
        // Convert to a long value.
        DateTimeValueConverter dateTimeConverter = (DateTimeValueConverter) valueConverter;
        if (!dateTimeConverter.isStandardFormat())
          {
          // Convert from the configured date time (non standard) into a number
          ValueConverter<Long> longConverter;
          if (dateTimeConverter.isTimeOfDayOnly())
            longConverter = TimeOfDayToNumber.TIME_OF_DAY_TO_NUMBER;
          else
            longConverter = DateTimeToNumber.DATE_TIME_CONVERTER;

          // This is the reverse of convertFromGet: a numeric string becomes the configured date
          // format before any encoding is applied.
          Long longValue = longConverter.convert(value.toString());
          if (longValue != null)
            {
            value = dateTimeConverter.convertToString(longValue);
            }
          }
        }
      // Encoding runs after date formatting so the stored bytes hold the formatted text.
      if (encodingConverter != null)
        {
        value = EncodingUtil.encode(value.toString(), encodingConverter.getInEncoding(), encodingConverter.getOutEncoding(), encodingConverter.getCharset());
        }
      }
    return value;
    }

  /**
   * Converts the given entry to be set into a store.
   * 
   * <p>
   * No compatibility checking is performed, therefore if multiple values are given
   * associated with the entry,
   * they are intensionally all passed to the store. If the atribute is single valued, the
   * store will determine the compatibility.
   * 
   * @param entry An attribute and its values pair to convert.
   * @return The converted attribute and its values.
   * @throws CoreExceptionWithOutcome When something goes wrong.
   */
  protected Collection<? extends Object> convertForSet(Map.Entry<? extends String, ? extends Collection<? extends Object>> entry) throws CoreExceptionWithOutcome
    {
    if (entry.getValue().isEmpty())
      return Collections.emptyList();

    ValueConverter<?> valueConverter = getSchema().getNumberConverter(entry.getKey());
    HasEncodingDefinition loadInfo = getAttrInfo(entry.getKey());
    if (entry.getValue().size() == 1)
      return Collections.singleton(convertForSet(CollectionUtil.getFirst(entry.getValue()), valueConverter, loadInfo));
    else
      {
      Collection<Object> result = new ArrayList<>(entry.getValue().size());
      for (Object value : entry.getValue())
        {
        result.add(convertForSet(value, valueConverter, loadInfo));
        }
      return result;
      }
    }

  /**
   * Converts the given attributes and values to be set into a store.
   * 
   * <p>
   * No compatibility checking is performed, therefore if an attribute has multiple values, they are intensionally all passed to the store. If a single valued is updated a store will determine the
   * compatibility.
   * 
   * @param entries An attribute and its values pair to convert.
   * @return The converted attribute and its values.
   * @throws CoreExceptionWithOutcome When something goes wrong.
   */
  protected Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> convertForSet(Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> entries)
    throws CoreExceptionWithOutcome
    {
    // Unchanged input is returned as the same collection instance.
    if (!isConversionNeeded(entries))
      {
      // No conversion required.
      return entries;
      }
    Collection<Map.Entry<? extends String, ? extends Collection<? extends Object>>> result = new ArrayList<>(entries.size());
    for (Map.Entry<? extends String, ? extends Collection<? extends Object>> e : entries)
      {
      if (!isConversionNeeded(e))
        result.add(e);
      else
        {
        result.add(CollectionUtil.newEntry(e.getKey(), convertForSet(e)));
        }
      }
    return result;
    }

  /**
   * Performs the automatic configuration of an attribute store and an instance store.
   * 
   * @param attrName The name of the attribute to auto-configured.
   * @param encryptionKeyRefNId the ID of the encryption key to use.
   * 
   * @return The configuration for the instance store.
   * @throws CoreInitializationException if an error occurs
   */
  protected InstanceDataStore autoConfigureInstanceDataStore(String attrName, int encryptionKeyRefNId) throws CoreInitializationException
    {
    // Find a free ID for the store configuration.
    ConfigurationManager manager = getService().getConfigurationManager();
    // Tries "auto-0-<id>", "auto-1-<id>" and so on until the manager has no attribute store with
    // that ID.
    int counter = 0;
    String configId;
    do
      {
      configId = "auto" + "-" + (counter++) + "-" + getConfig().getId();
      }
    while (manager.getAttrStore(configId) != null);
    // The counter was already incremented past the free ID, so the label shows one more than the
    // number in the ID; "auto-0-x" is labelled "(Auto 1)".
    CFGIdentityAttributeStore storeConfig = new CFGIdentityAttributeStore(configId, "(Auto " + counter + ") " + getConfig().getDisplayName());
    storeConfig.setDataSourceRefId(getConfig().getId());
    storeConfig.getAttributeMapping().addMapEntry(storeConfig.getAttributeMapping().newMapEntry(attrName, attrName));
    manager.addAttrStore(storeConfig, false);

    // Find a free ID for the instance store configuration.
    counter = 0;
    do
      {
      configId = "auto" + "-" + (counter++) + "-" + getConfig().getId();
      }
    while (manager.getInstanceStore(configId) != null);
    CFGSingleAttrInstanceStore instanceStoreConfig = new CFGSingleAttrInstanceStore(configId, "(Auto " + counter + ") " + getConfig().getDisplayName());
    // The instance store points at the attribute store created above, which is registered first so
    // this reference exists.
    instanceStoreConfig.setStoreReferenceId(storeConfig.getId());
    instanceStoreConfig.setAttrName(attrName);
    instanceStoreConfig.setEncryptionKeyRefNId(encryptionKeyRefNId);
    return manager.addInstanceStore(instanceStoreConfig);
    }

  /*
   * Overridden methods from HasBuildString
   */
  /**
   * {@inheritDoc}
   * <p/>
   * Will print the configuration into the string.
   */
  @Override
  public StringBuilder buildString(StringBuilder sb, int indent)
    {
    sb = super.buildString(sb, indent);
    StringUtil.toString(sb, getConfig(), indent + 1);
    return sb;
    } // end buildString

  /**
   * Pairs the caller's requested names with the native names actually sent to the store.
   */
  protected static class AttrNames implements HasBuildString
    {
    private final Collection<? extends String> m_requestedAttrs;
    private final Collection<? extends String> m_naturalAttrs;

    public AttrNames(Collection<? extends String> requested, Collection<? extends String> natural)
      {
      m_requestedAttrs = requested;
      m_naturalAttrs = natural;
      }

    /**
     * @return the attributes originally requested.
     */
    public Collection<? extends String> getRequestedAttrs()
      {
      return m_requestedAttrs;
      }

    /**
     * @return the attributes to request from the server.
     */
    public Collection<? extends String> getNaturalAttrs()
      {
      return m_naturalAttrs;
      }

    /*
     * Overridden methods from HasBuildString
     */
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
      {
      StringUtil.toStringLabeled(sb, "Requested", getRequestedAttrs(), indent);
      StringUtil.toStringLabeled(sb, "Natural", getNaturalAttrs(), indent);
      return sb;
      } // end buildString

    /**
     * Gets a basic string representation of this object.
     * 
     * @return A basic string representation of this object.
     */
    @Override
    public final String toString()
      {
      return buildString(new StringBuilder(), 0).toString();
      }
    }
  }
