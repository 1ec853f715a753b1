// Replaces outside code: the library's interface for objects written to an XML stream, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An object that can write itself to an XML stream.
 */
public interface HasToXmlStream
{
	/**
	 * Writes this object.
	 *
	 * @param writer Stream to write to.
	 * @throws XMLStreamException On write failure.
	 */
	void toXml(XMLStreamWriter writer) throws XMLStreamException;
}
