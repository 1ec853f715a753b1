package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Denial exception whose message joins the text and reason. For example, "Denied." and "locked"
 * give "Denied. Reason : locked".
 */
public class NaafNoAccessException extends CoreExceptionWithOutcome
{
    public NaafNoAccessException(String msg, String reason)
    {
        super(msg + " Reason : " + reason,  XdasOutcome.XDAS_OUT_DENIAL);
    }
}
