// Replaces outside code: internal.atlaslite.jcce.exception.CoreException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The base of the library's checked exceptions. It carries localizable messages for the user and
 * loggable messages for the log (each with a correlation id the user can quote), remembers
 * whether it was logged already, can hold peer exceptions, and can be written to and read back
 * from XML (element "CCE").
 */
public class CoreException extends Exception implements HasBuildString, HasLoggableName
{
	private static final long serialVersionUID = 1L;

	/** Name of the element the exception is written to. */
	public static final String ELEMENT_NAME = "CCE";
	private static final String EL_LOCALIZABLE = "LocalizableMessage";
	private static final String EL_LOGGABLE = "LoggableMessage";
	private static final String EL_PARAM = "Param";

	private final List<LocalizableMessage> m_localizable = new ArrayList<LocalizableMessage>();
	private final List<LoggableMessage> m_loggable = new ArrayList<LoggableMessage>();
	private final List<CoreException> m_peers = new ArrayList<CoreException>();
	private Level m_loggedLevel;
	/** True when the messages of a CoreException cause were taken over. */
	private boolean m_copiedCause;

	public CoreException()
	{
		super();
	}

	public CoreException(String message)
	{
		this(new LoggableMessage(message, Level.SEVERE));
	}

	public CoreException(String message, Throwable cause)
	{
		this(new LoggableMessage(message, Level.SEVERE), cause);
	}

	/**
	 * Wraps a cause; the messages of a CoreException cause are taken over.
	 */
	public CoreException(Throwable cause)
	{
		super(cause);
		if (cause instanceof CoreException)
		{
			CoreException ce = (CoreException) cause;
			m_localizable.addAll(ce.m_localizable);
			m_loggable.addAll(ce.m_loggable);
			m_loggedLevel = ce.m_loggedLevel;
			m_copiedCause = true;
		}
		else if (cause != null)
		{
			m_loggable.add(new LoggableMessage(cause.toString(), Level.SEVERE));
		}
	}

	public CoreException(LoggableMessage logMessage)
	{
		this(null, logMessage, null);
	}

	public CoreException(LoggableMessage logMessage, Throwable cause)
	{
		this(null, logMessage, cause);
	}

	public CoreException(LocalizableMessage userMessage)
	{
		this(userMessage, (LoggableMessage) null, null);
	}

	public CoreException(LocalizableMessage userMessage, String logMessage)
	{
		this(userMessage, logMessage, null);
	}

	public CoreException(LocalizableMessage userMessage, Throwable cause)
	{
		this(userMessage, (LoggableMessage) null, cause);
	}

	public CoreException(LocalizableMessage userMessage, String logMessage, Throwable cause)
	{
		this(userMessage, (logMessage == null) ? null : new LoggableMessage(logMessage, Level.SEVERE), cause);
	}

	public CoreException(LocalizableMessage userMessage, LoggableMessage logMessage)
	{
		this(userMessage, logMessage, null);
	}

	public CoreException(LocalizableMessage userMessage, LoggableMessage logMessage, Throwable cause)
	{
		super(cause);
		if (userMessage != null)
			m_localizable.add(userMessage);
		if (logMessage != null)
			m_loggable.add(logMessage);
	}

