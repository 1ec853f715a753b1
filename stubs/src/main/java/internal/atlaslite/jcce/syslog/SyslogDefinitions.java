// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogDefinitions, written from its callers.
package internal.atlaslite.jcce.syslog;

/**
 * Constants of the syslog protocol (RFC 5424).
 */
public interface SyslogDefinitions
{
	/** The UTF-8 byte order mark that starts a UTF-8 MSG part. */
	byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	/** The value written for an absent header field. */
	String NILVALUE = "-";

	/** The syslog protocol version written in the header. */
	int VERSION = 1;
}
