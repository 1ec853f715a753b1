package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Thrown when a business transaction is not supported, the operation is not found in a specific component, or the specific component is unknown.
 */
public class OSPRequestNotSupportedException extends CoreException
{
    /**
     * {0} is the request, {1} the operation and {2} the component. UNKNOWN is the value to pass
     * when one of them cannot be determined.
     */
    private static final String strMessage = "The request named \"{0}\" referenced an operation named \"{1}\" " +
                                             "in component \"{2}\". That operation is not supported or not found.";

    public static final String UNKNOWN = "[UNKNOWN]";

    /**
     * Creates a new OSPRequestNotSupportedException object.
     *
     * @param messageLevel            The severity level for logging.
     * @param strRequest              The name or type of request that is not supported or unknown.
     * @param strOperation            The operation that was not known or supported.
     * @param strComponent            The system component raising the exception
     */
    public OSPRequestNotSupportedException(Level messageLevel,
                                             String strRequest,
                                             String strOperation,
                                             String strComponent)
    {
        // The cast resolves the null cause to the Exception overload.
        this(messageLevel, strRequest, strOperation, strComponent, (Exception) null);
    }

    /**
     * Creates a new OSPRequestNotSupportedException object.
     *
     * @param messageLevel           The severity level for logging.
     * @param strRequest             The name or type of request that is not supported or unknown.
     * @param strOperation           The operation that was not known or supported.
     * @param strComponent           The system component raising the exception
     * @param exceptionCause         the cause of the Exception
     */
    public OSPRequestNotSupportedException(Level messageLevel,
                                             String strRequest,
                                             String strOperation,
                                             String strComponent,
                                             Exception exceptionCause)
    {
        super( new LoggableMessageBuilder(MessageFormat.format(strMessage, strRequest, strOperation, strComponent), true)
                       .level(messageLevel)
                       .build(),
               exceptionCause );
    }
}
