/*
 * Signals a login attempt over http where https is required. The end user sees the generic
 * login-failed text in the current request's locale, while the log message names the AMAUTHID and
 * the http/https mismatch at the given level.
 */
package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.logging.Level;

public class OSPHTTPSRequiredException extends CoreException
{
    public OSPHTTPSRequiredException(IResourceKeyResolver resolver, Level messageLevel, String strAmAuthId)
    {
        // Same as the four-argument form with no cause.
        this(resolver, messageLevel, strAmAuthId, null);
    }

    public OSPHTTPSRequiredException(IResourceKeyResolver resolver, Level messageLevel, String strAmAuthId, Exception exceptionCause)
    {
        // The locale comes from the request context's thread local, so this needs a request
        // context on the current thread.
        super( new LocalizableMessage(resolver, OIDPEndUserResDesc.LOGIN_FAILED, OSPRequestContext.getThreadLocal().getLocale()),
               new LoggableMessageBuilder("Error authenticating session AMAUTHID#" + strAmAuthId + ", " +
                                          "an attempt was made to login using http when https is required.", true)
                       .level(messageLevel)
                       .build(),
               exceptionCause );
    }
}
