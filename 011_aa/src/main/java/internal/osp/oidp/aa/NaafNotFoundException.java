package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;

/**
 * Abstract base for lookups that find nothing. Subclasses supply the message, and the one-argument
 * constructor passes a null cause.
 */
public abstract class NaafNotFoundException extends CoreException
{
    protected NaafNotFoundException(String message)
    {
        this(message, null);
    }

    protected NaafNotFoundException(String message, Throwable cause)
    {
        super(new LoggableMessageBuilder(message, true).build(), cause);
    }
}
