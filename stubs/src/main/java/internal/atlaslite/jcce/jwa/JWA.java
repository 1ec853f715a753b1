// Replaces outside code: the JSON Web Algorithms (RFC 7518) registry and primitives of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JOSE algorithm names (RFC 7518) with their kinds and key sizes, and the cryptographic
 * primitives behind them (JDK providers).
 */
public final class JWA
{
    private enum Kind { MAC, SIGNATURE, KEY_WRAP, KEY_AGREEMENT, DIRECT, CONTENT }

    private enum KeyKind { OCT, RSA, EC }

    private static final class Alg
    {
        final String  name;
        final Kind    kind;
        final KeyKind keyKind;
        /** Key size in bits: exact for symmetric algorithms, minimum otherwise (EC: curve size). */
        final int     keySize;
        final String  hash;

        Alg(String name, Kind kind, KeyKind keyKind, int keySize, String hash)
        {
            this.name = name;
            this.kind = kind;
            this.keyKind = keyKind;
            this.keySize = keySize;
            this.hash = hash;
        }
    }

    private static final Map<String, Alg> ALGS = new LinkedHashMap<String, Alg>();

    static
    {
        add("HS256", Kind.MAC, KeyKind.OCT, 256, "SHA-256");
        add("HS384", Kind.MAC, KeyKind.OCT, 384, "SHA-384");
        add("HS512", Kind.MAC, KeyKind.OCT, 512, "SHA-512");
        add("RS256", Kind.SIGNATURE, KeyKind.RSA, 2048, "SHA-256");
        add("RS384", Kind.SIGNATURE, KeyKind.RSA, 2048, "SHA-384");
        add("RS512", Kind.SIGNATURE, KeyKind.RSA, 2048, "SHA-512");
        add("PS256", Kind.SIGNATURE, KeyKind.RSA, 2048, "SHA-256");
        add("PS384", Kind.SIGNATURE, KeyKind.RSA, 2048, "SHA-384");
        add("PS512", Kind.SIGNATURE, KeyKind.RSA, 2048, "SHA-512");
        add("ES256", Kind.SIGNATURE, KeyKind.EC, 256, "SHA-256");
        add("ES384", Kind.SIGNATURE, KeyKind.EC, 384, "SHA-384");
        add("ES512", Kind.SIGNATURE, KeyKind.EC, 521, "SHA-512");
        add("RSA1_5", Kind.KEY_WRAP, KeyKind.RSA, 2048, null);
        add("RSA-OAEP", Kind.KEY_WRAP, KeyKind.RSA, 2048, "SHA-1");
        add("RSA-OAEP-256", Kind.KEY_WRAP, KeyKind.RSA, 2048, "SHA-256");
        add("A128KW", Kind.KEY_WRAP, KeyKind.OCT, 128, null);
        add("A192KW", Kind.KEY_WRAP, KeyKind.OCT, 192, null);
        add("A256KW", Kind.KEY_WRAP, KeyKind.OCT, 256, null);
        add("A128GCMKW", Kind.KEY_WRAP, KeyKind.OCT, 128, null);
        add("A192GCMKW", Kind.KEY_WRAP, KeyKind.OCT, 192, null);
        add("A256GCMKW", Kind.KEY_WRAP, KeyKind.OCT, 256, null);
        add("ECDH-ES", Kind.KEY_AGREEMENT, KeyKind.EC, 256, "SHA-256");
        add("ECDH-ES+A128KW", Kind.KEY_AGREEMENT, KeyKind.EC, 256, "SHA-256");
        add("ECDH-ES+A192KW", Kind.KEY_AGREEMENT, KeyKind.EC, 256, "SHA-256");
        add("ECDH-ES+A256KW", Kind.KEY_AGREEMENT, KeyKind.EC, 256, "SHA-256");
        add("dir", Kind.DIRECT, KeyKind.OCT, 0, null);
        add("A128CBC-HS256", Kind.CONTENT, KeyKind.OCT, 256, "SHA-256");
        add("A192CBC-HS384", Kind.CONTENT, KeyKind.OCT, 384, "SHA-384");
        add("A256CBC-HS512", Kind.CONTENT, KeyKind.OCT, 512, "SHA-512");
        add("A128GCM", Kind.CONTENT, KeyKind.OCT, 128, null);
        add("A192GCM", Kind.CONTENT, KeyKind.OCT, 192, null);
        add("A256GCM", Kind.CONTENT, KeyKind.OCT, 256, null);
    }

