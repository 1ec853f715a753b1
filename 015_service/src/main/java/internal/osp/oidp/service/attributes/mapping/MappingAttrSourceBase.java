/*
 * Generic base for attribute sources that read through an attribute mapping. The constructor
 * derives the accepted data source classes from the config, then has the subclass create its
 * MappingImpl. getAttributes runs that impl's search for the requested names and converts the
 * result into AttributeSourceValues. The data source context used during that search also comes
 * from the impl.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceBase;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.IDataSourceHasSearch;

import java.util.Collection;

public abstract class MappingAttrSourceBase<C extends CFGMappingAttrDataBase & CFGAttrSource,M extends MappingImpl>
	extends AttributeSourceBase<C,IDataSourceHasSearch>
	{
	final private M m_mappingImpl;

	protected MappingAttrSourceBase(NIDPAuthenticationService svc,C config) throws CoreInitializationException
		{
		super(svc, config, MappingImpl.getDataSourceImplClasses(config));
		// This runs after the parent constructor, so getService, getConfig and getSource are
		// available to newMappingImpl. Subclass fields are not yet initialised at this point.
		m_mappingImpl=newMappingImpl();
		}

	abstract protected M newMappingImpl() throws CoreInitializationException;
	
	protected M getMappingImpl()
		{
		return m_mappingImpl;
		}

	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> attrsRequested)
		throws CoreExceptionWithOutcome
		{
		// attrsRequested is passed both to the search and to the conversion. The search can limit
		// what it fetches, and the conversion is tied to the same names, to this source, its data
		// source and its schema.
		return AttributesUtil.toAttributeSourceValues(getMappingImpl().search(session, principal,attrsRequested), attrsRequested, this, getSource(), getSchema());
		}
	
	@Override
	protected DataSourceContext getDataSourceContext(NIDPSession session,NIDPPrincipal principal,IDataSource dataSource)
		{
		// The subclass impl chooses the context, for example the LDAP wrapper that exposes search
		// contexts.
		return getMappingImpl().getDataSourceContext(session,principal,dataSource);
		}
	}
