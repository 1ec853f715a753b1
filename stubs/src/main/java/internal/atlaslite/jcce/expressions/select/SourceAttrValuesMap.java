// Replaces outside code: the mapped source attribute values of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Source values taken from a map of attribute name to values.
 */
public class SourceAttrValuesMap implements SourceAttrValues
{
    private final Map<String, ? extends Collection<String>> m_values;

    public SourceAttrValuesMap(Map<String, ? extends Collection<String>> values)
    {
        m_values = values;
    }

    @Override
    public Collection<? extends String> getValues(String attrName)
    {
        Collection<String> values = m_values.get(attrName);
        return (values != null) ? values : Collections.<String>emptyList();
    }

    @Override
    public String toString()
    {
        return String.valueOf(m_values);
    }
}
