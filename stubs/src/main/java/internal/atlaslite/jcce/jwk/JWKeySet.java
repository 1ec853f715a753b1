// Replaces outside code: the JSON Web Key Set (RFC 7517 section 5) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jw.JWValueHandler;
import internal.atlaslite.jcce.jwa.JWA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A set of JSON web keys: {"keys": [...]}.
 */
public class JWKeySet implements HasToJson
{
    private final List<JWKey> m_keys = new ArrayList<JWKey>();

    JWKeySet()
    {
    }

    /** Reads the set from its JSON members; keys of unknown types are skipped. */
    @SuppressWarnings("unchecked")
    void read(Map<String, Object> members) throws JWValidationException
    {
        Object keys = members.get("keys");
        if (!(keys instanceof List))
        {
            throw new internal.atlaslite.jcce.jw.JWMissingFieldsException("keys");
        }
        for (Object key : (List<?>) keys)
        {
            if (key instanceof Map)
            {
                try
                {
                    m_keys.add(new JWKey((Map<String, Object>) key));
                }
                catch (internal.atlaslite.jcce.jw.JWInvalidFieldValueException e)
                {
                    // RFC 7517 section 5: ignore keys of unsupported types.
                }
            }
        }
    }

    public Collection<? extends JWKey> getKeys()
    {
        return Collections.unmodifiableList(m_keys);
    }

    public void addKey(JWKey key)
    {
        m_keys.add(key);
    }

    public boolean isEmpty()
    {
        return m_keys.isEmpty();
    }

    /** The key with the key id, or null. */
    public JWKey getKey(String keyId)
    {
        if (keyId != null)
        {
            for (JWKey key : m_keys)
            {
                if (keyId.equals(key.getKeyId()))
                {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * The first key that suits the algorithm and allows the operation (by "key_ops") or the use
     * (by "use"), or null.
     */
    public JWKey findKeyForOpOrUse(String alg, String op, String use)
    {
        for (JWKey key : m_keys)
        {
            if (JWA.isKeyFor(alg, key.getKey()) && key.allows(op, use)
                && (key.getAlgorithm() == null || key.getAlgorithm().equals(alg)))
            {
                return key;
            }
        }
        return null;
    }

    /** A handler that reads a set from JSON events into this one. */
    @SuppressWarnings("unchecked")
    public JSONHandler getHandler()
    {
        return new JWValueHandler(value ->
        {
            if (value instanceof Map)
            {
                try
                {
                    m_keys.clear();
                    read((Map<String, Object>) value);
                }
                catch (JWValidationException e)
                {
                    throw new IllegalArgumentException("Invalid JSON web key set", e);
                }
            }
        });
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException
    {
        handler.startObject();
        handler.name("keys");
        handler.startArray();
        for (JWKey key : m_keys)
        {
            JWObject.writeValue(handler, key.toPublicMap());
        }
        handler.endArray();
        handler.endObject();
    }

    @Override
    public String toString()
    {
        List<Object> keys = new ArrayList<Object>();
        for (JWKey key : m_keys)
        {
            keys.add(key.toPublicMap());
        }
        return JWObject.writeJson(Collections.singletonMap("keys", keys));
    }
}
