/*
 * Base for data sources searched by compiled matching expression. search adjusts the attribute
 * list, runs the subclass searchImpl with the natural names and post-processes the returned
 * objects with pseudo attributes.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.DataSourceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public abstract class DataSourceHasSearchImpl<C extends CFGDataSource>
    extends DataSourceImpl<C> 
    implements IDataSourceHasSearch
{
    protected DataSourceHasSearchImpl(
            final C config,
            final NIDPAuthenticationService service,
            final Properties env)
    {
        super(config, service, env);
    }

    /**
     * Returns the input collection itself when no object is replaced, so the result is not always
     * a fresh list. A replacement is detected when the per-object overload returns a different
     * reference.
     */
    protected Collection<? extends DataObject> applyPseudoAttributes(
            DataSourceContext ctx, 
            Collection<? extends DataObject> names, 
            Collection<? extends String> attrs)
    {
        Collection<DataObject> rc=null;
        int seen=0;
        //try to avoid copying the collection...      
        for(DataObject obj : names)
        {
            // If any object is replaced, the result list holds every object, replaced or not, in
            // order.
            DataObject rcObj=applyPseudoAttributes(ctx,obj,attrs);
            // On the first replaced object, copies the objects seen before it. For [A, B, C] with
            // only B replaced by B2, seen is 1 at B, so A is copied and then B2 and C are added,
            // giving [A, B2, C].
            if(obj!=rcObj && rc==null)
            {
                rc=new ArrayList(names.size());
                int copied=0;
                // names is iterated a second time here, so it must yield the same order on each
                // pass.
                for(DataObject prev : names)
                {
                    if(copied>=seen)
                    {
                        break;
                    }
                    rc.add(prev);
                    copied++;
                }
            }
            if(rc!=null)
            {
                rc.add(rcObj);
            }
            seen++;
        }
        if(rc!=null)
        {
            return rc;
        }
        return names;
    }
    
    @Override
    public Collection<? extends DataObject> search(
            DataSourceContext ctx, 
            CompiledMatchingExpression expression, 
            SourceAttrValues values, 
            Collection<? extends String> attrs, 
            boolean all)
    {
        // The natural list goes to the subclass query, and the requested list drives pseudo
        // attribute application.
        AttrNames sourceList = getAdjustedAttrNames(attrs);
        return applyPseudoAttributes(ctx, 
                searchImpl(ctx, expression, values, sourceList.getNaturalAttrs(), all), 
                sourceList.getRequestedAttrs());
    }

    protected abstract Collection<? extends DataObject> searchImpl(
            DataSourceContext ctx,
            CompiledMatchingExpression expression,
            SourceAttrValues values, 
            Collection<? extends String> attrs,
            boolean all);

     
}
