package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Thrown when required data necessary to complete a business transaction does not match a particular required value.
 * The contain data may be an ID, a DN, parameter data, XML data, etc.
 */
public class OSPMismatchedRequiredDataException extends CoreExceptionWithOutcome
{
    /**
     * The placeholders are in a different order from the constructor arguments: {0} is the target,
     * {1} the actual value, {2} the name.
     */
    private static final String strMessage = "The operation failed because a comparison of the required data " +
                                             "\"{2}\" resulted in a mismatch. Target value: {0}. Actual value: {1}";
    /**
     * Names of the compared data to pass as strNameOfValueCompared; REQUIRED_DATA_NONE is also
     * available for that argument.
     */
    public static final String REQUIRED_DATA_DN       = "DN";
    public static final String REQUIRED_DATA_GUID     = "GUID";
    public static final String REQUIRED_DATA_NONE     = "[NONE]";



    /**
     * Creates a new OSPMismatchedRequiredDataException object.
     *
     * @param messageLevel             The severity level for logging.
     * @param strCompareTarget         The target value to compare.
     * @param strActualValue           The value to compare to the target value.
     * @param strNameOfValueCompared   The name of the data or data type, e.g. "DN", used in the comparison.
     */
    public OSPMismatchedRequiredDataException(Level messageLevel,
                                              String strCompareTarget,
                                              String strActualValue,
                                              String strNameOfValueCompared)
    {
        // Defaults the outcome to XDAS_OUT_INVALID_INPUT.
        this(messageLevel, strCompareTarget, strActualValue, strNameOfValueCompared, XdasOutcome.XDAS_OUT_INVALID_INPUT);
    }

    /**
     * Creates a new OSPMismatchedRequiredDataException object.
     *
     * @param messageLevel             The severity level for logging.
     * @param strCompareTarget         The target value to compare.
     * @param strActualValue           The value to compare to the target value.
     * @param strNameOfValueCompared   The name of the data or data type, e.g. "DN", used in the comparison.
     * @param outcomeValue             The XDAS outcome value.
     */
    public OSPMismatchedRequiredDataException(Level messageLevel,
                                              String strCompareTarget,
                                              String strActualValue,
                                              String strNameOfValueCompared,
                                              XdasOutcome outcomeValue)
    {
        this(messageLevel, strCompareTarget, strActualValue, strNameOfValueCompared, outcomeValue, null);
    }

    /**
     * Creates a new OSPMismatchedRequiredDataException object.
     *
     * @param messageLevel             The severity level for logging.
     * @param strCompareTarget         The target value to compare.
     * @param strActualValue           The value to compare to the target value.
     * @param strNameOfValueCompared   The name of the data or data type, e.g. "DN", used in the comparison.
     * @param exceptionCause           the Throwable cause of the Exception
     */
    public OSPMismatchedRequiredDataException(Level messageLevel,
                                              String strCompareTarget,
                                              String strActualValue,
                                              String strNameOfValueCompared,
                                              Throwable exceptionCause)
    {
        // Same default outcome as the constructor without a cause.
        this(messageLevel, strCompareTarget, strActualValue, strNameOfValueCompared, XdasOutcome.XDAS_OUT_INVALID_INPUT, exceptionCause);
    }

    /**
     * Creates a new OSPMismatchedRequiredDataException object.
     *
     * @param messageLevel             The severity level for logging.
     * @param strCompareTarget         The target value to compare.
     * @param strActualValue           The value to compare to the target value.
     * @param strNameOfValueCompared   The name of the data or data type, e.g. "DN", used in the comparison.
     * @param outcome         The XDAS outcome value.
     * @param exceptionCause  the Throwable cause of the Exception
     */
    public OSPMismatchedRequiredDataException(Level messageLevel,
                                              String strCompareTarget,
                                              String strActualValue,
                                              String strNameOfValueCompared,
                                              XdasOutcome outcome,
                                              Throwable exceptionCause)
    {
        // The MessageFormat pattern contains no single quotes, so it is never cut short.
        // Non-string arguments would be locale-formatted, but all are strings.
        super( new LoggableMessageBuilder(MessageFormat.format(strMessage, strCompareTarget, strActualValue, strNameOfValueCompared), true)
                       .level(messageLevel)
                       .build(),
               outcome,
               exceptionCause );

    }


}
