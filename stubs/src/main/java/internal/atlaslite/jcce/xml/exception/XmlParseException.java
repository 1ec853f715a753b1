// Replaces outside code: the library's exception for XML text that cannot be parsed, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown for XML text that cannot be parsed.
 */
public class XmlParseException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message)
	{
		super(message);
	}

	public XmlParseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public XmlParseException(Throwable cause)
	{
		super(cause);
	}

	public XmlParseException(LoggableMessage message, Throwable cause)
	{
		super(message, cause);
	}
}
