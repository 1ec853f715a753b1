package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreInvalidDataException;

/**
 * Invalid-data error for this module. The one-argument constructor passes a null cause.
 */
public class NaafInvalidDataException extends CoreInvalidDataException
{
    public NaafInvalidDataException(String message)
    {
        this(message, null);
    }

    public NaafInvalidDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
