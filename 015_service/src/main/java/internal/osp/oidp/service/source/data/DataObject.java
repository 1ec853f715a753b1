/*
 * Contract for a data source entry: an identifier plus a map from attribute name to string values,
 * with setters and a default debug rendering.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public interface DataObject extends
        HasBuildString
{
    public ObjectIdentifier getIdentifier();
    public Map<? extends String, ? extends Collection<? extends String>> getAttributes();
    public void setAttribute(String name, Collection<? extends String> value);
    /**
     * An undefined value passes an empty collection, not null. In DataObjectImpl a null removes
     * the name, while an empty collection keeps it with no values.
     */
    public default void setAttribute(String name, String value)
    {
        if(StringUtil.isDefined(value))
        {
            setAttribute(name,Collections.singleton(value));
        }
        else
        {    
            setAttribute(name,Collections.emptyList());
        }
    }
    public default StringBuilder buildString(StringBuilder sb, int indentLevel)
    {
        StringUtil.toStringSimpleClass(sb, this, indentLevel);
        StringUtil.toString(sb, "Identifier", getIdentifier(), indentLevel+1);
        // Lists attribute names only; values are never printed.
        StringUtil.toStringLabeled(sb, "Attribute names", getAttributes().keySet(),indentLevel+1);
        return sb;
    } 
}
