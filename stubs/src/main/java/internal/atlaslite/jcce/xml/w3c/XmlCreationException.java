// Replaces outside code: the library's unchecked exception for an object that cannot be written as XML, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * Thrown (unchecked) when an object cannot build its XML representation.
 */
public class XmlCreationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public XmlCreationException(String message)
	{
		super(message);
	}

	public XmlCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
