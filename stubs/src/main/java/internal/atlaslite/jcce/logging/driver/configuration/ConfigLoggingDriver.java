// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ConfigLoggingDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.logging.driver.shared.impl.OutputFormat;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;

/**
 * The configuration of a driver that writes log entries as text.
 */
public interface ConfigLoggingDriver extends ConfigDriver
{
	/** @return the SimpleDateFormat pattern for entry times. */
	String getTimeFormat();

	OutputFormat getOutputFormat();

	FieldNameFormat getFieldNameFormat();

	/** @return which fields are written. */
	FieldFilter getFieldFilter();

	/** @return which code locations' entries are written. */
	StackFilter getStackFilter();
}
