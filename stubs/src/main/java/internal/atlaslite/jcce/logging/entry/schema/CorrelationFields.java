// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.CorrelationFields, written from its callers.
package internal.atlaslite.jcce.logging.entry.schema;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The correlation fields of a log entry.
 */
public enum CorrelationFields implements IField
{
	FIELD_CORRELATIONID(new FieldIdentifiers("Correlation.correlationId", "Correlation Id", "correlationId", "Correlation.correlationId", "correlationId", "correlationId"), String.class),
	FIELD_CORRELATIONDATA(new FieldIdentifiers("Correlation.correlationData", "Correlation Data", "correlationData", "Correlation.correlationData", "correlationData", "correlationData"), Map.class);

	private final FieldMetadata m_metadata;

	private CorrelationFields(FieldIdentifiers identifiers, Class<?> type)
	{
		m_metadata = FieldMetadataFactory.create(this, identifiers, type);
	}

	@Override
	public String getIdentifier(FieldNameFormat format)
	{
		return m_metadata.getIdentifier(format);
	}

	@Override
	public IFieldGroup getGroup()
	{
		return CorrelationFieldsGroup.getInstance();
	}

	@Override
	public Class<?> getType()
	{
		return m_metadata.getType();
	}

	@Override
	public FieldMetadata getMetadata()
	{
		return m_metadata;
	}

	/** The group of all correlation fields. */
	public static class CorrelationFieldsGroup implements IFieldGroup
	{
		private static final CorrelationFieldsGroup INSTANCE = new CorrelationFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Correlation", "Correlation", "Correlation", "Correlation", "Correlation", "correlation");

		private CorrelationFieldsGroup()
		{
		}

		public static CorrelationFieldsGroup getInstance()
		{
			return INSTANCE;
		}

		@Override
		public String getIdentifier(FieldNameFormat format)
		{
			return m_identifiers.get(format);
		}

		@Override
		public Collection<IField> getGroupMembers()
		{
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(CorrelationFields.values()));
		}
	}
}
