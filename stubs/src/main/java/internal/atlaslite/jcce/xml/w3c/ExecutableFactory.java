// Replaces outside code: the library's service interface of factories of executable configuration, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;

/**
 * A service (found with {@link java.util.ServiceLoader}) that builds configuration objects from
 * the elements it knows.
 *
 * @param <T> The configuration type.
 */
public interface ExecutableFactory<T>
{
	/** @return Whether one of this factory's item factories accepts the element. */
	boolean matches(Element element);

	/** @return The object built by the first item factory that accepts the element, or null. */
	T newInstance(Element element);
}
