// Replaces outside code: the claim definition base of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.jw.JWObject;

/**
 * Common parts of claim definitions: the name, the JSON form flags and equality by name.
 *
 * @param <T> The Java type of the claim's value.
 */
public abstract class AbstractJWTClaimDefinition<T> implements JWTClaimDefinition<T>
{
    private final String m_name;

    protected AbstractJWTClaimDefinition(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("No claim name");
        }
        m_name = name;
    }

    @Override
    public String getClaimName()
    {
        return m_name;
    }

    @Override
    public HasToJson newValue(T value)
    {
        final Object json = value == null ? null : toJsonValue(value);
        return handler -> JWObject.writeValue(handler, json);
    }

    @Override
    public boolean isJsonString()
    {
        return false;
    }

    @Override
    public boolean isJsonNumber()
    {
        return false;
    }

    @Override
    public boolean isJsonBoolean()
    {
        return false;
    }

    @Override
    public boolean isJsonObject()
    {
        return false;
    }

    @Override
    public boolean isJsonArray()
    {
        return false;
    }

    @Override
    public boolean isJsonSingleValueOrArray()
    {
        return false;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof JWTClaimDefinition && m_name.equals(((JWTClaimDefinition<?>) other).getClaimName());
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
