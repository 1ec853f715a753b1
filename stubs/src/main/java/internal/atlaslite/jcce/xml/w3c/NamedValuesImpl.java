// Replaces outside code: the library's named values held on behalf of an XML object, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

/**
 * The named values of an owning XML object, in the owner's namespace; there is always a (maybe
 * empty) set.
 */
public class NamedValuesImpl implements HasNamedValues
{
	private final XMLBase m_owner;

	private ConfigNamedValues m_namedValues;

	/**
	 * @param owner The owning object.
	 */
	public NamedValuesImpl(XMLBase owner)
	{
		m_owner = owner;
	}

	@Override
	public synchronized ConfigNamedValues getNamedValues()
	{
		if (m_namedValues == null)
		{
			m_namedValues = new ConfigNamedValues(m_owner.getNamespace());
		}
		return m_namedValues;
	}

	/** Replaces the set; null empties it. */
	public synchronized void setNamedValues(ConfigNamedValues namedValues)
	{
		m_namedValues = namedValues;
	}

	public void addNamedValue(String name, String value)
	{
		addNamedValue(new ConfigNamedValue(m_owner.getNamespace(), name, value, EncodingType.NONE));
	}

	/** Adds the definitions of the named values element. */
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		if (items != null && !items.contains(ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE))
		{
			items.add(ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);
		}
		return items;
	}

	/** Validates the named values. */
	public void validate(ValidationMessages messages)
	{
		getNamedValues().validate(messages);
	}
}
