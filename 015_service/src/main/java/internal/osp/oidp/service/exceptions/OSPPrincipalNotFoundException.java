package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Thrown when a Principal cannot be located using the given identifier
 */
public class OSPPrincipalNotFoundException extends CoreExceptionWithOutcome
{
    /**
     * The identifier is placed inside quotes in the log text only; no end-user message is
     * attached.
     */
    private static final String strMessage = "Unable to locate principal with identifier \"{0}\".";

    /**
     * Creates a new OSPPrincipalNotFoundException object.
     *
     * @param messageLevel      The severity level for logging.
     * @param strIdentifier     The value used to locate the principal.
     */
    public OSPPrincipalNotFoundException(Level messageLevel,
                                         String strIdentifier)
    {
        this(messageLevel, strIdentifier, null);
    }

    /**
     * Creates a new OSPPrincipalNotFoundException object.
     *
     * @param messageLevel            The severity level for logging.
     * @param strIdentifier           The value used to locate the principal.
     * @param exceptionCause           the Throwable cause of the Exception
     */
    public OSPPrincipalNotFoundException(Level messageLevel,
                                         String strIdentifier,
                                         Throwable exceptionCause)
    {
        // The outcome is always XDAS_OUT_INVALID_IDENTITY and cannot be overridden.
        super( new LoggableMessageBuilder( MessageFormat.format(strMessage,
                                                                strIdentifier),
                                           true )
                       .level(messageLevel)
                       .build(),
               XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
               exceptionCause );
    }
}
