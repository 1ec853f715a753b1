// Replaces outside code: the library's exception for XML that cannot be serialized or transformed, written from its callers.
package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown for XML that cannot be serialized or transformed.
 */
public class XmlTransformException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlTransformException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
