// Replaces outside code: internal.atlaslite.jcce.logging.LoggingBase, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Base of the application loggers. It builds log entries and audit events stamped with the
 * application's preamble, observer name, this host, the authentication tracking id and the
 * code location that logged (the first stack frame outside the implementing classes), and hands
 * them to its logging and audit sinks.
 */
public abstract class LoggingBase implements CommonLogger, LoggingSink, AuditSink
{
	private final Collection<String> m_implClassNames;
	private final LoggingSink m_loggingSink;
	private final AuditSink m_auditSink;
	private final String m_preamble;
	private final String m_observerName;
	private final HasAuthTrackingId m_trackingIdSupplier;

	protected LoggingBase(Collection<? extends String> implClassNames, LoggingSink loggingSink, AuditSink auditSink, String preamble,
			String observerName)
	{
		this(implClassNames, loggingSink, auditSink, preamble, observerName, null);
	}

	/**
	 * @param implClassNames classes whose stack frames are skipped when finding who logged.
	 * @param loggingSink receives the log entries.
	 * @param auditSink receives the audit events.
	 * @param preamble put in every entry's preamble field.
	 * @param observerName put in every entry's observer name field.
	 * @param trackingIdSupplier supplies the authentication tracking id, may be null.
	 */
	protected LoggingBase(Collection<? extends String> implClassNames, LoggingSink loggingSink, AuditSink auditSink, String preamble,
			String observerName, HasAuthTrackingId trackingIdSupplier)
	{
		Collection<String> names = new HashSet<String>();
		if (implClassNames != null)
			names.addAll(implClassNames);
		names.add(LoggingBase.class.getName());
		names.add(LogEntryBuilder.class.getName());
		m_implClassNames = Collections.unmodifiableCollection(names);
		m_loggingSink = loggingSink;
		m_auditSink = auditSink;
		m_preamble = preamble;
		m_observerName = observerName;
		m_trackingIdSupplier = trackingIdSupplier;
	}

	@Override
	public boolean isLoggable(Level level)
	{
		return (level != null) && (level != Level.OFF) && (m_loggingSink != null) && m_loggingSink.isLoggable(level);
	}

	@Override
	public boolean isDebugMode()
	{
		return (m_loggingSink != null) && m_loggingSink.isDebugMode();
	}

	@Override
	public void log(LogEntry entry)
	{
		if (entry != null && m_loggingSink != null)
			m_loggingSink.log(entry);
	}

	@Override
	public void log(Level level, String message)
	{
		if (isLoggable(level))
			log(buildLogEntry(level).eventLogData(message));
	}

	@Override
	public boolean isAuditable(XdasTaxonomy taxonomy, Level level)
	{
		return (m_auditSink != null) && m_auditSink.isAuditable(taxonomy, level);
	}

	public boolean isAuditableInfo(XdasTaxonomy taxonomy)
	{
		return isAuditable(taxonomy, Level.INFO);
	}

	public boolean isAuditableWarning(XdasTaxonomy taxonomy)
	{
		return isAuditable(taxonomy, Level.WARNING);
	}

	public boolean isAuditableSevere(XdasTaxonomy taxonomy)
	{
		return isAuditable(taxonomy, Level.SEVERE);
	}

	@Override
	public void audit(AuditEvent event)
	{
		if (event != null && m_auditSink != null)
			m_auditSink.audit(event);
	}

	public LogEntry buildLogEntry(Level level)
	{
		return stamp(LogEntryFactory.newLogEntry(level));
	}

	/** @return an entry timed at the given time (milliseconds since the epoch). */
	public LogEntry buildLogEntry(Level level, long time)
	{
		return stamp(LogEntryFactory.newLogEntry(level, time));
	}

	/** @return an audit event of the kind, with a new event GUID and the taxonomy as event name. */
	public AuditEvent buildAuditEvent(XdasTaxonomy taxonomy, Level level)
	{
		AuditEvent event = new AuditEvent(taxonomy, level);
		stamp(event);
		event.put(EventFields.FIELD_EVENTGUID, UUID.randomUUID().toString());
		if (taxonomy != null)
			event.put(EventFields.FIELD_EVENTNAME, taxonomy.name());
		return event;
	}

