// Replaces outside code: internal.atlaslite.jcce.exception.CoreURLConnectionException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when an HTTP connection to a URL fails.
 */
public class CoreURLConnectionException extends CoreException
{
	private static final long serialVersionUID = 1L;

	private final String m_url;

	/**
	 * @param level the level to log the failure at.
	 * @param url the URL connected to.
	 * @param method the HTTP method used.
	 * @param cause the failure.
	 */
	public CoreURLConnectionException(Level level, Object url, Object method, Throwable cause)
	{
		super(new LoggableMessage("Error on HTTP " + method + " to " + url + ": " + cause, level), cause);
		m_url = (url == null) ? null : url.toString();
	}
}
