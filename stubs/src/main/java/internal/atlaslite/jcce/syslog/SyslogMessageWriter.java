// Replaces outside code: internal.atlaslite.jcce.syslog.SyslogMessageWriter, written from its callers.
package internal.atlaslite.jcce.syslog;

import internal.atlaslite.jcce.logging.driver.configuration.ControlCharacterAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Writes one RFC 5424 syslog message: the header, then structured data elements, then the MSG
 * part. It keeps the message within a maximum length: a structured data element that does not
 * fit is left out and the MSG part is cut; the octets left out are counted. Structured data ids
 * get "@" and the private enterprise number when one is given. Control characters and line
 * breaks in values and in the MSG text are handled as configured.
 */
public class SyslogMessageWriter implements SyslogDefinitions
{
	private static final String HEX_FORMAT = "#%02X";

	private final OutputStream m_out;
	private final int m_enterpriseNumber;
	private int m_maxMessageLen = Integer.MAX_VALUE;
	private int m_messageLen;
	private int m_dropped;
	private boolean m_structuredDataStarted;
	private ControlCharacterAction m_controlCharacterAction = ControlCharacterAction.NONE;
	private String m_newlineReplacement;

	public SyslogMessageWriter(OutputStream out)
	{
		this(out, 0);
	}

	/**
	 * @param out where the message is written.
	 * @param enterpriseNumber the IANA private enterprise number put in structured data ids, 0 for
	 *        none.
	 */
	public SyslogMessageWriter(OutputStream out, int enterpriseNumber)
	{
		m_out = out;
		m_enterpriseNumber = enterpriseNumber;
	}

	public int getMaxMessageLen()
	{
		return m_maxMessageLen;
	}

	public void setMaxMessageLen(int maxMessageLen)
	{
		m_maxMessageLen = (maxMessageLen <= 0) ? Integer.MAX_VALUE : maxMessageLen;
	}

	/** @return the octets written so far. */
	public int getMessageLen()
	{
		return m_messageLen;
	}

	/** @return the octets left out to keep within the maximum length. */
	public int getDroppedOctetsCount()
	{
		return m_dropped;
	}

	public void setControlCharacterAction(ControlCharacterAction action)
	{
		m_controlCharacterAction = (action == null) ? ControlCharacterAction.NONE : action;
	}

	/** @param replacement the text written for a line break; null leaves line breaks to the control character action. */
	public void setNewlineReplacement(String replacement)
	{
		m_newlineReplacement = replacement;
	}

