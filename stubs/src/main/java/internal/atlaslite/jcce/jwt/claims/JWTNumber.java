// Replaces outside code: the number claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

/**
 * A claim whose value is a JSON number.
 */
public class JWTNumber extends AbstractJWTClaimDefinition<Number>
{
    public JWTNumber(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Number value)
    {
        return value;
    }

    @Override
    public Number fromJsonValue(Object json)
    {
        return json instanceof Number ? (Number) json : null;
    }

    @Override
    public boolean isJsonNumber()
    {
        return true;
    }
}
