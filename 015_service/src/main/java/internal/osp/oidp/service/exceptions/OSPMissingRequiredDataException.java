package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Thrown when required data necessary to complete a business transaction is not available.
 * The contain data may be an ID, a DN, parameter data, XML data, etc.
 */
public class OSPMissingRequiredDataException extends CoreExceptionWithOutcome
{
    /**
     * {0} is filled with the missing data name, for example REQUIRED_DATA_DN.
     */
    private static final String strMessage = "The operation failed because the required data \"{0}\" was not available.";
    public static final String REQUIRED_DATA_DN       = "DN";
    public static final String REQUIRED_DATA_GUID     = "GUID";
    public static final String REQUIRED_DATA_TOKEN    = "Token";
    public static final String REQUIRED_DATA_ID       = "Identifier";


    /**
     * Creates a new OSPMissingRequiredDataException object.
     *
     * @param messageLevel            The severity level for logging.
     * @param strNameOfMissingData   The name of the data or data type, e.g. "DN", that is missing.
     */
    public OSPMissingRequiredDataException(Level messageLevel,
                                             String strNameOfMissingData)
    {
        // The cast picks the Throwable overload, so XDAS_OUT_INSUFFICIENT_INPUT is the default
        // outcome.
        this(messageLevel, strNameOfMissingData, (Exception) null);
    }

    /**
     * Creates a new OSPMissingRequiredDataException object.
     *
     * @param messageLevel           The severity level for logging.
     * @param strNameOfMissingData   The name of the data or data type, e.g. "DN", that is missing.
     * @param exceptionCause         the Throwable cause of the Exception
     */
    public OSPMissingRequiredDataException(Level messageLevel,
                                             String strNameOfMissingData,
                                             Throwable exceptionCause)
    {
        // Missing data defaults to XDAS_OUT_INSUFFICIENT_INPUT, unlike the mismatch exception.
        this(messageLevel, strNameOfMissingData, XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, exceptionCause);
    }

    /**
     * Creates a new OSPMissingRequiredDataException object.
     *
     * @param messageLevel            The severity level for logging.
     * @param strNameOfMissingData   The name of the data or data type, e.g. "DN", that is missing.
     * @param outcomeValue            The XDAS outcome value.
     */
    public OSPMissingRequiredDataException(Level messageLevel,
                                             String strNameOfMissingData,
                                             XdasOutcome outcomeValue)
    {
        // A null cause is passed through to the base exception.
        this(messageLevel, strNameOfMissingData, outcomeValue, null);
    }

    /**
     * Creates a new OSPMissingRequiredDataException object.
     *
     * @param messageLevel           The severity level for logging.
     * @param strNameOfMissingData   The name of the data or data type, e.g. "DN", that is missing.
     * @param outcomeValue   The XDAS outcome value.
     * @param exceptionCause the Throwable cause of the Exception
     */
    public OSPMissingRequiredDataException(Level messageLevel,
                                             String strNameOfMissingData,
                                             XdasOutcome outcomeValue,
                                             Throwable exceptionCause)
    {
        super( new LoggableMessageBuilder(MessageFormat.format(strMessage, strNameOfMissingData), true)
                       .level(messageLevel)
                       .build(),
               outcomeValue,
               exceptionCause );
    }
}
