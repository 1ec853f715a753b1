package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Denial raised when a client-supplied parameter is not permitted. The message embeds the
 * parameter name, and the outcome is XDAS_OUT_DENIAL.
 */
public class NaafClientDataNotAllowedException extends CoreExceptionWithOutcome
{
    public NaafClientDataNotAllowedException(String parameterName)
    {
        super("Client-specified parameter '" + parameterName + "' is not allowed by this by this configuration.",
            XdasOutcome.XDAS_OUT_DENIAL);
    }
}
