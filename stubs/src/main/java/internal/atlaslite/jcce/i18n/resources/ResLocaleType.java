// Replaces outside code: internal.atlaslite.jcce.i18n.resources.ResLocaleType, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

import java.util.Locale;

/**
 * A locale that a resource descriptor supports.
 */
public class ResLocaleType
{
	private final Locale m_locale;

	public ResLocaleType(Locale locale)
	{
		m_locale = locale;
	}

	/**
	 * @param name a locale name such as "en_US" or "fr".
	 */
	public ResLocaleType(String name)
	{
		this(toLocale(name));
	}

	public Locale getLocale()
	{
		return m_locale;
	}

	/** @return the locale name as used in bundle file names, e.g. "en_US". */
	public String getName()
	{
		return m_locale.toString();
	}

	/**
	 * @return true when the given locale has this type's language and, when this type names a
	 *         country, the same country.
	 */
	public boolean matches(Locale locale)
	{
		return (locale != null) && m_locale.getLanguage().equals(locale.getLanguage())
				&& (m_locale.getCountry().isEmpty() || m_locale.getCountry().equals(locale.getCountry()));
	}

	static Locale toLocale(String name)
	{
		if (name == null || name.isEmpty())
			return Locale.ROOT;
		String[] parts = name.split("[_-]", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof ResLocaleType) && ((ResLocaleType) obj).m_locale.equals(m_locale);
	}

	@Override
	public int hashCode()
	{
		return m_locale.hashCode();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
