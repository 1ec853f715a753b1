package internal.osp.framework.cluster;

/**
 * The common header of a received cluster message, given to the producer
 * that rebuilds the message.
 */
public class ProducerMessageParams {
    /**
     * When built on receipt, type and subtype are the two 16-bit halves of the combined type, each
     * 0 to 65535.
     */
    private final int m_type;
    private final int m_subtype;
    private final String m_version;
    private final long m_objectVersion;
    /**
     * Null, never empty, when built on receipt, because an empty identifier on the wire means
     * none.
     */
    private final String m_inResponseTo;

    /**
     * Constructor.
     *
     * @param type          message type
     * @param subtype       message subtype
     * @param version       version (origin) of the message
     * @param objectVersion version (expiration) of the object it carries
     * @param inResponseTo  request the message answers; may be
     *                      <code>null</code>
     */
    public ProducerMessageParams(int type, int subtype, String version, long objectVersion, String inResponseTo) {
        m_type = type;
        m_subtype = subtype;
        m_version = version;
        m_objectVersion = objectVersion;
        m_inResponseTo = inResponseTo;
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

    public long getObjectVersion() {
        return m_objectVersion;
    }

    public String getInResponseTo() {
        return m_inResponseTo;
    }
}
