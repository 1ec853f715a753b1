// Replaces outside code: internal.atlaslite.jcce.logging.DriverHandle, written from its callers.
package internal.atlaslite.jcce.logging;

/**
 * Names a driver registered with a driver set.
 */
public interface DriverHandle
{
	/** @return the id of the driver's configuration. */
	String getId();

	/** @return how many driver sets use the driver. */
	int getUsageCount();
}
