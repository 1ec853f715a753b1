package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.osp.framework.OSPKeys;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Symmetric cryptography with a tenant's secret keys, which are found in its
 * key library by algorithm and key reference (index): AES-GCM encryption and
 * HMAC signatures. Encrypted data carries the key reference it was made
 * with.
 */
public class CryptoProvider {
    /**
     * Computes a MAC over data added piece by piece.
     */
    public static final class Signer implements AutoCloseable {
        private final Mac m_mac;

        private Signer(Mac mac) {
            m_mac = mac;
        }

        public void addData(byte[] data) {
            if (data != null) {
                m_mac.update(data);
            }
        }

        public void addData(byte data) {
            m_mac.update(data);
        }

        /**
         * Returns the MAC of the data added.
         *
         * @return MAC
         */
        public byte[] sign() {
            return m_mac.doFinal();
        }

        @Override
        public void close() {
            // Resetting discards any data added but not yet signed, so the Mac does not carry it
            // into later use.
            m_mac.reset();
        }
    }

    /**
     * Checks a MAC over data added piece by piece.
     */
    public static final class Validator implements AutoCloseable {
        private final Signer m_signer;
        private final byte[] m_signature;

        private Validator(Signer signer, byte[] signature) {
            m_signer = signer;
            // A null signature becomes an empty array. It never equals an HMAC, so validate
            // returns false.
            m_signature = signature == null ? new byte[0] : signature.clone();
        }

        public void addData(byte[] data) {
            m_signer.addData(data);
        }

        public void addData(byte data) {
            m_signer.addData(data);
        }

        /**
         * Returns whether the MAC of the data added matches the signature.
         *
         * @return <code>true</code> if it matches
         */
        public boolean validate() {
            // MessageDigest.isEqual compares in time that does not depend on where the bytes first
            // differ. sign() finishes and resets the Mac, so the added data is used up after one
            // validation.
            return MessageDigest.isEqual(m_signer.sign(), m_signature);
        }

        @Override
        public void close() {
            m_signer.close();
        }
    }

    private static final String ENC_ALG = "AES";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String m_tenantId;
    private final KeyLibrary m_keys;

    /**
     * Constructor.
     *
     * @param tenantId tenant identifier (qualifies key aliases)
     * @param keys     tenant's key library
     */
    public CryptoProvider(String tenantId, KeyLibrary keys) {
        m_tenantId = tenantId;
        m_keys = keys;
    }

    /**
     * Returns a secret key: the tenant's own for the algorithm and
     * reference, or else the shared one.
     */
    private SecretKey getKey(Object algorithm, int keyRefId) throws NoSuchKeyException {
        // The tenant-qualified alias is tried first. The shared alias is used only when the tenant
        // has no key of its own.
        Key key = m_keys.getKey(OSPKeys.constructKeyAlias(algorithm, m_tenantId, keyRefId));
        if (key == null) {
            key = m_keys.getKey(OSPKeys.constructKeyAlias(algorithm, keyRefId));
        }
        // This rejects both a missing key (null) and a key that is not secret.
        if (!(key instanceof SecretKey)) {
            throw new NoSuchKeyException(keyRefId, String.valueOf(algorithm));
        }
        return (SecretKey) key;
    }

    private static String jcaName(HmacAlgorithm algorithm) {
        // For example, HMAC_SHA_256 becomes the JCA name HmacSHA256. A constant that does not
        // follow this pattern gives a name that Mac.getInstance rejects.
        return algorithm.name().replace("HMAC_SHA_", "HmacSHA");
    }

