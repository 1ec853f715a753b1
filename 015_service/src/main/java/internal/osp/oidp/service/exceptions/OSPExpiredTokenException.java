package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Thrown when a token has expired
 */
public class OSPExpiredTokenException extends CoreExceptionWithOutcome
{
    /**
     * Constructs a new OSPExpiredTokenException object.
     *
     * @param strErrorMsg  Error message detailing the underlying cause of the
     *                     exception
     */
    public OSPExpiredTokenException(String strErrorMsg)
    {
        this(strErrorMsg, null, null);
    }

    /**
     * Constructs a new OSPExpiredTokenException object.
     *
     * @param strErrorMsg  Error message detailing the underlying cause of the
     *                     exception
     * @param outcome Error XDAS outcome of the exception
     */
    public OSPExpiredTokenException(String strErrorMsg, XdasOutcome outcome )
    {
        this(strErrorMsg, outcome, null);
    }

    /**
     * A null outcome defaults to XDAS_OUT_EXPIRED.
     */
    public OSPExpiredTokenException(String strErrorMsg, XdasOutcome outcome, Throwable exceptionCause)
    {
        super(strErrorMsg, outcome != null ? outcome : XdasOutcome.XDAS_OUT_EXPIRED, exceptionCause);
    }
}
