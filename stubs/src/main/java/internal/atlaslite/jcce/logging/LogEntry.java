// Replaces outside code: internal.atlaslite.jcce.logging.LogEntry, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.CorrelationFields;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.OutcomeFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.logging.entry.schema.ProtocolFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * One log record: its level, time, the XDAS event it reports (for audit events) and its field
 * values, keyed by {@link IField}. Map-typed fields (event data, target data, ...) hold named
 * values. The builder methods return the entry so calls can be chained.
 */
public class LogEntry
{
	private Level m_level;
	private long m_time;
	private XdasTaxonomy m_taxonomy;
	private final Map<IField, Object> m_fields = new LinkedHashMap<IField, Object>();
	private final List<LoggableMessage> m_loggableMessages = new ArrayList<LoggableMessage>();

	public LogEntry(Level level)
	{
		this(level, System.currentTimeMillis());
	}

	public LogEntry(Level level, long time)
	{
		m_level = level;
		m_time = time;
	}

	/** Copy constructor: same level, time, taxonomy and field values (maps copied). */
	public LogEntry(LogEntry other)
	{
		m_level = other.m_level;
		m_time = other.m_time;
		m_taxonomy = other.m_taxonomy;
		copyFrom(other);
		m_loggableMessages.addAll(other.m_loggableMessages);
	}

	public Level getLevel()
	{
		return m_level;
	}

	public LogEntry setLevel(Level level)
	{
		m_level = level;
		return this;
	}

	/** @return the time of the entry, in milliseconds since the epoch. */
	public long getTime()
	{
		return m_time;
	}

	public LogEntry setTime(long time)
	{
		m_time = time;
		return this;
	}

	public XdasTaxonomy getXdasTaxonomy()
	{
		return m_taxonomy;
	}

	public LogEntry setXdasTaxonomy(XdasTaxonomy taxonomy)
	{
		m_taxonomy = taxonomy;
		return this;
	}

	/**
	 * Sets a field; a null value removes it. Map values are copied.
	 */
	public LogEntry put(IField field, Object value)
	{
		if (field == null)
			return this;
		if (value == null)
			m_fields.remove(field);
		else if (value instanceof Map)
		{
			Map<String, String> copy = new LinkedHashMap<String, String>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				copy.put(String.valueOf(e.getKey()), (e.getValue() == null) ? null : e.getValue().toString());
			m_fields.put(field, copy);
		}
		else
			m_fields.put(field, value);
		return this;
	}

	/** Sets every field of the list; a null list changes nothing. */
	public LogEntry put(LogEntryFieldEntryList fields)
	{
		if (fields != null)
		{
			for (LogEntryFieldEntry f : fields)
			{
				if (f != null)
					put(f.getField(), f.getValue());
			}
		}
		return this;
	}

	public Object get(IField field)
	{
		return m_fields.get(field);
	}

	/** Same as {@link #get(IField)}. */
	public Object getValue(IField field)
	{
		return get(field);
	}

	/** Same as {@link #put(IField, Object)}. */
	public void putValue(IField field, Object value)
	{
		put(field, value);
	}

	/** @return the field values, in the order they were set. */
	public Map<IField, Object> getValues()
	{
		return Collections.unmodifiableMap(m_fields);
	}

	/** @return true when the entry has a value for every one of the fields. */
	public boolean hasFields(Collection<? extends IField> fields)
	{
		return m_fields.keySet().containsAll(fields);
	}

	/** Copies every field value of the other entry into this one, replacing the same fields. */
	public LogEntry copyFrom(LogEntry other)
	{
		if (other != null)
		{
			for (Map.Entry<IField, Object> e : other.m_fields.entrySet())
				put(e.getKey(), e.getValue());
		}
		return this;
	}

