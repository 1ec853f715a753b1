package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * An exception thrown when a request is not permitted (HTTP 403).
 */
public class OSPForbiddenException extends CoreRequestException {
    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     */
    public OSPForbiddenException(String message) {
        // Defaults to the denial outcome. The status stays 403 whichever outcome is given.
        this(message, XdasOutcome.XDAS_OUT_DENIAL);
    }

    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     * @param outcome outcome; may not be <code>null</code>
     */
    public OSPForbiddenException(String message, XdasOutcome outcome) {
        // The status is always 403, whatever outcome is passed.
        super(message, outcome, 403);
    }
}
