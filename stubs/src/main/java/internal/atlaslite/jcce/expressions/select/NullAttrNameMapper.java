// Replaces outside code: the identity attribute name mapper of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * A mapper that leaves every name as it is written.
 */
public class NullAttrNameMapper implements AttrNameMapper
{
    public static final NullAttrNameMapper INSTANCE = new NullAttrNameMapper();

    @Override
    public String map(String name)
    {
        return name;
    }
}
