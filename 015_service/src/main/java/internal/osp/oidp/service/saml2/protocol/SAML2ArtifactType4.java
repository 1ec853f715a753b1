package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.io.IOException;

/**
 * SAML 2.0 type 4 artifact.
 */
public class SAML2ArtifactType4
            extends SAML2Artifact
{
    /**
     * Instantiate from the provided stream data.
     *
     * @param endpointIndex
     *            the endpoint index
     * @param stream
     *            the source stream
     * @return the new instance
     * @throws IOException
     *             if an IO error occurs
     * @throws IllegalArgumentException
     *             if artifact data is illegal
     */
    static SAML2ArtifactType4 fromStream(int endpointIndex, BinaryInputStream stream)
                throws IOException, IllegalArgumentException
    {
        final byte[] sourceId = new byte[SOURCE_LENGTH];
        final byte[] messageHandle = new byte[MESSAGE_HANDLE_LENGTH];
        // Each read fills the 20-byte arrays from the stream; the constructor then enforces the
        // fixed lengths.
        stream.read(sourceId);
        stream.read(messageHandle);
        return new SAML2ArtifactType4(endpointIndex, sourceId, messageHandle);
    }

    /**
     * Create a new artifact.
     *
     * @param endpointIndex
     *            the artifact endpoint index
     * @param time
     *            the created time
     * @param meProvider
     *            the SAML 2.0 Me provider that creates this artifact
     * @throws IllegalArgumentException
     *             if data is illegal
     */
    public SAML2ArtifactType4(int endpointIndex, long time, MeProvider meProvider)
                throws IllegalArgumentException
    {
        this(endpointIndex, getSourceId(meProvider), createMessageHandle(time));
    }

    /**
     * Constructor from components.
     * <p>
     * The 4-byte creation timestamp in the message handle is converted to milliseconds by multiplying by 1,000.
     * </p>
     *
     * @param endpointIndex
     *            the corresponding end point index
     * @param sourceId
     *            the source ID (20 bytes in length)
     * @param messageHandle
     *            the message handle to retrieve the actual SAML protocol message instance (20 bytes in length)
     * @throws IllegalArgumentException
     *             if data is illegal
     */
    private SAML2ArtifactType4(int endpointIndex, byte[] sourceId, byte[] messageHandle)
                throws IllegalArgumentException
    {
        super(TYPE_4, endpointIndex);
        if ((sourceId == null) || (sourceId.length != SOURCE_LENGTH))
        {
            throw new IllegalArgumentException(
                        "SAML 2.0 Type 4 artifact source identifier must be 20 bytes in length");
        }
        if ((messageHandle == null) || (messageHandle.length != MESSAGE_HANDLE_LENGTH))
        {
            throw new IllegalArgumentException("SAML 2.0 Type 4 artifact message handle must be 20 bytes in length");
        }
        m_sourceId = sourceId;
        m_messageHandle = messageHandle;
        // The first four handle bytes form a big-endian unsigned count of seconds since
        // EPOCH_START. Bytes 00 00 0E 10 give 3600, so the value is EPOCH_START plus 3,600,000 ms.
        m_expiration = (((getMessageHandle()[0] & 0xff) << 24) | ((getMessageHandle()[1] & 0xff) << 16) |
                    ((getMessageHandle()[2] & 0xff) << 8) | (getMessageHandle()[3] & 0xff)) * 1000L + EPOCH_START;
    }

    /**
     * Get a source identifier.
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @return a source identifier
     */
    private static byte[] getSourceId(MeProvider meProvider)
    {
        // The source ID comes from the provider; the constructor rejects it unless it is exactly
        // 20 bytes.
        return meProvider.getSuccinctIdOctets();
    }

    /**
     * Create a new message handle.
     *
     * @param time
     *            the created time
     * @return the new message handle
     */
    private static byte[] createMessageHandle(long time)
    {
        final byte[] id = RandomUtil.generateRandomByteArray(16);
        // Adding 1000 before dividing rounds up to the next whole second: a time 1500 ms after
        // EPOCH_START yields 2 seconds, 1000 ms yields 2, 999 ms yields 1.
        int seconds = (int) ((time - EPOCH_START + 1000) / 1000);
        byte[] ts = new byte[MESSAGE_HANDLE_LENGTH];
        // The 16 random bytes fill positions 4 to 19, leaving positions 0 to 3 for the timestamp.
        System.arraycopy(id, 0, ts, 4, id.length);
        // The seconds are stored big-endian, matching how the constructor reads them back.
        ts[0] = (byte) ((seconds >> 24) & 0xff);
        ts[1] = (byte) ((seconds >> 16) & 0xff);
        ts[2] = (byte) ((seconds >> 8) & 0xff);
        ts[3] = (byte) (seconds & 0xff);
        return ts;
    }

    @SuppressWarnings("resource")
    @Override
    protected void toArtifact(BinaryOutputStream stream) throws IOException
    {
        // The source ID is written before the message handle, the same order fromStream reads
        // them.
        stream.write(getSourceId());
        stream.write(getMessageHandle());
    }

    /**
     * Get the source ID.
     *
     * @return the source ID, is exactly 20 octets in length
     */
    public byte[] getSourceId()
    {
        return m_sourceId;
    }

    /**
     * Get the message handle.
     * <p>
     * The first 4 bytes represent a creation timestamp in seconds since {@link #EPOCH_START}, followed by 16 random
     * bytes.
     * </p>
     *
     * @return the message handle, is exactly 20 octets in length
     */
    public byte[] getMessageHandle()
    {
        return m_messageHandle;
    }

    /**
     * Get the expiration time.
     *
     * @return the expiration time in milliseconds epoch time
     */
    public long getExpiration()
    {
        return m_expiration;
    }

    private final byte[] m_sourceId;
    private final byte[] m_messageHandle;
    private final long m_expiration;

    /** The fixed length of the source identifier. */
    private static final int SOURCE_LENGTH = 20;

    /** The fixed length of the message handle. */
    private static final int MESSAGE_HANDLE_LENGTH = 20;

    /** The epoch start time (2021-01-01T00:00:00.000Z). */
    private static final long EPOCH_START = DateTimeToNumber.DATE_TIME_CONVERTER.convert("2021-01-01T00:00:00.0Z");
}
