/*
 * Forwards every StorageCache call to a wrapped context, so a subclass overrides only the calls it
 * changes. The debug rendering lists this wrapper's own items().
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.Map;

public class DataSourceContextWrapper implements
        DataSourceContext
{
    public DataSourceContextWrapper(DataSourceContext delegate)
    {
        // The delegate is not checked, so a null delegate causes a NullPointerException on the
        // first forwarded call.
        m_delegate=delegate;
    }
    
    protected DataSourceContext getDelegate()
    {
        return m_delegate;
    }
     
    @Override
    public String getLoggableName()
    {
        return getDelegate().getLoggableName();
    }

    @Override
    public String getItem(String name)
    {
        return getDelegate().getItem(name);
    }

    @Override
    public void putItem(String name, String value)
    {
        getDelegate().putItem(name, value);
    }

    @Override
    public String removeItem(String name)
    {
        return getDelegate().removeItem(name);
    }

    @Override
    public Iterable<Map.Entry<String, String>> items()
    {
        return getDelegate().items();
    }

    public StringBuilder buildString(
           StringBuilder sb, 
           int level)
    {
        StringUtil.toStringSimpleClass(sb, this, level);
        // Uses items() rather than the delegate directly, so an override of items() also changes
        // what is printed.
        StringUtil.toString(sb, "Key", "Item", items(),level+1);  
        return sb;
    }    

    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
    
    private final DataSourceContext m_delegate;
}
