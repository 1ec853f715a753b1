// Replaces outside code: internal.atlaslite.jcce.i18n.resources.ResBundleDesc, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Describes one family of property bundles: an id, the base bundle name (files are named
 * base_locale.properties) and where the files live. A source is a file system directory or, when
 * it starts with {@link #CLASSPATH_PREFIX}, a package path on the class path.
 */
public class ResBundleDesc
{
	/** Marks a bundle source that is a class path resource directory. */
	public static final String CLASSPATH_PREFIX = "%AS-CLASSPATH-RESOURCE%";

	private final String m_id;
	private final String m_baseBundleName;
	private final Collection<String> m_sources;
	private final Collection<? extends ResLocaleType> m_locales;

	public ResBundleDesc(String id, String baseBundleName, String source, Collection<? extends ResLocaleType> locales)
	{
		m_id = id;
		m_baseBundleName = baseBundleName;
		m_sources = Collections.singletonList(source);
		m_locales = (locales == null) ? Collections.<ResLocaleType> emptyList() : new ArrayList<ResLocaleType>(locales);
	}

	public ResBundleDesc(String id, String baseBundleName, File source, Collection<? extends ResLocaleType> locales)
	{
		this(id, baseBundleName, source.getAbsolutePath(), locales);
	}

	public String getId()
	{
		return m_id;
	}

	public String getBaseBundleName()
	{
		return m_baseBundleName;
	}

	/** @return the directories (or class path locations) the bundle files are read from. */
	public Collection<String> getBundleSources()
	{
		return m_sources;
	}

	/**
	 * @param locale locale name, or empty for the default bundle.
	 * @return the bundle file name for the locale.
	 */
	public String getBundleFileName(String locale)
	{
		return m_baseBundleName + ((locale == null || locale.isEmpty()) ? "" : "_" + locale) + ".properties";
	}

	@Override
	public String toString()
	{
		return m_id + ": " + m_baseBundleName + " " + m_sources;
	}
}
