// Replaces outside code: internal.atlaslite.jcce.syslog.HasSyslogDestination, written from its callers.
package internal.atlaslite.jcce.syslog;

import internal.atlaslite.jcce.exception.CoreInitializationException;

import java.io.File;

/**
 * Where syslog messages are sent.
 */
public interface HasSyslogDestination
{
	/** @return the host name or address of the syslog server (for FILE: may be empty). */
	String getHost();

	/** @return the port, or a negative value for the protocol's standard port. */
	int getPort();

	SyslogProtocol getSyslogProtocol();

	SyslogMessageFraming getSyslogMessageFraming();

	/**
	 * @param defaultPathDir the directory used when the configuration names none.
	 * @return the file written for the FILE protocol.
	 */
	File getDestinationFile(File defaultPathDir) throws CoreInitializationException;
}
