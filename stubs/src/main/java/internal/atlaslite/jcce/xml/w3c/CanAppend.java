// Replaces outside code: the library's interface for objects that append themselves to an XML tree, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An object that writes itself as an element.
 */
public interface CanAppend
{
	/**
	 * @param parent The document or element to append to; null creates a new document with the
	 *     element as document element.
	 * @return The appended element.
	 */
	Element append(Node parent);
}
