// Replaces outside code: the library's exception for a required XML attribute that is absent, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import java.util.logging.Level;

/**
 * Thrown when a required attribute is absent.
 */
public class XmlAttributeMissingException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlAttributeMissingException(String attributeName)
	{
		this(Level.SEVERE, attributeName);
	}

	public XmlAttributeMissingException(Level level, String attributeName)
	{
		super(level, "Required attribute '" + attributeName + "' is missing.", null);
	}
}
