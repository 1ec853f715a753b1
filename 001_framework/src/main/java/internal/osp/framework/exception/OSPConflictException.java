package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * An exception thrown when a request conflicts with the current state
 * (HTTP 409).
 */
public class OSPConflictException extends CoreRequestException {
    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     */
    public OSPConflictException(String message) {
        // A conflict without an explicit outcome is recorded as a denial.
        this(message, XdasOutcome.XDAS_OUT_DENIAL);
    }

    /**
     * Constructor.
     *
     * @param message exception message; may not be <code>null</code>
     * @param outcome outcome; may not be <code>null</code>
     */
    public OSPConflictException(String message, XdasOutcome outcome) {
        // The HTTP status is always 409, whatever outcome is given.
        super(message, outcome, 409);
    }
}
