// Replaces outside code: the protected header of a JOSE object (RFC 7515/7516), written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.net.MediaType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JOSE header: "alg", "kid", "typ", "cty", "x5c", "x5t#S256", "jwk" and any other members.
 * A parsed header keeps its original encoding, which is what signatures and JWE authentication
 * cover; any change drops it so the header is encoded anew.
 */
public class JOSEHeader extends JWObject
{
    private String m_encoded;

    public String getAlgorithm()
    {
        return getStringValue("alg");
    }

    public void setAlgorithm(String alg)
    {
        putValue("alg", alg);
    }

    public String getKeyId()
    {
        return getStringValue("kid");
    }

    public void setKeyId(String keyId)
    {
        putValue("kid", keyId);
    }

    public String getType()
    {
        return getStringValue("typ");
    }

    public void setType(String type)
    {
        putValue("typ", type);
    }

    /** Sets "typ" from a media type, without its "application/" prefix (RFC 7515 section 4.1.9). */
    public void setType(MediaType type)
    {
        String value = type == null ? null : type.toContentType();
        if (value != null && value.regionMatches(true, 0, "application/", 0, 12) && value.indexOf('/', 12) < 0)
        {
            value = value.substring(12);
        }
        setType(value);
    }

    public String getContentType()
    {
        return getStringValue("cty");
    }

    public void setContentType(String contentType)
    {
        putValue("cty", contentType);
    }

    /** The "x5t#S256" certificate thumbprint, or null. */
    public byte[] getX509CertificateSHA256Thumbprint()
    {
        String value = getStringValue("x5t#S256");
        return value == null ? null : Base64Url.decode(value);
    }

    /** The leaf certificate of "x5c", or null. */
    public X509Certificate getX509Certificate()
    {
        Object value = getValue("x5c");
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof String)
        {
            try
            {
                byte[] der = java.util.Base64.getMimeDecoder().decode((String) ((List<?>) value).get(0));
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            }
            catch (CertificateException | IllegalArgumentException e)
            {
                return null;
            }
        }
        return null;
    }

    /** The "jwk" member as a key, or null. */
    public JWKey getJWK()
    {
        Map<String, Object> jwk = getObjectValue("jwk");
        if (jwk == null)
        {
            return null;
        }
        try
        {
            return new JWKey(jwk);
        }
        catch (JWValidationException e)
        {
            return null;
        }
    }

    public void setJWK(JWKey key)
    {
        putValue("jwk", key == null ? null : key.toPublicMap());
    }

    @Override
    protected void putValue(String name, Object value)
    {
        m_encoded = null;
        super.putValue(name, value);
    }

    @Override
    public void removeValue(String name)
    {
        m_encoded = null;
        super.removeValue(name);
    }

    /** Sets the members from a base64url-encoded header, keeping that encoding. */
    public void decode(String encoded) throws JWValidationException, JSONParseException
    {
        byte[] json;
        try
        {
            json = Base64Url.decode(encoded);
        }
        catch (IllegalArgumentException e)
        {
            throw new JWValidationException("Invalid header encoding", e);
        }
        parse(new String(json, StandardCharsets.UTF_8));
        m_encoded = encoded;
    }

    /** The base64url encoding of the header (the original one for a parsed, unchanged header). */
    public String getEncoded()
    {
        if (m_encoded == null)
        {
            m_encoded = Base64Url.encode(toJsonString().getBytes(StandardCharsets.UTF_8));
        }
        return m_encoded;
    }

    /** The names of the members that must be understood ("crit"). */
    public List<String> getCritical()
    {
        return new ArrayList<String>(getArrayOfStringsValue("crit"));
    }
}
