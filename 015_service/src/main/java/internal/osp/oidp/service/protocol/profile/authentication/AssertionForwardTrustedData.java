package internal.osp.oidp.service.protocol.profile.authentication;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * Handles trusted data attached when sending an external authentication assertion forward to a service provider for
 * correlation with its service request.
 */
public class AssertionForwardTrustedData {

    /**
     * A byte array containing the value.
     */
    public static final byte[] BINARY_FALSE = {(byte) 0};

    /**
     * A byte array containing the value.
     */
    public static final byte[] BINARY_TRUE = {(byte) 1};

    /**
     * The HMAC key reference id.
     */
    private final int m_hmacKeyRefId;

    /**
     * The binding id. This could correspond to things like session id, request id, etc.
     */
    private final String m_binding;

    /**
     * The timestamp of when this trusted data was created (in ms)
     */
    private final long m_timestamp;

    /**
     * Is this wrapper signed? This merely NIDP information and does not dictate how
     * the trusted data was signed.
     */
    private final boolean m_wrapperSigned;

    /**
     * The nonce bytes.
     */
    private final byte[] m_nonce;

    /**
     * The signature bytes created by HMAC key.
     */
    private final byte[] m_signature;

    /**
     * Creates new trusted data and signs it.
     *
     * @param authnService           the authentication service.
     * @param hmacKeyRefId           the HMAC key reference id.
     * @param binding                the session binding.
     * @param redirectionBytes       the redirection url bytes.
     * @param additionalAttrBytes    the additional attribute bytes.
     * @param isWrapperSigned        Is this wrapper signed?
     * @throws NoSuchKeyException         thrown on missing key.
     * @throws InvalidKeyException        thrown on invalid key.
     * @throws NoSuchAlgorithmException   thrown on missing algorithm.
     */
    public AssertionForwardTrustedData(NIDPAuthenticationService authnService, int hmacKeyRefId, String binding, byte[] redirectionBytes, byte[] additionalAttrBytes, boolean isWrapperSigned)
            throws NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException {
        m_hmacKeyRefId = hmacKeyRefId;
        // The binding is signed together with the timestamp; see getBindingAndTimestampBytes().
        m_binding = StringUtil.notEmpty(binding);
        // The creation time is signed, so it cannot be altered without breaking validation.
        m_timestamp = System.currentTimeMillis();
        m_wrapperSigned = isWrapperSigned;

        // Create the random nonce
        m_nonce = new byte[4];
        // A 4-byte random nonce is part of the signed data, so two objects made with the same
        // inputs in the same millisecond still get different signatures.
        ByteUtil.putIntToFourBytes(m_nonce, RandomUtil.generateRandomInt());

        // Create the HMAC signature
        try (
                CryptoProvider.Signer cSigner = authnService.getTenant().getCryptoProvider().newSigner(getHmacKeyRefId(), HmacAlgorithm.HMAC_SHA_256);
        ) {
            // The order of data fed to the signer must match the validator exactly, or every
            // signature check fails.
            cSigner.addData(redirectionBytes);
            // Empty or null additional attributes add nothing to the signed data, so null and an
            // empty array produce the same signature.
            if (!ArrayUtil.isEmpty(additionalAttrBytes)) {
                cSigner.addData(additionalAttrBytes);
            }
            // The wrapper flag is signed as one byte, 0 or 1, so changing it after signing makes
            // validation fail.
            cSigner.addData((m_wrapperSigned?BINARY_TRUE:BINARY_FALSE));
            cSigner.addData(getBindingAndTimestampBytes());
            cSigner.addData(m_nonce);
            m_signature = cSigner.sign();
        }
    }

