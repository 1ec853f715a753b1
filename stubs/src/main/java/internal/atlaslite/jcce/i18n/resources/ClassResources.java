// Replaces outside code: internal.atlaslite.jcce.i18n.resources.ClassResources, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of one class, read from the resource bundle named after the class (Name.properties,
 * Name_fr.properties, ... beside the class file). For an item "x", the key "x.selector" holds its
 * selector text and "x.description" its description; a missing key gives the item name back.
 */
public class ClassResources
{
	private final Class<?> m_class;

	public ClassResources(Class<?> clazz)
	{
		m_class = clazz;
	}

	public String getSelectorString(String name, Locale locale)
	{
		return getString(name + ".selector", name, locale);
	}

	public String getDescriptionString(String name, Locale locale)
	{
		return getString(name + ".description", name, locale);
	}

	public String getString(String key, String defaultValue, Locale locale)
	{
		try
		{
			ResourceBundle bundle = ResourceBundle.getBundle(m_class.getName(), (locale == null) ? Locale.getDefault() : locale,
					m_class.getClassLoader());
			return bundle.containsKey(key) ? bundle.getString(key) : defaultValue;
		}
		catch (MissingResourceException e)
		{
			return defaultValue;
		}
	}
}
