package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message sent to the other nodes of a cluster: a type and subtype, the
 * version (origin) of the message, the version (expiration) of the object it
 * carries, and message-specific data written by the subclass.
 */
public abstract class ClusterMessage {
    /**
     * Number of reserved bytes the message-specific data may take from the
     * stream given to {@link #serializeSpecificData}.
     */
    private static final int RESERVED_BYTES = 16;

    private final int m_type;
    private final int m_subtype;
    private final String m_version;
    private final long m_objectVersion;
    private final HasCryptoParams m_cryptoParams;
    private final CryptoProvider m_cryptoProvider;
    /**
     * Not final: it is set from the header of a received message, or later through the setter.
     * Null means the message answers nothing.
     */
    private String m_inResponseTo;

    /**
     * Constructor for a received message.
     *
     * @param type           message type
     * @param subtype        message subtype
     * @param params         header of the received message
     * @param cryptoParams   crypto parameters of the cluster channel
     * @param cryptoProvider crypto provider
     */
    protected ClusterMessage(int type, int subtype, ProducerMessageParams params, HasCryptoParams cryptoParams,
            CryptoProvider cryptoProvider) {
        this(type, subtype, params.getVersion(), params.getObjectVersion(), cryptoParams, cryptoProvider);
        // Set after the delegated constructor, which leaves it null for messages to send.
        m_inResponseTo = params.getInResponseTo();
    }

    /**
     * Constructor for a message to send.
     *
     * @param type           message type
     * @param subtype        message subtype
     * @param version        version (origin) of the message
     * @param objectVersion  version (expiration) of the carried object
     * @param cryptoParams   crypto parameters of the cluster channel
     * @param cryptoProvider crypto provider
     */
    protected ClusterMessage(int type, int subtype, String version, long objectVersion, HasCryptoParams cryptoParams,
            CryptoProvider cryptoProvider) {
        m_type = type;
        m_subtype = subtype;
        m_version = version;
        m_objectVersion = objectVersion;
        m_cryptoParams = cryptoParams;
        m_cryptoProvider = cryptoProvider;
    }

    /**
     * Writes the message-specific data.
     *
     * @param stream  output
     * @param encData source of the reserved bytes of the format
     * @throws IOException if writing fails
     */
    protected abstract void serializeSpecificData(BinaryOutputStream stream, InputStream encData) throws IOException;

    /**
     * Writes the message: its header, then its specific data.
     *
     * @param stream output
     * @throws IOException if writing fails
     */
    public void serialize(BinaryOutputStream stream) throws IOException {
        // The header is written in this order: combined type, version, object version,
        // in-response-to. A reader must parse the fields in the same order. Type and subtype are
        // merged into one number written in decimal.
        stream.writeString(Integer.toString(HasClusterMessageProducer.getMonolithicType(m_type, m_subtype)));
        // A null version and an empty one are written alike, so a receiver cannot tell them apart.
        stream.writeString(m_version == null ? "" : m_version);
        // The long is written as a decimal string, not in binary.
        stream.writeString(Long.toString(m_objectVersion));
        stream.writeString(m_inResponseTo == null ? "" : m_inResponseTo);
        // Each call gives the subclass a fresh stream of RESERVED_BYTES (16) bytes for the
        // reserved part of the format. Reading past them reaches end of stream.
        serializeSpecificData(stream, new ByteArrayInputStream(new byte[RESERVED_BYTES]));
    }

    public int getType() {
        return m_type;
    }

    public int getSubtype() {
        return m_subtype;
    }

    public String getVersion() {
        return m_version;
    }

    /**
     * Returns when the carried object expires.
     *
     * @return expiration time in milliseconds
     */
    public long getExpiration() {
        // The object version is the expiration time, so it must hold milliseconds.
        return m_objectVersion;
    }

    public String getInResponseTo() {
        return m_inResponseTo;
    }

    public void setInResponseTo(String inResponseTo) {
        m_inResponseTo = inResponseTo;
    }

    protected HasCryptoParams getCryptoParams() {
        return m_cryptoParams;
    }

    protected CryptoProvider getCryptoProvider() {
        return m_cryptoProvider;
    }
}
