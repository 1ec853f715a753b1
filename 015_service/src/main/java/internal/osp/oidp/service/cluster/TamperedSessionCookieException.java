/*
 * Signals a session cookie whose HMAC check failed. It carries two messages: a localized end-user
 * message for an invalid session, and a fixed English log message at the level the caller picks.
 * It reports the invalid-input outcome and the code 400. The cookie resolver clears the presented
 * cookies when it catches this exception.
 */
package internal.osp.oidp.service.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.Locale;
import java.util.logging.Level;

public class TamperedSessionCookieException extends CoreRequestException
{
	private static final String MESSAGE =
	"Session cookie HMAC mismatch. Possible payload tampering.";


	public TamperedSessionCookieException(IResourceKeyResolver krl,
	Level loggableLevel, Locale locale)
	{
		this(krl, loggableLevel, locale, (Exception)null);
	}


	public TamperedSessionCookieException(IResourceKeyResolver krl,
	Level loggableLevel, Locale locale, Throwable cause)
	{
		super(new LocalizableMessage(krl, OIDPEndUserResDesc.INVALID_SESSION,
		locale),
		new LoggableMessageBuilder(MESSAGE, true).level(loggableLevel).build(),
		XdasOutcome.XDAS_OUT_INVALID_INPUT,
		400,
		cause);
	}
}
