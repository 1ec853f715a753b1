/*
 * Binds a configured attribute mapping to a data source found by reference id, and checks that
 * source while the object is built. The constructor resolves the source through the service's
 * configuration manager and verifies that it implements each extra interface the subclass
 * requires. It then fills an attribute map from the configured entries, passing each native name
 * through the source's normalization. The identity schema is built through an allocator from that
 * map and the source's own schema, and getSchema reports any build failure as a
 * CoreExceptionWithOutcome.
 */
package internal.osp.oidp.service;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.identity.HasIdentitySchema;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.attr.HasAttrMappingConfig;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;
import internal.osp.oidp.service.attributes.HasAttributeMapping;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.LocalNamespaceSchema;

import java.util.Collection;

public abstract class DataSourceMappingBase<C extends HasAttrMappingConfig, D extends IDataSource> extends CoreIdentifiers implements HasAttributeMapping<UserStoreMapEntry>, HasIdentitySchema {
  private final NIDPAuthenticationService m_service;

  private final C m_config;

  private final D m_source;

  private final UserStoreAttributeMap m_attrMap;

  /**
   * allocate() declares no checked exceptions, so a CoreExceptionWithOutcome from the source
   * schema is wrapped in an IllegalStateException, and getSchema unwraps it again. It reads
   * getAttributeMap() and getSource(), which are only set at the end of the constructor, so the
   * schema must not be requested before construction finishes.
   */
  private final LazyAllocator<IdentitySchema> m_schema = new LazyAllocator<IdentitySchema>(new LazyAllocator.HasAllocate<IdentitySchema>() {
    @Override
    public IdentitySchema allocate() {
      try {
        return new LocalNamespaceSchema(getAttributeMap(), getSource().getSchema());
      } catch (CoreExceptionWithOutcome e) {
        throw new IllegalStateException("Error initializing schema", e);
      }
    }
  });

  protected DataSourceMappingBase(final NIDPAuthenticationService service, final C config, final Collection<? extends Class<?>> requiredInterfaces)
      throws CoreInitializationException {
    super(config.getId(), config.getDisplayName());

    // save our references
    m_service = service;
    // Both fields must be assigned here, before getService() and getConfig() are used in the
    // lookup below.
    m_config = config;

    // get our referenced data source and validate it here
    final IDataSource datasource = getService().getConfigurationManager().getDataSourceManager().get(getConfig().getDataSourceRefId());
    // The variable is already typed IDataSource, so this test fails only for null, and a reference
    // that yields no source ends construction here.
    if (!(datasource instanceof IDataSource)) {
      throw new CoreInitializationException("Invalid data source reference", null);
    }

    // validate extra interfaces
    if (!CollectionUtil.isEmpty(requiredInterfaces)) {
      for (final Class<?> intfc : requiredInterfaces) {
        // isAssignableFrom is checked against the runtime class, so a source passes if its class
        // or any supertype implements the interface; an empty collection skips the loop.
        if (!intfc.isAssignableFrom(datasource.getClass())) {
          throw new CoreInitializationException("Referenced data source " + datasource.getLoggableName() + " must implement " + intfc.getName(), null);
        }
      }
    }

    // now we know the data source is valid save our reference
    m_source = (D)datasource;

    // create the attribute map we will be using
    m_attrMap = new UserStoreAttributeMap(getId(), getDisplayName(), getSource().areAttributeNamesCaseSensitive());

    // pull the mapping configuration data out and put it in our attribute map
    final CFGAttributeMapping attrMapConfig = getConfig().getAttributeMapping();
    // Without a mapping section the attribute map stays empty.
    if (attrMapConfig != null) {
      for (final CFGAttributeMapEntry attrMapEntry : (Collection<CFGAttributeMapEntry>)(Collection)attrMapConfig.getMapEntries()) {
        // The local name is stored as given, while the native name is stored in the source's
        // normalized form.
        getAttributeMap().putEntry(attrMapEntry.getLocalAttrName(), getSource().normalizeAttributeName(attrMapEntry.getNativeAttrName()),
            attrMapEntry.isReadWithSearch(), attrMapEntry.isCachable(), attrMapEntry.isPrivate(), attrMapEntry.isRequired(), attrMapEntry.getIdentityClassifier());
      }
    }
  }

  /**
   * Gets the service this source mapping is linked to
   *
   * @return This source mapping's service
   */
  protected NIDPAuthenticationService getService() {
    return m_service;
  }

  /**
   * Get our configuration
   *
   * @return Our configuration
   */
  public C getConfig() {
    return m_config;
  }

  /**
   * Get our source
   *
   * @return Our source
   */
  protected D getSource() {
    return m_source;
  }

  public String getStoreIdentifier() throws CoreExceptionWithOutcome {
    return getSource().getStoreIdentifier();
  }

  @Override
  public IdentitySchema getSchema() throws CoreExceptionWithOutcome {
    try {
      return m_schema.get();
    } catch (final IllegalStateException e) {
      // Any other cause is reported as a service failure outcome that wraps the caught exception.
      if (e.getCause() instanceof CoreExceptionWithOutcome) {
        throw (CoreExceptionWithOutcome)e.getCause();
      }
      else {
        throw new CoreExceptionWithOutcome("Unexpected error", XdasOutcome.XDAS_OUT_SERVICE_FAILURE, e);
      }
    }
  }

  @Override
  public UserStoreAttributeMap getAttributeMap() {
    return m_attrMap;
  }
}
