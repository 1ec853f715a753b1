// Replaces outside code: internal.atlaslite.jcce.delivery.DeliveryConfiguration, written from its callers.
package internal.atlaslite.jcce.delivery;

/**
 * How a driver delivers its records.
 */
public interface DeliveryConfiguration
{
	DeliveryStrategy getStrategy();
}
