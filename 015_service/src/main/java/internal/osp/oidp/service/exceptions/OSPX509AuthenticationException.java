/*
 * Reports a failed X.509 certificate login as the localized X509_LOGIN_FAILED end-user message.
 */
package internal.osp.oidp.service.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.Locale;

/**
 * Thrown when X.509 certificate authentication fails.
 */
public class OSPX509AuthenticationException extends CoreException
{
    /**
     * Only one constructor exists, so callers always pass a cause, which may be null.
     */
    public OSPX509AuthenticationException(IResourceKeyResolver resolver, Locale locale, Throwable exceptionCause)
    {
        super( new LocalizableMessage(resolver, OIDPEndUserResDesc.X509_LOGIN_FAILED, locale),
               exceptionCause );
    }
}
