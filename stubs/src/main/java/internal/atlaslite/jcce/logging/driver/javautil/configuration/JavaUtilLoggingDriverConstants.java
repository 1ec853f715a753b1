// Replaces outside code: internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants, written from its callers.
package internal.atlaslite.jcce.logging.driver.javautil.configuration;

/**
 * Constants of the file logging driver: when its file is wrapped.
 */
public interface JavaUtilLoggingDriverConstants
{
	/** The file is wrapped only by size. */
	int WRAP_TIME_NONE = 0;
	/** The file is wrapped every hour. */
	int WRAP_TIME_HOUR = 1;
	/** The file is wrapped every day. */
	int WRAP_TIME_DAY = 2;
	/** The file is wrapped every week. */
	int WRAP_TIME_WEEK = 3;
	/** The file is wrapped every month. */
	int WRAP_TIME_MONTH = 4;
}
