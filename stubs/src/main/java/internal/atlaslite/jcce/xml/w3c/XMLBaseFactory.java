// Replaces outside code: the library's factory of objects from XML elements of one name, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Builds objects from elements with a given name.
 *
 * @param <T> The type built.
 */
public interface XMLBaseFactory<T>
{
	QName getQName();

	String getLocalName();

	Namespace getNamespace();

	/** @return Whether the element has the name this factory builds from. */
	boolean matches(Element element);

	/** @return An object read from the element. */
	T newInstance(Element element);

	/** @return An object read from the first element that matches, or null. */
	T newInstance(Collection<Element> elements);

	/** @return Objects read from all elements that match, in order. */
	Collection<T> newCollection(Collection<Element> elements);
}
