// Replaces outside code: internal.atlaslite.jcce.cef.CEFMessageBuilder, written from its callers.
package internal.atlaslite.jcce.cef;

import internal.atlaslite.jcce.cef.arcsight.ArcSightExtensionDefinitions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds a Common Event Format message:
 * CEF:0|vendor|product|version|event class id|name|severity|key=value key=value ...
 * Header fields escape '\' and '|'; extension values escape '\', '=' and line breaks.
 */
public class CEFMessageBuilder implements ArcSightExtensionDefinitions
{
	private final StringBuilder m_header = new StringBuilder();
	private final StringBuilder m_extension = new StringBuilder();

	public CEFMessageBuilder writeHeader(CEFHeader header)
	{
		m_header.setLength(0);
		m_header.append("CEF:").append(CEF_VERSION);
		for (String field : new String[] { header.getDeviceVendor(), header.getDeviceProduct(), header.getDeviceVersion(),
				header.getDeviceEventClassId(), header.getName(), header.getSeverity() })
			m_header.append('|').append(escapeHeader(field));
		m_header.append('|');
		return this;
	}

	/** Adds key=value; a null or empty value is left out. */
	public CEFMessageBuilder writeExtensionField(String key, String value)
	{
		if (key == null || value == null || value.isEmpty())
			return this;
		if (m_extension.length() > 0)
			m_extension.append(' ');
		m_extension.append(key).append('=').append(escapeExtension(value));
		return this;
	}

	/** Adds a number, e.g. a time in milliseconds since the epoch. */
	public CEFMessageBuilder writeExtensionField(String key, long value)
	{
		return writeExtensionField(key, Long.toString(value));
	}

	/** Adds a time in the ArcSight date format. */
	public CEFMessageBuilder writeExtensionField(String key, Date value)
	{
		return (value == null) ? this : writeExtensionField(key, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(value));
	}

	@Override
	public String toString()
	{
		return m_header.toString() + m_extension.toString();
	}

	private static String escapeHeader(String value)
	{
		if (value == null)
			return "";
		return value.replace("\\", "\\\\").replace("|", "\\|").replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
	}

	private static String escapeExtension(String value)
	{
		return value.replace("\\", "\\\\").replace("=", "\\=").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\r");
	}
}
