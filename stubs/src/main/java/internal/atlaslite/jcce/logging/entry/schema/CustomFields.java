// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.CustomFields, written from its callers.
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
 * The custom fields of a log entry.
 */
public enum CustomFields implements IField
{
	CUSTOM_1(new FieldIdentifiers("Custom.custom1", "Custom1", "custom1", "Custom.custom1", "custom1", "custom1"), String.class),
	CUSTOM_1_LABEL(new FieldIdentifiers("Custom.custom1Label", "Custom1 Label", "custom1Label", "Custom.custom1Label", "custom1Label", "custom1Label"), String.class),
	CUSTOM_2(new FieldIdentifiers("Custom.custom2", "Custom2", "custom2", "Custom.custom2", "custom2", "custom2"), String.class),
	CUSTOM_2_LABEL(new FieldIdentifiers("Custom.custom2Label", "Custom2 Label", "custom2Label", "Custom.custom2Label", "custom2Label", "custom2Label"), String.class),
	CUSTOM_3(new FieldIdentifiers("Custom.custom3", "Custom3", "custom3", "Custom.custom3", "custom3", "custom3"), String.class),
	CUSTOM_3_LABEL(new FieldIdentifiers("Custom.custom3Label", "Custom3 Label", "custom3Label", "Custom.custom3Label", "custom3Label", "custom3Label"), String.class),
	CUSTOM_4(new FieldIdentifiers("Custom.custom4", "Custom4", "custom4", "Custom.custom4", "custom4", "custom4"), String.class),
	CUSTOM_4_LABEL(new FieldIdentifiers("Custom.custom4Label", "Custom4 Label", "custom4Label", "Custom.custom4Label", "custom4Label", "custom4Label"), String.class),
	CUSTOM_5(new FieldIdentifiers("Custom.custom5", "Custom5", "custom5", "Custom.custom5", "custom5", "custom5"), String.class),
	CUSTOM_5_LABEL(new FieldIdentifiers("Custom.custom5Label", "Custom5 Label", "custom5Label", "Custom.custom5Label", "custom5Label", "custom5Label"), String.class),
	CUSTOM_6(new FieldIdentifiers("Custom.custom6", "Custom6", "custom6", "Custom.custom6", "custom6", "custom6"), String.class),
	CUSTOM_6_LABEL(new FieldIdentifiers("Custom.custom6Label", "Custom6 Label", "custom6Label", "Custom.custom6Label", "custom6Label", "custom6Label"), String.class);

	private final FieldMetadata m_metadata;

	private CustomFields(FieldIdentifiers identifiers, Class<?> type)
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
		return CustomFieldsGroup.getInstance();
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

	/** The group of all custom fields. */
	public static class CustomFieldsGroup implements IFieldGroup
	{
		private static final CustomFieldsGroup INSTANCE = new CustomFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Custom", "Custom", "Custom", "Custom", "Custom", "custom");

		private CustomFieldsGroup()
		{
		}

		public static CustomFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(CustomFields.values()));
		}
	}
}
