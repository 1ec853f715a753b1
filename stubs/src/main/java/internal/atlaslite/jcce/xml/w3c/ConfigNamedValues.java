// Replaces outside code: the library's set of named configuration values, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Named values, written as &lt;NamedValues type="..."&gt; with one NamedValue child each. A name
 * appears at most once; adding a value with a known name replaces it.
 */
public class ConfigNamedValues extends XMLBase
{
	static final String TAG_NAME = "NamedValues";

	private static final String ATTR_TYPE = "type";

	/** The NamedValues element may appear zero or one time (in any namespace). */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, Namespace.ANY, Cardinality.ZEROORONE);

	/**
	 * @param namespace The namespace of the elements.
	 * @return A factory of named values read from NamedValues elements in the namespace.
	 */
	public static XMLBaseFactory<ConfigNamedValues> getFactory(Namespace namespace)
	{
		return new XMLBaseFactoryImpl<ConfigNamedValues>(namespace, TAG_NAME)
		{
			@Override
			public ConfigNamedValues newInstance(Element element)
			{
				return new ConfigNamedValues(element);
			}
		};
	}

	private final List<ConfigNamedValue> m_values = new ArrayList<>();

	private String m_type;

	public ConfigNamedValues(Namespace namespace)
	{
		this(namespace, null);
	}

	/**
	 * @param namespace The namespace of the elements.
	 * @param type The type of the set, may be null.
	 */
	public ConfigNamedValues(Namespace namespace, String type)
	{
		super(TAG_NAME, namespace);
		m_type = type;
	}

	/** A copy (the values are copied too). */
	public ConfigNamedValues(ConfigNamedValues other)
	{
		super(other);
		m_type = other.m_type;
		for (ConfigNamedValue value : other.getNamedValues())
		{
			m_values.add(new ConfigNamedValue(value));
		}
	}

	ConfigNamedValues(Element element)
	{
		super(element);
		m_type = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE);
		for (Element child : XMLUtil.getChildElementsNS(element, Namespace.ANY, ConfigNamedValue.TAG_NAME))
		{
			add(new ConfigNamedValue(child));
		}
	}

	/** @return The type of the set, or null. */
	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	/** @return All values in order. */
	public synchronized Collection<ConfigNamedValue> getNamedValues()
	{
		return Collections.unmodifiableList(new ArrayList<>(m_values));
	}

	/** @return The enabled values in order. */
	public synchronized Collection<ConfigNamedValue> getEnabledNamedValues()
	{
		Collection<ConfigNamedValue> result = new ArrayList<>();
		for (ConfigNamedValue value : m_values)
		{
			if (value.isEnabled())
			{
				result.add(value);
			}
		}
		return result;
	}

	/** Adds a value, replacing one with the same name. */
	public synchronized void add(ConfigNamedValue value)
	{
		if (value != null)
		{
			for (int i = 0; i < m_values.size(); i++)
			{
				if (Objects.equals(m_values.get(i).getName(), value.getName()))
				{
					m_values.set(i, value);
					return;
				}
			}
			m_values.add(value);
		}
	}

	/** Adds a plain value, replacing one with the same name. */
	public void add(String name, String value)
	{
		add(new ConfigNamedValue(getNamespace(), name, value, EncodingType.NONE));
	}

	/** @return The removed value, or null. */
	public synchronized ConfigNamedValue remove(String name)
	{
		for (Iterator<ConfigNamedValue> it = m_values.iterator(); it.hasNext();)
		{
			ConfigNamedValue value = it.next();
			if (Objects.equals(name, value.getName()))
			{
				it.remove();
				return value;
			}
		}
		return null;
	}

	/** @return The value of the enabled entry with the name, or null. */
	public synchronized String get(String name)
	{
		for (ConfigNamedValue value : m_values)
		{
			if (value.isEnabled() && Objects.equals(name, value.getName()))
			{
				return value.getValue();
			}
		}
		return null;
	}

	/** @return Whether the value with the name spells true. */
	public boolean getBoolean(String name)
	{
		return Boolean.TRUE.equals(XMLUtil.parseBoolean(get(name)));
	}

	/** @return The enabled values by name, in order. */
	public synchronized Map<String, String> getAsMap()
	{
		Map<String, String> result = new LinkedHashMap<>();
		for (ConfigNamedValue value : getEnabledNamedValues())
		{
			if (value.getName() != null && value.getValue() != null)
			{
				result.put(value.getName(), value.getValue());
			}
		}
		return result;
	}

	/** @return The enabled values as properties. */
	public Properties getAsProperties()
	{
		Properties result = new Properties();
		result.putAll(getAsMap());
		return result;
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return m_values.isEmpty() && m_type == null;
	}

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		Collection<ValidationItem> result = super.getValidationItems(items);
		if (result != null)
		{
			result.add(new AttrDefString(ATTR_TYPE));
			result.add(new ElementDefStaticChild(ConfigNamedValue.TAG_NAME, Namespace.ANY, Cardinality.ZEROORMORE));
		}
		return result;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);
			for (ConfigNamedValue value : getNamedValues())
			{
				value.validate(context);
			}
			if (getElement() != null)
			{
				Set<String> names = new HashSet<>();
				for (Element child : XMLUtil.getChildElementsNS(getElement(), Namespace.ANY, ConfigNamedValue.TAG_NAME))
				{
					String name = XMLUtil.getAttributeNS(child, Namespace.NULL, "name");
					if (name != null && !names.add(name))
					{
						context.addWarning("Named value '" + name + "' is given more than once; the last one is used.");
					}
				}
			}
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType());
		for (ConfigNamedValue value : getNamedValues())
		{
			element.appendChild(value.createElement(document));
		}
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringBuilder result = super.buildString(sb, indent);
		for (ConfigNamedValue value : getNamedValues())
		{
			value.buildString(result, indent + 1);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && Objects.equals(m_type, ((ConfigNamedValues) obj).m_type)
			&& getNamedValues().equals(((ConfigNamedValues) obj).getNamedValues());
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + Objects.hashCode(m_type);
	}
}
