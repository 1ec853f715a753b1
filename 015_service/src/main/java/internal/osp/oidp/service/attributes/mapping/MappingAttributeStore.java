/*
 * Builds a generic mapping store as a paired source and sink. Each factory copies the store's id,
 * display name, data source reference, attribute mapping and lookup criterion into a new source or
 * sink config, then wraps it. Unlike the LDAP store, no search contexts are copied.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.sink.mapping.CFGMappingAttributeSink;
import internal.osp.oidp.configuration.attr.source.mapping.CFGMappingAttributeSource;
import internal.osp.oidp.configuration.attr.store.mapping.CFGMappingAttributeStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.IAttributeSink;
import internal.osp.oidp.service.attributes.IAttributeSource;

public class MappingAttributeStore
	extends MappingAttrStoreBase<CFGMappingAttributeStore>
	{

	public MappingAttributeStore(NIDPAuthenticationService svc,CFGMappingAttributeStore config)
		throws CoreInitializationException
		{
		super(svc, config);
		}

	@Override
	protected IAttributeSource newSourceImpl(NIDPAuthenticationService svc,CFGMappingAttributeStore config) throws CoreInitializationException
		{
		CFGMappingAttributeSource source=new CFGMappingAttributeSource(config.getId(),config.getDisplayName());
		// The sink factory repeats these copies. Keep the two in step so reads and writes resolve
		// to the same entry.
		source.setDataSourceRefId(config.getDataSourceRefId());
		source.setAttributeMapping(config.getAttributeMapping());
		// The expression takes priority. The search filter is copied only when the expression is
		// null, so exactly one of the two is set.
		if (config.getExpression() != null)
			source.setExpression(config.getExpression());
		else
			source.setSearchFilter(config.getSearchFilter());
		return new MappingAttributeSource(svc,source);
		}
	
	@Override
	protected IAttributeSink newSinkImpl(NIDPAuthenticationService svc,CFGMappingAttributeStore config) throws CoreInitializationException
		{
		CFGMappingAttributeSink sink=new CFGMappingAttributeSink(config.getId(),config.getDisplayName());
		sink.setDataSourceRefId(config.getDataSourceRefId());
		sink.setAttributeMapping(config.getAttributeMapping());
		if (config.getExpression() != null)
			sink.setExpression(config.getExpression());
		else
			sink.setSearchFilter(config.getSearchFilter());
		// The derived sink uses a writable MappingImpl, while the derived source from the factory
		// above uses a read-only one.
		return new MappingAttributeSink(svc,sink);
		}
	}
