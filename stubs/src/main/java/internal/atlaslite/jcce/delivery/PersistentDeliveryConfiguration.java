// Replaces outside code: internal.atlaslite.jcce.delivery.PersistentDeliveryConfiguration, written from its callers.
package internal.atlaslite.jcce.delivery;

/**
 * The settings of a delivery queue that is kept in storage.
 *
 * @param <T> the type of the queued records.
 */
public interface PersistentDeliveryConfiguration<T> extends DeliveryQueueConfiguration
{
	int getInitialCapacity();

	/** @return the most bytes the stored queue may take; below 1 means no limit. */
	long getMaximumStorageSize();

	/** @return true when the stored queue is removed when the driver stops. */
	boolean isDeleteOnExit();

	/** @return makes records back from their stored octets. */
	ElementFactory<T> getElementFactory();
}
