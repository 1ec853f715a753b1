// Replaces outside code: the library's XML element holding a list of child objects of one kind, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An element whose children are objects built by one factory ({@link #getItemFactory()}). The
 * children of a source element are read on first access, so that subclass state the factory
 * depends on is in place.
 *
 * @param <T> The child type.
 */
public abstract class ConfigXmlCollection<T extends XMLBase> extends XMLBase
{
	private final Properties m_securityProperties;

	private Collection<T> m_values;

	private Element m_pending;

	protected ConfigXmlCollection(String localName, Namespace namespace)
	{
		this(localName, namespace, (Properties) null);
	}

	protected ConfigXmlCollection(String localName, Namespace namespace, Properties securityProperties)
	{
		super(localName, namespace);
		m_securityProperties = securityProperties;
	}

	protected ConfigXmlCollection(Collection<? extends T> values, String localName, Namespace namespace)
	{
		this(localName, namespace, (Properties) null);
		setValues(values);
	}

	protected ConfigXmlCollection(ConfigXmlCollection<? extends T> other)
	{
		super(other);
		m_securityProperties = other.m_securityProperties;
		setValues(other.getValues());
	}

	protected ConfigXmlCollection(Element element)
	{
		this(element, null);
	}

	/** Reads from an element that is written back under a fixed name. */
	protected ConfigXmlCollection(Element element, String localName, Namespace namespace)
	{
		super(element, localName, namespace);
		m_securityProperties = null;
		m_pending = element;
	}

	protected ConfigXmlCollection(Element element, Properties securityProperties)
	{
		super(element);
		m_securityProperties = securityProperties;
		m_pending = element;
	}

	/** @return The factory of the children. */
	protected abstract XMLBaseFactory<T> getItemFactory();

	/** @return A new empty store for the children (a list by default). */
	protected Collection<T> newCollection()
	{
		return new ArrayList<>();
	}

	@Override
	public Properties getSecurityProperties()
	{
		return m_securityProperties != null ? m_securityProperties : super.getSecurityProperties();
	}

	/** @return The store, reading the source element's children on first use. */
	protected synchronized Collection<T> values()
	{
		if (m_values == null)
		{
			m_values = newCollection();
		}
		if (m_pending != null)
		{
			Element pending = m_pending;
			m_pending = null;
			m_values.addAll(newCollection(pending, getItemFactory()));
		}
		return m_values;
	}

	public synchronized Collection<T> getValues()
	{
		return Collections.unmodifiableCollection(new ArrayList<>(values()));
	}

	/** Replaces all children; null clears. */
	public synchronized void setValues(Collection<? extends T> values)
	{
		m_pending = null;
		Collection<T> store = values();
		store.clear();
		if (values != null)
		{
			for (T value : values)
			{
				if (value != null)
				{
					store.add(value);
				}
			}
		}
		changed();
	}

	public synchronized void addValue(T value)
	{
		if (value != null)
		{
			values().add(value);
			changed();
		}
	}

	public synchronized void addValues(Collection<? extends T> values)
	{
		if (values != null)
		{
			for (T value : values)
			{
				addValue(value);
			}
		}
	}

	/** @return Whether the child was there. */
	public synchronized boolean removeValue(T value)
	{
		boolean removed = values().remove(value);
		if (removed)
		{
			changed();
		}
		return removed;
	}

	public synchronized void clear()
	{
		setValues(null);
	}

	public synchronized int size()
	{
		return values().size();
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return values().isEmpty() && super.isEmpty();
	}

	/** Called after every change of the children. */
	protected void changed()
	{
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		append(element, getValues());
		return element;
	}

	/** @return The name of the JSON array the children are written to; the element name by default. */
	protected String getJsonCollectionName()
	{
		return getLocalName();
	}

	/** Writes the children as an array member named {@link #getJsonCollectionName()}. */
	@Override
	protected void createJson(JSONHandler handler) throws IOException
	{
		super.createJson(handler);
		handler.name(getJsonCollectionName());
		handler.startArray();
		for (T value : getValues())
		{
			value.toJson(handler);
		}
		handler.endArray();
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		super.validate(messages);
		validate(messages, getValues());
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringBuilder result = super.buildString(sb, indent);
		for (T value : getValues())
		{
			value.buildString(result, indent + 1);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && new ArrayList<>(getValues()).equals(new ArrayList<>(((ConfigXmlCollection<?>) obj).getValues()));
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + getValues().size();
	}
}
