// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogProtocol, written from its callers.
package internal.atlaslite.jcce.syslog;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * How syslog messages are sent: over UDP (RFC 5426), TCP (RFC 6587), TLS (RFC 5425), or written
 * to a file.
 */
public enum SyslogProtocol implements XMLEnum<SyslogProtocol>
{
	UDP(514), TCP(514), TLS(6514), FILE(-1), INVALID(-1);

	private final int m_defaultPort;

	private SyslogProtocol(int defaultPort)
	{
		m_defaultPort = defaultPort;
	}

	/** @return the standard port of the protocol, -1 when it has none. */
	public int getDefaultPort()
	{
		return m_defaultPort;
	}

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name (case ignored), or this one when none matches. */
	@Override
	public SyslogProtocol fromXml(String value)
	{
		for (SyslogProtocol c : values())
		{
			if (c.name().equalsIgnoreCase(value))
				return c;
		}
		return this;
	}

	@Override
	public SyslogProtocol[] enumValues()
	{
		return values();
	}
}
