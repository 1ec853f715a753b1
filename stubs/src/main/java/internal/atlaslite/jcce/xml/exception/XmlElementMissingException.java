// Replaces outside code: the library's exception for a required XML element that is absent, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import java.util.logging.Level;

/**
 * Thrown when a required element is absent.
 */
public class XmlElementMissingException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlElementMissingException(String elementName)
	{
		this(Level.SEVERE, elementName, null);
	}

	public XmlElementMissingException(Level level, String elementName, Throwable cause)
	{
		super(level, "Required element '" + elementName + "' is missing.", cause);
	}
}
