package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;

import java.util.Collection;

/**
 * @noinspection unused
 */
public interface IDataSourceHasNativeSearch
    extends IDataSourceHasSearch
{
    /**
     * Searches with a native filter; placeholders supply values for the filter, and all false
     * limits the result to one object.
     */
    Collection<? extends DataObject> search(DataSourceContext c, SearchFilter sql, SourceAttrValues placeholders,
                                            Collection<? extends String> attrNames, boolean all);
}
