package internal.osp.framework.exception;

/**
 * An exception thrown when a requested tenant does not exist (HTTP 404).
 */
public class OSPTenantNotFoundException extends OSPNotFoundException {
    /**
     * Identifier of the tenant that was not found.
     */
    private final String m_TenantId;

    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     * @param tenantId  identifier of the missing tenant
     */
    public OSPTenantNotFoundException(String message, String tenantId) {
        // The status and outcome come from OSPNotFoundException. The tenant identifier is stored
        // as given, even if null.
        super(message);
        m_TenantId = tenantId;
    }

    /**
     * Returns the identifier of the tenant that was not found.
     *
     * @return identifier of the missing tenant
     */
    public String getTenantId() {
        return m_TenantId;
    }
}