	/**
	 * Reads an exception written by {@link #toXML(Element)}.
	 *
	 * @param element the "CCE" element.
	 * @param resolver resolves the keys of the localizable messages.
	 */
	public CoreException(Element element, IResourceKeyResolver resolver)
	{
		super();
		String logged = element.getAttribute("logged");
		if (!logged.isEmpty())
			m_loggedLevel = Level.parse(logged);
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element c = (Element) n;
			String name = (c.getLocalName() != null) ? c.getLocalName() : c.getNodeName();
			if (EL_LOCALIZABLE.equals(name))
			{
				List<String> params = new ArrayList<String>();
				NodeList pl = c.getChildNodes();
				for (int j = 0; j < pl.getLength(); j++)
				{
					if (pl.item(j).getNodeType() == Node.ELEMENT_NODE)
						params.add(pl.item(j).getTextContent());
				}
				String locale = c.getAttribute("locale");
				m_localizable.add(new LocalizableMessage(resolver, c.getAttribute("key"),
						locale.isEmpty() ? LocalizableMessage.NO_LOCALE : Locale.forLanguageTag(locale), params.toArray(new String[params.size()])));
			}
			else if (EL_LOGGABLE.equals(name))
			{
				String time = c.getAttribute("time");
				String origin = c.getAttribute("origin");
				m_loggable.add(new LoggableMessage(c.getTextContent(), Level.parse(c.getAttribute("level")),
						time.isEmpty() ? 0L : Long.parseLong(time), c.getAttribute("id"), origin.isEmpty() ? null : origin));
			}
		}
	}

	/** Adds another exception whose messages are reported with this one. */
	public void addPeer(CoreException peer)
	{
		if (peer != null && peer != this)
			m_peers.add(peer);
	}

	/** @return the peer exceptions added with {@link #addPeer(CoreException)}. */
	public List<CoreException> getPeers()
	{
		return Collections.unmodifiableList(m_peers);
	}

	/**
	 * @param classes the wanted exception classes.
	 * @return the first exception that is one of the classes, looking at this exception, then its
	 *         causes, then its peers (each in the same way); null when there is none.
	 */
	public CoreException getExceptionOfClass(Class<?>... classes)
	{
		for (Throwable t = this; t != null; t = (t.getCause() == t) ? null : t.getCause())
		{
			for (Class<?> c : classes)
			{
				if (t instanceof CoreException && c.isInstance(t))
					return (CoreException) t;
			}
		}
		for (CoreException peer : m_peers)
		{
			CoreException found = peer.getExceptionOfClass(classes);
			if (found != null)
				return found;
		}
		return null;
	}

	/** @return the innermost cause of the chain, or this exception when it has no cause. */
	public Throwable getUltimateCause()
	{
		Throwable t = this;
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		return t;
	}

	/**
	 * @param appendTo list to add to, or null for a new one.
	 * @return the list with this exception's and its peers' user messages added.
	 */
	public List<LocalizableMessage> getLocalizableMessages(List<LocalizableMessage> appendTo)
	{
		List<LocalizableMessage> list = (appendTo == null) ? new ArrayList<LocalizableMessage>() : appendTo;
		list.addAll(m_localizable);
		for (CoreException peer : m_peers)
			peer.getLocalizableMessages(list);
		return list;
	}

	/**
	 * @param appendTo list to add to, or null for a new one.
	 * @return the list with this exception's and its peers' log messages added.
	 */
	public List<LoggableMessage> getLoggableMessages(List<LoggableMessage> appendTo)
	{
		List<LoggableMessage> list = (appendTo == null) ? new ArrayList<LoggableMessage>() : appendTo;
		list.addAll(m_loggable);
		for (CoreException peer : m_peers)
			peer.getLoggableMessages(list);
		return list;
	}

	public void clearLocalizableMessages()
	{
		m_localizable.clear();
	}

	public void clearLoggableMessages()
	{
		m_loggable.clear();
	}

	public boolean localizableMessageExists()
	{
		return !getLocalizableMessages(null).isEmpty();
	}

	public boolean loggingMessageExists()
	{
		return !getLoggableMessages(null).isEmpty();
	}

	/** @return true when a log message is at the given level or above. */
	public boolean anyLoggableData(Level level)
	{
		for (LoggableMessage m : getLoggableMessages(null))
		{
			if (m.isLoggable(level))
				return true;
		}
		return false;
	}

	/**
	 * @param appendTo list to add to, or null for a new one.
	 * @return the resource keys of the user messages: they identify the condition to support.
	 */
	public List<String> getSystemIds(List<String> appendTo)
	{
		List<String> list = (appendTo == null) ? new ArrayList<String>() : appendTo;
		for (LocalizableMessage m : getLocalizableMessages(null))
		{
			if (m.getKey() != null && !list.contains(m.getKey()))
				list.add(m.getKey());
		}
		return list;
	}

	/**
	 * @param appendTo list to add to, or null for a new one.
	 * @return the correlation ids of the log messages.
	 */
	public List<String> getCorrelationIds(List<String> appendTo)
	{
		List<String> list = (appendTo == null) ? new ArrayList<String>() : appendTo;
		for (LoggableMessage m : getLoggableMessages(null))
		{
			if (m.getCorrelationId() != null)
				list.add(m.getCorrelationId());
		}
		return list;
	}

	public boolean isLogged()
	{
		return m_loggedLevel != null;
	}

	/** Marks the exception as logged at the given level, so it is not logged again. */
	public void setLogged(Level level)
	{
		m_loggedLevel = (level == null) ? Level.ALL : level;
	}

	/**
	 * @return the user messages localized and joined by the separator.
	 */
	public String resolveLocalizableMessage(IResourceKeyResolver resolver, Locale locale, String separator)
	{
		StringBuilder b = new StringBuilder();
		for (LocalizableMessage m : getLocalizableMessages(null))
		{
			if (b.length() > 0 && separator != null)
				b.append(separator);
			b.append(m.getMessage(resolver, locale));
		}
		return b.toString();
	}

	/**
	 * @param depth indent (two spaces each) put before every message.
	 * @param separator put between the messages.
	 * @param minimum the lowest level of the messages included.
	 * @return the log messages of this exception, its peers and its CoreException causes.
	 */
	public String resolveLoggableMessage(int depth, String separator, Level minimum)
	{
		StringBuilder b = new StringBuilder();
		appendLoggable(b, depth, separator, minimum);
		return b.toString();
	}

	private void appendLoggable(StringBuilder b, int depth, String separator, Level minimum)
	{
		for (LoggableMessage m : getLoggableMessages(null))
		{
			if (!m.isLoggable(minimum))
				continue;
			if (b.length() > 0 && separator != null)
				b.append(separator);
			for (int i = 0; i < depth; i++)
				b.append("  ");
			b.append(m.toString());
		}
		Throwable cause = getCause();
		if (!m_copiedCause && cause instanceof CoreException && cause != this)
			((CoreException) cause).appendLoggable(b, depth + 1, separator, minimum);
	}

	/**
	 * Writes the log messages at the given level or above to the builder, one line each at the
	 * indent, and marks the exception as logged.
	 */
	public void log(LogMessageBuilder builder, int indent, Level level)
	{
		for (LoggableMessage m : getLoggableMessages(null))
		{
			if (m.isLoggable(level))
				builder.appendLine(indent, m.toString());
		}
		setLogged(level);
	}

	/**
	 * Writes the exception as a "CCE" child of the parent.
	 *
	 * @return the new element.
	 */
	public Element toXML(Element parent)
	{
		return write(parent, false);
	}

	/**
	 * Writes the exception as a "CCE" child of the parent, with the user messages only.
	 *
	 * @return the new element.
	 */
	public Element toXmlConcise(Element parent)
	{
		return write(parent, true);
	}

	private Element write(Element parent, boolean concise)
	{
		Element cce = parent.getOwnerDocument().createElementNS(null, ELEMENT_NAME);
		parent.appendChild(cce);
		if (m_loggedLevel != null)
			cce.setAttributeNS(null, "logged", m_loggedLevel.getName());
		for (LocalizableMessage m : getLocalizableMessages(null))
		{
			Element e = parent.getOwnerDocument().createElementNS(null, EL_LOCALIZABLE);
			e.setAttributeNS(null, "key", m.getKey());
			if (m.getLocale() != null)
				e.setAttributeNS(null, "locale", m.getLocale().toLanguageTag());
			for (String p : m.getParams())
			{
				Element pe = parent.getOwnerDocument().createElementNS(null, EL_PARAM);
				pe.setTextContent(p);
				e.appendChild(pe);
			}
			cce.appendChild(e);
		}
		if (!concise)
		{
			for (LoggableMessage m : getLoggableMessages(null))
			{
				Element e = parent.getOwnerDocument().createElementNS(null, EL_LOGGABLE);
				e.setAttributeNS(null, "level", m.getLevel().getName());
				e.setAttributeNS(null, "time", Long.toString(m.getTime()));
				if (m.getCorrelationId() != null)
					e.setAttributeNS(null, "id", m.getCorrelationId());
				if (m.getOrigin() != null)
					e.setAttributeNS(null, "origin", m.getOrigin());
				e.setTextContent(m.getMessage());
				cce.appendChild(e);
			}
		}
		return cce;
	}

	/** @return the class name and the message, for log records. */
	@Override
	public String getLoggableName()
	{
		String message = getMessage();
		return (message == null) ? getClass().getSimpleName() : getClass().getSimpleName() + ": " + message;
	}

	/**
	 * Appends the class name, then the user message keys, the log messages and the cause one
	 * level deeper.
	 */
	@Override
	public StringBuilder buildString(StringBuilder builder, int indent)
	{
		StringBuilder sb = (builder == null) ? new StringBuilder() : builder;
		for (int i = 0; i < indent; i++)
			sb.append("  ");
		sb.append(getClass().getName()).append('\n');
		for (LocalizableMessage m : getLocalizableMessages(null))
		{
			for (int i = 0; i <= indent; i++)
				sb.append("  ");
			sb.append("User message: ").append(m.getKey()).append('\n');
		}
		for (LoggableMessage m : getLoggableMessages(null))
		{
			for (int i = 0; i <= indent; i++)
				sb.append("  ");
			sb.append("Log message: ").append(m.toString()).append('\n');
		}
		Throwable cause = getCause();
		if (cause != null && cause != this && !m_copiedCause)
		{
			if (cause instanceof CoreException)
				((CoreException) cause).buildString(sb, indent + 1);
			else
			{
				for (int i = 0; i <= indent; i++)
					sb.append("  ");
				sb.append("Cause: ").append(cause).append('\n');
			}
		}
		return sb;
	}

	/**
	 * @return the log messages joined, else the user message keys, else the cause's message.
	 */
	@Override
	public String getMessage()
	{
		StringBuilder b = new StringBuilder();
		for (LoggableMessage m : getLoggableMessages(null))
		{
			if (m.getMessage() == null)
				continue;
			if (b.length() > 0)
				b.append("; ");
			b.append(m.getMessage());
		}
		if (b.length() == 0)
		{
			for (LocalizableMessage m : getLocalizableMessages(null))
			{
				if (b.length() > 0)
					b.append("; ");
				b.append(m.getMessage());
			}
		}
		if (b.length() == 0 && getCause() != null)
			return getCause().toString();
		return (b.length() == 0) ? null : b.toString();
	}
}
