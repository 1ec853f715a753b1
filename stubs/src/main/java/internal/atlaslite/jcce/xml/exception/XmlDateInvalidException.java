// Replaces outside code: the library's exception for an XML date/time text that cannot be read, written from its callers.
package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown when an xs:dateTime text cannot be decoded.
 */
public class XmlDateInvalidException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlDateInvalidException(String message)
	{
		super(message);
	}

	public XmlDateInvalidException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
