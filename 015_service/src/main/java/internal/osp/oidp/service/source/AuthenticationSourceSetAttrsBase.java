package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSinkResult;
import internal.osp.oidp.service.attributes.AttributeSinkResultSet;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.IAttributeSink;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Collection;
import java.util.Collections;

/**
 * Adds set attribute functionality to the AuthenticationSourceBase class.
 */
public abstract class AuthenticationSourceSetAttrsBase<C extends CFGAuthSource, D extends IDataSourceHasSetAttributes> extends AuthenticationSourceBase<C, D> implements IAttributeSink {
  
  /**
   * Constructs the base authentication source.
   *  
   * @param     service             The authentication service that is being configured
   * @param     config              The configuration.
   *
   * @throws    CoreException       Thrown if there's a problem with configuration.
   */
  protected AuthenticationSourceSetAttrsBase(NIDPAuthenticationService service, C config) throws CoreException {
    // Null extraClasses is passed through to the base as is.
    this(service, config, null);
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
  protected AuthenticationSourceSetAttrsBase(NIDPAuthenticationService service, C config, Collection<? extends Class<?>> extraClasses) throws CoreException {
    this(service, config, extraClasses, Collections.<String>emptySet());
  }

  /**
   * Constructs the base authentication source.
   *  
   * @param     service             The authentication service that is being configured
   * @param     config              The configuration.
   * @param     extraClasses        Extra classes that must be recognized in the attribute item values.
   * @param     nativeAttrNames     List of native attribute names. If the attributes map does not contain
   *                                an entry for any of the attributes, then an attribute entry
   *                                is added to the map making the external name = the native name.
   *
   * @throws CoreException Thrown if there's a problem with configuration.
   */
  protected AuthenticationSourceSetAttrsBase(NIDPAuthenticationService service, C config, Collection<? extends Class<?>> extraClasses, Collection<? extends String> nativeAttrNames) throws CoreException {
    super(service, config, extraClasses, nativeAttrNames);
  }
  
  /**
   * Sets attributes in the data source.
   *  
   * @param     objectIdentifier    Identifier for the object for which attributes are
   *                                needed.
   * @param     dataSourceContext   The data source context.
   * @param     attributeSourceValues  Values of the attributes to set.
   *
   * @return    Results of the sets.
   */
  protected AttributeSinkResultSet setAttributes(ObjectIdentifier objectIdentifier, DataSourceContext dataSourceContext, Collection<? extends AttributeSourceValue> attributeSourceValues) {
    AttributeSinkResultSet results = new AttributeSinkResultSet();
    // Report a single result when there is no principal or nothing to set
    if ((objectIdentifier==null) || CollectionUtil.isEmpty(attributeSourceValues)) {
      // One summary entry labelled "[all]" stands in for all attributes when there is no target or
      // nothing to set.
      results.add(new AttributeSinkResult("[all]", this.getId()).setStatus("DataNotAvailable").setStatusMessage("No principal or no attribute names."));
      return results;
    }
    // Set each attribute individually so we can produce a per attribute result even if there is a failure
    for (AttributeSourceValue osv : attributeSourceValues) {
      // Each attribute gets its own result, so one failure does not stop the remaining sets.
      AttributeSinkResult result = new AttributeSinkResult(osv.getName(), this.getId());
      try {
        // Get the name mapped native attributes for setting. Then set them...
        IDataSourceHasSetAttributes setDataSource = (IDataSourceHasSetAttributes) getSource();
        // Since we are doing them one at a time, we are giving a single attribute with its name and values.
        setDataSource.setAttributes(dataSourceContext, objectIdentifier, AttributesUtil.getNativeWriteAttrs(Collections.singleton(CollectionUtil.newEntry(osv.getName(), osv.getDataItemValues())), this));
      }
      catch (Throwable t) {
        // Every throwable, including runtime errors, is recorded in the result rather than
        // propagated.
        result.setStatus("Failure").setStatusMessage("Error: " + t.toString());
      }
      results.add(result);
    }
    return results;
  }

  /**
   * {@inheritDoc}
   */
  public AttributeSinkResultSet setAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends AttributeSourceValue> attributeSourceValues) {
    // A null principal becomes a null identifier, which the protected overload turns into a
    // "DataNotAvailable" result.
    ObjectIdentifier objectIdentifier = principal != null ? principal.getObjectIdentifier(getSource()) : null;
    DataSourceContext dataSourceContext = getDataSourceContext(session);
    return setAttributes(objectIdentifier, dataSourceContext, attributeSourceValues);
  }

}
