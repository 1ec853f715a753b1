// Replaces outside code: the library's definition of a locale attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 * A locale attribute: a language tag such as "en", "en-US" or "en_US", or "*" for all locales.
 */
public class AttrDefLocale extends AttrDefItem
{
	public AttrDefLocale(String name)
	{
		super(name, Namespace.NULL, Required.OPTIONAL, null, null);
	}

	public AttrDefLocale defaultValue(String value)
	{
		setDefault(value);
		return this;
	}

	@Override
	protected String check(String value)
	{
		if ("*".equals(value))
		{
			return null;
		}
		try
		{
			new Locale.Builder().setLanguageTag(value.replace('_', '-'));
			return null;
		}
		catch (IllformedLocaleException e)
		{
			return "expected a locale such as en or en-US";
		}
	}
}
