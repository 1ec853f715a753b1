// Replaces outside code: the library's optional enumeration attribute value with a default, written from its callers.
package internal.atlaslite.jcce.xml;

/**
 * An enumeration attribute that is either set or falls back to its default. Constants that are
 * {@link XMLEnum}s are written by their XML spelling, others by name.
 *
 * @param <E> The enumeration.
 */
public class TemplateEnumValue<E extends Enum<E>> extends TemplateValue<E, TemplateEnumValue<E>>
{
	/**
	 * @param name The attribute name.
	 * @param defaultValue The default, not null.
	 */
	public TemplateEnumValue(String name, E defaultValue)
	{
		super(name, defaultValue);
	}

	/** @return The set value, else the default. */
	public E get()
	{
		return getValue();
	}

	/** @param value The explicit value. */
	public void set(E value)
	{
		setValue(value);
	}

	@Override
	protected E parse(String text)
	{
		for (E constant : getDefault().getDeclaringClass().getEnumConstants())
		{
			String xml = constant instanceof XMLEnum ? ((XMLEnum<?>) constant).toXml() : constant.name();
			if (text.equalsIgnoreCase(xml) || text.equalsIgnoreCase(constant.name()))
			{
				return constant;
			}
		}
		return getDefault();
	}

	@Override
	protected String format(E value)
	{
		return value instanceof XMLEnum ? ((XMLEnum<?>) value).toXml() : value.name();
	}
}
