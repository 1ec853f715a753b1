// Replaces outside code: one JSON Web Key (RFC 7517/7518, thumbprint RFC 7638) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * One JSON web key: an RSA, EC (P-256/384/521) or symmetric ("oct") key, optionally with its
 * certificate chain ("x5c") and thumbprints, use, operations, algorithm and key id.
 */
public class JWKey extends JWObject
{
    private static final String[] CURVES     = { "P-256", "P-384", "P-521" };
    private static final String[] CURVE_OIDS = { "secp256r1", "secp384r1", "secp521r1" };

    private PublicKey m_publicKey;
    private PrivateKey m_privateKey;
    private SecretKey m_secretKey;
    private List<X509Certificate> m_chain = Collections.emptyList();

    /** A key for a certificate chain (leaf first); the key id is the key's thumbprint. */
    public JWKey(X509Certificate... chain)
    {
        this(Arrays.asList(chain));
    }

    /** A key for a certificate chain (leaf first); the key id is the key's thumbprint. */
    public JWKey(Collection<X509Certificate> chain)
    {
        if (chain == null || chain.isEmpty())
        {
            throw new IllegalArgumentException("No certificate");
        }
        m_chain = Collections.unmodifiableList(new ArrayList<X509Certificate>(chain));
        setPublicMembers(m_chain.get(0).getPublicKey());
        List<String> x5c = new ArrayList<String>();
        try
        {
            for (X509Certificate cert : m_chain)
            {
                x5c.add(Base64.getEncoder().encodeToString(cert.getEncoded()));
            }
            putValue("x5t", Base64Url.encode(JWA.digest("SHA-1", m_chain.get(0).getEncoded())));
            putValue("x5t#S256", Base64Url.encode(JWA.digest("SHA-256", m_chain.get(0).getEncoded())));
        }
        catch (CertificateEncodingException e)
        {
            throw new IllegalArgumentException("Certificate cannot be encoded", e);
        }
        putValue("x5c", x5c);
        putValue("kid", getJKT());
    }

    /** A key for a public key; the key id is the key's thumbprint. */
    public JWKey(PublicKey key)
    {
        this(key, true);
    }

    /** A key for a public key, with or without its thumbprint as key id. */
    public JWKey(PublicKey key, boolean withKeyId)
    {
        setPublicMembers(key);
        if (withKeyId)
        {
            putValue("kid", getJKT());
        }
    }

    /** A key for a symmetric key. */
    public JWKey(SecretKey key)
    {
        m_secretKey = key;
        putValue("kty", "oct");
        putValue("k", Base64Url.encode(key.getEncoded()));
    }

    /** A key with a private key as well (kept out of the JSON form). */
    public JWKey(Collection<X509Certificate> chain, PrivateKey privateKey)
    {
        this(chain);
        m_privateKey = privateKey;
    }

    /** A key read from its JSON members. */
    public JWKey(Map<String, Object> members) throws JWValidationException
    {
        for (Map.Entry<String, Object> member : members.entrySet())
        {
            putValue(member.getKey(), member.getValue());
        }
        readKey();
    }

    private void setPublicMembers(PublicKey key)
    {
        m_publicKey = key;
        if (key instanceof RSAPublicKey)
        {
            putValue("kty", "RSA");
            putValue("n", Base64Url.encode(JWA.toUnsigned(((RSAPublicKey) key).getModulus(), 0)));
            putValue("e", Base64Url.encode(JWA.toUnsigned(((RSAPublicKey) key).getPublicExponent(), 0)));
        }
        else if (key instanceof ECPublicKey)
        {
            ECParameterSpec params = ((ECPublicKey) key).getParams();
            int bits = params.getCurve().getField().getFieldSize();
            int size = (bits + 7) / 8;
            putValue("kty", "EC");
            putValue("crv", curveName(bits));
            putValue("x", Base64Url.encode(JWA.toUnsigned(((ECPublicKey) key).getW().getAffineX(), size)));
            putValue("y", Base64Url.encode(JWA.toUnsigned(((ECPublicKey) key).getW().getAffineY(), size)));
        }
        else
        {
            throw new IllegalArgumentException("Unsupported key type " + (key == null ? null : key.getAlgorithm()));
        }
    }

    private static String curveName(int bits)
    {
        switch (bits)
        {
            case 256: return "P-256";
            case 384: return "P-384";
            case 521: return "P-521";
            default: throw new IllegalArgumentException("Unsupported curve size " + bits);
        }
    }

