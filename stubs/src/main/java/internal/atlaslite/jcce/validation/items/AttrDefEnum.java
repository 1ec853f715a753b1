// Replaces outside code: the library's definition of an enumerated attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.StringJoiner;

/**
 * An attribute whose value must spell one of the constants of an enumeration (by XML spelling
 * or name, ignoring case).
 */
public class AttrDefEnum extends AttrDefItem
{
	private final Class<? extends Enum<?>> m_type;

	/**
	 * @param name The attribute name.
	 * @param sample Any constant of the enumeration.
	 */
	public AttrDefEnum(String name, Enum<?> sample)
	{
		this(name, Required.OPTIONAL, sample);
	}

	public AttrDefEnum(String name, Required required, Enum<?> sample)
	{
		super(name, Namespace.NULL, required, null, null);
		@SuppressWarnings("unchecked")
		Class<? extends Enum<?>> type = (Class<? extends Enum<?>>) sample.getDeclaringClass();
		m_type = type;
	}

	public AttrDefEnum defaultValue(Enum<?> value)
	{
		setDefault(value);
		return this;
	}

	@Override
	protected String check(String value)
	{
		StringJoiner allowed = new StringJoiner(", ");
		for (Enum<?> constant : m_type.getEnumConstants())
		{
			String xml = XMLUtil.enumToXml(constant);
			if (value.equalsIgnoreCase(xml) || value.equalsIgnoreCase(constant.name()))
			{
				return null;
			}
			allowed.add(xml);
		}
		return "expected one of " + allowed;
	}
}