	/**
	 * Copies the values of a map keyed by fields (e.g. a request's audit data) into this entry;
	 * keys that are not fields are skipped.
	 */
	public LogEntry copyFrom(Map<?, ?> values)
	{
		if (values != null)
		{
			for (Map.Entry<?, ?> e : values.entrySet())
			{
				if (e.getKey() instanceof IField)
					put((IField) e.getKey(), e.getValue());
			}
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	protected LogEntry putMapValue(IField field, String name, Object value)
	{
		Object current = m_fields.get(field);
		Map<String, String> map;
		if (current instanceof Map)
			map = (Map<String, String>) current;
		else
			m_fields.put(field, map = new LinkedHashMap<String, String>());
		map.put(name, (value == null) ? null : value.toString());
		return this;
	}

	/** Sets the text of the entry. */
	public LogEntry eventLogData(String value)
	{
		return put(EventFields.FIELD_LOGDATA, value);
	}

	public void setEventLogData(String value)
	{
		eventLogData(value);
	}

	public String getEventLogData()
	{
		return (String) get(EventFields.FIELD_LOGDATA);
	}

	/** Sets the time elapsed from the entry's time to the given end time, in milliseconds. */
	public LogEntry elapsedTime(long endTime)
	{
		return put(EventFields.FIELD_ELAPSEDTIME, Long.valueOf(endTime - m_time));
	}

	public LogEntry xdasOutcome(XdasOutcome outcome)
	{
		return put(OutcomeFields.FIELD_XDAS_OUTCOME, outcome);
	}

	public void setXdasOutcome(XdasOutcome outcome)
	{
		xdasOutcome(outcome);
	}

	public XdasOutcome getXdasOutcome()
	{
		return (XdasOutcome) get(OutcomeFields.FIELD_XDAS_OUTCOME);
	}

	/**
	 * Keeps the log messages with the entry; they are also added to the event data as
	 * LogMsg_1, LogMsg_2, ...
	 */
	public LogEntry setLoggableMessages(List<LoggableMessage> messages)
	{
		m_loggableMessages.clear();
		if (messages != null)
		{
			int i = 1;
			for (LoggableMessage m : messages)
			{
				m_loggableMessages.add(m);
				eventData("LogMsg_" + (i++), m.toString());
			}
		}
		return this;
	}

	public List<LoggableMessage> getLoggableMessages()
	{
		return Collections.unmodifiableList(m_loggableMessages);
	}

	/** Sets the target system name and address to this host's. */
	public LogEntry setDefaultTargetHost()
	{
		put(TargetFields.FIELD_TARGETSYSNAME, LocalHost.NAME);
		put(TargetFields.FIELD_TARGETSYSADDR, LocalHost.ADDRESS);
		return this;
	}

	/** Sets the observer system name and address to this host's. */
	public LogEntry setDefaultObserverHost()
	{
		put(ObserverFields.FIELD_OBSERVERSYSNAME, LocalHost.NAME);
		put(ObserverFields.FIELD_OBSERVERSYSADDR, LocalHost.ADDRESS);
		return this;
	}

	/** @return the observer's full host name (resolved from its address when it has no name). */
	public String getObserverHost()
	{
		return fqdn(ObserverFields.FIELD_OBSERVERSYSNAME, ObserverFields.FIELD_OBSERVERSYSADDR);
	}

	public String getInitiatorHost()
	{
		return fqdn(InitiatorFields.FIELD_INITIATORSYSNAME, InitiatorFields.FIELD_INITIATORSYSADDR);
	}

	public String getTargetHost()
	{
		return fqdn(TargetFields.FIELD_TARGETSYSNAME, TargetFields.FIELD_TARGETSYSADDR);
	}

	private String fqdn(IField nameField, IField addrField)
	{
		Object name = get(nameField);
		Object addr = get(addrField);
		String host = (name != null) ? name.toString() : ((addr != null) ? addr.toString() : null);
		if (host == null || host.isEmpty())
			return null;
		try
		{
			return InetAddress.getByName(host).getCanonicalHostName();
		}
		catch (UnknownHostException | SecurityException e)
		{
			return host;
		}
	}

	/**
	 * @return "name (address:port)" built from whichever of the three fields the entry has, or
	 *         null when it has none.
	 */
	public static String constructHostString(LogEntry entry, IField nameField, IField addrField, IField portField)
	{
		return (entry == null) ? null : constructHostString(entry.getValues(), nameField, addrField, portField);
	}

	/** Same as {@link #constructHostString(LogEntry, IField, IField, IField)} for values in a map keyed by fields. */
	public static String constructHostString(Map<?, ?> values, IField nameField, IField addrField, IField portField)
	{
		if (values == null)
			return null;
		Object name = values.get(nameField);
		Object addr = values.get(addrField);
		Object port = values.get(portField);
		StringBuilder b = new StringBuilder();
		if (name != null)
			b.append(name);
		if (addr != null || port != null)
		{
			if (b.length() > 0)
				b.append(" (");
			if (addr != null)
				b.append(addr);
			if (port != null)
				b.append(':').append(port);
			if (name != null)
				b.append(')');
		}
		return (b.length() == 0) ? null : b.toString();
	}

	/**
	 * @return one line: time, level, XDAS event, then "name=value" for every field.
	 */
	public String format(FieldNameFormat format)
	{
		StringBuilder b = new StringBuilder();
		b.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(m_time)));
		b.append(' ').append((m_level == null) ? "" : m_level.getName());
		if (m_taxonomy != null)
			b.append(' ').append(m_taxonomy.name());
		Object preamble = get(PreambleFields.FIELD_PREAMBLE);
		if (preamble != null)
			b.append(' ').append(preamble);
		Object text = get(EventFields.FIELD_LOGDATA);
		if (text != null)
			b.append(": ").append(text);
		for (Map.Entry<IField, Object> e : m_fields.entrySet())
		{
			if (e.getKey() == PreambleFields.FIELD_PREAMBLE || e.getKey() == EventFields.FIELD_LOGDATA)
				continue;
			b.append(' ').append(e.getKey().getIdentifier(format)).append('=');
			Object v = e.getValue();
			b.append((v instanceof Enum) ? ((Enum<?>) v).name() : v);
		}
		return b.toString();
	}

