package internal.osp.common.ncac;

/**
 * A fault reported to the user: a code and a reason.
 */
public class NcacFault {
    /**
     * Both fields are set only by the constructor.
     */
    private final String m_code;
    private final String m_reason;

    /**
     * Constructor.
     *
     * @param code   fault code
     * @param reason reason shown to the user; may be <code>null</code>
     */
    public NcacFault(String code, String reason) {
        m_code = code;
        m_reason = reason;
    }

    public String getCode() {
        return m_code;
    }

    public String getReason() {
        return m_reason;
    }

    @Override
    public String toString() {
        // A null reason prints as "null", for example "E42: null".
        return m_code + ": " + m_reason;
    }
}
