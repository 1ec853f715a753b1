// Replaces outside code: internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata, written from its callers.
package internal.atlaslite.jcce.logging.entry.metadata;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;

/**
 * What is known of a log field: the field, its names and the type of its values.
 */
public class FieldMetadata
{
	private final IField m_field;
	private final FieldIdentifiers m_identifiers;
	private final Class<?> m_type;

	FieldMetadata(IField field, FieldIdentifiers identifiers, Class<?> type)
	{
		m_field = field;
		m_identifiers = identifiers;
		m_type = type;
	}

	public IField getField()
	{
		return m_field;
	}

	public FieldIdentifiers getIdentifiers()
	{
		return m_identifiers;
	}

	public String getIdentifier(FieldNameFormat format)
	{
		return m_identifiers.get(format);
	}

	public Class<?> getType()
	{
		return m_type;
	}

	/** @return true when the field holds a map of named values. */
	public boolean isMultiValued()
	{
		return java.util.Map.class.isAssignableFrom(m_type);
	}
}