    private Mac newMac(int keyRefId, HmacAlgorithm algorithm)
            throws NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(jcaName(algorithm));
        mac.init(getKey(algorithm, keyRefId));
        return mac;
    }

    public Signer newSigner(int keyRefId, HmacAlgorithm algorithm)
            throws NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException {
        return new Signer(newMac(keyRefId, algorithm));
    }

    public Validator newValidator(byte[] signature, int keyRefId, HmacAlgorithm algorithm)
            throws NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException {
        return new Validator(new Signer(newMac(keyRefId, algorithm)), signature);
    }

    /**
     * Returns the MAC of data.
     *
     * @param data      data
     * @param keyRefId  MAC key reference
     * @param algorithm MAC algorithm
     * @return MAC
     * @throws NoSuchKeyException       if there is no such key
     * @throws InvalidKeyException      if the key is not usable
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public byte[] sign(byte[] data, int keyRefId, HmacAlgorithm algorithm)
            throws NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException {
        return newMac(keyRefId, algorithm).doFinal(data);
    }

    /**
     * Checks the MAC of data.
     *
     * @param data      data
     * @param signature MAC to check
     * @param keyRefId  MAC key reference
     * @param algorithm MAC algorithm
     * @return <code>true</code> (a mismatch throws)
     * @throws NoSuchKeyException       if there is no such key
     * @throws InvalidKeyException      if the key is not usable or the MAC
     *                                  does not match
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public boolean validateSignature(byte[] data, byte[] signature, int keyRefId, HmacAlgorithm algorithm)
            throws NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException {
        // A mismatch is reported by throwing, not by returning false.
        if (!MessageDigest.isEqual(sign(data, keyRefId, algorithm), signature)) {
            throw new InvalidKeyException("The signature does not match the data.");
        }
        return true;
    }

    /**
     * Encrypts data with an AES key: key reference, IV, then cipher text.
     *
     * @param data     data
     * @param keyRefId key reference
     * @return encrypted data
     * @throws CryptoException    if encryption fails
     * @throws NoSuchKeyException if there is no such key
     */
    public byte[] encrypt(byte[] data, int keyRefId) throws CryptoException, NoSuchKeyException {
        SecretKey key = getKey(ENC_ALG, keyRefId);
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call uses a fresh random 12-byte IV, because GCM must never reuse an IV with
            // the same key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            // The layout is a 4-byte big-endian key reference, the IV, then cipher text followed
            // by a 16-byte tag. For example, 10 bytes of data gives 4 + 12 + 26 = 42 bytes.
            return ByteBuffer.allocate(4 + IV_LENGTH + encrypted.length).putInt(keyRefId).put(iv).put(encrypted)
                    .array();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Encryption failed", e);
        }
    }

    /**
     * Decrypts data made by {@link #encrypt(byte[], int)}.
     *
     * @param data     encrypted data
     * @param keyRefId expected key reference
     * @return data
     * @throws CryptoException    if the data is not valid
     * @throws NoSuchKeyException if there is no such key
     */
    public byte[] decrypt(byte[] data, int keyRefId) throws CryptoException, NoSuchKeyException {
        // This is only the fixed header. A cipher text too short to hold the tag fails in doFinal.
        if (data == null || data.length < 4 + IV_LENGTH) {
            throw new CryptoException("Encrypted data too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int embeddedRef = buffer.getInt();
        // The embedded reference is checked before any key lookup, so data is never decrypted with
        // a key other than the one requested.
        if (embeddedRef != keyRefId) {
            throw new CryptoException("Data encrypted with key " + embeddedRef + ", not " + keyRefId);
        }
        SecretKey key = getKey(ENC_ALG, keyRefId);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The IV is read in place from bytes 4 to 15 of the input.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 4, IV_LENGTH));
            return cipher.doFinal(data, 4 + IV_LENGTH, data.length - 4 - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Decryption failed", e);
        }
    }

    public byte[] encryptAndSign(byte[] data, int encKeyRefId, int macKeyRefId)
            throws NoSuchKeyException, InvalidKeyException, CryptoException, NoSuchAlgorithmException {
        return encryptAndSign(data, encKeyRefId, macKeyRefId, HmacAlgorithm.HMAC_SHA_256);
    }

    /**
     * Encrypts data and signs the result: MAC key reference, MAC algorithm,
     * encrypted data, then the MAC of all that precedes it.
     *
     * @param data        data
     * @param encKeyRefId encryption key reference
     * @param macKeyRefId MAC key reference
     * @param algorithm   MAC algorithm
     * @return protected data
     * @throws NoSuchKeyException       if there is no such key
     * @throws InvalidKeyException      if a key is not usable
     * @throws CryptoException          if encryption fails
     * @throws NoSuchAlgorithmException if the MAC algorithm is not available
     */
    public byte[] encryptAndSign(byte[] data, int encKeyRefId, int macKeyRefId, HmacAlgorithm algorithm)
            throws NoSuchKeyException, InvalidKeyException, CryptoException, NoSuchAlgorithmException {
        byte[] encrypted = encrypt(data, encKeyRefId);
        // The algorithm is stored as its enum ordinal, so reordering the HmacAlgorithm constants
        // makes existing data unreadable. For example, 42 encrypted bytes give a 47-byte body,
        // plus a 32-byte HMAC-SHA-256, for 79 bytes in total.
        byte[] body = ByteBuffer.allocate(5 + encrypted.length).putInt(macKeyRefId).put((byte) algorithm.ordinal())
                .put(encrypted).array();
        byte[] signature = newMac(macKeyRefId, algorithm).doFinal(body);
        return ByteBuffer.allocate(body.length + signature.length).put(body).put(signature).array();
    }

    /**
     * Checks and decrypts data made by
     * {@link #encryptAndSign(byte[], int, int, HmacAlgorithm)}.
     *
     * @param data protected data
     * @return data
     * @throws NoSuchKeyException       if there is no such key
     * @throws InvalidKeyException      if a key is not usable
     * @throws CryptoException          if the data is not valid
     * @throws NoSuchAlgorithmException if the MAC algorithm is not available
     */
    public byte[] verifyAndDecrypt(byte[] data)
            throws NoSuchKeyException, InvalidKeyException, CryptoException, NoSuchAlgorithmException {
        // Six bytes are only enough to read the header. The full length check needs the MAC
        // length, which is known only once the algorithm is known.
        if (data == null || data.length < 6) {
            throw new CryptoException("Protected data too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int macKeyRefId = buffer.getInt();
        // The mask reads the byte as unsigned, in the range 0 to 255.
        int algorithmIndex = buffer.get() & 0xff;
        HmacAlgorithm[] algorithms = HmacAlgorithm.values();
        if (algorithmIndex >= algorithms.length) {
            throw new CryptoException("Unknown MAC algorithm");
        }
        Mac mac = newMac(macKeyRefId, algorithms[algorithmIndex]);
        int bodyLength = data.length - mac.getMacLength();
        // The body must hold the 5-byte MAC header plus the 16-byte encryption header.
        if (bodyLength < 5 + 4 + IV_LENGTH) {
            throw new CryptoException("Protected data too short");
        }
        // The MAC covers the MAC key reference and the algorithm byte too, so changing either one
        // fails this check.
        byte[] expected = mac.doFinal(Arrays.copyOf(data, bodyLength));
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, bodyLength, data.length))) {
            throw new CryptoException("Signature validation failed");
        }
        byte[] encrypted = Arrays.copyOfRange(data, 5, bodyLength);
        // The encryption key reference comes from the authenticated data itself, so the reference
        // check in decrypt always matches here.
        return decrypt(encrypted, ByteBuffer.wrap(encrypted).getInt());
    }
}
