// Replaces outside code: internal.atlaslite.jcce.logging.driver.javautil.configuration.ConfigJavaUtilLoggingDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.javautil.configuration;

import internal.atlaslite.jcce.logging.driver.configuration.ConfigFileLoggingDriver;

/**
 * The configuration of the driver that writes log entries through java.util.logging to
 * rotating files.
 */
public interface ConfigJavaUtilLoggingDriver extends ConfigFileLoggingDriver
{
	/** @return the java.util.logging logger name, or null for one made from the driver id. */
	String getLoggerName();
}
