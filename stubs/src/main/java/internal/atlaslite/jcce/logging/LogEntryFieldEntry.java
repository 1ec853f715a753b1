// Replaces outside code: internal.atlaslite.jcce.logging.LogEntryFieldEntry, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.entry.IField;

/**
 * A field and its value, to be put in a log entry.
 */
public class LogEntryFieldEntry
{
	private final IField m_field;
	private final Object m_value;

	public LogEntryFieldEntry(IField field, Object value)
	{
		m_field = field;
		m_value = value;
	}

	public IField getField()
	{
		return m_field;
	}

	public Object getValue()
	{
		return m_value;
	}
}
