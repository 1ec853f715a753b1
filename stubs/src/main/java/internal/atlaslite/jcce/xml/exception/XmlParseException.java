// Replaces outside code: the library's exception for XML text that cannot be parsed, written from its callers.
package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown for XML text that cannot be parsed.
 */
public class XmlParseException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public XmlParseException(Throwable cause)
	{
		super(cause);
	}
}