    private static void add(String name, Kind kind, KeyKind keyKind, int keySize, String hash)
    {
        ALGS.put(name, new Alg(name, kind, keyKind, keySize, hash));
    }

    private JWA()
    {
    }

    private static Alg get(String alg)
    {
        return alg == null ? null : ALGS.get(alg);
    }

    private static Alg require(String alg) throws JWAInvalidKeyException
    {
        Alg a = get(alg);
        if (a == null)
        {
            throw new JWAInvalidKeyException("Unsupported algorithm '" + alg + "'");
        }
        return a;
    }

    private static Collection<String> names(Kind kind, KeyKind keyKind)
    {
        List<String> names = new ArrayList<String>();
        for (Alg a : ALGS.values())
        {
            if ((kind == null || a.kind == kind) && (keyKind == null || a.keyKind == keyKind))
            {
                names.add(a.name);
            }
        }
        return Collections.unmodifiableList(names);
    }

    /*************************************************************************************************************/

    /** True for signature and MAC algorithms (JWS "alg"). */
    public static boolean isSignatureAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && (a.kind == Kind.SIGNATURE || a.kind == Kind.MAC);
    }

    /** True for the HMAC algorithms HS256/384/512. */
    public static boolean isMacAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.kind == Kind.MAC;
    }

    /** True for algorithms that encrypt (wrap) the content key with a key: RSA, AES KW and AES GCM KW. */
    public static boolean isKeyWrappingAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.kind == Kind.KEY_WRAP;
    }

    /** True for the ECDH-ES family. */
    public static boolean isKeyAgreementAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.kind == Kind.KEY_AGREEMENT;
    }

    /** True for any JWE "alg" value: key wrapping, key agreement and "dir". */
    public static boolean isKeyManagementAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && (a.kind == Kind.KEY_WRAP || a.kind == Kind.KEY_AGREEMENT || a.kind == Kind.DIRECT);
    }

    /** True for JWE "enc" values. */
    public static boolean isContentEncryptionAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.kind == Kind.CONTENT;
    }

    /** True for algorithms that use public/private key pairs. */
    public static boolean isAsymmetricKeyAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.keyKind != KeyKind.OCT;
    }

    /** True for algorithms that use elliptic-curve keys (ES*, ECDH-ES*). */
    public static boolean isECAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.keyKind == KeyKind.EC;
    }

    /** True for algorithms that use RSA keys (RS*, PS*, RSA1_5, RSA-OAEP*). */
    public static boolean isRSAAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a != null && a.keyKind == KeyKind.RSA;
    }

    public static Collection<String> getMacAlgorithms()
    {
        return names(Kind.MAC, null);
    }

    /** The AES key wrapping algorithms (A*KW, A*GCMKW). */
    public static Collection<String> getSymmetricKeyWrappingAlgorithms()
    {
        return names(Kind.KEY_WRAP, KeyKind.OCT);
    }

    public static Collection<String> getContentEncryptionAlgorithms()
    {
        return names(Kind.CONTENT, null);
    }

    /** The signature algorithms usable with the key. */
    public static Collection<String> getSignatureAlgorithms(Key key)
    {
        List<String> names = new ArrayList<String>();
        for (Alg a : ALGS.values())
        {
            if ((a.kind == Kind.SIGNATURE || a.kind == Kind.MAC) && isKeyFor(a.name, key))
            {
                names.add(a.name);
            }
        }
        return names;
    }

    /** The minimum key size in bits (0 when unknown). */
    public static int getMinKeySize(String alg)
    {
        Alg a = get(alg);
        return a == null ? 0 : a.keySize;
    }

    /** The exact key size in bits of a symmetric algorithm; for others the minimum (0 when unknown). */
    public static int getExactKeySize(String alg)
    {
        return getMinKeySize(alg);
    }

    /** The JWK key type of a key: "RSA", "EC", "oct", or null. */
    public static String getKeyType(Key key)
    {
        if (key instanceof RSAKey)
        {
            return "RSA";
        }
        if (key instanceof ECKey)
        {
            return "EC";
        }
        if (key instanceof SecretKey)
        {
            return "oct";
        }
        if (key != null && "RSA".equalsIgnoreCase(key.getAlgorithm()))
        {
            return "RSA";
        }
        if (key != null && "EC".equalsIgnoreCase(key.getAlgorithm()))
        {
            return "EC";
        }
        return null;
    }

    /** True if the key has the type and size the algorithm needs. */
    public static boolean isKeyFor(String alg, Key key)
    {
        Alg a = get(alg);
        if (a == null || key == null)
        {
            return false;
        }
        switch (a.keyKind)
        {
            case RSA:
                return key instanceof RSAKey;
            case EC:
                if (!(key instanceof ECKey))
                {
                    return false;
                }
                int bits = getCurveBits(((ECKey) key).getParams());
                return a.kind == Kind.KEY_AGREEMENT ? (bits == 256 || bits == 384 || bits == 521) : bits == a.keySize;
            default:
                if (!(key instanceof SecretKey))
                {
                    return false;
                }
                byte[] encoded = key.getEncoded();
                if (encoded == null || a.kind == Kind.DIRECT)
                {
                    return true;
                }
                return a.kind == Kind.MAC ? encoded.length > 0 : encoded.length * 8 == a.keySize;
        }
    }

    private static int getCurveBits(ECParameterSpec params)
    {
        return params == null ? 0 : params.getCurve().getField().getFieldSize();
    }

    /*************************************************************************************************************/
    /* Signatures */

    /** Signs (or MACs) the input. */
    public static byte[] sign(String alg, Key key, byte[] input) throws JWAInvalidKeyException
    {
        Alg a = require(alg);
        if (!isKeyFor(alg, key))
        {
            throw new JWAInvalidKeyException("Key not suitable for algorithm '" + alg + "'");
        }
        try
        {
            if (a.kind == Kind.MAC)
            {
                return hmac(a.hash, key.getEncoded(), input);
            }
            if (a.kind != Kind.SIGNATURE || !(key instanceof PrivateKey))
            {
                throw new JWAInvalidKeyException("Algorithm '" + alg + "' needs a private signing key");
            }
            Signature signature = newSignature(a);
            signature.initSign((PrivateKey) key);
            signature.update(input);
            return signature.sign();
        }
        catch (GeneralSecurityException e)
        {
            throw new JWAInvalidKeyException("Error signing with '" + alg + "'", e);
        }
    }

    /** Verifies a signature (or MAC) of the input. */
    public static boolean verify(String alg, Key key, byte[] input, byte[] sig) throws JWAInvalidKeyException
    {
        Alg a = require(alg);
        if (!isKeyFor(alg, key))
        {
            throw new JWAInvalidKeyException("Key not suitable for algorithm '" + alg + "'");
        }
        try
        {
            if (a.kind == Kind.MAC)
            {
                return MessageDigest.isEqual(hmac(a.hash, key.getEncoded(), input), sig);
            }
            if (a.kind != Kind.SIGNATURE || !(key instanceof PublicKey))
            {
                throw new JWAInvalidKeyException("Algorithm '" + alg + "' needs a public verification key");
            }
            Signature signature = newSignature(a);
            signature.initVerify((PublicKey) key);
            signature.update(input);
            return signature.verify(sig);
        }
        catch (java.security.SignatureException e)
        {
            return false;
        }
        catch (GeneralSecurityException e)
        {
            throw new JWAInvalidKeyException("Error verifying with '" + alg + "'", e);
        }
    }

    private static Signature newSignature(Alg a) throws GeneralSecurityException
    {
        String digest = a.hash.replace("-", "");
        if (a.name.startsWith("RS"))
        {
            return Signature.getInstance(digest + "withRSA");
        }
        if (a.name.startsWith("ES"))
        {
            return Signature.getInstance(digest + "withECDSAinP1363Format");
        }
        Signature signature = Signature.getInstance("RSASSA-PSS");
        int saltLength = Integer.parseInt(a.name.substring(2)) / 8;
        signature.setParameter(new PSSParameterSpec(a.hash, "MGF1", new MGF1ParameterSpec(a.hash), saltLength, 1));
        return signature;
    }

    private static byte[] hmac(String hash, byte[] key, byte[] input) throws GeneralSecurityException
    {
        String name = "Hmac" + hash.replace("-", "");
        Mac mac = Mac.getInstance(name);
        mac.init(new SecretKeySpec(key, name));
        return mac.doFinal(input);
    }

    /** Digest of the input with a JDK digest name such as "SHA-256". */
    public static byte[] digest(String hash, byte[] input)
    {
        try
        {
            return MessageDigest.getInstance(hash).digest(input);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Digest not available: " + hash, e);
        }
    }

    /** The hash of a signature or MAC algorithm (e.g. "SHA-256" for RS256), or null. */
    public static String getHashAlgorithm(String alg)
    {
        Alg a = get(alg);
        return a == null ? null : a.hash;
    }

    /*************************************************************************************************************/
    /* Content encryption */

    /** The content encryption key length in bytes of an "enc" algorithm. */
    public static int getContentKeyLength(String enc) throws JWAInvalidKeyException
    {
        Alg a = require(enc);
        if (a.kind != Kind.CONTENT)
        {
            throw new JWAInvalidKeyException("Not a content encryption algorithm: '" + enc + "'");
        }
        return a.keySize / 8;
    }

    /** The initialization vector length in bytes of an "enc" algorithm. */
    public static int getIvLength(String enc)
    {
        return enc != null && enc.contains("CBC") ? 16 : 12;
    }

    /**
     * Encrypts the plaintext.
     *
     * @return {ciphertext, authentication tag}
     */
    public static byte[][] encryptContent(String enc, byte[] cek, byte[] iv, byte[] aad, byte[] plaintext) throws JWAInvalidKeyException
    {
        Alg a = require(enc);
        if (a.kind != Kind.CONTENT || cek == null || cek.length * 8 != a.keySize)
        {
            throw new JWAInvalidKeyException("Content key not suitable for '" + enc + "'");
        }
        try
        {
            if (enc.contains("CBC"))
            {
                int half = cek.length / 2;
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, half, half, "AES"), new IvParameterSpec(iv));
                byte[] ciphertext = cipher.doFinal(plaintext);
                return new byte[][] { ciphertext, cbcTag(a.hash, Arrays.copyOf(cek, half), aad, iv, ciphertext) };
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
            byte[] out = cipher.doFinal(plaintext);
            return new byte[][] { Arrays.copyOf(out, out.length - 16), Arrays.copyOfRange(out, out.length - 16, out.length) };
        }
        catch (GeneralSecurityException e)
        {
            throw new JWAInvalidKeyException("Error encrypting with '" + enc + "'", e);
        }
    }

    /** Decrypts and authenticates the ciphertext. */
    public static byte[] decryptContent(String enc, byte[] cek, byte[] iv, byte[] aad, byte[] ciphertext, byte[] tag) throws JWDecryptionException
    {
        Alg a = get(enc);
        if (a == null || a.kind != Kind.CONTENT)
        {
            throw new JWDecryptionException("Unsupported content encryption algorithm '" + enc + "'");
        }
        if (cek == null || cek.length * 8 != a.keySize)
        {
            throw new JWDecryptionException("Content key not suitable for '" + enc + "'");
        }
        try
        {
            if (enc.contains("CBC"))
            {
                int half = cek.length / 2;
                if (!MessageDigest.isEqual(cbcTag(a.hash, Arrays.copyOf(cek, half), aad, iv, ciphertext), tag))
                {
                    throw new JWDecryptionException("Authentication tag mismatch");
                }
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, half, half, "AES"), new IvParameterSpec(iv));
                return cipher.doFinal(ciphertext);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
            return cipher.doFinal(concat(ciphertext, tag));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new JWDecryptionException("Error decrypting with '" + enc + "'", e);
        }
    }

    private static byte[] cbcTag(String hash, byte[] macKey, byte[] aad, byte[] iv, byte[] ciphertext) throws GeneralSecurityException
    {
        byte[] al = ByteBuffer.allocate(8).putLong((long) aad.length * 8).array();
        byte[] mac = hmac(hash, macKey, concat(aad, iv, ciphertext, al));
        return Arrays.copyOf(mac, macKey.length);
    }

    /*************************************************************************************************************/
    /* Key management */

    /** Encrypts a content key with RSA (RSA1_5, RSA-OAEP, RSA-OAEP-256) or AES key wrap (A*KW). */
    public static byte[] wrapKey(String alg, Key key, byte[] cek) throws JWAInvalidKeyException
    {
        Alg a = require(alg);
        if (!isKeyFor(alg, key))
        {
            throw new JWAInvalidKeyException("Key not suitable for algorithm '" + alg + "'");
        }
        try
        {
            if (a.keyKind == KeyKind.RSA)
            {
                Cipher cipher = newRsaCipher(a, Cipher.ENCRYPT_MODE, key);
                return cipher.doFinal(cek);
            }
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(key.getEncoded(), "AES"));
            return cipher.wrap(new SecretKeySpec(cek, "AES"));
        }
        catch (GeneralSecurityException e)
        {
            throw new JWAInvalidKeyException("Error wrapping key with '" + alg + "'", e);
        }
    }

    /** Decrypts a content key encrypted with {@link #wrapKey}. */
    public static byte[] unwrapKey(String alg, Key key, byte[] encryptedKey) throws JWDecryptionException
    {
        Alg a = get(alg);
        if (a == null || !isKeyFor(alg, key))
        {
            throw new JWDecryptionException("Key not suitable for algorithm '" + alg + "'");
        }
        try
        {
            if (a.keyKind == KeyKind.RSA)
            {
                Cipher cipher = newRsaCipher(a, Cipher.DECRYPT_MODE, key);
                return cipher.doFinal(encryptedKey);
            }
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(key.getEncoded(), "AES"));
            return cipher.unwrap(encryptedKey, "AES", Cipher.SECRET_KEY).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new JWDecryptionException("Error unwrapping key with '" + alg + "'", e);
        }
    }

    private static Cipher newRsaCipher(Alg a, int mode, Key key) throws GeneralSecurityException
    {
        if (a.hash == null)
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
            return cipher;
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        MGF1ParameterSpec mgf = "SHA-1".equals(a.hash) ? MGF1ParameterSpec.SHA1 : MGF1ParameterSpec.SHA256;
        cipher.init(mode, key, new OAEPParameterSpec(a.hash, "MGF1", mgf, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    /**
     * AES GCM key wrap (A*GCMKW).
     *
     * @return {encrypted key, authentication tag}
     */
    public static byte[][] gcmWrapKey(String alg, Key key, byte[] iv, byte[] cek) throws JWAInvalidKeyException
    {
        if (!isKeyFor(alg, key) || !alg.endsWith("GCMKW"))
        {
            throw new JWAInvalidKeyException("Key not suitable for algorithm '" + alg + "'");
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), new GCMParameterSpec(128, iv));
            byte[] out = cipher.doFinal(cek);
            return new byte[][] { Arrays.copyOf(out, out.length - 16), Arrays.copyOfRange(out, out.length - 16, out.length) };
        }
        catch (GeneralSecurityException e)
        {
            throw new JWAInvalidKeyException("Error wrapping key with '" + alg + "'", e);
        }
    }

    public static byte[] gcmUnwrapKey(String alg, Key key, byte[] iv, byte[] encryptedKey, byte[] tag) throws JWDecryptionException
    {
        if (!isKeyFor(alg, key) || iv == null || tag == null)
        {
            throw new JWDecryptionException("Key or parameters not suitable for algorithm '" + alg + "'");
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(concat(encryptedKey, tag));
        }
        catch (GeneralSecurityException e)
        {
            throw new JWDecryptionException("Error unwrapping key with '" + alg + "'", e);
        }
    }

    /** A fresh EC key pair on the same curve as the key. */
    public static KeyPair generateEphemeralKeyPair(ECKey key) throws JWAInvalidKeyException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(key.getParams());
            return generator.generateKeyPair();
        }
        catch (GeneralSecurityException e)
        {
            throw new JWAInvalidKeyException("Error generating ephemeral key", e);
        }
    }

    /**
     * ECDH-ES: the key agreement output run through the Concat KDF (RFC 7518 section 4.6.2).
     *
     * @param algId  The "enc" value for direct ECDH-ES, otherwise the "alg" value.
     * @param keyBits The length of the derived key in bits.
     */
    public static byte[] deriveAgreementKey(PrivateKey privateKey, PublicKey publicKey, String algId, int keyBits, byte[] apu, byte[] apv) throws JWAInvalidKeyException
    {
        try
        {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            byte[] z = agreement.generateSecret();
            byte[] algBytes = algId.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            byte[] otherInfo = concat(lengthPrefixed(algBytes), lengthPrefixed(apu), lengthPrefixed(apv), ByteBuffer.allocate(4).putInt(keyBits).array());
            int keyBytes = keyBits / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int counter = 1; out.size() < keyBytes; counter++)
            {
                sha.update(ByteBuffer.allocate(4).putInt(counter).array());
                sha.update(z);
                sha.update(otherInfo);
                out.write(sha.digest());
            }
            Arrays.fill(z, (byte) 0);
            return Arrays.copyOf(out.toByteArray(), keyBytes);
        }
        catch (GeneralSecurityException | java.io.IOException e)
        {
            throw new JWAInvalidKeyException("Error deriving key with ECDH-ES", e);
        }
    }

    private static byte[] lengthPrefixed(byte[] data)
    {
        byte[] d = data == null ? new byte[0] : data;
        return concat(ByteBuffer.allocate(4).putInt(d.length).array(), d);
    }

    /** The AES key wrap algorithm of an ECDH-ES+A*KW algorithm, or null for direct ECDH-ES. */
    public static String getAgreementWrapAlgorithm(String alg)
    {
        int plus = alg == null ? -1 : alg.indexOf('+');
        return plus < 0 ? null : alg.substring(plus + 1);
    }

    /** Concatenates byte arrays. */
    public static byte[] concat(byte[]... parts)
    {
        int length = 0;
        for (byte[] part : parts)
        {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts)
        {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }

    /** Unsigned big-endian bytes of an integer, left-padded to the length (0: minimal). */
    public static byte[] toUnsigned(BigInteger value, int length)
    {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0)
        {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        if (length > bytes.length)
        {
            byte[] padded = new byte[length];
            System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
            return padded;
        }
        return bytes;
    }
}
