/*
 * Adds a search by SearchFilter to a data source that already searches by compiled matching
 * expression. The search adjusts the requested attribute names and passes the natural list to the
 * subclass searchImpl. It then applies pseudo attributes for the requested names to the returned
 * objects.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.DataSourceImpl;

import java.util.Collection;
import java.util.Properties;

public abstract class DataSourceHasNativeSearchImpl<C extends CFGDataSource>
    extends DataSourceHasSearchImpl<C> 
    implements IDataSourceHasNativeSearch
{
    protected DataSourceHasNativeSearchImpl(
            final C config,
            final NIDPAuthenticationService service,
            final Properties env)
    {
        super(config, service, env);
    }

    @Override
    public Collection<? extends DataObject> search(
            DataSourceContext ctx, 
            SearchFilter filter, 
            SourceAttrValues values, 
            Collection<? extends String> attrs, 
            boolean all)
    {
        // A concrete subclass must implement both searchImpl overloads: the filter one declared
        // here and the expression one it inherits.
        DataSourceImpl.AttrNames sourceList = getAdjustedAttrNames(attrs);
        return applyPseudoAttributes(ctx,
                searchImpl(ctx, filter, values, sourceList.getNaturalAttrs(), all), 
                sourceList.getRequestedAttrs());
    }


    /**
     * Receives only the natural attribute names; the caller computes pseudo attributes afterwards.
     */
    protected abstract Collection<? extends DataObject> searchImpl(
            DataSourceContext ctx,
            SearchFilter filter,
            SourceAttrValues values, 
            Collection<? extends String> attrs,
            boolean all);
    
}
