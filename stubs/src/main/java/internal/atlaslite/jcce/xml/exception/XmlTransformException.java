// Replaces outside code: the library's exception for XML that cannot be serialized or transformed, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown for XML that cannot be serialized or transformed.
 */
public class XmlTransformException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlTransformException(String message)
	{
		super(message);
	}

	public XmlTransformException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public XmlTransformException(Throwable cause)
	{
		super(cause);
	}

	public XmlTransformException(LoggableMessage message, Throwable cause)
	{
		super(message, cause);
	}
}
