// Replaces outside code: the library's enumeration with an XML spelling, written from its callers.
package internal.atlaslite.jcce.xml;

import java.util.Collection;

/**
 * A constant that is written to and read from XML by its own spelling.
 *
 * @param <E> The implementing type.
 */
public interface XMLEnum<E>
{
	/**
	 * @param value The XML spelling.
	 * @return The matching constant, or this constant when nothing matches.
	 */
	E fromXml(String value);

	/** @return The XML spelling of this constant. */
	String toXml();

	/** @return All constants of the type. */
	E[] enumValues();

	/** @return Whether XML spellings are matched ignoring case. */
	default boolean isIgnoreCase()
	{
		return true;
	}

	/**
	 * @param values The constants, may be null.
	 * @return Their XML spellings separated by single spaces ("" for none).
	 */
	static String toSingleString(Collection<? extends XMLEnum<?>> values)
	{
		StringBuilder sb = new StringBuilder();
		if (values != null)
		{
			for (XMLEnum<?> value : values)
			{
				if (value != null)
				{
					if (sb.length() > 0)
					{
						sb.append(' ');
					}
					sb.append(value.toXml());
				}
			}
		}
		return sb.toString();
	}
}
