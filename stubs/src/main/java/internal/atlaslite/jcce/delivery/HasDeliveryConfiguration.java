// Replaces outside code: internal.atlaslite.jcce.delivery.HasDeliveryConfiguration, written from its callers.
package internal.atlaslite.jcce.delivery;

/**
 * Something that says how its records are delivered.
 */
public interface HasDeliveryConfiguration
{
	/**
	 * @param factory makes records back from their stored octets, for persistent strategies.
	 * @return the delivery settings.
	 */
	<T> DeliveryConfiguration getDeliveryConfiguration(ElementFactory<T> factory);
}
