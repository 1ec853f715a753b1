// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogSeverity, written from its callers.
package internal.atlaslite.jcce.syslog;

import java.util.logging.Level;

/**
 * Syslog severities with their RFC 5424 codes.
 */
public enum SyslogSeverity
{
	EMERGENCY(0), ALERT(1), CRITICAL(2), ERROR(3), WARNING(4), NOTICE(5), INFORMATIONAL(6), DEBUG(7);

	private final int m_code;

	private SyslogSeverity(int code)
	{
		m_code = code;
	}

	public int getCode()
	{
		return m_code;
	}

	/**
	 * @return SEVERE: error, WARNING: warning, INFO and CONFIG: informational, finer levels:
	 *         debug; no level: notice.
	 */
	public static SyslogSeverity fromLevel(Level level)
	{
		if (level == null)
			return NOTICE;
		int v = level.intValue();
		if (v >= Level.SEVERE.intValue())
			return ERROR;
		if (v >= Level.WARNING.intValue())
			return WARNING;
		if (v >= Level.CONFIG.intValue())
			return INFORMATIONAL;
		return DEBUG;
	}
}
