// Replaces outside code: the NumericDate claim definition (RFC 7519 section 2) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.jw.JWObject;

/**
 * A time claim: the Java value is milliseconds since the epoch, the JSON value whole seconds.
 */
public class JWTNumericDate extends AbstractJWTClaimDefinition<Long>
{
    public JWTNumericDate(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Long value)
    {
        return value == null ? null : Long.valueOf(Math.floorDiv(value.longValue(), 1000L));
    }

    @Override
    public Long fromJsonValue(Object json)
    {
        if (json instanceof Long || json instanceof Integer || json instanceof java.math.BigInteger)
        {
            return Long.valueOf(JWObject.toLong(json).longValue() * 1000L);
        }
        if (json instanceof Number)
        {
            return Long.valueOf(Math.round(((Number) json).doubleValue() * 1000d));
        }
        return null;
    }

    @Override
    public boolean isJsonNumber()
    {
        return true;
    }
}
