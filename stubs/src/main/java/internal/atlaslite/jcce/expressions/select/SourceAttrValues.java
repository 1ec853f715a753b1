// Replaces outside code: the source attribute values of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.Collection;

/**
 * Supplies the values of the source attributes that an expression names.
 */
public interface SourceAttrValues
{
    /** The values of the source attribute, or null or empty when it has none. */
    Collection<? extends String> getValues(String attrName);
}
