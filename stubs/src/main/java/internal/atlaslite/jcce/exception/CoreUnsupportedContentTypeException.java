// Replaces outside code: internal.atlaslite.jcce.exception.CoreUnsupportedContentTypeException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * Thrown when a request body has a content type that is not supported (HTTP 415).
 */
public class CoreUnsupportedContentTypeException extends CoreRequestException
{
	private static final long serialVersionUID = 1L;

	private final String m_contentType;

	public CoreUnsupportedContentTypeException(String contentType)
	{
		super("Unsupported content type: " + contentType, XdasOutcome.XDAS_OUT_INVALID_INPUT, 415);
		m_contentType = contentType;
	}
}
