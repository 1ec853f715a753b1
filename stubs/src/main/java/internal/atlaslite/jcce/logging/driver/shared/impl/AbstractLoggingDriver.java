// Replaces outside code: the base of the library's text logging drivers, written from its callers.
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.IAuditingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigLoggingDriver;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilter;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilterEntry;
import internal.atlaslite.jcce.logging.driver.configuration.Filter;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilter;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilterEntry;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the drivers that write log entries (and audit events) as text: it applies the level,
 * the stack filter (on the code location that logged, kept in the event data as "source") and
 * the field filter, and formats the entry as a line, as JSON or as XML with the configured time
 * format and field names.
 *
 * @param <C> the configuration type.
 */
public abstract class AbstractLoggingDriver<C extends ConfigLoggingDriver> implements IAuditingDriverEx
{
	private static final ObjectMapper JSON = new ObjectMapper();

	private final C m_config;
	private final DriverContext m_context;
	private volatile Level m_level;
	private final AtomicLong m_written = new AtomicLong();
	private final AtomicLong m_filtered = new AtomicLong();

	protected AbstractLoggingDriver(C config, DriverContext context)
	{
		m_config = config;
		m_context = context;
		m_level = (config.getLevel() == null) ? Level.INFO : config.getLevel();
	}

	/** Writes one formatted entry. */
	protected abstract void write(Level level, String text);

	@Override
	public C getConfig()
	{
		return m_config;
	}

	protected DriverContext getContext()
	{
		return m_context;
	}

	@Override
	public boolean isShareable(ConfigDriver config)
	{
		return m_config.configEquals(config);
	}

	@Override
	public Level getLevel()
	{
		return m_level;
	}

	@Override
	public void setLevel(Level level)
	{
		m_level = (level == null) ? m_config.getLevel() : level;
	}

	@Override
	public boolean isLoggable(Level level)
	{
		return m_config.isEnabled() && level != null && level != Level.OFF && level.intValue() >= m_level.intValue();
	}

	@Override
	public void log(LogEntry entry)
	{
		Level level = (entry.getLevel() == null) ? Level.INFO : entry.getLevel();
		if (!isLoggable(level))
			return;
		if (!passesStackFilter(entry))
		{
			m_filtered.incrementAndGet();
			return;
		}
		write(level, format(entry));
		m_written.incrementAndGet();
	}

	@Override
	public boolean isAuditable(XdasTaxonomy taxonomy, Level level)
	{
		return isLoggable((level == null) ? Level.INFO : level);
	}

	@Override
	public void audit(AuditEvent event)
	{
		log(event);
	}

	@Override
	public void populateMonitorData(Map<String, Object> data)
	{
		data.put("Level", m_level.getName());
		data.put("Written", m_written.get());
		data.put("Filtered", m_filtered.get());
	}

	@Override
	public void resetMonitorData()
	{
		m_written.set(0);
		m_filtered.set(0);
	}

	@Override
	public void shutdown()
	{
	}

