// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.ObserverFields, written from its callers.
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
 * The observer fields of a log entry.
 */
public enum ObserverFields implements IField
{
	FIELD_OBSERVERID(new FieldIdentifiers("Observer.observerId", "Observer Id", "observerId", "Observer.observerId", "observerId", "observerId"), String.class),
	FIELD_OBSERVERNAME(new FieldIdentifiers("Observer.observerName", "Observer Name", "observerName", "Observer.observerName", "observerName", "observerName"), String.class),
	FIELD_OBSERVERDOMAIN(new FieldIdentifiers("Observer.observerDomain", "Observer Domain", "observerDomain", "Observer.observerDomain", "observerDomain", "observerDomain"), String.class),
	FIELD_OBSERVERDEVICEID(new FieldIdentifiers("Observer.observerDeviceId", "Observer Device Id", "observerDeviceId", "Observer.observerDeviceId", "observerDeviceId", "observerDeviceId"), String.class),
	FIELD_OBSERVERTENANTNAME(new FieldIdentifiers("Observer.observerTenantName", "Observer Tenant Name", "observerTenantName", "Observer.observerTenantName", "observerTenantName", "observerTenantName"), String.class),
	FIELD_OBSERVERSYSNAME(new FieldIdentifiers("Observer.observerSysName", "Observer Sys Name", "observerSysName", "Observer.observerSysName", "observerSysName", "observerSysName"), String.class),
	FIELD_OBSERVERSYSADDR(new FieldIdentifiers("Observer.observerSysAddr", "Observer Sys Addr", "observerSysAddr", "Observer.observerSysAddr", "observerSysAddr", "observerSysAddr"), String.class),
	FIELD_OBSERVERSYSMAC(new FieldIdentifiers("Observer.observerSysMac", "Observer Sys Mac", "observerSysMac", "Observer.observerSysMac", "observerSysMac", "observerSysMac"), String.class),
	FIELD_OBSERVERSVCNAME(new FieldIdentifiers("Observer.observerSvcName", "Observer Svc Name", "observerSvcName", "Observer.observerSvcName", "observerSvcName", "observerSvcName"), String.class),
	FIELD_OBSERVERSVCCOMP(new FieldIdentifiers("Observer.observerSvcComp", "Observer Svc Comp", "observerSvcComp", "Observer.observerSvcComp", "observerSvcComp", "observerSvcComp"), String.class);

	private final FieldMetadata m_metadata;

	private ObserverFields(FieldIdentifiers identifiers, Class<?> type)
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
		return ObserverFieldsGroup.getInstance();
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

	/** The group of all observer fields. */
	public static class ObserverFieldsGroup implements IFieldGroup
	{
		private static final ObserverFieldsGroup INSTANCE = new ObserverFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Observer", "Observer", "Observer", "Observer", "Observer", "observer");

		private ObserverFieldsGroup()
		{
		}

		public static ObserverFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(ObserverFields.values()));
		}
	}
}