    /**
     * Parses encoded trusted data and validates its signature.
     *
     * @param authnService        the authentication service.
     * @param base64EncodedData   the Urlsafe base64 encoded data.
     * @param redirectionBytes    the redirection bytes.
     * @param additionalAttrBytes the additional attributes bytes.
     *
     * @throws IOException                      thrown on I/O related errors.
     * @throws IllegalArgumentException         thrown on invalid data.
     * @throws NoSuchKeyException               thrown on missing key.
     * @throws InvalidKeyException              thrown on invalid key.
     * @throws NoSuchAlgorithmException         thrown on missing algorithm.
     * @throws java.security.SignatureException thrown on invalid signature.
     */
    public AssertionForwardTrustedData(NIDPAuthenticationService authnService, String base64EncodedData, byte[] redirectionBytes, byte[] additionalAttrBytes)
            throws IOException, IllegalArgumentException, NoSuchKeyException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        try (
                MemoryInputStream memIn = new MemoryInputStream(Base64Url.decode(base64EncodedData));
                BinaryInputStream binIn = new BinaryInputStream(memIn)
        ) {
            // Read order must mirror the write order in toString(): key id, timestamp, binding,
            // wrapper flag, 4 nonce bytes, then the signature.
            m_hmacKeyRefId = binIn.read();
            m_timestamp = binIn.readLong();
            m_binding = binIn.readString();
            m_wrapperSigned = binIn.readBoolean();
            m_nonce = new byte[4];

            // Read the bytes
            if (binIn.read(m_nonce) != m_nonce.length) {
                throw new IOException("Insufficient nonce bytes");
            }
            m_signature = binIn.readOctetString();
        }

        // Validate the signature
        try (
                CryptoProvider.Validator cValidator = authnService.getTenant().getCryptoProvider().newValidator(m_signature, m_hmacKeyRefId, HmacAlgorithm.HMAC_SHA_256);
        ) {
            // Data is fed in the same order as in the signing constructor; any change to one side
            // must be made to the other.
            cValidator.addData(redirectionBytes);
            // Null and empty additional attributes are treated alike here, matching the signing
            // constructor.
            if (!ArrayUtil.isEmpty(additionalAttrBytes)) {
                cValidator.addData(additionalAttrBytes);
            }
            cValidator.addData((m_wrapperSigned?BINARY_TRUE:BINARY_FALSE));
            cValidator.addData(getBindingAndTimestampBytes());
            cValidator.addData(m_nonce);
            // Parsing alone is not enough: the object is only usable once the signature matches
            // the caller-supplied redirection and attribute bytes.
            if (!cValidator.validate()) {
                throw new SignatureException("Trusted data invalid");
            }
        }
    }

    /**
     * @return the timestamp and the length-prefixed binding id as bytes for the HMAC signature.
     */
    private byte[] getBindingAndTimestampBytes() {
        // Prefixing the binding length keeps the fields unambiguous, so a binding cannot absorb
        // bytes from a neighbouring field. For example, timestamp 1000 and binding "ab" give 8
        // timestamp bytes, then 00 00 00 02, then 'a' 'b', for 14 bytes in total.
        byte[] bindingBytes = m_binding == null ? new byte[0] : m_binding.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(Long.BYTES + Integer.BYTES + bindingBytes.length)
                .putLong(m_timestamp)
                .putInt(bindingBytes.length)
                .put(bindingBytes)
                .array();
    }

    /**
     * @return the HMAC key reference id.
     */
    public int getHmacKeyRefId() {
        return m_hmacKeyRefId;
    }

    /**
     * @return the session binding id.
     */
    public String getBinding() {
        return m_binding;
    }

    /**
     * @return the timestamp in ms. This corresponds to the time this object was created.
     */
    public long getTimestamp() {
        return m_timestamp;
    }

    /**
     * @return true if the wrapper was signed.
     */
    public boolean isWrapperSigned() {
        return m_wrapperSigned;
    }

    /**
     * @return the nonce bytes.
     */
    protected byte[] getNonce() {
        return m_nonce;
    }

    /**
     * @return the string representation of this object.
     */
    @Override
    public final String toString() {
        try (
                MemoryOutputStream memOut = new MemoryOutputStream()
        ) {
            try (
                    BinaryOutputStream binOut = new BinaryOutputStream(memOut)
            ) {
                // The key id is written as a single byte, so only ids 0 to 255 survive a round
                // trip through the parsing constructor.
                binOut.writeByte(m_hmacKeyRefId);
                binOut.writeLong(getTimestamp());
                binOut.writeString(getBinding());
                binOut.writeBoolean(isWrapperSigned());
                binOut.write(getNonce());
                binOut.writeOctetString(m_signature);
            } catch (IOException iox) {
                // Writes go to an in-memory stream, so an I/O failure here is not expected during
                // normal use.
                throw new IllegalStateException("Unexpected exception serializing trusted data", iox);
            }
            // This encoded string is the form the parsing constructor expects as its
            // base64EncodedData argument.
            return Base64Url.encode(memOut.toByteArray());
        }
    }
}
