// Replaces outside code: the boolean claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

/**
 * A claim whose value is a JSON boolean.
 */
public class JWTBoolean extends AbstractJWTClaimDefinition<Boolean>
{
    public JWTBoolean(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Boolean value)
    {
        return value;
    }

    @Override
    public Boolean fromJsonValue(Object json)
    {
        return json instanceof Boolean ? (Boolean) json : null;
    }

    @Override
    public boolean isJsonBoolean()
    {
        return true;
    }
}
