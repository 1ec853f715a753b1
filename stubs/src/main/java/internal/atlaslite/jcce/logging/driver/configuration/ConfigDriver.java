// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import java.util.logging.Level;

/**
 * The configuration of a logging or auditing driver.
 */
public interface ConfigDriver
{
	String getId();

	/** @return the class name of the driver implementation. */
	String getJavaClass();

	boolean isEnabled();

	/** @return the lowest level the driver records. */
	Level getLevel();

	/** @return true when a driver made for this configuration may be shared by equal configurations. */
	boolean isAllowSharing();

	/** @return true when the other configuration would give an equal driver. */
	boolean configEquals(ConfigDriver other);

	String getLoggableName();
}
