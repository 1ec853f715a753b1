// Replaces outside code: the library's definition of an integer attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import java.util.concurrent.TimeUnit;

/**
 * An integer attribute within a range; with {@link #period(TimeUnit)} the value may carry a
 * time unit suffix.
 */
public class AttrDefInteger extends AttrDefItem
{
	private final int m_min;

	private final int m_max;

	private TimeUnit m_unit;

	private boolean m_suffix;

	public AttrDefInteger(String name, int min, int max)
	{
		this(name, null, null, min, max);
	}

	public AttrDefInteger(String name, Deprecation deprecation, String deprecationText, int min, int max)
	{
		super(name, Namespace.NULL, Required.OPTIONAL, deprecation, deprecationText);
		m_min = min;
		m_max = max;
	}

	/** Accepts period suffixes; the range applies to the value in the unit. */
	public AttrDefInteger period(TimeUnit unit)
	{
		m_unit = unit;
		return this;
	}

	/** Accepts a suffix K, M or G (powers of 1000). */
	public AttrDefInteger allowSuffix()
	{
		m_suffix = true;
		return this;
	}

	public AttrDefInteger defaultValue(int value)
	{
		setDefault(Integer.valueOf(value));
		return this;
	}

	@Override
	protected String check(String value)
	{
		return AttrDefLong.checkRange(value, m_unit, m_suffix ? 1000L : 0L, m_min, m_max);
	}
}
