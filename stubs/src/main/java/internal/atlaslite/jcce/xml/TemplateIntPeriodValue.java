// Replaces outside code: the library's optional period (int) attribute value with a default, written from its callers.
package internal.atlaslite.jcce.xml;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.concurrent.TimeUnit;

/**
 * A period attribute kept in a fixed unit as an int. The XML text is a number in that unit or a
 * number with a unit suffix (ms, s, m, h, d).
 */
public class TemplateIntPeriodValue extends TemplateValue<Integer, TemplateIntPeriodValue>
{
	private final TimeUnit m_unit;

	/**
	 * @param name The attribute name.
	 * @param unit The unit of the value.
	 * @param defaultValue The default in that unit.
	 */
	public TemplateIntPeriodValue(String name, TimeUnit unit, int defaultValue)
	{
		super(name, Integer.valueOf(defaultValue));
		m_unit = unit;
	}

	/** @return The set value, else the default. */
	public int get()
	{
		return getValue().intValue();
	}

	/** @param value The explicit value in the unit. */
	public void set(int value)
	{
		setValue(Integer.valueOf(value));
	}

	@Override
	protected Integer parse(String text)
	{
		Long value = XMLUtil.parsePeriod(text, m_unit);
		return value != null ? Integer.valueOf((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value.longValue()))) : getDefault();
	}

	@Override
	protected String format(Integer value)
	{
		return value.toString();
	}
}
