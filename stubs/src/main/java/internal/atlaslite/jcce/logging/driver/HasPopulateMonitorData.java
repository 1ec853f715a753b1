// Replaces outside code: internal.atlaslite.jcce.logging.driver.HasPopulateMonitorData, written from its callers.
package internal.atlaslite.jcce.logging.driver;

import java.util.Map;

/**
 * Something that adds its state to monitoring data.
 */
public interface HasPopulateMonitorData
{
	void populateMonitorData(Map<String, Object> data);
}
