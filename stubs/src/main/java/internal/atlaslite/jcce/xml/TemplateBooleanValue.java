// Replaces outside code: the library's optional boolean attribute value with a default, written from its callers.
package internal.atlaslite.jcce.xml;

/**
 * A boolean attribute that is either set or falls back to its default.
 */
public class TemplateBooleanValue extends TemplateValue<Boolean, TemplateBooleanValue>
{
	/**
	 * @param name The attribute name.
	 * @param defaultValue The default.
	 */
	public TemplateBooleanValue(String name, boolean defaultValue)
	{
		super(name, Boolean.valueOf(defaultValue));
	}

	/** @return The set value, else the default. */
	public boolean get()
	{
		return getValue().booleanValue();
	}

	/** @param value The explicit value. */
	public void set(boolean value)
	{
		setValue(Boolean.valueOf(value));
	}

	@Override
	protected Boolean parse(String text)
	{
		if ("true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text))
		{
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text))
		{
			return Boolean.FALSE;
		}
		return getDefault();
	}

	@Override
	protected String format(Boolean value)
	{
		return value.toString();
	}
}
