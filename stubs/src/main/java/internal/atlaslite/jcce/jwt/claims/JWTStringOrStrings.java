// Replaces outside code: the string-or-array-of-strings claim definition (like "aud") of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import java.util.Collection;
import java.util.Collections;

/**
 * A claim whose value is a JSON string or an array of strings; one value is written as a string.
 */
public class JWTStringOrStrings extends JWTArrayOfStrings
{
    public JWTStringOrStrings(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Collection<? extends String> value)
    {
        return value != null && value.size() == 1 ? value.iterator().next() : super.toJsonValue(value);
    }

    @Override
    public Collection<? extends String> fromJsonValue(Object json)
    {
        return json instanceof String ? Collections.singletonList((String) json) : super.fromJsonValue(json);
    }

    @Override
    public boolean isJsonArray()
    {
        return false;
    }

    @Override
    public boolean isJsonSingleValueOrArray()
    {
        return true;
    }
}