    private void readKey() throws JWValidationException
    {
        String kty = getStringValue("kty");
        if (kty == null)
        {
            throw new internal.atlaslite.jcce.jw.JWMissingFieldsException("kty");
        }
        try
        {
            if ("RSA".equals(kty))
            {
                BigInteger n = integer("n", true);
                BigInteger e = integer("e", true);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                m_publicKey = factory.generatePublic(new RSAPublicKeySpec(n, e));
                if (hasValue("d") && hasValue("p") && hasValue("q"))
                {
                    m_privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(n, e, integer("d", true), integer("p", true),
                        integer("q", true), integer("dp", true), integer("dq", true), integer("qi", true)));
                }
            }
            else if ("EC".equals(kty))
            {
                ECParameterSpec params = curve(getStringValue("crv"));
                KeyFactory factory = KeyFactory.getInstance("EC");
                m_publicKey = factory.generatePublic(new ECPublicKeySpec(new ECPoint(integer("x", true), integer("y", true)), params));
                if (hasValue("d"))
                {
                    m_privateKey = factory.generatePrivate(new ECPrivateKeySpec(integer("d", true), params));
                }
            }
            else if ("oct".equals(kty))
            {
                byte[] k = Base64Url.decode(required("k"));
                m_secretKey = new SecretKeySpec(k, "AES");
            }
            else
            {
                throw new internal.atlaslite.jcce.jw.JWInvalidFieldValueException("kty", "Unsupported key type");
            }
            Object x5c = getValue("x5c");
            if (x5c instanceof List)
            {
                List<X509Certificate> chain = new ArrayList<X509Certificate>();
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (Object item : (List<?>) x5c)
                {
                    byte[] der = Base64.getMimeDecoder().decode(String.valueOf(item));
                    chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
                }
                m_chain = Collections.unmodifiableList(chain);
            }
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new JWValidationException("Invalid JWK: " + e.getMessage(), e);
        }
    }

    private String required(String name) throws JWValidationException
    {
        String value = getStringValue(name);
        if (value == null)
        {
            throw new internal.atlaslite.jcce.jw.JWMissingFieldsException(name);
        }
        return value;
    }

    private BigInteger integer(String name, boolean required) throws JWValidationException
    {
        return new BigInteger(1, Base64Url.decode(required(name)));
    }

    private static ECParameterSpec curve(String crv) throws GeneralSecurityException, JWValidationException
    {
        int i = crv == null ? -1 : Arrays.asList(CURVES).indexOf(crv);
        if (i < 0)
        {
            throw new internal.atlaslite.jcce.jw.JWInvalidFieldValueException("crv", "Unsupported curve");
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(CURVE_OIDS[i]));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    /*************************************************************************************************************/

    /** The key: the public key of a key pair, otherwise the private or symmetric key. */
    public Key getKey()
    {
        if (m_publicKey != null)
        {
            return m_publicKey;
        }
        return m_privateKey != null ? m_privateKey : m_secretKey;
    }

    public PublicKey getPublicKey()
    {
        return m_publicKey;
    }

    public PrivateKey getPrivateKey()
    {
        return m_privateKey;
    }

    public SecretKey getSecretKey()
    {
        return m_secretKey;
    }

    /** The "kty" member. */
    public String getKeyType()
    {
        return getStringValue("kty");
    }

    public String getKeyId()
    {
        return getStringValue("kid");
    }

    public void setKeyId(String keyId)
    {
        putValue("kid", keyId);
    }

    /** The "use" member ("sig" or "enc"), or null. */
    public String getUse()
    {
        return getStringValue("use");
    }

    public void setUse(String use)
    {
        putValue("use", use);
    }

    /** The "key_ops" values (empty when absent). */
    public Collection<? extends String> getKeyOps()
    {
        return getArrayOfStringsValue("key_ops");
    }

    /** The "alg" member, or null. */
    public String getAlgorithm()
    {
        return getStringValue("alg");
    }

    /** The certificate chain, leaf first (empty when none). */
    public Collection<X509Certificate> getCertChain()
    {
        return m_chain;
    }

    /** The SHA-1 certificate thumbprint ("x5t"), or null. */
    public byte[] getCertificateThumbprint()
    {
        return thumbprint("x5t", "SHA-1");
    }

    /** The SHA-256 certificate thumbprint ("x5t#S256"), or null. */
    public byte[] getCertificateThumbprint_S256()
    {
        return thumbprint("x5t#S256", "SHA-256");
    }

    private byte[] thumbprint(String member, String hash)
    {
        String value = getStringValue(member);
        if (value != null)
        {
            return Base64Url.decode(value);
        }
        if (!m_chain.isEmpty())
        {
            try
            {
                return JWA.digest(hash, m_chain.get(0).getEncoded());
            }
            catch (CertificateEncodingException e)
            {
                return null;
            }
        }
        return null;
    }

    /** The RFC 7638 thumbprint of the key (SHA-256, base64url). */
    public String getJKT()
    {
        Map<String, Object> required = new LinkedHashMap<String, Object>();
        String kty = getKeyType();
        if ("RSA".equals(kty))
        {
            required.put("e", getValue("e"));
            required.put("kty", kty);
            required.put("n", getValue("n"));
        }
        else if ("EC".equals(kty))
        {
            required.put("crv", getValue("crv"));
            required.put("kty", kty);
            required.put("x", getValue("x"));
            required.put("y", getValue("y"));
        }
        else
        {
            required.put("k", getValue("k"));
            required.put("kty", kty);
        }
        return Base64Url.encode(JWA.digest("SHA-256", writeJson(required).getBytes(StandardCharsets.UTF_8)));
    }

    /** The members without private key material. */
    public Map<String, Object> toPublicMap()
    {
        Map<String, Object> members = new LinkedHashMap<String, Object>(getValues());
        for (String name : new String[] { "d", "p", "q", "dp", "dq", "qi", "k" })
        {
            members.remove(name);
        }
        return members;
    }

    /** True if the key may be used for the operation ("sign", "verify", "encrypt", "wrapKey", ...). */
    public boolean allows(String op, String use)
    {
        Collection<? extends String> ops = getKeyOps();
        if (!ops.isEmpty())
        {
            return ops.contains(op);
        }
        return getUse() == null || getUse().equals(use);
    }
}
