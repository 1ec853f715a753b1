// Replaces outside code: internal.atlaslite.jcce.syslog.HasToSyslog, written from its callers.
package internal.atlaslite.jcce.syslog;

import internal.atlaslite.jcce.logging.LogEntry;

import java.io.IOException;

/**
 * Writes a log entry as a syslog message.
 */
public interface HasToSyslog
{
	void toSysLog(SyslogMessageWriter writer, LogEntry entry) throws IOException;
}
