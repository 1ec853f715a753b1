/*
 * Request exception for a session cookie that cannot be parsed. It reports the invalid-input audit
 * outcome with a loggable message built from the given text.
 */
package internal.osp.oidp.service.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class MalformedSessionCookieException extends CoreRequestException
{
	public static final long serialVersionUID = 11122008001L;


	public MalformedSessionCookieException(String message)
	{
		super(new LoggableMessageBuilder(message, true).build(),
		XdasOutcome.XDAS_OUT_INVALID_INPUT);
	}
}
