// Replaces outside code: the library's usual factory of objects from XML elements of one name, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.ConfigItemFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A factory for elements of one name; subclasses (usually anonymous classes nested in the
 * built class) implement {@link #newInstance(Element)}.
 *
 * @param <T> The type built.
 */
public abstract class XMLBaseFactoryImpl<T> extends ConfigItemFactory<T> implements XMLBaseFactory<T>
{
	private final QName m_qname;

	/**
	 * @param namespace The element namespace.
	 * @param localName The element name.
	 */
	protected XMLBaseFactoryImpl(Namespace namespace, String localName)
	{
		m_qname = new QName(localName, namespace);
	}

	@Override
	public QName getQName()
	{
		return m_qname;
	}

	@Override
	public String getLocalName()
	{
		return m_qname.getLocalName();
	}

	@Override
	public Namespace getNamespace()
	{
		return m_qname.getNamespace();
	}

	@Override
	public boolean matches(Element element)
	{
		return element != null && m_qname.matches(element);
	}

	@Override
	public T newInstance(Collection<Element> elements)
	{
		if (elements != null)
		{
			for (Element element : elements)
			{
				if (matches(element))
				{
					return newInstance(element);
				}
			}
		}
		return null;
	}

	@Override
	public Collection<T> newCollection(Collection<Element> elements)
	{
		Collection<T> result = new ArrayList<>();
		if (elements != null)
		{
			for (Element element : elements)
			{
				if (matches(element))
				{
					T value = newInstance(element);
					if (value != null)
					{
						result.add(value);
					}
				}
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "Factory for " + m_qname;
	}
}
