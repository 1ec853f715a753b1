// Replaces outside code: internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage, written from its callers.
package internal.atlaslite.jcce.i18n.resources.localization;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * A message for the user, kept as a resource key and parameters and localized only when shown.
 */
public class LocalizableMessage
{
	/** Passed where no locale is chosen: the message's own locale, else the default one, is used. */
	public static final Locale NO_LOCALE = null;

	private final IResourceKeyResolver m_resolver;
	private final String m_key;
	private final Locale m_locale;
	private final String[] m_params;

	public LocalizableMessage(IResourceKeyResolver resolver, String key)
	{
		this(resolver, key, NO_LOCALE);
	}

	/**
	 * @param resolver resolves the key to its resources.
	 * @param key the resource key.
	 * @param locale the locale to show the message in when the caller names none.
	 * @param params values for the message's placeholders.
	 */
	public LocalizableMessage(IResourceKeyResolver resolver, String key, Locale locale, String... params)
	{
		m_resolver = resolver;
		m_key = key;
		m_locale = locale;
		m_params = (params == null) ? new String[0] : params.clone();
	}

	public String getKey()
	{
		return m_key;
	}

	public Locale getLocale()
	{
		return m_locale;
	}

	public String[] getParams()
	{
		return m_params.clone();
	}

	/**
	 * @param resolver the resolver to use; null uses the message's own.
	 * @param locale the locale; {@link #NO_LOCALE} uses the message's own.
	 * @return the localized text.
	 */
	public String getMessage(IResourceKeyResolver resolver, Locale locale)
	{
		return ResourceManager.getInstance().getString((resolver != null) ? resolver : m_resolver, m_key,
				(locale != NO_LOCALE) ? locale : m_locale, (Object[]) m_params);
	}

	/** @return the text in the message's own locale. */
	public String getMessage()
	{
		return getMessage(null, NO_LOCALE);
	}

	@Override
	public String toString()
	{
		return m_key + (m_params.length == 0 ? "" : Arrays.toString(m_params));
	}
}
