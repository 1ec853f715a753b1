// Replaces outside code: the binary (base64url string) claim definition of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt.claims;

import internal.atlaslite.jcce.jws.Base64Url;

/**
 * A claim whose value is binary, written as a base64url string.
 */
public class JWTByteArray extends AbstractJWTClaimDefinition<byte[]>
{
    public JWTByteArray(String name)
    {
        super(name);
    }

    @Override
    public Object toJsonValue(byte[] value)
    {
        return value == null ? null : Base64Url.encode(value);
    }

    @Override
    public byte[] fromJsonValue(Object json)
    {
        if (!(json instanceof String))
        {
            return null;
        }
        try
        {
            return Base64Url.decode((String) json);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public boolean isJsonString()
    {
        return true;
    }
}
