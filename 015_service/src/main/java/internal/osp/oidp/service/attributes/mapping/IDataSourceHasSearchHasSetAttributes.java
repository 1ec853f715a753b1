/*
 * Combines the search and attribute-setting data source capabilities into one type, used as the
 * data source bound of mapping sinks and stores.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.osp.oidp.service.source.data.IDataSourceHasSearch;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;

public interface IDataSourceHasSearchHasSetAttributes 
	extends IDataSourceHasSearch,IDataSourceHasSetAttributes
	{

	}
