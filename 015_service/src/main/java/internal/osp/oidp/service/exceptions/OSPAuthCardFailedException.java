/*
 * Wraps an authentication card failure in a localized end-user message, optionally with the
 * underlying cause.
 */
package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.Locale;

/**
 * Thrown when an Authentication Card fails to authenticate a user
 */
public class OSPAuthCardFailedException extends CoreException
{
    /**
     * Same as the three-argument form with no cause.
     */
    public OSPAuthCardFailedException(IResourceKeyResolver resolver, Locale locale)
    {
        this(resolver, locale, null);
    }

    public OSPAuthCardFailedException(IResourceKeyResolver resolver, Locale locale, Exception exceptionCause)
    {
        // The message resource is fixed, and only the resolver and locale vary between callers.
        super( new LocalizableMessage(resolver, OIDPEndUserResDesc.AUTHCARD_FAILED, locale),
                       exceptionCause );
    }
}
