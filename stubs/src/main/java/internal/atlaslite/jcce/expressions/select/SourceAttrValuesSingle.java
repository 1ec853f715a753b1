// Replaces outside code: the single source attribute value of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.Collection;
import java.util.Collections;

/**
 * Source values with one attribute that has one value; attribute names compare ignoring case.
 */
public class SourceAttrValuesSingle implements SourceAttrValues
{
    private final String m_name;
    private final String m_value;

    public SourceAttrValuesSingle(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    @Override
    public Collection<? extends String> getValues(String attrName)
    {
        if ((m_value != null) && (m_name != null) && m_name.equalsIgnoreCase(attrName))
        {
            return Collections.singleton(m_value);
        }
        return Collections.emptyList();
    }

    @Override
    public String toString()
    {
        return m_name + "=" + m_value;
    }
}
