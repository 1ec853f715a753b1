/*
 * Base for mapping attribute stores. It always requires a data source that supports search, no
 * matter what the config says, unlike the source and sink bases, which ask MappingImpl for the
 * classes.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeStoreBase;
import internal.osp.oidp.service.source.data.IDataSourceHasSearch;

import java.util.Collections;

public abstract class MappingAttrStoreBase<C extends CFGMappingAttrDataBase & CFGAttrStore>
	extends AttributeStoreBase<C,IDataSourceHasSearchHasSetAttributes>
	{

	protected MappingAttrStoreBase(NIDPAuthenticationService svc,C config) throws CoreInitializationException
		{
		// The required data source class is fixed to IDataSourceHasSearch, whatever the config
		// contains.
		super(svc, config, Collections.singleton(IDataSourceHasSearch.class));
		}
	}
