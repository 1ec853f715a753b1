// Replaces outside code: the array-of-strings claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A claim whose value is a JSON array of strings.
 */
public class JWTArrayOfStrings extends AbstractJWTClaimDefinition<Collection<? extends String>>
{
    public JWTArrayOfStrings(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Collection<? extends String> value)
    {
        return value == null ? null : new ArrayList<String>(value);
    }

    @Override
    public Collection<? extends String> fromJsonValue(Object json)
    {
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
    public boolean isJsonArray()
    {
        return true;
    }
}
