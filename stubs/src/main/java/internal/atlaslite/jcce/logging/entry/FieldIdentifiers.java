// Replaces outside code: internal.atlaslite.jcce.logging.entry.FieldIdentifiers, written from its callers.
package internal.atlaslite.jcce.logging.entry;

/**
 * The names of a log field (or field group): an id and one name per {@link FieldNameFormat}.
 */
public class FieldIdentifiers
{
	private final String m_id;
	private final String[] m_names = new String[FieldNameFormat.values().length];

	public FieldIdentifiers(String id, String readable, String readableAbbreviated, String parseable, String xml, String json)
	{
		m_id = id;
		m_names[FieldNameFormat.READABLE.ordinal()] = readable;
		m_names[FieldNameFormat.READABLE_ABBREVIATED.ordinal()] = readableAbbreviated;
		m_names[FieldNameFormat.PARSEABLE.ordinal()] = parseable;
		m_names[FieldNameFormat.XML.ordinal()] = xml;
		m_names[FieldNameFormat.JSON.ordinal()] = json;
	}

	public String getId()
	{
		return m_id;
	}

	/** @return the name in the format, or the id when the format has no name. */
	public String get(FieldNameFormat format)
	{
		String name = (format == null) ? null : m_names[format.ordinal()];
		return (name == null) ? m_id : name;
	}

	@Override
	public String toString()
	{
		return m_id;
	}
}
