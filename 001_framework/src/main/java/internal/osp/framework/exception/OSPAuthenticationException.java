package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Exception thrown when an authentication error must end the authentication.
 */
public class OSPAuthenticationException extends CoreException {
    /**
     * Constructor.
     *
     * @param message exception message
     */
    public OSPAuthenticationException(String message) {
        // The text is wrapped as a loggable message at level FINE.
        super(new LoggableMessage(message, Level.FINE));
    }
}
