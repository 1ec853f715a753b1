// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.TargetFields, written from its callers.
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
 * The target fields of a log entry.
 */
public enum TargetFields implements IField
{
	FIELD_TARGETID(new FieldIdentifiers("Target.targetId", "Target Id", "targetId", "Target.targetId", "targetId", "targetId"), String.class),
	FIELD_TARGETNAME(new FieldIdentifiers("Target.targetName", "Target Name", "targetName", "Target.targetName", "targetName", "targetName"), String.class),
	FIELD_TARGETUSERAUTHID(new FieldIdentifiers("Target.targetUserAuthId", "Target User Auth Id", "targetUserAuthId", "Target.targetUserAuthId", "targetUserAuthId", "targetUserAuthId"), String.class),
	FIELD_TARGETDOMAIN(new FieldIdentifiers("Target.targetDomain", "Target Domain", "targetDomain", "Target.targetDomain", "targetDomain", "targetDomain"), String.class),
	FIELD_TARGETSYSNAME(new FieldIdentifiers("Target.targetSysName", "Target Sys Name", "targetSysName", "Target.targetSysName", "targetSysName", "targetSysName"), String.class),
	FIELD_TARGETSYSADDR(new FieldIdentifiers("Target.targetSysAddr", "Target Sys Addr", "targetSysAddr", "Target.targetSysAddr", "targetSysAddr", "targetSysAddr"), String.class),
	FIELD_TARGETPORT(new FieldIdentifiers("Target.targetPort", "Target Port", "targetPort", "Target.targetPort", "targetPort", "targetPort"), String.class),
	FIELD_TARGETSYSMAC(new FieldIdentifiers("Target.targetSysMac", "Target Sys Mac", "targetSysMac", "Target.targetSysMac", "targetSysMac", "targetSysMac"), String.class),
	FIELD_TARGETSVCNAME(new FieldIdentifiers("Target.targetSvcName", "Target Svc Name", "targetSvcName", "Target.targetSvcName", "targetSvcName", "targetSvcName"), String.class),
	FIELD_TARGETSVCCOMP(new FieldIdentifiers("Target.targetSvcComp", "Target Svc Comp", "targetSvcComp", "Target.targetSvcComp", "targetSvcComp", "targetSvcComp"), String.class),
	FIELD_TARGETDATANAMESPACE(new FieldIdentifiers("Target.targetDataNamespace", "Target Data Namespace", "targetDataNamespace", "Target.targetDataNamespace", "targetDataNamespace", "targetDataNamespace"), String.class),
	FIELD_TARGETDATACONTAINER(new FieldIdentifiers("Target.targetDataContainer", "Target Data Container", "targetDataContainer", "Target.targetDataContainer", "targetDataContainer", "targetDataContainer"), String.class),
	FIELD_TARGETDATANAME(new FieldIdentifiers("Target.targetDataName", "Target Data Name", "targetDataName", "Target.targetDataName", "targetDataName", "targetDataName"), String.class),
	FIELD_TARGETATTRIBUTENAME(new FieldIdentifiers("Target.targetAttributeName", "Target Attribute Name", "targetAttributeName", "Target.targetAttributeName", "targetAttributeName", "targetAttributeName"), String.class),
	FIELD_TARGETATTRIBUTEVALUE(new FieldIdentifiers("Target.targetAttributeValue", "Target Attribute Value", "targetAttributeValue", "Target.targetAttributeValue", "targetAttributeValue", "targetAttributeValue"), String.class),
	FIELD_TARGETTRUSTNAME(new FieldIdentifiers("Target.targetTrustName", "Target Trust Name", "targetTrustName", "Target.targetTrustName", "targetTrustName", "targetTrustName"), String.class),
	FIELD_TARGETATTRIBUTEORIGINALVALUE(new FieldIdentifiers("Target.targetAttributeOriginalValue", "Target Attribute Original Value", "targetAttributeOriginalValue", "Target.targetAttributeOriginalValue", "targetAttributeOriginalValue", "targetAttributeOriginalValue"), String.class),
	FIELD_TARGETDATA(new FieldIdentifiers("Target.targetData", "Target Data", "targetData", "Target.targetData", "targetData", "targetData"), Map.class);

	private final FieldMetadata m_metadata;

	private TargetFields(FieldIdentifiers identifiers, Class<?> type)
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
		return TargetFieldsGroup.getInstance();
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

	/** The group of all target fields. */
	public static class TargetFieldsGroup implements IFieldGroup
	{
		private static final TargetFieldsGroup INSTANCE = new TargetFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Target", "Target", "Target", "Target", "Target", "target");

		private TargetFieldsGroup()
		{
		}

		public static TargetFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(TargetFields.values()));
		}
	}
}
