// Replaces outside code: the JWE encryption and decryption of a JOSE library (RFC 7516, RFC 7518 section 4/5), written from its callers.
package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwa.JWDecryptionException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JWE machinery shared by all JWE kinds: encryption to the compact serialization, and
 * decryption of one with keys found by a key selector.
 *
 * @param <H> The header type.
 * @param <P> The payload type.
 */
public abstract class JWEBase<H extends JWEHeader, P> implements JWE<H, P>
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private final H   m_header;
    private Key       m_keyManagementKey;
    private SecretKey m_cek;

    protected JWEBase(H header)
    {
        m_header = header;
    }

    @Override
    public H getHeader()
    {
        return m_header;
    }

    @Override
    public void setKeyManagement(String alg, Key key)
    {
        m_header.setAlgorithm(alg);
        m_keyManagementKey = key;
    }

    @Override
    public void setEncryptionAlgorithm(String enc)
    {
        m_header.setEncryptionAlgorithm(enc);
    }

    @Override
    public void setCEK(SecretKey cek)
    {
        m_cek = cek;
    }

    @Override
    public void setCEK(String enc, SecretKey cek)
    {
        setEncryptionAlgorithm(enc);
        setCEK(cek);
    }

    @Override
    public String getCompactSerialization() throws JWValidationException, IOException
    {
        return encrypt(m_header, m_keyManagementKey, m_cek, getRawPayload());
    }

    /*************************************************************************************************************/

    private static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Encrypts the plaintext; sets the key management members of the header as needed. */
    public static String encrypt(JWEHeader header, Key kmKey, SecretKey cekKey, byte[] plaintext) throws JWValidationException
    {
        String alg = header.getAlgorithm();
        String enc = header.getEncryptionAlgorithm();
        if (alg == null)
        {
            throw new JWMissingFieldsException("alg");
        }
        if (enc == null)
        {
            throw new JWMissingFieldsException("enc");
        }
        if (!JWA.isKeyManagementAlgorithm(alg))
        {
            throw new JWInvalidFieldValueException("alg", "Not a key management algorithm");
        }
        int cekLength = JWA.getContentKeyLength(enc);
        byte[] cek = cekKey != null ? cekKey.getEncoded() : null;
        byte[] encryptedKey = new byte[0];
        if ("dir".equals(alg))
        {
            Key key = cekKey != null ? cekKey : kmKey;
            if (!(key instanceof SecretKey) || key.getEncoded() == null || key.getEncoded().length != cekLength)
            {
                throw new JWAInvalidKeyException("Direct encryption needs a " + (cekLength * 8) + "-bit content encryption key");
            }
            cek = key.getEncoded();
        }
        else if (JWA.isKeyAgreementAlgorithm(alg))
        {
            if (!(kmKey instanceof PublicKey) || !JWA.isKeyFor(alg, kmKey))
            {
                throw new JWAInvalidKeyException("Key agreement needs the recipient's EC public key");
            }
            KeyPair ephemeral = JWA.generateEphemeralKeyPair((ECKey) kmKey);
            header.setEphemeralPublicKey(new JWKey(ephemeral.getPublic(), false));
            String wrap = JWA.getAgreementWrapAlgorithm(alg);
            if (wrap == null)
            {
                cek = JWA.deriveAgreementKey(ephemeral.getPrivate(), (PublicKey) kmKey, enc, cekLength * 8,
                    header.getAgreementPartyUInfo(), header.getAgreementPartyVInfo());
            }
            else
            {
                byte[] kek = JWA.deriveAgreementKey(ephemeral.getPrivate(), (PublicKey) kmKey, alg, JWA.getExactKeySize(wrap),
                    header.getAgreementPartyUInfo(), header.getAgreementPartyVInfo());
                if (cek == null)
                {
                    cek = random(cekLength);
                }
                encryptedKey = JWA.wrapKey(wrap, new SecretKeySpec(kek, "AES"), cek);
            }
        }
        else
        {
            if (cek == null)
            {
                cek = random(cekLength);
            }
            if (alg.endsWith("GCMKW"))
            {
                byte[] iv = random(12);
                byte[][] wrapped = JWA.gcmWrapKey(alg, kmKey, iv, cek);
                header.setBytes("iv", iv);
                header.setBytes("tag", wrapped[1]);
                encryptedKey = wrapped[0];
            }
            else
            {
                encryptedKey = JWA.wrapKey(alg, kmKey, cek);
            }
        }
        if (cek.length != cekLength)
        {
            throw new JWAInvalidKeyException("Content encryption key must have " + (cekLength * 8) + " bits for '" + enc + "'");
        }
        if ("DEF".equals(header.getCompressionAlgorithm()))
        {
            plaintext = deflate(plaintext);
        }
        String encodedHeader = header.getEncoded();
        byte[] iv = random(JWA.getIvLength(enc));
        byte[][] sealed = JWA.encryptContent(enc, cek, iv, encodedHeader.getBytes(StandardCharsets.US_ASCII), plaintext);
        return encodedHeader + '.' + Base64Url.encode(encryptedKey) + '.' + Base64Url.encode(iv) + '.'
               + Base64Url.encode(sealed[0]) + '.' + Base64Url.encode(sealed[1]);
    }

    /**
     * Decrypts a compact serialization.
     *
     * @param serialized The JWE.
     * @param header     An empty header that receives the protected header.
     * @param validator  Decides whether the key management algorithm ("alg") may be used.
     * @param selector   Finds the decryption key.
     * @return The plaintext.
     */
    public static byte[] decrypt(String serialized, JWEHeader header, JOSEAlgValidator validator, JOSEKeySelector selector)
        throws JWValidationException, JSONParseException
    {
        if (JOSEType.fromCompactSerialization(serialized) != JOSEType.ENCRYPTED)
        {
            throw new JWValidationException("Not a JWE compact serialization");
        }
        String[] parts = serialized.split("\\.", -1);
        header.decode(parts[0]);
        String alg = header.getAlgorithm();
        String enc = header.getEncryptionAlgorithm();
        if (alg == null || enc == null)
        {
            throw new JWMissingFieldsException(alg == null ? "alg" : "enc");
        }
        if (!JWA.isKeyManagementAlgorithm(alg) || (validator != null && !validator.validateAlgorithm(alg)))
        {
            throw new JWInvalidFieldValueException("alg", "Algorithm '" + alg + "' not allowed");
        }
        if (!JWA.isContentEncryptionAlgorithm(enc))
        {
            throw new JWInvalidFieldValueException("enc", "Algorithm '" + enc + "' not allowed");
        }
        for (String critical : header.getCritical())
        {
            throw new JWInvalidFieldValueException("crit", "Unsupported critical header '" + critical + "'");
        }
        byte[] encryptedKey;
        byte[] iv;
        byte[] ciphertext;
        byte[] tag;
        try
        {
            encryptedKey = Base64Url.decode(parts[1]);
            iv = Base64Url.decode(parts[2]);
            ciphertext = Base64Url.decode(parts[3]);
            tag = Base64Url.decode(parts[4]);
        }
        catch (IllegalArgumentException e)
        {
            throw new JWValidationException("Invalid JWE encoding", e);
        }
        int cekLength;
        try
        {
            cekLength = JWA.getContentKeyLength(enc);
        }
        catch (JWAInvalidKeyException e)
        {
            throw new JWDecryptionException(e.getMessage(), e);
        }
        byte[] cek;
        if ("dir".equals(alg))
        {
            SecretKey key = selectSecretKey(selector, enc, header.getKeyId());
            if (key == null)
            {
                throw new JWDecryptionException("No content encryption key available");
            }
            cek = key.getEncoded();
        }
        else if (JWA.isKeyAgreementAlgorithm(alg))
        {
            PrivateKey key = selectPrivateKey(selector, alg, header);
            JWKey epk = header.getEphemeralPublicKey();
            if (key == null)
            {
                throw new JWDecryptionException("No key agreement key available");
            }
            if (epk == null || epk.getPublicKey() == null || !JWA.isKeyFor(alg, epk.getPublicKey()))
            {
                throw new JWMissingFieldsException("epk");
            }
            String wrap = JWA.getAgreementWrapAlgorithm(alg);
            try
            {
                if (wrap == null)
                {
                    cek = JWA.deriveAgreementKey(key, epk.getPublicKey(), enc, cekLength * 8, header.getAgreementPartyUInfo(),
                        header.getAgreementPartyVInfo());
                }
                else
                {
                    byte[] kek = JWA.deriveAgreementKey(key, epk.getPublicKey(), alg, JWA.getExactKeySize(wrap),
                        header.getAgreementPartyUInfo(), header.getAgreementPartyVInfo());
                    cek = JWA.unwrapKey(wrap, new SecretKeySpec(kek, "AES"), encryptedKey);
                }
            }
            catch (JWAInvalidKeyException e)
            {
                throw new JWDecryptionException(e.getMessage(), e);
            }
        }
        else if (JWA.isAsymmetricKeyAlgorithm(alg))
        {
            PrivateKey key = selectPrivateKey(selector, alg, header);
            if (key == null)
            {
                throw new JWDecryptionException("No key decryption key available");
            }
            cek = JWA.unwrapKey(alg, key, encryptedKey);
        }
        else
        {
            SecretKey key = selectSecretKey(selector, alg, header.getKeyId());
            if (key == null)
            {
                throw new JWDecryptionException("No key decryption key available");
            }
            cek = alg.endsWith("GCMKW") ? JWA.gcmUnwrapKey(alg, key, header.bytes("iv"), encryptedKey, header.bytes("tag"))
                                        : JWA.unwrapKey(alg, key, encryptedKey);
        }
        byte[] plaintext = JWA.decryptContent(enc, cek, iv, parts[0].getBytes(StandardCharsets.US_ASCII), ciphertext, tag);
        if ("DEF".equals(header.getCompressionAlgorithm()))
        {
            plaintext = inflate(plaintext);
        }
        else if (header.getCompressionAlgorithm() != null)
        {
            throw new JWInvalidFieldValueException("zip", "Unsupported compression");
        }
        return plaintext;
    }

    private static SecretKey selectSecretKey(JOSEKeySelector selector, String alg, String keyId)
    {
        if (selector == null)
        {
            return null;
        }
        SecretKey key = keyId != null ? selector.getSymmetricKey(alg, keyId) : null;
        return key != null ? key : selector.getSymmetricKey(alg);
    }

    /** The private key named by "kid", "x5t#S256", "x5c" or "jwk", else the default one. */
    private static PrivateKey selectPrivateKey(JOSEKeySelector selector, String alg, JWEHeader header)
    {
        if (selector == null)
        {
            return null;
        }
        PrivateKey key = null;
        if (header.getKeyId() != null)
        {
            key = selector.getPrivateKey(alg, header.getKeyId());
        }
        byte[] thumbprint = header.getX509CertificateSHA256Thumbprint();
        if (key == null && thumbprint != null)
        {
            key = selector.getPrivateKey(alg, thumbprint);
        }
        X509Certificate cert = header.getX509Certificate();
        if (key == null && cert != null)
        {
            key = selector.getPrivateKey(alg, cert);
        }
        JWKey jwk = header.getJWK();
        if (key == null && jwk != null && jwk.getPublicKey() != null)
        {
            key = selector.getPrivateKey(alg, jwk.getPublicKey());
        }
        return key != null ? key : selector.getPrivateKey(alg);
    }

    private static byte[] deflate(byte[] data)
    {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished())
        {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] data) throws JWDecryptionException
    {
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try
        {
            while (!inflater.finished())
            {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    break;
                }
                out.write(buffer, 0, n);
            }
        }
        catch (DataFormatException e)
        {
            throw new JWDecryptionException("Invalid compressed payload", e);
        }
        finally
        {
            inflater.end();
        }
        return out.toByteArray();
    }
}
