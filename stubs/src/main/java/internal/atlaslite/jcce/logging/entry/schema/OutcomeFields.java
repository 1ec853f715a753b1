// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.OutcomeFields, written from its callers.
package internal.atlaslite.jcce.logging.entry.schema;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The outcome fields of a log entry.
 */
public enum OutcomeFields implements IField
{
	FIELD_XDAS_OUTCOME(new FieldIdentifiers("Outcome.xdasOutcome", "Xdas Outcome", "xdasOutcome", "Outcome.xdasOutcome", "xdasOutcome", "xdasOutcome"), XdasOutcome.class);

	private final FieldMetadata m_metadata;

	private OutcomeFields(FieldIdentifiers identifiers, Class<?> type)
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
		return OutcomeFieldsGroup.getInstance();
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

	/** The group of all outcome fields. */
	public static class OutcomeFieldsGroup implements IFieldGroup
	{
		private static final OutcomeFieldsGroup INSTANCE = new OutcomeFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Outcome", "Outcome", "Outcome", "Outcome", "Outcome", "outcome");

		private OutcomeFieldsGroup()
		{
		}

		public static OutcomeFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(OutcomeFields.values()));
		}
	}
}
