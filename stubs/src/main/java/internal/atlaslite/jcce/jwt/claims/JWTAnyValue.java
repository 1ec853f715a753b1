// Replaces outside code: the untyped claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import java.util.Collection;
import java.util.Map;

/**
 * A claim of no declared type: the Java value is the plain JSON value itself.
 */
class JWTAnyValue extends AbstractJWTClaimDefinition<Object>
{
    JWTAnyValue(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Object value)
    {
        return value;
    }

    @Override
    public Object fromJsonValue(Object json)
    {
        return json;
    }

    @Override
    public boolean isJsonString()
    {
        return true;
    }

    @Override
    public boolean isJsonSingleValueOrArray()
    {
        return true;
    }

    static boolean isPlain(Object value)
    {
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof Collection || value instanceof Map;
    }
}