	/**
	 * Writes "&lt;PRI&gt;1 TIMESTAMP HOSTNAME APP-NAME PROCID MSGID".
	 */
	public void writeHeader(SyslogHeaderImpl header) throws IOException
	{
		StringBuilder b = new StringBuilder();
		b.append('<').append(header.getPriority()).append('>').append(VERSION).append(' ');
		b.append((header.getTimestamp() == null) ? NILVALUE
				: new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(header.getTimestamp()));
		b.append(' ').append(headerField(header.getHostname(), 255));
		b.append(' ').append(headerField(header.getAppName(), 48));
		b.append(' ').append(headerField(header.getProcId(), 128));
		b.append(' ').append(headerField(header.getMsgId(), 32));
		write(b.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** Writes the NILVALUE for the structured data part. */
	public void writeEmptyStructuredData() throws IOException
	{
		if (!m_structuredDataStarted)
		{
			write((" " + NILVALUE).getBytes(StandardCharsets.US_ASCII));
			m_structuredDataStarted = true;
		}
	}

	/**
	 * Writes the element [id param="value"].
	 *
	 * @return false when it did not fit and was left out.
	 */
	public boolean writeStructuredData(String id, String param, String value) throws IOException
	{
		StringBuilder b = startElement(id);
		appendParam(b, param, value);
		return writeElement(b.append(']'));
	}

	/**
	 * Writes one element with a parameter for every entry of the map.
	 *
	 * @return false when it did not fit and was left out.
	 */
	public boolean writeStructuredData(String id, Map<? extends String, ? extends String> params) throws IOException
	{
		if (params == null || params.isEmpty())
			return true;
		StringBuilder b = startElement(id);
		for (Map.Entry<? extends String, ? extends String> e : params.entrySet())
			appendParam(b, e.getKey(), e.getValue());
		return writeElement(b.append(']'));
	}

	/** Writes the MSG part: the BOM and the text in UTF-8, cut to the room left. */
	public void writeMsg(String text) throws IOException
	{
		byte[] body = clean(text).getBytes(StandardCharsets.UTF_8);
		byte[] msg = new byte[BOM.length + body.length];
		System.arraycopy(BOM, 0, msg, 0, BOM.length);
		System.arraycopy(body, 0, msg, BOM.length, body.length);
		writeMsg(msg);
	}

	/** Writes the MSG part as given (it should start with the BOM when it is UTF-8), cut to the room left. */
	public void writeMsg(byte[] msg) throws IOException
	{
		writeEmptyStructuredData();
		int room = m_maxMessageLen - m_messageLen - 1;
		if (room <= 0)
		{
			m_dropped += msg.length;
			return;
		}
		int len = msg.length;
		if (len > room)
		{
			len = room;
			// do not cut a UTF-8 sequence in two
			while (len > 0 && (msg[len] & 0xC0) == 0x80)
				len--;
			m_dropped += msg.length - len;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream(len + 1);
		b.write(' ');
		b.write(msg, 0, len);
		write(b.toByteArray());
	}

	private StringBuilder startElement(String id)
	{
		StringBuilder b = new StringBuilder("[").append(sdName(id));
		if (m_enterpriseNumber > 0)
			b.append('@').append(m_enterpriseNumber);
		return b;
	}

	private void appendParam(StringBuilder b, String name, String value)
	{
		b.append(' ').append(sdName(name)).append("=\"");
		String v = clean((value == null) ? "" : value);
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			if (c == '"' || c == '\\' || c == ']')
				b.append('\\');
			b.append(c);
		}
		b.append('"');
	}

	private boolean writeElement(StringBuilder element) throws IOException
	{
		byte[] bytes = element.toString().getBytes(StandardCharsets.UTF_8);
		int needed = bytes.length + (m_structuredDataStarted ? 0 : 1);
		if (m_messageLen + needed > m_maxMessageLen)
		{
			m_dropped += bytes.length;
			return false;
		}
		if (!m_structuredDataStarted)
		{
			write(new byte[] { ' ' });
			m_structuredDataStarted = true;
		}
		write(bytes);
		return true;
	}

	private void write(byte[] bytes) throws IOException
	{
		m_out.write(bytes);
		m_messageLen += bytes.length;
	}

	/** SD-NAME: 1 to 32 printable US-ASCII characters other than '=', ' ', ']', '"' and '@'. */
	private static String sdName(String name)
	{
		StringBuilder b = new StringBuilder();
		if (name != null)
		{
			for (int i = 0; i < name.length() && b.length() < 32; i++)
			{
				char c = name.charAt(i);
				b.append((c > 32 && c < 127 && c != '=' && c != ']' && c != '"' && c != '@') ? c : '_');
			}
		}
		return (b.length() == 0) ? "_" : b.toString();
	}

	private static String headerField(String value, int maxLen)
	{
		if (value == null || value.isEmpty())
			return NILVALUE;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < value.length() && b.length() < maxLen; i++)
		{
			char c = value.charAt(i);
			b.append((c > 32 && c < 127) ? c : '_');
		}
		return b.toString();
	}

	private String clean(String text)
	{
		String t = text;
		if (m_newlineReplacement != null)
			t = t.replace("\r\n", m_newlineReplacement).replace("\n", m_newlineReplacement).replace("\r", m_newlineReplacement);
		if (m_controlCharacterAction == ControlCharacterAction.NONE)
			return t;
		StringBuilder b = new StringBuilder(t.length());
		for (int i = 0; i < t.length(); i++)
		{
			char c = t.charAt(i);
			if (!Character.isISOControl(c))
			{
				b.append(c);
				continue;
			}
			switch (m_controlCharacterAction)
			{
				case SPACE:
					b.append(' ');
					break;
				case HEX:
					b.append(String.format(HEX_FORMAT, (int) c));
					break;
				default:
					break;
			}
		}
		return b.toString();
	}
}
