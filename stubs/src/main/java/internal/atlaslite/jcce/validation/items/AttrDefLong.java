// Replaces outside code: the library's definition of a long integer attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A long attribute within a range; with {@link #period(TimeUnit)} the value may carry a time
 * unit suffix.
 */
public class AttrDefLong extends AttrDefItem
{
	private static final Pattern SUFFIXED = Pattern.compile("(-?\\d+)\\s*([kmgtKMGT])?[bB]?");

	private final long m_min;

	private final long m_max;

	private TimeUnit m_unit;

	private boolean m_suffix;

	private boolean m_byteCount;

	public AttrDefLong(String name, long min, long max)
	{
		super(name, Namespace.NULL, Required.OPTIONAL, null, null);
		m_min = min;
		m_max = max;
	}

	/** Accepts period suffixes; the range applies to the value in the unit. */
	public AttrDefLong period(TimeUnit unit)
	{
		m_unit = unit;
		return this;
	}

	/** Accepts a size suffix K, M, G or T (powers of 1000, or of 1024 with {@link #isByteCount()}). */
	public AttrDefLong allowSuffix()
	{
		m_suffix = true;
		return this;
	}

	/** Marks the value as a byte count, so suffixes are powers of 1024. */
	public AttrDefLong isByteCount()
	{
		m_byteCount = true;
		return this;
	}

	public AttrDefLong defaultValue(long value)
	{
		setDefault(Long.valueOf(value));
		return this;
	}

	@Override
	protected String check(String value)
	{
		return checkRange(value, m_unit, m_suffix ? (m_byteCount ? 1024L : 1000L) : 0L, m_min, m_max);
	}

	static String checkRange(String value, TimeUnit unit, long suffixBase, long min, long max)
	{
		Long number;
		if (suffixBase > 0)
		{
			number = parseSuffixed(value, suffixBase);
		}
		else if (unit != null)
		{
			number = XMLUtil.parsePeriod(value, unit);
		}
		else
		{
			try
			{
				number = Long.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				number = null;
			}
		}
		if (number == null)
		{
			return unit != null ? "expected a number, optionally with a unit (ms, s, m, h, d)"
				: suffixBase > 0 ? "expected a number, optionally with a suffix K, M, G or T" : "expected a number";
		}
		if (number.longValue() < min || number.longValue() > max)
		{
			return "expected a value from " + min + " to " + max;
		}
		return null;
	}

	private static Long parseSuffixed(String value, long base)
	{
		Matcher m = SUFFIXED.matcher(value);
		if (!m.matches())
		{
			return null;
		}
		long number = Long.parseLong(m.group(1));
		int power = m.group(2) == null ? 0 : "kmgt".indexOf(Character.toLowerCase(m.group(2).charAt(0))) + 1;
		for (int i = 0; i < power; i++)
		{
			number *= base;
		}
		return Long.valueOf(number);
	}
}
