package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.service.DataSourceMappingBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Base class for all authentication sources. This provides a basic set of services
 * needed by any authentication source.
 *
 */
public abstract class AuthenticationSourceBase<C extends CFGAuthSource, D extends IDataSource> extends DataSourceMappingBase<C, D> implements IAuthenticationSource {

  /** The instance data store to use with this authentication source. */
  private final InstanceDataStore m_instanceDataStore;

  /**
   * Constructs the base authentication source.
   *
   * @param     service             The authentication service that is being configured
   * @param     config              The configuration.
   *
   * @throws    CoreException       Thrown if there's a problem with configuration.
   */
  protected AuthenticationSourceBase(NIDPAuthenticationService service, C config) throws CoreException  {
    // Delegates with no extra classes and no native names, so no identity mappings are added.
    this(service, config, null, Collections.<String>emptySet());
  }

  /**
   * Constructs the base authentication source.
   *
   * @param     service             The authentication service that is being configured
   * @param     config              The configuration.
   * @param     extraClasses        Extra classes that must be recognized in the attribute item values.
   *
   * @throws    CoreException       Thrown if there's a problem with configuration.
   */
  protected AuthenticationSourceBase(NIDPAuthenticationService service, C config, Collection<? extends Class<?>> extraClasses) throws CoreException {
    // An empty set keeps the loop over native names in the full constructor a no-op.
    this(service, config, extraClasses, Collections.<String>emptySet());
  }

