package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.logging.Level;

/**
 * Thrown when the server detects too many continues, within a short period of time, from the same browser session during the authentication process.
 * This usually indicates the user is trying to resubmit data through a refresh or back button or that he unable to complete a required operation.
 */
public class OSPEndlessAuthenticationLoopException extends CoreException
{
    /**
     * Both counts are passed as preformatted strings and only inserted into the log text.
     */
    public OSPEndlessAuthenticationLoopException(IResourceKeyResolver resolver, Level messageLevel, String continuationCount, String durationOfContinueAttempts)
    {
        this(resolver, messageLevel, continuationCount, durationOfContinueAttempts, null);
    }

    public OSPEndlessAuthenticationLoopException(IResourceKeyResolver resolver, Level messageLevel, String continuationCount, String durationOfContinueAttempts, Exception exceptionCause)
    {
        // Reads the locale from the thread-local request context, so this must be built on a
        // request thread. The log text has no separator before "Time window".
        super( new LocalizableMessage(resolver, OIDPEndUserResDesc.ENDLESS_LOOP_DETECTION, OSPRequestContext.getThreadLocal().getLocale()),
               new LoggableMessageBuilder("Endless loop detected in authentication. " +
                                          "Continue count: " + continuationCount +
                                          "Time window: " + durationOfContinueAttempts, true)
                       .level(messageLevel)
                       .build(),
               exceptionCause );
    }
}
