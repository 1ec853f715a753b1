// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ConfigFileLoggingDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import java.io.File;

/**
 * The configuration of a driver that writes log entries to rotating files.
 */
public interface ConfigFileLoggingDriver extends ConfigLoggingDriver
{
	String getApplicationName();

	String getInstanceName();

	/** @return the directory of the log files, or null for the default one. */
	String getLogFilePath();

	File getDefaultLogFilePath();

	boolean isZipOnArchive();

	/** @return how many archived files are kept (below 1: all). */
	int getMaxArchiveFilesAllowed();

	/** @return the most bytes the archived files may take together (0: no limit). */
	long getMaxArchiveByteSizeAllowed();

	/** @return when the file is wrapped, one of the WRAP_TIME constants. */
	int getLogFileWrapTime();

	/** @return the size at which the file is wrapped (0: never by size). */
	long getMaxLogFileByteSizeAllowed();

	/** @return how often the size is checked, in milliseconds. */
	long getLogFileCheckPeriod();
}
