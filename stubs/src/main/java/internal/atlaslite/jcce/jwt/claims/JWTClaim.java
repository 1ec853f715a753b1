// Replaces outside code: one claim (name and value) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jw.JWObject;

import java.io.IOException;
import java.util.Comparator;

/**
 * A claim: its definition and its Java value. As JSON it writes itself as an object member
 * ("name": value), so a collection of claims can be written into one object.
 *
 * @param <T> The Java type of the value.
 */
public class JWTClaim<T> implements HasToJson
{
    /** Orders claims by name. */
    @SuppressWarnings("rawtypes")
    public static final Comparator<JWTClaim> CLAIM_NAME_COMPARATOR = new Comparator<JWTClaim>()
    {
        @Override
        public int compare(JWTClaim a, JWTClaim b)
        {
            return a.getClaimName().compareTo(b.getClaimName());
        }
    };

    private final JWTClaimDefinition<?> m_definition;
    private final T                     m_value;

    /**
     * @param definition The claim's definition.
     * @param value      The value, of the definition's Java type (a collection of strings may be
     *                   any collection of them).
     */
    @SuppressWarnings("unchecked")
    public JWTClaim(JWTClaimDefinition<?> definition, Object value)
    {
        if (definition == null)
        {
            throw new IllegalArgumentException("No claim definition");
        }
        m_definition = definition;
        m_value = (T) value;
    }

    /** A claim read from JSON, typed by the known definition of its name when there is one. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static JWTClaim<?> fromJson(String name, Object json)
    {
        JWTClaimDefinition definition = JWTUtil.getClaimDefinition(name);
        if (definition != null)
        {
            Object value = definition.fromJsonValue(json);
            if (value != null)
            {
                return new JWTClaim(definition, value);
            }
        }
        return new JWTClaim<Object>(new JWTAnyValue(name), json);
    }

    public JWTClaimDefinition<?> getDefinition()
    {
        return m_definition;
    }

    public String getClaimName()
    {
        return m_definition.getClaimName();
    }

    public T getValue()
    {
        return m_value;
    }

    /** The value in plain JSON form. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object getJsonValue()
    {
        if (m_value == null)
        {
            return null;
        }
        if (!JWTAnyValue.isPlain(m_value) || !(m_definition instanceof JWTAnyValue))
        {
            try
            {
                return ((JWTClaimDefinition) m_definition).toJsonValue(m_value);
            }
            catch (ClassCastException e)
            {
                if (m_value instanceof HasToJson)
                {
                    return JWObject.toPlainValue(m_value);
                }
                return m_value.toString();
            }
        }
        return m_value;
    }

    /** The value in JSON form, for writing. */
    public HasToJson getJWValue()
    {
        final Object json = getJsonValue();
        return handler -> JWObject.writeValue(handler, json);
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException
    {
        handler.name(getClaimName());
        JWObject.writeValue(handler, getJsonValue());
    }

    @Override
    public String toString()
    {
        return getClaimName() + "=" + JWObject.writeJson(getJsonValue());
    }
}
