// Replaces outside code: the library's XML element holding a list of simple values, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element whose children each hold one value (e.g. a string); an {@link ObjectFactory}
 * reads and writes the child elements. The children of a source element are read on first
 * access, so that subclass state the factory depends on is in place.
 *
 * @param <T> The value type.
 */
public abstract class ConfigObjectCollection<T> extends XMLBase
{
	/**
	 * Reads and writes the child element of one value.
	 *
	 * @param <T> The value type.
	 */
	public interface ObjectFactory<T>
	{
		/** @return Whether the element holds a value. */
		boolean matches(Element element);

		/** @return The value of the element. */
		T newInstance(Element element);

		/** @return The element written for the value, appended to the parent. */
		Element append(Node parent, T value);
	}

	/**
	 * @param namespace The namespace of the child elements.
	 * @param localName The name of the child elements.
	 * @return A factory of string values held as the text of child elements.
	 */
	public static ObjectFactory<String> getStringFactory(final Namespace namespace, final String localName)
	{
		return new ObjectFactory<String>()
		{
			private final QName m_qname = new QName(localName, namespace);

			@Override
			public boolean matches(Element element)
			{
				return m_qname.matches(element);
			}

			@Override
			public String newInstance(Element element)
			{
				String text = element.getTextContent();
				return text == null ? null : text.trim();
			}

			@Override
			public Element append(Node parent, String value)
			{
				return XMLUtil.setText(XMLUtil.appendChildNS(parent, namespace, localName), value);
			}
		};
	}

	private Collection<T> m_values;

	private Element m_pending;

	protected ConfigObjectCollection(String localName, Namespace namespace)
	{
		super(localName, namespace);
	}

	protected ConfigObjectCollection(Collection<? extends T> values, String localName, Namespace namespace)
	{
		super(localName, namespace);
		setValues(values);
	}

	protected ConfigObjectCollection(ConfigObjectCollection<? extends T> other)
	{
		super(other);
		setValues(other.getValues());
	}

	protected ConfigObjectCollection(Element element)
	{
		super(element);
		m_pending = element;
	}

	protected ConfigObjectCollection(Element element, String localName, Namespace namespace)
	{
		super(element, localName, namespace);
		m_pending = element;
	}

	/** @return The factory of the value elements. */
	protected abstract ObjectFactory<T> getObjectFactory();

	/** @return A new empty store for the values (a list by default). */
	protected Collection<T> newCollection()
	{
		return new ArrayList<>();
	}

	/** @return The label of a value in descriptions. */
	protected String getValueLabel()
	{
		return "Value";
	}

	private synchronized Collection<T> values()
	{
		if (m_values == null)
		{
			m_values = newCollection();
		}
		if (m_pending != null)
		{
			Element pending = m_pending;
			m_pending = null;
			ObjectFactory<T> factory = getObjectFactory();
			for (Element child : XMLUtil.getChildElements(pending))
			{
				if (factory.matches(child))
				{
					T value = factory.newInstance(child);
					if (value != null)
					{
						m_values.add(value);
					}
				}
			}
		}
		return m_values;
	}

	public synchronized Collection<T> getValues()
	{
		return Collections.unmodifiableCollection(new ArrayList<>(values()));
	}

	/** Replaces all values; null clears. */
	public synchronized void setValues(Collection<? extends T> values)
	{
		m_pending = null;
		Collection<T> store = values();
		store.clear();
		addValues(values);
	}

	public synchronized void addValue(T value)
	{
		if (value != null)
		{
			values().add(value);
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

	/** @return Whether the value was there. */
	public synchronized boolean removeValue(T value)
	{
		return values().remove(value);
	}

	public synchronized int size()
	{
		return values().size();
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return values().isEmpty();
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		ObjectFactory<T> factory = getObjectFactory();
		for (T value : getValues())
		{
			factory.append(element, value);
		}
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringBuilder result = super.buildString(sb, indent);
		for (T value : getValues())
		{
			for (int i = 0; i <= indent; i++)
			{
				result.append("  ");
			}
			result.append(getValueLabel()).append(": ").append(value).append('\n');
		}
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && new ArrayList<>(getValues()).equals(new ArrayList<>(((ConfigObjectCollection<?>) obj).getValues()));
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + getValues().hashCode();
	}
}
