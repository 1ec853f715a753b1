// Replaces outside code: the library's optional period (long) attribute value with a default, written from its callers.
package internal.atlaslite.jcce.xml;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.concurrent.TimeUnit;

/**
 * A period attribute kept in a fixed unit. The XML text is a number in that unit or a number
 * with a unit suffix (ms, s, m, h, d).
 */
public class TemplateLongPeriodValue extends TemplateValue<Long, TemplateLongPeriodValue>
{
	private final TimeUnit m_unit;

	/**
	 * @param name The attribute name.
	 * @param unit The unit of the value.
	 * @param defaultValue The default in that unit.
	 */
	public TemplateLongPeriodValue(String name, TimeUnit unit, long defaultValue)
	{
		super(name, Long.valueOf(defaultValue));
		m_unit = unit;
	}

	/** @return The set value, else the default. */
	public long get()
	{
		return getValue().longValue();
	}

	/** @param value The explicit value in the unit. */
	public void set(long value)
	{
		setValue(Long.valueOf(value));
	}

	@Override
	protected Long parse(String text)
	{
		Long value = XMLUtil.parsePeriod(text, m_unit);
		return value != null ? value : getDefault();
	}

	@Override
	protected String format(Long value)
	{
		return value.toString();
	}
}
