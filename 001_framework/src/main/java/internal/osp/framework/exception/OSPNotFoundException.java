package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * An exception thrown when a requested resource does not exist (HTTP 404).
 */
public class OSPNotFoundException extends CoreRequestException {
    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     */
    public OSPNotFoundException(String message) {
        // Defaults to the outcome for a non-existent entity. The status stays 404.
        this(message, XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT);
    }

    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     * @param outcome outcome; may not be <code>null</code>
     */
    public OSPNotFoundException(String message, XdasOutcome outcome) {
        // The status is always 404, whatever outcome is passed.
        super(message, outcome, 404);
    }
}
