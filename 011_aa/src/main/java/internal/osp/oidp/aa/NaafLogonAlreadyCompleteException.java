package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;

import java.util.logging.Level;

/**
 * Signals that the authentication process has already finished, with a fixed message logged at
 * INFO level.
 */
public class NaafLogonAlreadyCompleteException extends CoreException
{
    public NaafLogonAlreadyCompleteException()
    {
        super(new LoggableMessageBuilder("AA authentication process already complete.", true).level(Level.INFO).build());
    }
}
