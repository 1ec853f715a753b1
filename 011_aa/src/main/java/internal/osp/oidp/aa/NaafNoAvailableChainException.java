package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.util.logging.Level;

/**
 * Denial raised when no chain can be used. It keeps a localizable message for the user apart from
 * a log message, which is recorded at WARNING level, and reports the XDAS_OUT_DENIAL outcome.
 */
public class NaafNoAvailableChainException extends CoreExceptionWithOutcome
{
    public NaafNoAvailableChainException(LocalizableMessage aUserMessage, String logMessage)
    {
        super(aUserMessage, new LoggableMessage(logMessage, Level.WARNING), XdasOutcome.XDAS_OUT_DENIAL);
    }
}
