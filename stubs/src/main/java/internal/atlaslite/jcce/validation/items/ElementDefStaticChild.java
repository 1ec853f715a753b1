// Replaces outside code: the library's definition of a child element and how often it may occur, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A child element, by name or by the item factories of an {@link ExecutableFactory} service
 * type, with its cardinality. The children it covers count as known; their own content is
 * validated by the objects built from them.
 */
public class ElementDefStaticChild extends ValidationItem
{
	private final QName m_qname;

	private final Class<? extends ExecutableFactory<?>> m_factoryType;

	private final Cardinality m_cardinality;

	public ElementDefStaticChild(String localName, Namespace namespace, Cardinality cardinality)
	{
		this(new QName(localName, namespace), cardinality);
	}

	public ElementDefStaticChild(QName qname, Cardinality cardinality)
	{
		m_qname = qname;
		m_factoryType = null;
		m_cardinality = cardinality;
	}

	/**
	 * @param factoryType The service type whose implementations (found with the
	 *     {@link java.util.ServiceLoader}) accept the child elements.
	 * @param cardinality How often such children may occur.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ElementDefStaticChild(Class<? extends ExecutableFactory> factoryType, Cardinality cardinality)
	{
		m_qname = null;
		m_factoryType = (Class) factoryType;
		m_cardinality = cardinality;
	}

	/** @return The child name, or null when children are matched by factories. */
	public QName getQName()
	{
		return m_qname;
	}

	private boolean matches(Element child)
	{
		if (m_qname != null)
		{
			return m_qname.matches(child);
		}
		return ExecutableFactoryImpl.isAccepted(m_factoryType, child, Thread.currentThread().getContextClassLoader());
	}

	@Override
	protected void validate(Element element, ValidationMessages messages, Map<String, AttrDefOverride> overrides)
	{
		int count = 0;
		for (Element child : XMLUtil.getChildElements(element))
		{
			if (matches(child))
			{
				ValidationEngine.markValidated(child);
				count++;
			}
		}
		String name = m_qname != null ? m_qname.getLocalName() : m_factoryType.getSimpleName() + " element";
		if (count == 0 && m_cardinality == Cardinality.ONEORMORE)
		{
			messages.addError("At least one '" + name + "' element is required.");
		}
		else if (count > 1 && m_cardinality == Cardinality.ZEROORONE)
		{
			messages.addError("At most one '" + name + "' element is allowed, found " + count + '.');
		}
	}
}