	@Override
	public String toString()
	{
		return format(FieldNameFormat.READABLE);
	}

	/** Removes the field's value. */
	public LogEntry clear(IField field)
	{
		m_fields.remove(field);
		return this;
	}

	public LogEntry initiatorPort(int port)
	{
		return put(InitiatorFields.FIELD_INITIATORPORT, Integer.toString(port));
	}

	public LogEntry targetPort(int port)
	{
		return put(TargetFields.FIELD_TARGETPORT, Integer.toString(port));
	}

	/** Sets the initiator's address, its name when the address has one, and the port. */
	public LogEntry setInitiator(InetAddress address, int port)
	{
		setAddress(address, port, InitiatorFields.FIELD_INITIATORSYSNAME, InitiatorFields.FIELD_INITIATORSYSADDR, InitiatorFields.FIELD_INITIATORPORT);
		return this;
	}

	/** Sets the target's address, its name when the address has one, and the port. */
	public LogEntry setTarget(InetAddress address, int port)
	{
		setAddress(address, port, TargetFields.FIELD_TARGETSYSNAME, TargetFields.FIELD_TARGETSYSADDR, TargetFields.FIELD_TARGETPORT);
		return this;
	}

	private void setAddress(InetAddress address, int port, IField nameField, IField addrField, IField portField)
	{
		put(addrField, address.getHostAddress());
		String text = address.toString();
		int slash = text.indexOf('/');
		if (slash > 0)
			put(nameField, text.substring(0, slash));
		if (port > 0)
			put(portField, Integer.toString(port));
	}

	/** Sets the initiator's address when the text is an IP address, else its system name. */
	public LogEntry initiatorHostOrAddress(String hostOrAddress)
	{
		return put(isAddress(hostOrAddress) ? InitiatorFields.FIELD_INITIATORSYSADDR : InitiatorFields.FIELD_INITIATORSYSNAME, hostOrAddress);
	}

	public void setInitiatorHost(String hostOrAddress)
	{
		initiatorHostOrAddress(hostOrAddress);
	}

	private static boolean isAddress(String s)
	{
		return (s != null) && (s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.matches("\\[?[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*(%\\w+)?\\]?"));
	}

	/** Sets the target's address when the text is an IP address, else its system name. */
	public LogEntry targetHostOrAddress(String hostOrAddress)
	{
		return put(isAddress(hostOrAddress) ? TargetFields.FIELD_TARGETSYSADDR : TargetFields.FIELD_TARGETSYSNAME, hostOrAddress);
	}

	public LogEntry exceptionInfo(IResourceKeyResolver resolver, Throwable t)
	{
		if (t == null)
			return this;
		eventData("exception", t.getClass().getName());
		if (t instanceof CoreException)
		{
			CoreException ce = (CoreException) t;
			int i = 1;
			for (LocalizableMessage m : ce.getLocalizableMessages(null))
				eventData("UsrMsg_" + (i++), m.getMessage(resolver, Locale.getDefault()));
			setLoggableMessages(ce.getLoggableMessages(null));
		}
		else
			eventData("exceptionMessage", String.valueOf(t.getMessage()));
		return this;
	}

	public void setEventName(String value)
	{
		put(EventFields.FIELD_EVENTNAME, value);
	}

	public String getEventName()
	{
		return (String) get(EventFields.FIELD_EVENTNAME);
	}

	public LogEntry eventDescription(String value)
	{
		return put(EventFields.FIELD_EVENTDESCRIPTION, value);
	}

	public void setEventDescription(String value)
	{
		put(EventFields.FIELD_EVENTDESCRIPTION, value);
	}

	public String getEventDescription()
	{
		return (String) get(EventFields.FIELD_EVENTDESCRIPTION);
	}

	/** Adds a named value to the eventData map. */
	public LogEntry eventData(String name, Object value)
	{
		return putMapValue(EventFields.FIELD_EVENTDATA, name, value);
	}

