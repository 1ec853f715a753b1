// Replaces outside code: internal.atlaslite.jcce.i18n.resources.ResourceManager, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Looks up localized strings. A key is resolved to its resource descriptor, whose bundle
 * descriptors are searched in order; within a bundle the most specific locale file wins, then the
 * less specific ones, the default locale, English and the locale-less file. Loaded files are cached
 * per resource group until the group is unloaded; the loads and the keys that could not be mapped
 * are kept for monitoring.
 */
public class ResourceManager
{
	private static final ResourceManager INSTANCE = new ResourceManager();

	private static final Collection<? extends ResLocaleType> STANDARD_LOCALES;
	static
	{
		List<ResLocaleType> locales = new ArrayList<ResLocaleType>();
		for (String name : new String[] { "ar_SA", "cs", "da", "de", "en_US", "es", "fr", "fr_CA", "he_IL", "hu", "it", "ja", "nb",
				"nl", "pl", "pt", "pt_BR", "ru", "sv", "zh_CN", "zh_TW" })
			locales.add(new ResLocaleType(name));
		STANDARD_LOCALES = Collections.unmodifiableList(locales);
	}

	/** Per group: file path to its properties (null when the file could not be read). */
	private final Map<String, Map<String, Properties>> m_cache = new HashMap<String, Map<String, Properties>>();
	private final Map<String, List<ResourceMonitorBundleLoad>> m_loads = new HashMap<String, List<ResourceMonitorBundleLoad>>();
	private final Map<String, Collection<String>> m_unmappable = new HashMap<String, Collection<String>>();

	protected ResourceManager()
	{
	}

	public static ResourceManager getInstance()
	{
		return INSTANCE;
	}

	/** @return the locales the product ships resources for. */
	public static Collection<? extends ResLocaleType> getStandardLocaleType()
	{
		return STANDARD_LOCALES;
	}

	/** @return the defined parts joined by dots, naming one resource group. */
	public static String buildResourceGroupId(String... parts)
	{
		StringBuilder b = new StringBuilder();
		for (String part : parts)
		{
			if (part == null || part.isEmpty())
				continue;
			if (b.length() > 0)
				b.append('.');
			b.append(part);
		}
		return b.toString();
	}

	public String getString(IResourceKeyResolver resolver, String key)
	{
		return getString(resolver, key, (Locale) null);
	}

	/**
	 * @param resolver resolves the key to its descriptor.
	 * @param key the resource key.
	 * @param params values for the {n} placeholders, may be null.
	 * @return the string for the default locale, formatted, or the key itself when it cannot be found.
	 */
	public String getString(IResourceKeyResolver resolver, String key, Object[] params)
	{
		return getString(resolver, key, (Locale) null, params);
	}

	/**
	 * @param resolver resolves the key to its descriptor.
	 * @param key the resource key.
	 * @param locale the wanted locale; null for the default locale.
	 * @param params values for the {n} placeholders, may be null.
	 * @return the localized, formatted string, or the key itself when it cannot be found.
	 */
	public String getString(IResourceKeyResolver resolver, String key, Locale locale, Object... params)
	{
		String value = lookup(resolver, key, locale);
		if (value == null)
			return key;
		return format(value, locale, params);
	}

	/** @return true when the key can be found for the locale. */
	public boolean existsString(IResourceKeyResolver resolver, String key, Locale locale, Object... params)
	{
		return lookup(resolver, key, locale) != null;
	}

	/** @return true when the descriptor supports a locale that matches the given one. */
	public boolean isLocaleSupported(ResDesc desc, Locale locale)
	{
		if (desc == null || locale == null)
			return false;
		for (ResLocaleType type : desc.getSupportedLocales())
		{
			if (type.matches(locale))
				return true;
		}
		return false;
	}

	/** Forgets the cached bundle files of the group, so they are read again on next use. */
	public synchronized void unload(String groupId)
	{
		m_cache.remove(groupId);
	}

	public synchronized Collection<ResourceMonitorBundleLoad> getBundleLoads(String groupId)
	{
		List<ResourceMonitorBundleLoad> loads = m_loads.get(groupId);
		return (loads == null) ? Collections.<ResourceMonitorBundleLoad> emptyList() : new ArrayList<ResourceMonitorBundleLoad>(loads);
	}

	public synchronized void resetBundleLoads(String groupId)
	{
		m_loads.remove(groupId);
	}

	public synchronized Collection<String> getUnmappableResourceKeys(String groupId)
	{
		Collection<String> keys = m_unmappable.get(groupId);
		return (keys == null) ? Collections.<String> emptyList() : new ArrayList<String>(keys);
	}

