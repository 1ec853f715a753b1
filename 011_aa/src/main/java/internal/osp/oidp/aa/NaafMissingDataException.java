package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;

/**
 * Error for required data that is absent. The message goes through LoggableMessageBuilder, and the
 * one-argument form passes a null cause.
 */
public class NaafMissingDataException extends CoreException
{
    public NaafMissingDataException(String message)
    {
        this(message, null);
    }

    public NaafMissingDataException(String message, Throwable cause)
    {
        super(new LoggableMessageBuilder(message, true).build(), cause);
    }
}
