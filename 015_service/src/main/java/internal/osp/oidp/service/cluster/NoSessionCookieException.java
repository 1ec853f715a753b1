/*
 * Request exception for a request that has no session cookie, reported with the insufficient-input
 * outcome. The cookie resolver treats it as "no session" rather than as an error.
 */
package internal.osp.oidp.service.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class NoSessionCookieException extends CoreRequestException
{
	public static final long serialVersionUID = 11122008001L;


	public NoSessionCookieException(String message)
	{
		super(new LoggableMessageBuilder(message, true).build(),
		XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
	}
}