	public synchronized void resetUnmappableResourceKeys(String groupId)
	{
		m_unmappable.remove(groupId);
	}

	/** @return the bundle files of the group that are loaded now. */
	public synchronized Collection<String> getLoadedResources(String groupId)
	{
		return paths(groupId, true);
	}

	/** @return the bundle files of the group that were looked for but could not be read. */
	public synchronized Collection<String> getUnloadableResources(String groupId)
	{
		return paths(groupId, false);
	}

	private Collection<String> paths(String groupId, boolean loaded)
	{
		Collection<String> result = new ArrayList<String>();
		Map<String, Properties> files = m_cache.get(groupId);
		if (files != null)
		{
			for (Map.Entry<String, Properties> e : files.entrySet())
			{
				if ((e.getValue() != null) == loaded)
					result.add(e.getKey());
			}
		}
		return result;
	}

	private String lookup(IResourceKeyResolver resolver, String key, Locale locale)
	{
		if (resolver == null || key == null)
			return null;
		ResDesc desc = resolver.resolve(key);
		if (desc == null)
			return null;
		for (ResBundleDesc bundle : desc.getBaseBundleDescriptors())
		{
			for (String name : localeNames(locale))
			{
				for (String source : bundle.getBundleSources())
				{
					Properties props = load(desc.getGroupId(), source, bundle.getBundleFileName(name));
					if (props != null)
					{
						String value = props.getProperty(key);
						if (value != null)
							return value;
					}
				}
			}
		}
		synchronized (this)
		{
			Collection<String> keys = m_unmappable.get(desc.getGroupId());
			if (keys == null)
				m_unmappable.put(desc.getGroupId(), keys = new LinkedHashSet<String>());
			keys.add(key);
		}
		return null;
	}

	private static Collection<String> localeNames(Locale locale)
	{
		Collection<String> names = new LinkedHashSet<String>();
		addNames(names, (locale == null) ? Locale.getDefault() : locale);
		addNames(names, Locale.getDefault());
		addNames(names, Locale.US);
		names.add("");
		return names;
	}

	private static void addNames(Collection<String> names, Locale locale)
	{
		String lang = locale.getLanguage();
		if (lang.isEmpty())
			return;
		if (!locale.getCountry().isEmpty())
		{
			if (!locale.getVariant().isEmpty())
				names.add(lang + "_" + locale.getCountry() + "_" + locale.getVariant());
			names.add(lang + "_" + locale.getCountry());
		}
		names.add(lang);
	}

	private Properties load(String groupId, String source, String fileName)
	{
		boolean classpath = source.startsWith(ResBundleDesc.CLASSPATH_PREFIX);
		String path;
		if (classpath)
		{
			String dir = source.substring(ResBundleDesc.CLASSPATH_PREFIX.length());
			path = (dir.isEmpty() || dir.endsWith("/")) ? dir + fileName : dir + "/" + fileName;
			if (path.startsWith("/"))
				path = path.substring(1);
		}
		else
		{
			path = new File(source, fileName).getPath();
		}
		synchronized (this)
		{
			Map<String, Properties> files = m_cache.get(groupId);
			if (files == null)
				m_cache.put(groupId, files = new HashMap<String, Properties>());
			if (files.containsKey(path))
				return files.get(path);
			Properties props = null;
			try (InputStream in = classpath ? classLoader().getResourceAsStream(path) : openFile(path))
			{
				if (in != null)
				{
					props = new Properties();
					props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			}
			catch (IOException | IllegalArgumentException e)
			{
				props = null;
			}
			files.put(path, props);
			List<ResourceMonitorBundleLoad> loads = m_loads.get(groupId);
			if (loads == null)
				m_loads.put(groupId, loads = new ArrayList<ResourceMonitorBundleLoad>());
			loads.add(new ResourceMonitorBundleLoad(System.currentTimeMillis(), classpath ? "classpath" : "file", props != null, path));
			return props;
		}
	}

	private static InputStream openFile(String path) throws IOException
	{
		File f = new File(path);
		return f.isFile() ? new FileInputStream(f) : null;
	}

	private static ClassLoader classLoader()
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return (cl != null) ? cl : ResourceManager.class.getClassLoader();
	}

	static String format(String pattern, Locale locale, Object... params)
	{
		if (params == null || params.length == 0)
			return pattern;
		try
		{
			return new MessageFormat(pattern, (locale == null) ? Locale.getDefault() : locale).format(params);
		}
		catch (IllegalArgumentException e)
		{
			return pattern;
		}
	}
}
