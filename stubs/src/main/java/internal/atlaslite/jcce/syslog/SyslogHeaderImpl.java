// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogHeaderImpl, written from its callers.
package internal.atlaslite.jcce.syslog;

import java.util.Date;

/**
 * The header fields of an RFC 5424 syslog message. Unset fields are written as NILVALUE.
 */
public class SyslogHeaderImpl
{
	private SyslogFacility m_facility = SyslogFacility.USER;
	private SyslogSeverity m_severity = SyslogSeverity.NOTICE;
	private Date m_timestamp;
	private String m_hostname;
	private String m_appName;
	private String m_procId;
	private String m_msgId;

	public SyslogFacility getFacility()
	{
		return m_facility;
	}

	public SyslogHeaderImpl setFacility(SyslogFacility facility)
	{
		m_facility = facility;
		return this;
	}

	public SyslogSeverity getSeverity()
	{
		return m_severity;
	}

	public SyslogHeaderImpl setSeverity(SyslogSeverity severity)
	{
		m_severity = severity;
		return this;
	}

	/** @return the PRI value: facility * 8 + severity. */
	public int getPriority()
	{
		return m_facility.getCode() * 8 + m_severity.getCode();
	}

	public Date getTimestamp()
	{
		return m_timestamp;
	}

	public SyslogHeaderImpl setTimestamp(Date timestamp)
	{
		m_timestamp = timestamp;
		return this;
	}

	public String getHostname()
	{
		return m_hostname;
	}

	public SyslogHeaderImpl setHostname(String hostname)
	{
		m_hostname = hostname;
		return this;
	}

	public String getAppName()
	{
		return m_appName;
	}

	public SyslogHeaderImpl setAppName(String appName)
	{
		m_appName = appName;
		return this;
	}

	public String getProcId()
	{
		return m_procId;
	}

	public String getMsgId()
	{
		return m_msgId;
	}

	public SyslogHeaderImpl setMsgId(String msgId)
	{
		m_msgId = msgId;
		return this;
	}
}
