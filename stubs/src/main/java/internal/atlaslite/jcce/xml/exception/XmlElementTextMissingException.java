// Replaces outside code: the library's exception for an XML element whose required text is absent, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import java.util.logging.Level;

/**
 * Thrown when an element that must carry text has none.
 */
public class XmlElementTextMissingException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlElementTextMissingException(String elementName)
	{
		this(Level.SEVERE, elementName);
	}

	public XmlElementTextMissingException(Level level, String elementName)
	{
		super(level, "Element '" + elementName + "' has no text.", null);
	}
}
