// Replaces outside code: internal.atlaslite.jcce.logging.entry.schema.EventFields, written from its callers.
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
 * The event fields of a log entry.
 */
public enum EventFields implements IField
{
	FIELD_EVENTNAME(new FieldIdentifiers("Event.eventName", "Event Name", "eventName", "Event.eventName", "eventName", "eventName"), String.class),
	FIELD_EVENTDESCRIPTION(new FieldIdentifiers("Event.eventDescription", "Event Description", "eventDescription", "Event.eventDescription", "eventDescription", "eventDescription"), String.class),
	FIELD_EVENTGUID(new FieldIdentifiers("Event.eventGuid", "Event Guid", "eventGuid", "Event.eventGuid", "eventGuid", "eventGuid"), String.class),
	FIELD_LOGDATA(new FieldIdentifiers("Event.logData", "Log Data", "logData", "Event.logData", "logData", "logData"), String.class),
	FIELD_ELAPSEDTIME(new FieldIdentifiers("Event.elapsedTime", "Elapsed Time", "elapsedTime", "Event.elapsedTime", "elapsedTime", "elapsedTime"), Long.class),
	FIELD_EVENTDATA(new FieldIdentifiers("Event.eventData", "Event Data", "eventData", "Event.eventData", "eventData", "eventData"), Map.class);

	private final FieldMetadata m_metadata;

	private EventFields(FieldIdentifiers identifiers, Class<?> type)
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
		return EventFieldsGroup.getInstance();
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

	/** The group of all event fields. */
	public static class EventFieldsGroup implements IFieldGroup
	{
		private static final EventFieldsGroup INSTANCE = new EventFieldsGroup();

		private final FieldIdentifiers m_identifiers = new FieldIdentifiers("Event", "Event", "Event", "Event", "Event", "event");

		private EventFieldsGroup()
		{
		}

		public static EventFieldsGroup getInstance()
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
			return Collections.<IField> unmodifiableList(Arrays.<IField> asList(EventFields.values()));
		}
	}
}
