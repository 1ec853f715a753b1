package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Exception thrown when a tenant fails to start.
 */
public class OSPTenantStartException extends CoreException {
    /**
     * Base message
     */
    private static String strMessage = "OSP Tenant Start Error: Tenant Id: ";

    /**
     * Constructor.
     *
     * @param key tenant name
     */
    public OSPTenantStartException(String key) {
        // The key is appended as is, so a null key appears as the text "null" in the severe log
        // message.
        super(new LoggableMessage(strMessage + key, Level.SEVERE));
    }

    /**
     * Constructor - support logging a cause exception stack trace.
     *
     * @param key   tenant name
     * @param cause causing exception
     */
    public OSPTenantStartException(String key, Exception cause) {
        // Keeps the cause so its stack trace is logged with the message.
        super(new LoggableMessage(strMessage + key, Level.SEVERE), cause);
    }
}
