// Replaces outside code: internal.atlaslite.jcce.logging.entry.FieldNameFormat, written from its callers.
package internal.atlaslite.jcce.logging.entry;

/**
 * The ways a log field can be named in output.
 */
public enum FieldNameFormat
{
	READABLE("readable"),
	READABLE_ABBREVIATED("readableAbbreviated"),
	PARSEABLE("parseable"),
	XML("xml"),
	JSON("json");

	private final String m_id;

	private FieldNameFormat(String id)
	{
		m_id = id;
	}

	/** @return the name of the format as written in configuration. */
	public String getId()
	{
		return m_id;
	}

	/**
	 * @param id a format name (case ignored).
	 * @param defaultValue returned when the name is unknown.
	 */
	public static FieldNameFormat getById(String id, FieldNameFormat defaultValue)
	{
		for (FieldNameFormat f : values())
		{
			if (f.m_id.equalsIgnoreCase(id) || f.name().equalsIgnoreCase(id))
				return f;
		}
		return defaultValue;
	}
}