  /**
   * Constructs the base authentication source.
   *
   * @param     service             The authentication service that is being configured
   * @param     config              The configuration.
   * @param     extraClasses        Extra classes that must be recognized in the attribute item values.
   * @param     nativeAttrNames     List of native attribute names. If the attributes map does not contain
   *                                an entry for any of the native attribute names, then an attribute entry
   *                                is added to the map making the external name = the native name. Duplicates are ignored.
   *
   * @throws CoreException Thrown if there's a problem with configuration.
   */
  protected AuthenticationSourceBase(NIDPAuthenticationService service, C config, Collection<? extends Class<?>> extraClasses, Collection<? extends String> nativeAttrNames) throws CoreException  {
    // The superclass must run first because getSource and getAttributeMap below depend on it.
    super(service, config, extraClasses);

    // Get the instance data store this source will use.
    m_instanceDataStore = AuthSourceUtil.initInstanceDataStore(service, config, getSource());
    // Log when no instance data store is available
    if (getInstanceDataStore()==null) {
      // A missing store is allowed, so it is logged at INFO rather than failing construction.
      service.getLogging().logConfiguration(StringUtil.buildLoggableName(this) + ": No instance data store configured or available.", Level.INFO);
    }

    // Add attribute mappings for the given native names when they are not present
    for (String nativeAttrName : nativeAttrNames) {
      // Is there already a mapping for this native name?
      String localName = getAttributeMap().getLocalNameFromNativeName(nativeAttrName);
      // If there is no mapping for that attribute then add one in which the external and native names are the same
      if (localName == null) {
        // Adds an identity mapping only where none exists, so configured mappings always win and a
        // repeated native name is added once.
        getAttributeMap().putEntry(nativeAttrName, nativeAttrName);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getUserClassName() {
    // Base default of null; subclasses that have a user class override this.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSameAs(IAuthenticationSource authSrc) {
    // Sources are compared by id only; a null id on this source would throw here.
    return this.getId().equals( authSrc.getId() );
  }

  /**
   * {@inheritDoc}
   */
  public Object getGUID(String displayName) {
    // Base default treats the display name itself as the GUID.
    return displayName;
  }

  /**
   * {@inheritDoc}
   */
  public InstanceDataStore getInstanceDataStore() {
    return m_instanceDataStore;
  }

  /**
   * {@inheritDoc}
   */
  public CompiledMatchingExpression compile(MatchingExpression matchExpr) throws ExpressionException {
    // Null signals that this source offers no compiled form of the expression.
    return null;
  }

  /**
   * Protected. Gets a context for the data source that limits access to objects based on the session.
   * This base implementation always returns null. Derived classes that need this feature
   * need to implement this and return a valid context value.
   *
   * @param     session             The session.
   *
   * @return    The context. Always null for this base implementation.
   */
  protected DataSourceContext getDataSourceContext(NIDPSession session) {
    // Null means no session-based restriction on data source access.
    return null;
  }

  /**
   * Gets attributes from the data source. Derived classes are expected to use this
   * to get the attributes from the source in a safe and standard fashion given an
   * object identifier, a data source context, and a list of attribute names that
   * need to be read.
   *
   * @param     objectIdentifier    Identifier for the object for which attributes are
   *                                needed.
   * @param     dataSourceContext   The data source context.
   * @param     attributeNames      Names of the attributes to read.
   *
   * @return    Values read from the attribute source.
   *
   * @throws    CoreExceptionWithOutcome  Thrown if there was a problem reading the attributes.
   */
  protected Collection<? extends AttributeSourceValue> getAttributes(
    ObjectIdentifier objectIdentifier, DataSourceContext dataSourceContext,
    Collection<? extends String> attributeNames)
    throws CoreExceptionWithOutcome {
    try {
      // Read the name mapped native attributes and convert the returned values to a list of attribute source values
      return AttributesUtil.toAttributeSourceValues(getSource().getAttributes(dataSourceContext, objectIdentifier, AttributesUtil.getNativeReadAttrs(this, attributeNames)), attributeNames, this, this.getSource(), this.getSchema());
    }
    catch (CoreException ce) {
      // Already-typed exceptions pass through so their original outcome is preserved; others are
      // wrapped as a generic failure.
      if (ce instanceof CoreExceptionWithOutcome) {
        throw (CoreExceptionWithOutcome)ce;
      }
      throw new CoreExceptionWithOutcome("Error getting attributes from data source", XdasOutcome.XDAS_OUT_FAILURE, ce);
    }
  }

  /**
   * {@inheritDoc}
   */
  public Collection<? extends AttributeSourceValue> getAttributes(
    NIDPSession session, NIDPPrincipal principal, Collection<? extends String> attributeNames)
    throws CoreExceptionWithOutcome {
    Collection<? extends AttributeSourceValue> attributeSourceValues;
    // With no principal there is nothing to read, so an empty list is returned instead of calling
    // the data source.
    if (principal != null) {
      ObjectIdentifier objectIdentifier = principal.getObjectIdentifier(getSource());
      DataSourceContext dataSourceContext = getDataSourceContext(session);
      attributeSourceValues = getAttributes(objectIdentifier, dataSourceContext, attributeNames);
    }
    else {
      attributeSourceValues = Collections.emptyList();
    }
    return attributeSourceValues;
  }

  /**
   * Protected. Hook for derived classes to add their own health check work.
   *
   * @param healthComponent   The health component (to add child components if needed).
   * @param locale            The locale.
   * @param verbose           True if verbose flag is set.
   * @param loggingBuilder      Logging builder for additional messages.
   * @param level             The level within the recursion tree.
   */
  @SuppressWarnings("unused")
  protected void performHealthCheck(OSPHealthComponent healthComponent, Locale locale, boolean verbose, LogMessageBuilder loggingBuilder, int level) {
    // Basic version does nothing
  }

  /**
   * {@inheritDoc}
   */
  public final OSPHealthComponent healthCheckEx(Locale locale, boolean verbose, LogMessageBuilder loggingBuilder, int level) {
    // The data source's health is nested under this component and can downgrade its status.
    OSPHealthComponent authSrcComponent = HealthCheck.initHealthComponent(this.getService(), "AuthenticationSource", locale, this);

    OSPHealthComponent dataSourceHC = getSource().healthCheckEx(locale, verbose, loggingBuilder, level);
    if (dataSourceHC != null) {
      authSrcComponent.addHealthComponent(dataSourceHC);
      // Any non-PASSED data source status is copied up, so a failing data source always fails the
      // authentication source.
      if (dataSourceHC.getStatus() != OSPHealthComponent.Status.PASSED) {
        authSrcComponent.setStatus(dataSourceHC.getStatus());
        authSrcComponent.addDescription(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_AUTHSOURCE_DATASOURCE_BAD_HEALTH, locale, new String[] {getDisplayName(), getSource().getDisplayName()}));
      }
    }
    // Runs after the data source check so subclasses see and may further lower the combined
    // status.
    performHealthCheck(authSrcComponent, locale, verbose, loggingBuilder, level);
    
    // The success description is added only if neither the data source nor the subclass hook
    // lowered the status.
    if (authSrcComponent.getStatus()==OSPHealthComponent.Status.PASSED) {
      authSrcComponent.addDescription(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_AUTHSOURCE_SUCCESS, locale, new String[] {getDisplayName()}));
    }
    return authSrcComponent;
  }

  /**
   * {@inheritDoc}
   */
  public String escapeValue(String value) {
    // This implementation does nothing
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder buildString(StringBuilder buffer, int level) {
    // Extends the parent's output at level+1 so these details nest beneath it.
    StringBuilder stringBuilder = super.buildString(buffer, level);
    StringUtil.toStringAbbreviated(stringBuilder, "Data source", getSource(), level+1);
    StringUtil.toString(stringBuilder, getAttributeMap(), level+1);
    StringUtil.toString(stringBuilder, getInstanceDataStore(), level+1);
    return stringBuilder;
  }
}
