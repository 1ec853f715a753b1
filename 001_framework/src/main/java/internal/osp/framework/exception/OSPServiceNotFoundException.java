package internal.osp.framework.exception;

/**
 * An exception thrown when a requested service does not exist (HTTP 404).
 */
public class OSPServiceNotFoundException extends OSPNotFoundException {
    /**
     * Identifier of the service that was not found.
     */
    private final String m_ServiceId;

    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     * @param serviceId  identifier of the missing service
     */
    public OSPServiceNotFoundException(String message, String serviceId) {
        // The status and outcome come from OSPNotFoundException. The service identifier is stored
        // as given, even if null.
        super(message);
        m_ServiceId = serviceId;
    }

    /**
     * Returns the identifier of the service that was not found.
     *
     * @return identifier of the missing service
     */
    public String getServiceId() {
        return m_ServiceId;
    }
}
