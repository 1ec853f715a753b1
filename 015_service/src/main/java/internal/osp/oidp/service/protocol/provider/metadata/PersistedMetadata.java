package internal.osp.oidp.service.protocol.provider.metadata;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The {@link PersistedMetadata} class contains a blob representing metadata
 * and the MD5 digest of the metadata it replaced.
 */

public class PersistedMetadata
{
    /**
     * Written as the first byte of the serialized form; readers reject any larger version.
     */
    private static final int CURRENT_VERSION = 1;
    private final        byte[] m_metadata;
    private final        byte[] m_replacedDigest;

    /**
     * Constructor.
     *
     * @param metadata The metadata.
     * @param replacedMetadata The metadata that is replaced by this object.
     *
     * @throws CoreInitializationException Thrown if the metadata fingerprint
     * can not be calculated.
     */

    public PersistedMetadata(final byte[] metadata, final byte[] replacedMetadata)
    throws CoreInitializationException
    {
        m_metadata = metadata;
        try {
            // Only the MD5 digest of the replaced metadata is kept, enough for replaced() to
            // recognize it without storing the whole blob.
            m_replacedDigest = HashDigests.digest(replacedMetadata, HashAlgorithm.MD5);
        } catch (final NoSuchAlgorithmException e) {
            throw new CoreInitializationException("Error calculating digest of replaced metadata", e);
        }
    }

    /**
     * De-serializing constructor.
     * 
     * @param serializedForm Serialized form, as obtainable from
     * {@link #getSerializedForm}.
     * 
     * @throws CoreInitializationException If the serialized form has an
     * unsupported version.
     */

    public PersistedMetadata(final byte[] serializedForm)
    throws CoreInitializationException
    {
        try (
            final MemoryInputStream   mis = new MemoryInputStream(serializedForm);
            final BinaryInputStream   bis = new BinaryInputStream(mis);
        ) {
            // Reject serialized forms written with a newer version.

            final byte ver = bis.readByte();
            // Older or equal versions are accepted; all are then read with the current layout.
            if (ver > CURRENT_VERSION) {
                throw new CoreInitializationException("Unsupported version of serialized metadata: " + ver);
            }
            m_metadata = bis.readOctetString();
            m_replacedDigest = bis.readOctetString();
        } catch (final IOException e) {
            // The cause is not attached, so the underlying IOException is not available to
            // callers.
            throw new IllegalStateException("Unexpected error de-serializing metadata from storage");
        }
    }

    /**
     * Returns the metadata.
     *
     * @return The metadata.
     */

    public byte[] getMetadata()
    {
        return m_metadata;
    }

    /**
     * Returns the MD5 digest of the replaced metadata.
     *
     * @return The digest of the replaced metadata.
     */

    protected byte[] getReplacedDigest()
    {
        return m_replacedDigest;
    }

    /**
     * Returns a serialized form containing the parameters of this object.
     * The serialized form is not intended to be in any standard format.
     *
     * @return A serialized form containing the parameters of this object.
     *
     * @throws IllegalStateException Thrown if there is an error writing the
     * metadata; this error is not expected to be recoverable.
     */

    public byte[] getSerializedForm()
    throws IllegalStateException
    {
        try (
            final MemoryOutputStream os = new MemoryOutputStream(getMetadata().length + getReplacedDigest().length + 16);
        ) {
            try (final BinaryOutputStream bos = new BinaryOutputStream(os)) {

                // The version is written first, followed by the metadata and the digest.

                bos.writeByte(CURRENT_VERSION);
                // Field order must match the deserializing constructor: version byte, metadata,
                // then replaced digest.
                bos.writeOctetString(getMetadata());
                bos.writeOctetString(getReplacedDigest());
            }
            
            // Read only after the inner stream is closed, so all buffered bytes have reached the
            // memory stream.
            return os.toByteArray();
        } catch (final IOException e) {
            throw new IllegalStateException("Unexpected error serializing metadata for storage");
        }
    }

    /**
     * Checks whether the given metadata is the metadata that was replaced
     * by this object.
     *
     * @param replacementMetadata The metadata to check.
     *
     * @return True if the digest of the given metadata matches the digest
     * of the replaced metadata; false otherwise.
     */

    public boolean replaced(final byte[] replacementMetadata)
    {
        try {
            // Compares digests, not content: true when the given bytes hash to the same MD5 as the
            // metadata this object replaced.
            return Arrays.equals(HashDigests.digest(replacementMetadata, HashAlgorithm.MD5), getReplacedDigest());
        } catch (final NoSuchAlgorithmException e) {
            // This should never happen because MD5 is a mandatory algorithm.

            throw new IllegalStateException("Unexpected error calculating digest of metadata", e);
        }
    }
}
