// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogMessageFraming, written from its callers.
package internal.atlaslite.jcce.syslog;

import internal.atlaslite.jcce.xml.XMLEnum;
import java.nio.charset.StandardCharsets;

/**
 * How messages are delimited on a stream: by a length prefix (RFC 6587 octet counting) or by a
 * trailing character.
 */
public enum SyslogMessageFraming implements XMLEnum<SyslogMessageFraming>
{
	OCTET_COUNTING(null), TERMINATE_LF("\n"), TERMINATE_CR("\r"), TERMINATE_CRLF("\r\n"), TERMINATE_NUL("\0"), INVALID(null);

	private final String m_terminator;

	private SyslogMessageFraming(String terminator)
	{
		m_terminator = terminator;
	}

	/** @return the message framed for sending. */
	public byte[] frame(byte[] message)
	{
		byte[] prefix = (this == OCTET_COUNTING) ? (message.length + " ").getBytes(StandardCharsets.US_ASCII) : new byte[0];
		byte[] suffix = (m_terminator == null) ? new byte[0] : m_terminator.getBytes(StandardCharsets.US_ASCII);
		byte[] framed = new byte[prefix.length + message.length + suffix.length];
		System.arraycopy(prefix, 0, framed, 0, prefix.length);
		System.arraycopy(message, 0, framed, prefix.length, message.length);
		System.arraycopy(suffix, 0, framed, prefix.length + message.length, suffix.length);
		return framed;
	}

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name (case ignored), or this one when none matches. */
	@Override
	public SyslogMessageFraming fromXml(String value)
	{
		for (SyslogMessageFraming c : values())
		{
			if (c.name().equalsIgnoreCase(value))
				return c;
		}
		return this;
	}

	@Override
	public SyslogMessageFraming[] enumValues()
	{
		return values();
	}
}
