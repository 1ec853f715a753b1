// Replaces outside code: the library's typed sets of named values shared by its XML base classes, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * NamedValues sets by type (null for the untyped, default set) of one owning object.
 */
final class NamedValueSets
{
	static final ElementDefStaticChild ELEMENT_DEF = new ElementDefStaticChild(ConfigNamedValues.TAG_NAME, Namespace.ANY, Cardinality.ZEROORMORE);

	private final XMLBase m_owner;

	private final Map<String, ConfigNamedValues> m_sets = new LinkedHashMap<>();

	NamedValueSets(XMLBase owner)
	{
		m_owner = owner;
	}

	void read(Element element)
	{
		for (ConfigNamedValues set : XMLBase.newCollection(element, ConfigNamedValues.getFactory(Namespace.ANY)))
		{
			put(set);
		}
	}

	void copy(NamedValueSets other)
	{
		for (ConfigNamedValues set : other.all())
		{
			put(new ConfigNamedValues(set));
		}
	}

	synchronized ConfigNamedValues get(String type)
	{
		ConfigNamedValues set = m_sets.get(type);
		if (set == null)
		{
			set = new ConfigNamedValues(m_owner.getNamespace(), type);
			m_sets.put(type, set);
		}
		return set;
	}

	synchronized void put(ConfigNamedValues set)
	{
		if (set != null)
		{
			m_sets.put(set.getType(), set);
		}
	}

	synchronized Collection<ConfigNamedValues> all()
	{
		return new ArrayList<>(m_sets.values());
	}

	boolean isEmpty()
	{
		for (ConfigNamedValues set : all())
		{
			if (!set.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	void append(Element element)
	{
		for (ConfigNamedValues set : all())
		{
			if (!set.isEmpty())
			{
				set.append(element);
			}
		}
	}

	void buildString(StringBuilder sb, int indent)
	{
		for (ConfigNamedValues set : all())
		{
			set.buildString(sb, indent);
		}
	}
}
