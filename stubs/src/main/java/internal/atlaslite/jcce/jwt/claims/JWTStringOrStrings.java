// Replaces outside code: the string-or-array-of-strings claim definition (like "aud") of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A claim whose value is a JSON string or an array of strings; one value is written as a string.
 */
public class JWTStringOrStrings extends AbstractJWTClaimDefinition<Collection<? extends String>>
{
    public JWTStringOrStrings(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Collection<? extends String> value)
    {
        if (value == null)
        {
            return null;
        }
        return value.size() == 1 ? (Object) value.iterator().next() : new ArrayList<String>(value);
    }

    @Override
    public Collection<? extends String> fromJsonValue(Object json)
    {
        if (json instanceof String)
        {
            return Collections.singletonList((String) json);
        }
        if (!(json instanceof List))
        {
            return null;
        }
        List<String> strings = new ArrayList<String>();
        for (Object item : (List<?>) json)
        {
            if (!(item instanceof String))
            {
                return null;
            }
            strings.add((String) item);
        }
        return strings;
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
}
