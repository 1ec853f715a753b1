// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogFacility, written from its callers.
package internal.atlaslite.jcce.syslog;

/**
 * Syslog facilities with their RFC 5424 codes.
 */
public enum SyslogFacility
{
	KERN(0), USER(1), MAIL(2), DAEMON(3), AUTH(4), SYSLOG(5), LPR(6), NEWS(7), UUCP(8), CRON(9), AUTHPRIV(10), FTP(11), NTP(12),
	LOG_AUDIT(13), LOG_ALERT(14), CLOCK(15), LOCAL0(16), LOCAL1(17), LOCAL2(18), LOCAL3(19), LOCAL4(20), LOCAL5(21), LOCAL6(22),
	LOCAL7(23);

	private final int m_code;

	private SyslogFacility(int code)
	{
		m_code = code;
	}

	public int getCode()
	{
		return m_code;
	}
}
