// Replaces outside code: the empty source attribute values of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.Collection;
import java.util.Collections;

/**
 * Source values where no attribute has a value.
 */
public class NullSourceAttrValues implements SourceAttrValues
{
    public static final NullSourceAttrValues INSTANCE = new NullSourceAttrValues();

    @Override
    public Collection<? extends String> getValues(String attrName)
    {
        return Collections.emptyList();
    }
}
