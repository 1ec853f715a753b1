// Replaces outside code: internal.atlaslite.jcce.delivery.DeliveryQueueConfiguration, written from its callers.
package internal.atlaslite.jcce.delivery;

import internal.atlaslite.jcce.logging.driver.configuration.CacheSizeLimitAction;

/**
 * The settings of a delivery queue.
 */
public interface DeliveryQueueConfiguration extends DeliveryConfiguration
{
	/** The action taken by default when the queue is full. */
	CacheSizeLimitAction DEFAULT_LIMIT_ACTION = CacheSizeLimitAction.DROP_OLDEST;

	/** @return the most records queued; below 1 means no limit. */
	int getMaximumCapacity();

	CacheSizeLimitAction getCacheSizeLimitAction();

	/** @return the time between two delivery runs, in milliseconds. */
	long getExecutionInterval();

	boolean isAllowApplicationSharedDelivery();

	boolean isAllowContainerSharedDelivery();
}
