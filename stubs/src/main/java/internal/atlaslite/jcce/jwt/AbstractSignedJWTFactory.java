// Replaces outside code: the signed JWT factory base class (JWS parsing, RFC 7515 verification, RFC 7519 checks) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwe.GenericJWE;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.JWSHeaderFactory;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Makes signed JWTs of one kind and parses, verifies and validates them.
 *
 * @param <T> The JWT type.
 * @param <C> The claims type.
 */
public abstract class AbstractSignedJWTFactory<T extends SignedJWT<C>, C extends JWTClaims> implements SignedJWTFactory<T, C>
{
    private final JWSHeaderFactory    m_headerFactory;
    private final JWTClaimsFactory<C> m_claimsFactory;
    private final boolean             m_immutable;
    private long                      m_maxClockSkew;
    private boolean                   m_verify               = true;
    private boolean                   m_validate             = true;
    private boolean                   m_validateTimeWindow   = true;
    private boolean                   m_verifyKeyPossession  = true;

    /**
     * @param headerFactory Makes the headers.
     * @param claimsFactory Makes the claims.
     * @param immutable     True if the settings cannot be changed.
     */
    protected AbstractSignedJWTFactory(JWSHeaderFactory headerFactory, JWTClaimsFactory<C> claimsFactory, boolean immutable)
    {
        m_headerFactory = headerFactory;
        m_claimsFactory = claimsFactory;
        m_immutable = immutable;
    }

    @Override
    public abstract T newInstance();

    @Override
    public JWSHeaderFactory getHeaderFactory()
    {
        return m_headerFactory;
    }

    @Override
    public JWTClaimsFactory<C> getClaimsFactory()
    {
        return m_claimsFactory;
    }

    /** Throws IllegalStateException when the factory is immutable. */
    protected void checkMutable()
    {
        if (m_immutable)
        {
            throw new IllegalStateException("Factory is immutable");
        }
    }

    public long getMaxClockSkew()
    {
        return m_maxClockSkew;
    }

    @Override
    public void setMaxClockSkew(long millis)
    {
        checkMutable();
        m_maxClockSkew = Math.max(0L, millis);
    }

    public boolean isVerify()
    {
        return m_verify;
    }

    @Override
    public void setVerify(boolean verify)
    {
        checkMutable();
        m_verify = verify;
    }

    public boolean isValidate()
    {
        return m_validate;
    }

    @Override
    public void setValidate(boolean validate)
    {
        checkMutable();
        m_validate = validate;
    }

    public boolean isValidateTimeWindow()
    {
        return m_validateTimeWindow;
    }

    @Override
    public void setValidateTimeWindow(boolean validate)
    {
        checkMutable();
        m_validateTimeWindow = validate;
    }

    public boolean isVerifyKeyPossession()
    {
        return m_verifyKeyPossession;
    }

    @Override
    public void setVerifyKeyPossession(boolean verify)
    {
        checkMutable();
        m_verifyKeyPossession = verify;
    }

    @Override
    public boolean isLikelyCompactSerialization(String serialized)
    {
        try
        {
            JOSEType.fromCompactSerialization(serialized);
            return true;
        }
        catch (JWValidationException e)
        {
            return false;
        }
    }

    /*************************************************************************************************************/

    @Override
    public T newInstance(String serialized, JOSEAlgValidator algValidator, JOSEKeySelector keySelector) throws JWValidationException, JSONParseException
    {
        if (JOSEType.fromCompactSerialization(serialized) != JOSEType.SIGNED)
        {
            throw new JWValidationException("Not a JWS compact serialization");
        }
        String[] parts = serialized.split("\\.", -1);
        SignedJWTHeader header = getHeaderFactory().newInstance(parts[0]);
        String alg = header.getAlgorithm();
        if (alg == null)
        {
            throw new JWMissingFieldsException("alg");
        }
        if (!JWA.isSignatureAlgorithm(alg) || (algValidator != null && !algValidator.validateAlgorithm(alg)))
        {
            throw new JWInvalidFieldValueException("alg", "Algorithm '" + alg + "' not allowed");
        }
        for (String critical : header.getCritical())
        {
            throw new JWInvalidFieldValueException("crit", "Unsupported critical header '" + critical + "'");
        }
        byte[] payload;
        byte[] signature;
        try
        {
            payload = Base64Url.decode(parts[1]);
            signature = Base64Url.decode(parts[2]);
        }
        catch (IllegalArgumentException e)
        {
            throw new JWValidationException("Invalid JWS encoding", e);
        }
        C claims = getClaimsFactory().newInstance(new String(payload, StandardCharsets.UTF_8));
        T jwt = newInstance();
        ((AbstractSignedJWT<?, C, ?>) jwt).setParsed(header, claims, signature);

        Key key = null;
        if (isVerify())
        {
            key = selectKey(keySelector, alg, header);
            if (key == null)
            {
                throw new JWSignatureValidationException("No key available to verify the signature");
            }
            boolean verified;
            try
            {
                verified = JWA.verify(alg, key, (parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII), signature);
            }
            catch (JWAInvalidKeyException e)
            {
                throw new JWSignatureValidationException("Signature cannot be verified: " + e.getMessage(), e);
            }
            if (!verified)
            {
                throw new JWSignatureValidationException("Invalid signature");
            }
        }
        if (isValidate())
        {
            if (isValidateTimeWindow())
            {
                checkTimeWindow(claims);
            }
            jwt.validate();
        }
        if (isVerifyKeyPossession() && key instanceof PublicKey)
        {
            checkKeyPossession(claims, (PublicKey) key);
        }
        return jwt;
    }