	/**
	 * @return an entry whose text is the resource string of the key, in the default locale,
	 *         formatted with the arguments; the key and the source are kept in the event data.
	 */
	public LogEntry buildResourceLog(Level level, IResourceKeyResolver resolver, String key, String source, Object... args)
	{
		LogEntry entry = buildLogEntry(level);
		entry.eventLogData(ResourceManager.getInstance().getString(resolver, key, null, args));
		entry.eventData("resourceKey", key);
		if (source != null)
			entry.eventData("source", source);
		return entry;
	}

	public LogEntry buildResourceLog(Level level, ResDesc resolver, String key, String source, Object... args)
	{
		return buildResourceLog(level, (IResourceKeyResolver) resolver, key, source, args);
	}

	public void logResourceLog(IResourceKeyResolver resolver, String key, String source, Level level, Object... args)
	{
		if (isLoggable(level))
			log(buildResourceLog(level, resolver, key, source, args));
	}

	public void logResourceLog(ResDesc resolver, String key, String source, Level level, Object... args)
	{
		logResourceLog((IResourceKeyResolver) resolver, key, source, level, args);
	}

	private <T extends LogEntry> T stamp(T entry)
	{
		if (m_preamble != null)
			entry.put(PreambleFields.FIELD_PREAMBLE, m_preamble);
		if (m_trackingIdSupplier != null)
			entry.put(PreambleFields.FIELD_AUTH_TRACKING, m_trackingIdSupplier.getAuthTrackingId());
		if (m_observerName != null)
			entry.put(ObserverFields.FIELD_OBSERVERNAME, m_observerName);
		entry.setDefaultObserverHost();
		String origin = findOrigin();
		if (origin != null)
			entry.eventData("source", origin);
		return entry;
	}

	private String findOrigin()
	{
		for (StackTraceElement e : new Throwable().getStackTrace())
		{
			String cls = e.getClassName();
			int inner = cls.indexOf('$');
			String outer = (inner < 0) ? cls : cls.substring(0, inner);
			if (m_implClassNames.contains(cls) || m_implClassNames.contains(outer) || cls.startsWith("internal.atlaslite.jcce.logging."))
				continue;
			return cls + '.' + e.getMethodName() + ':' + e.getLineNumber();
		}
		return null;
	}

	/** @return the message followed by a line break and the throwable's stack trace. */
	public static String buildMessage(String message, Throwable t)
	{
		if (t == null)
			return message;
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw))
		{
			t.printStackTrace(pw);
		}
		return ((message == null) ? "" : message + System.lineSeparator()) + sw.toString();
	}

	/**
	 * Builds entries from a template: each entry is stamped by the logger and then gets the
	 * template's field values (e.g. the service component).
	 */
	public static class LogEntryBuilder
	{
		private final LoggingBase m_logging;
		private final LogEntry m_template;

		public LogEntryBuilder(LoggingBase logging, LogEntry template)
		{
			m_logging = logging;
			m_template = template;
		}

		public LogEntry build(Level level)
		{
			return m_logging.buildLogEntry(level).copyFrom(m_template);
		}

		public LogEntry build(Level level, String message)
		{
			return build(level).eventLogData(message);
		}

		public LogEntry build(Level level, String message, Throwable t)
		{
			return build(level, buildMessage(message, t));
		}

		/** @return an entry named by the message key, with the summary as its text. */
		public LogEntry build(Level level, String messageKey, String summary)
		{
			LogEntry entry = build(level, summary);
			entry.put(EventFields.FIELD_EVENTNAME, messageKey);
			return entry;
		}

		public LogEntry build(LoggableMessage message)
		{
			LogEntry entry = build(message.getLevel(), message.getMessage());
			entry.setLoggableMessages(Collections.singletonList(message));
			return entry;
		}

		/** @return an entry with the exception's log messages as text and in the event data. */
		public LogEntry build(Level level, CoreException ex)
		{
			LogEntry entry = build(level, ex.resolveLoggableMessage(0, "; ", Level.ALL));
			entry.setLoggableMessages(ex.getLoggableMessages(null));
			return entry;
		}

		/**
		 * @return an entry with the exception's user messages in the locale as text (the fallback
		 *         text when it has none) and its log messages in the event data.
		 */
		public LogEntry build(Level level, CoreException ex, Locale locale, String fallback)
		{
			String text = ex.localizableMessageExists() ? ex.resolveLocalizableMessage(null, (locale == null) ? LocalizableMessage.NO_LOCALE : locale, "; ")
					: fallback;
			LogEntry entry = build(level, text);
			entry.setLoggableMessages(ex.getLoggableMessages(null));
			return entry;
		}
	}
}
