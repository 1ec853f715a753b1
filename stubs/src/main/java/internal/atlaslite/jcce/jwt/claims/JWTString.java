// Replaces outside code: the string claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

/**
 * A claim whose value is a JSON string.
 */
public class JWTString extends AbstractJWTClaimDefinition<String>
{
    public JWTString(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(String value)
    {
        return value;
    }

    @Override
    public String fromJsonValue(Object json)
    {
        return json instanceof String ? (String) json : null;
    }

    @Override
    public boolean isJsonString()
    {
        return true;
    }
}
