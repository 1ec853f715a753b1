// Replaces outside code: internal.atlaslite.jcce.delivery.ElementFactory, written from its callers.
package internal.atlaslite.jcce.delivery;

/**
 * Makes records of one type back from their stored octets.
 *
 * @param <T> the type of the records.
 */
public interface ElementFactory<T>
{
	Class<T> getElementClass();

	T newElement(byte[] octets);
}
