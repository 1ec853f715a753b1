// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.InitiatorFields, written from its callers.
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
 * The initiator fields of a log entry.
 */
public enum InitiatorFields implements IField
{
	FIELD_INITIATORID(new FieldIdentifiers("Initiator.initiatorId", "Initiator Id", "initiatorId", "Initiator.initiatorId", "initiatorId", "initiatorId"), String.class),
	FIELD_INITIATORNAME(new FieldIdentifiers("Initiator.initiatorName", "Initiator Name", "initiatorName", "Initiator.initiatorName", "initiatorName", "initiatorName"), String.class),
	FIELD_INITIATORUSERAUTHID(new FieldIdentifiers("Initiator.initiatorUserAuthId", "Initiator User Auth Id", "initiatorUserAuthId", "Initiator.initiatorUserAuthId", "initiatorUserAuthId", "initiatorUserAuthId"), String.class),
	FIELD_INITIATORDOMAIN(new FieldIdentifiers("Initiator.initiatorDomain", "Initiator Domain", "initiatorDomain", "Initiator.initiatorDomain", "initiatorDomain", "initiatorDomain"), String.class),
	FIELD_INITIATORDEVICEID(new FieldIdentifiers("Initiator.initiatorDeviceId", "Initiator Device Id", "initiatorDeviceId", "Initiator.initiatorDeviceId", "initiatorDeviceId", "initiatorDeviceId"), String.class),
	FIELD_INITIATORTENANTNAME(new FieldIdentifiers("Initiator.initiatorTenantName", "Initiator Tenant Name", "initiatorTenantName", "Initiator.initiatorTenantName", "initiatorTenantName", "initiatorTenantName"), String.class),
	FIELD_INITIATORSYSNAME(new FieldIdentifiers("Initiator.initiatorSysName", "Initiator Sys Name", "initiatorSysName", "Initiator.initiatorSysName", "initiatorSysName", "initiatorSysName"), String.class),
	FIELD_INITIATORSYSADDR(new FieldIdentifiers("Initiator.initiatorSysAddr", "Initiator Sys Addr", "initiatorSysAddr", "Initiator.initiatorSysAddr", "initiatorSysAddr", "initiatorSysAddr"), String.class),
	FIELD_INITIATORPORT(new FieldIdentifiers("Initiator.initiatorPort", "Initiator Port", "initiatorPort", "Initiator.initiatorPort", "initiatorPort", "initiatorPort"), String.class),
	FIELD_INITIATORSYSMAC(new FieldIdentifiers("Initiator.initiatorSysMac", "Initiator Sys Mac", "initiatorSysMac", "Initiator.initiatorSysMac", "initiatorSysMac", "initiatorSysMac"), String.class),
	FIELD_INITIATORSVCNAME(new FieldIdentifiers("Initiator.initiatorSvcName", "Initiator Svc Name", "initiatorSvcName", "Initiator.initiatorSvcName", "initiatorSvcName", "initiatorSvcName"), String.class),
	FIELD_INITIATORSVCCOMP(new FieldIdentifiers("Initiator.initiatorSvcComp", "Initiator Svc Comp", "initiatorSvcComp", "Initiator.initiatorSvcComp", "initiatorSvcComp", "initiatorSvcComp"), String.class),
	FIELD_INITIATORASSERTION(new FieldIdentifiers("Initiator.initiatorAssertion", "Initiator Assertion", "initiatorAssertion", "Initiator.initiatorAssertion", "initiatorAssertion", "initiatorAssertion"), Map.class);

	private final FieldMetadata m_metadata;

	private InitiatorFields(FieldIdentifiers identifiers, Class<?> type)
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
		return InitiatorFieldsGroup.getInstance();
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

	/** The group of all initiator fields. */
	public static class InitiatorFieldsGroup implements IFieldGroup
	{
		private static final InitiatorFieldsGroup INSTANCE = new InitiatorFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Initiator", "Initiator", "Initiator", "Initiator", "Initiator", "initiator");

		private InitiatorFieldsGroup()
		{
		}

		public static InitiatorFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(InitiatorFields.values()));
		}
	}
}