	public void setEventData(String name, Object value)
	{
		putMapValue(EventFields.FIELD_EVENTDATA, name, value);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getEventData()
	{
		return (Map<String, String>) get(EventFields.FIELD_EVENTDATA);
	}

	public LogEntry observerId(String value)
	{
		return put(ObserverFields.FIELD_OBSERVERID, value);
	}

	public LogEntry observerName(String value)
	{
		return put(ObserverFields.FIELD_OBSERVERNAME, value);
	}

	public String getObserverSysAddr()
	{
		return (String) get(ObserverFields.FIELD_OBSERVERSYSADDR);
	}

	public LogEntry observerSvcComp(String value)
	{
		return put(ObserverFields.FIELD_OBSERVERSVCCOMP, value);
	}

	public LogEntry initiatorId(String value)
	{
		return put(InitiatorFields.FIELD_INITIATORID, value);
	}

	public LogEntry initiatorName(String value)
	{
		return put(InitiatorFields.FIELD_INITIATORNAME, value);
	}

	public void setInitiatorUserAuthId(String value)
	{
		put(InitiatorFields.FIELD_INITIATORUSERAUTHID, value);
	}

	public LogEntry initiatorSysAddr(String value)
	{
		return put(InitiatorFields.FIELD_INITIATORSYSADDR, value);
	}

	public void setInitiatorSysAddr(String value)
	{
		put(InitiatorFields.FIELD_INITIATORSYSADDR, value);
	}

	public LogEntry initiatorPort(String value)
	{
		return put(InitiatorFields.FIELD_INITIATORPORT, value);
	}

	public void setInitiatorSvcName(String value)
	{
		put(InitiatorFields.FIELD_INITIATORSVCNAME, value);
	}

	public LogEntry initiatorSvcComp(String value)
	{
		return put(InitiatorFields.FIELD_INITIATORSVCCOMP, value);
	}

	/** Adds a named value to the initiatorAssertion map. */
	public LogEntry initiatorAssertion(String name, Object value)
	{
		return putMapValue(InitiatorFields.FIELD_INITIATORASSERTION, name, value);
	}

	public void setInitiatorAssertion(String name, Object value)
	{
		putMapValue(InitiatorFields.FIELD_INITIATORASSERTION, name, value);
	}

	@SuppressWarnings("unchecked")
	public LogEntry targetId(String value)
	{
		return put(TargetFields.FIELD_TARGETID, value);
	}

	public void setTargetId(String value)
	{
		put(TargetFields.FIELD_TARGETID, value);
	}

	public LogEntry targetName(String value)
	{
		return put(TargetFields.FIELD_TARGETNAME, value);
	}

	public void setTargetName(String value)
	{
		put(TargetFields.FIELD_TARGETNAME, value);
	}

	public void setTargetUserAuthId(String value)
	{
		put(TargetFields.FIELD_TARGETUSERAUTHID, value);
	}

	public LogEntry targetSysAddr(String value)
	{
		return put(TargetFields.FIELD_TARGETSYSADDR, value);
	}

	public LogEntry targetPort(String value)
	{
		return put(TargetFields.FIELD_TARGETPORT, value);
	}

	public LogEntry targetSvcComp(String value)
	{
		return put(TargetFields.FIELD_TARGETSVCCOMP, value);
	}

	public String getTargetSvcComp()
	{
		return (String) get(TargetFields.FIELD_TARGETSVCCOMP);
	}

	public LogEntry targetDataContainer(String value)
	{
		return put(TargetFields.FIELD_TARGETDATACONTAINER, value);
	}

	public LogEntry targetAttributeName(String value)
	{
		return put(TargetFields.FIELD_TARGETATTRIBUTENAME, value);
	}

	public LogEntry targetAttributeValue(String value)
	{
		return put(TargetFields.FIELD_TARGETATTRIBUTEVALUE, value);
	}

	public LogEntry targetTrustName(String value)
	{
		return put(TargetFields.FIELD_TARGETTRUSTNAME, value);
	}

	public LogEntry targetAttributeOriginalValue(String value)
	{
		return put(TargetFields.FIELD_TARGETATTRIBUTEORIGINALVALUE, value);
	}

	/** Adds a named value to the targetData map. */
	@SuppressWarnings("unchecked")
	public void setCorrelationId(String value)
	{
		put(CorrelationFields.FIELD_CORRELATIONID, value);
	}

	public String getCorrelationId()
	{
		return (String) get(CorrelationFields.FIELD_CORRELATIONID);
	}

	/** Adds a named value to the correlationData map. */
	@SuppressWarnings("unchecked")
	public LogEntry protocolName(String value)
	{
		return put(ProtocolFields.FIELD_PROTOCOLNAME, value);
	}

	public void setProtocolName(String value)
	{
		put(ProtocolFields.FIELD_PROTOCOLNAME, value);
	}
	/** The name and address of this host, found once. */
	static final class LocalHost
	{
		static final String NAME;
		static final String ADDRESS;
		static
		{
			String name = null;
			String address = null;
			try
			{
				InetAddress local = InetAddress.getLocalHost();
				name = local.getHostName();
				address = local.getHostAddress();
			}
			catch (UnknownHostException | SecurityException e)
			{
				name = "localhost";
				address = "127.0.0.1";
			}
			NAME = name;
			ADDRESS = address;
		}

		private LocalHost()
		{
		}
	}
}
