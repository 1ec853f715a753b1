// Replaces outside code: the library's locale text helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

/**
 * Locale texts in the properties form ("en_US") or as language tags ("en-US").
 */
public final class LocaleUtil
{
	private LocaleUtil() {
	}

	private static String[] split(String locale) {
		return locale.trim().split("[_-]", -1);
	}

	/** @return The locale of "en", "en_US" or "en-US" (a variant may follow); null for an empty text. */
	public static Locale getLocale(String locale) {
		if (!StringUtil.isDefined(locale) || locale.trim().isEmpty()) {
			return null;
		}
		String[] parts = split(locale);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** @return The language part of a locale text, lower case; null for null. */
	public static String getLanguage(String locale) {
		return locale == null ? null : split(locale)[0].toLowerCase(Locale.ROOT);
	}

	/** @return The country part of a locale text, upper case; "" when there is none; null for null. */
	public static String getCountry(String locale) {
		if (locale == null) {
			return null;
		}
		String[] parts = split(locale);
		return parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
	}

	/** @return The properties form of a language and country, such as "en_US", or only the language when there is no country. */
	public static String buildLocale(String language, String country) {
		return StringUtil.isDefined(country) ? language + "_" + country : language;
	}

	/** @return The language tags of locale texts in the properties form, in their order. */
	public static Collection<String> fromPropertiesToLangTag(Collection<? extends String> locales) {
		List<String> result = new ArrayList<>();
		if (locales != null) {
			for (String locale : locales) {
				Locale l = getLocale(locale);
				if (l != null) {
					result.add(l.toLanguageTag());
				}
			}
		}
		return result;
	}

	/**
	 * @param locale A locale text.
	 * @param error Receives the reason when the text is not valid.
	 * @return Whether it is a well-formed locale with a known language and, if given, a known country.
	 */
	public static boolean isValidLocale(String locale, StringBuilder error) {
		if (!StringUtil.isDefined(locale)) {
			error.append("No locale given");
			return false;
		}
		String[] parts = split(locale);
		try {
			new Locale.Builder().setLanguage(parts[0]).setRegion(parts.length > 1 ? parts[1] : "").build();
		} catch (IllformedLocaleException e) {
			error.append("Malformed locale '").append(locale).append("': ").append(e.getMessage());
			return false;
		}
		if (!java.util.Arrays.asList(Locale.getISOLanguages()).contains(parts[0].toLowerCase(Locale.ROOT))) {
			error.append("Unknown language '").append(parts[0]).append('\'');
			return false;
		}
		if (parts.length > 1 && !parts[1].isEmpty() && !java.util.Arrays.asList(Locale.getISOCountries()).contains(parts[1].toUpperCase(Locale.ROOT))) {
			error.append("Unknown country '").append(parts[1]).append('\'');
			return false;
		}
		return true;
	}
}