	/** @return the entry as text in the configured output format. */
	protected String format(LogEntry entry)
	{
		FieldNameFormat names = (m_config.getFieldNameFormat() == null) ? FieldNameFormatConfiguration.FIELD_NAME_FORMAT_DEFAULT
				: m_config.getFieldNameFormat();
		String time = formatTime(entry.getTime());
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (Map.Entry<IField, Object> e : entry.getValues().entrySet())
		{
			if (passesFieldFilter(e.getKey(), e.getValue()))
				fields.put(e.getKey().getIdentifier(names), (e.getValue() instanceof Enum) ? ((Enum<?>) e.getValue()).name() : e.getValue());
		}
		String level = (entry.getLevel() == null) ? "" : entry.getLevel().getName();
		String event = (entry.getXdasTaxonomy() == null) ? null : entry.getXdasTaxonomy().name();
		OutputFormat format = (m_config.getOutputFormat() == null) ? OutputFormat.RAW : m_config.getOutputFormat();
		switch (format)
		{
			case JSON:
			{
				Map<String, Object> all = new LinkedHashMap<String, Object>();
				all.put("time", time);
				all.put("level", level);
				if (event != null)
					all.put("event", event);
				all.putAll(fields);
				try
				{
					return JSON.writeValueAsString(all);
				}
				catch (JsonProcessingException ex)
				{
					return all.toString();
				}
			}
			case XML:
			{
				StringBuilder b = new StringBuilder("<LogEntry time=\"").append(xml(time)).append("\" level=\"").append(level).append('"');
				if (event != null)
					b.append(" event=\"").append(event).append('"');
				b.append('>');
				for (Map.Entry<String, Object> f : fields.entrySet())
					b.append("<Field name=\"").append(xml(f.getKey())).append("\">").append(xml(String.valueOf(f.getValue()))).append("</Field>");
				return b.append("</LogEntry>").toString();
			}
			default:
			{
				StringBuilder b = new StringBuilder(time).append(' ').append(level);
				if (event != null)
					b.append(' ').append(event);
				Object text = entry.get(EventFields.FIELD_LOGDATA);
				String textName = EventFields.FIELD_LOGDATA.getIdentifier(names);
				if (text != null && fields.containsKey(textName))
				{
					b.append(": ").append(text);
					fields.remove(textName);
				}
				for (Map.Entry<String, Object> f : fields.entrySet())
					b.append(" | ").append(f.getKey()).append('=').append(f.getValue());
				return b.toString();
			}
		}
	}

	private String formatTime(long time)
	{
		try
		{
			return new SimpleDateFormat((m_config.getTimeFormat() == null) ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : m_config.getTimeFormat()).format(new Date(time));
		}
		catch (IllegalArgumentException e)
		{
			return new Date(time).toString();
		}
	}

	private boolean passesFieldFilter(IField field, Object value)
	{
		FieldFilter filter = m_config.getFieldFilter();
		if (filter == null || filter.getFilterEntries() == null)
			return true;
		boolean matched = false;
		for (FieldFilterEntry f : filter.getFilterEntries())
		{
			if (matchesField(f, field, value))
			{
				matched = true;
				break;
			}
		}
		return (filter.getType() == Filter.Type.WHITELIST) ? matched : !matched;
	}

	private static boolean matchesField(FieldFilterEntry f, IField field, Object value)
	{
		String id = f.getFieldId();
		if (id == null)
			return false;
		boolean named = false;
		for (FieldNameFormat n : FieldNameFormat.values())
		{
			if (id.equalsIgnoreCase(field.getIdentifier(n)))
			{
				named = true;
				break;
			}
		}
		if (!named)
			return false;
		String pattern = f.getPattern();
		return (pattern == null || pattern.isEmpty()) || Pattern.compile(pattern).matcher(String.valueOf(value)).find();
	}

	private boolean passesStackFilter(LogEntry entry)
	{
		StackFilter filter = m_config.getStackFilter();
		if (filter == null || filter.getFilterEntries() == null || filter.getFilterEntries().isEmpty())
			return true;
		Map<String, String> data = entry.getEventData();
		String source = (data == null) ? null : data.get("source");
		if (source == null)
			return true;
		boolean matched = false;
		for (StackFilterEntry f : filter.getFilterEntries())
		{
			if (matchesSource(f, source))
			{
				matched = true;
				break;
			}
		}
		return (filter.getType() == Filter.Type.WHITELIST) ? matched : !matched;
	}

	/** The source is "package.Class.method:line". */
	private static boolean matchesSource(StackFilterEntry f, String source)
	{
		int colon = source.lastIndexOf(':');
		String qualified = (colon < 0) ? source : source.substring(0, colon);
		int dot = qualified.lastIndexOf('.');
		String method = qualified.substring(dot + 1);
		String cls = (dot < 0) ? "" : qualified.substring(0, dot);
		int cdot = cls.lastIndexOf('.');
		String pkg = (cdot < 0) ? "" : cls.substring(0, cdot);
		String simple = cls.substring(cdot + 1);
		if (f.getPackageName() != null && !(pkg.equals(f.getPackageName()) || pkg.startsWith(f.getPackageName() + ".")))
			return false;
		if (f.getClassName() != null && !f.getClassName().isEmpty() && !simple.equals(f.getClassName()) && !cls.equals(f.getClassName()))
			return false;
		return f.getMethodName() == null || f.getMethodName().isEmpty() || method.equals(f.getMethodName());
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
