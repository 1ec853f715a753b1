// Replaces outside code: the library's shared helpers for XMLEnum constants, written from its callers.
package internal.atlaslite.jcce.xml;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Static helpers that implement the usual {@link XMLEnum} lookups.
 */
public final class XMLEnumImpl
{
	private XMLEnumImpl()
	{
	}

	/**
	 * Finds the constant whose XML spelling matches.
	 *
	 * @param value The XML spelling, may be null.
	 * @param defaultValue The constant of the type to search, returned when nothing matches.
	 * @return The match or the default.
	 */
	public static <E extends XMLEnum<E>> E fromXml(String value, E defaultValue)
	{
		if (value != null && defaultValue != null)
		{
			String trimmed = value.trim();
			for (E candidate : defaultValue.enumValues())
			{
				String xml = candidate.toXml();
				if (xml != null && (candidate.isIgnoreCase() ? xml.equalsIgnoreCase(trimmed) : xml.equals(trimmed)))
				{
					return candidate;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * @param ordinal The ordinal.
	 * @param defaultValue The constant of the type, returned when the ordinal is out of range.
	 * @return The constant with the ordinal.
	 */
	public static <E extends XMLEnum<E>> E fromOrdinal(int ordinal, E defaultValue)
	{
		E[] values = defaultValue.enumValues();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : defaultValue;
	}

	/**
	 * Gathers every accepted spelling of a constant.
	 *
	 * @param ignoreCase Whether lower and upper case forms are accepted too.
	 * @param primary The written spelling.
	 * @param others Other accepted spellings, may be null.
	 * @return The spellings, unmodifiable.
	 */
	public static Collection<? extends String> getEnumXmlValues(boolean ignoreCase, String primary, String[] others)
	{
		Collection<String> result = new LinkedHashSet<>();
		add(result, primary, ignoreCase);
		if (others != null)
		{
			for (String other : others)
			{
				add(result, other, ignoreCase);
			}
		}
		return Collections.unmodifiableCollection(result);
	}

	private static void add(Collection<String> result, String value, boolean ignoreCase)
	{
		if (value != null)
		{
			result.add(value);
			if (ignoreCase)
			{
				result.add(value.toLowerCase(Locale.ROOT));
				result.add(value.toUpperCase(Locale.ROOT));
			}
		}
	}
}
