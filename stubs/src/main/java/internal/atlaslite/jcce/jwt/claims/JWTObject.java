// Replaces outside code: the JSON object claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A claim whose value is a JSON object; the Java value is the object's members as claims.
 */
public class JWTObject extends AbstractJWTClaimDefinition<Collection<? extends JWTClaim<?>>>
{
    public JWTObject(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(Collection<? extends JWTClaim<?>> value)
    {
        if (value == null)
        {
            return null;
        }
        Map<String, Object> members = new LinkedHashMap<String, Object>();
        for (JWTClaim<?> claim : value)
        {
            members.put(claim.getClaimName(), claim.getJsonValue());
        }
        return members;
    }

    @Override
    public Collection<? extends JWTClaim<?>> fromJsonValue(Object json)
    {
        if (!(json instanceof Map))
        {
            return null;
        }
        List<JWTClaim<?>> claims = new ArrayList<JWTClaim<?>>();
        for (Map.Entry<?, ?> member : ((Map<?, ?>) json).entrySet())
        {
            claims.add(JWTClaim.fromJson(String.valueOf(member.getKey()), member.getValue()));
        }
        return claims;
    }

    @Override
    public boolean isJsonObject()
    {
        return true;
    }
}
