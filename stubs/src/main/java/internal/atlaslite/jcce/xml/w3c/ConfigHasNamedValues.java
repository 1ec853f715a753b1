// Replaces outside code: the library's id-bearing XML object with typed sets of named values, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An element with an id and NamedValues children, one set per type (the untyped set is the default one).
 */
public abstract class ConfigHasNamedValues extends ConfigIdBase implements HasNamedValues
{
	private final NamedValueSets m_sets = new NamedValueSets(this);

	/**
	 * @param id The id.
	 * @param displayName The display name.
	 * @param localName The element name.
	 * @param namespace The element namespace.
	 */
	protected ConfigHasNamedValues(String id, String displayName, String localName, Namespace namespace)
	{
		super(id, displayName, localName, namespace);
	}

	/** A copy (the sets are copied). */
	protected ConfigHasNamedValues(ConfigHasNamedValues other)
	{
		super(other);
		m_sets.copy(other.m_sets);
	}

	protected ConfigHasNamedValues(Element element)
	{
		super(element);
		m_sets.read(element);
	}

	/** @return The untyped set (created empty when missing). */
	@Override
	public ConfigNamedValues getNamedValues()
	{
		return m_sets.get(null);
	}

	/** Puts a set in place of the one of its type; null does nothing. */
	public void setNamedValues(ConfigNamedValues namedValues)
	{
		m_sets.put(namedValues);
	}

	/** @return All sets, untyped and typed. */
	public Collection<ConfigNamedValues> getAllNamedValuesTypes()
	{
		return m_sets.all();
	}

	public void addNamedValue(String name, String value)
	{
		getNamedValues().add(new ConfigNamedValue(getNamespace(), name, value, EncodingType.NONE));
	}

	@Override
	public boolean isEmpty()
	{
		return m_sets.isEmpty();
	}

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		Collection<ValidationItem> result = super.getValidationItems(items);
		if (result != null)
		{
			result.add(NamedValueSets.ELEMENT_DEF);
		}
		return result;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		super.validate(messages);
		validate(messages, getAllNamedValuesTypes());
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		m_sets.append(element);
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringBuilder result = super.buildString(sb, indent);
		m_sets.buildString(result, indent + 1);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && getAllNamedValuesTypes().equals(((ConfigHasNamedValues) obj).getAllNamedValuesTypes());
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
