/*
 * Generic base for sinks that write attributes through an attribute mapping. The constructor first
 * derives the accepted data source classes from the config, then asks the subclass for its
 * MappingImpl. Both the object lookup and the per-request data source context are then passed to
 * that impl, so subclasses only decide how the impl is built.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSinkBase;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

abstract public class MappingAttrSinkBase<C extends CFGMappingAttrDataBase & CFGAttrSink,M extends MappingImpl>
	extends AttributeSinkBase<C,IDataSourceHasSearchHasSetAttributes>
	{
	final private M m_mappingImpl;

	protected MappingAttrSinkBase(NIDPAuthenticationService svc,C config) throws CoreInitializationException
		{
		// newMappingImpl is called only after the parent constructor returns, so it can use
		// getService, getConfig and getSource. It still runs before any field initialisers in the
		// subclass.
		super(svc, config, MappingImpl.getDataSourceImplClasses(config));
		m_mappingImpl=newMappingImpl();
		}

	abstract protected M newMappingImpl() throws CoreInitializationException;
	
	protected M getMappingImpl()
		{
		return m_mappingImpl;
		}

	@Override
	protected ObjectIdentifier getObjectIdentifier(NIDPSession session, NIDPPrincipal principal)
		throws CoreExceptionWithOutcome
		{
		// The principal's entry is found through the mapping's search.
		final DataObject dobj=getMappingImpl().search(session,principal); 
		// When the search finds no object, null is returned instead of an identifier, and no
		// exception is thrown here.
		return (dobj != null) ? dobj.getIdentifier() : null;
		}
	
	@Override
	protected DataSourceContext getDataSourceContext(NIDPSession session,NIDPPrincipal principal,IDataSource dataSource)
		{
		// The subclass impl decides what context the data source sees, for example the LDAP
		// wrapper that adds search contexts.
		return getMappingImpl().getDataSourceContext(session, principal, dataSource);
		}
	}