    @Override
    public T newInstance(String serialized, JOSEAlgValidator encAlgValidator, JOSEKeySelector encKeySelector,
                         JOSEAlgValidator sigAlgValidator, JOSEKeySelector sigKeySelector) throws JWValidationException, JSONParseException
    {
        if (JOSEType.fromCompactSerialization(serialized) == JOSEType.ENCRYPTED)
        {
            GenericJWE jwe = unwrap(serialized, encAlgValidator, encKeySelector);
            serialized = new String(jwe.getRawPayload(), StandardCharsets.UTF_8).trim();
        }
        return newInstance(serialized, sigAlgValidator, sigKeySelector);
    }

    @Override
    public GenericJWE unwrap(String serialized, JOSEAlgValidator algValidator, JOSEKeySelector keySelector) throws JWValidationException, JSONParseException
    {
        return GenericJWEFactory.getInstance().newInstance(serialized, algValidator, keySelector);
    }

    @Override
    public JWTEncryptedEnvelope wrap(T jwt)
    {
        return new JWTEncryptedEnvelope(jwt);
    }

    /** Checks "exp" and "nbf" against the current time, allowing for the clock skew. */
    protected void checkTimeWindow(JWTClaims claims) throws JWValidationException
    {
        long now = System.currentTimeMillis();
        long exp = claims.getExpiration();
        if (exp >= 0 && now > exp + getMaxClockSkew())
        {
            throw new JWTExpiredException("Token expired");
        }
        long nbf = claims.getNotBefore();
        if (nbf >= 0 && now + getMaxClockSkew() < nbf)
        {
            throw new JWTIsBeforeException("Token not yet valid");
        }
    }

    /** A confirmation key ("cnf": {"jwk": ...}) must be the key the signature was verified with. */
    private static void checkKeyPossession(JWTClaims claims, PublicKey key) throws JWValidationException
    {
        if (!(claims instanceof AbstractJWTClaims))
        {
            return;
        }
        Map<String, Object> cnf = ((AbstractJWTClaims<?, ?>) claims).getObjectValue("cnf");
        Object jwk = cnf == null ? null : cnf.get("jwk");
        if (jwk instanceof Map)
        {
            @SuppressWarnings("unchecked")
            JWKey confirmation = new JWKey((Map<String, Object>) jwk);
            if (!key.equals(confirmation.getPublicKey()) && !new JWKey(key, false).getJKT().equals(confirmation.getJKT()))
            {
                throw new JWInvalidFieldValueException("cnf", "Token not signed with the confirmation key");
            }
        }
    }

    /** The verification key named by "kid", "x5t#S256", "x5c" or "jwk", else the default one. */
    static Key selectKey(JOSEKeySelector selector, String alg, SignedJWTHeader header)
    {
        if (selector == null)
        {
            return null;
        }
        String keyId = header.getKeyId();
        if (JWA.isMacAlgorithm(alg))
        {
            Key key = keyId != null ? selector.getSymmetricKey(alg, keyId) : null;
            return key != null ? key : selector.getSymmetricKey(alg);
        }
        PublicKey key = keyId != null ? selector.getPublicKey(alg, keyId) : null;
        byte[] thumbprint = header.getX509CertificateSHA256Thumbprint();
        if (key == null && thumbprint != null)
        {
            key = selector.getPublicKey(alg, thumbprint);
        }
        X509Certificate cert = header.getX509Certificate();
        if (key == null && cert != null)
        {
            key = selector.getPublicKey(alg, cert);
        }
        JWKey jwk = header.getJWK();
        if (key == null && jwk != null && jwk.getPublicKey() != null)
        {
            key = selector.getPublicKey(alg, jwk.getPublicKey());
        }
        return key != null ? key : selector.getPublicKey(alg);
    }
}
