// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.PreambleFields, written from its callers.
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

/**
 * The preamble fields of a log entry.
 */
public enum PreambleFields implements IField
{
	FIELD_PREAMBLE(new FieldIdentifiers("Preamble.preamble", "Preamble", "preamble", "Preamble.preamble", "preamble", "preamble"), String.class),
	FIELD_AUTH_TRACKING(new FieldIdentifiers("Preamble.txn", "Txn", "txn", "Preamble.txn", "txn", "txn"), String.class);

	private final FieldMetadata m_metadata;

	private PreambleFields(FieldIdentifiers identifiers, Class<?> type)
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
		return PreambleFieldsGroup.getInstance();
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

	/** The group of all preamble fields. */
	public static class PreambleFieldsGroup implements IFieldGroup
	{
		private static final PreambleFieldsGroup INSTANCE = new PreambleFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Preamble", "Preamble", "Preamble", "Preamble", "Preamble", "preamble");

		private PreambleFieldsGroup()
		{
		}

		public static PreambleFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(PreambleFields.values()));
		}
	}
}
