// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.ProtocolFields, written from its callers.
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
 * The protocol fields of a log entry.
 */
public enum ProtocolFields implements IField
{
	FIELD_PROTOCOLNAME(new FieldIdentifiers("Protocol.protocolName", "Protocol Name", "protocolName", "Protocol.protocolName", "protocolName", "protocolName"), String.class);

	private final FieldMetadata m_metadata;

	private ProtocolFields(FieldIdentifiers identifiers, Class<?> type)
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
		return ProtocolFieldsGroup.getInstance();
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

	/** The group of all protocol fields. */
	public static class ProtocolFieldsGroup implements IFieldGroup
	{
		private static final ProtocolFieldsGroup INSTANCE = new ProtocolFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Protocol", "Protocol", "Protocol", "Protocol", "Protocol", "protocol");

		private ProtocolFieldsGroup()
		{
		}

		public static ProtocolFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(ProtocolFields.values()));
		}
	}
}
