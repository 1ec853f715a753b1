// Replaces outside code: internal.atlaslite.jcce.logging.driver.IAuditingDriverEx, written from its callers.
package internal.atlaslite.jcce.logging.driver;

import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.logging.Level;

/**
 * A logging or auditing driver, as the driver set uses it. A driver class has a public
 * constructor taking its configuration and a {@link internal.atlaslite.jcce.logging.DriverContext}.
 */
public interface IAuditingDriverEx extends HasPopulateMonitorData
{
	ConfigDriver getConfig();

	/** @return true when the driver can also serve the given configuration. */
	boolean isShareable(ConfigDriver config);

	boolean isLoggable(Level level);

	/** Records a log entry (an audit driver records only audit events). */
	void log(LogEntry entry);

	boolean isAuditable(XdasTaxonomy taxonomy, Level level);

	void audit(AuditEvent event);

	Level getLevel();

	void setLevel(Level level);

	void resetMonitorData();

	/** Delivers what is pending and releases the driver's resources. */
	void shutdown();
}
