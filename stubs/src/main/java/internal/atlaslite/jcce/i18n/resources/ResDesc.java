// Replaces outside code: internal.atlaslite.jcce.i18n.resources.ResDesc, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A resource descriptor: the keys that start with its tag prefix are looked up, in order, in its
 * bundle descriptors. It resolves every key to itself, so it can stand where a resolver is expected.
 */
public class ResDesc implements IResourceKeyResolver
{
	private final String m_groupId;
	private final String m_tagPrefix;
	private final List<ResBundleDesc> m_bundles;
	private final Collection<ResLocaleType> m_locales;

	/**
	 * @param groupId the resource group the descriptor belongs to.
	 * @param tagPrefix the prefix of its keys (the text before the first dot).
	 * @param bundles the bundle descriptors, highest priority first.
	 * @param locales the supported locales.
	 * @throws IllegalArgumentException when the group id or prefix is missing.
	 */
	public ResDesc(String groupId, String tagPrefix, Collection<? extends ResBundleDesc> bundles, Collection<? extends ResLocaleType> locales)
		throws IllegalArgumentException
	{
		if (groupId == null || tagPrefix == null)
			throw new IllegalArgumentException("A resource descriptor needs a group id and a tag prefix");
		m_groupId = groupId;
		m_tagPrefix = tagPrefix;
		m_bundles = new ArrayList<ResBundleDesc>();
		if (bundles != null)
			m_bundles.addAll(bundles);
		m_locales = new ArrayList<ResLocaleType>();
		if (locales != null)
			m_locales.addAll(locales);
	}

	public String getGroupId()
	{
		return m_groupId;
	}

	public String getTagPrefix()
	{
		return m_tagPrefix;
	}

	/** @return the bundle descriptors, highest priority first. */
	public synchronized Collection<? extends ResBundleDesc> getBaseBundleDescriptors()
	{
		return Collections.unmodifiableList(new ArrayList<ResBundleDesc>(m_bundles));
	}

	/** Puts a bundle descriptor in front of the others, so its strings win. */
	public synchronized void insertBundleDescriptor(ResBundleDesc desc)
	{
		m_bundles.add(0, desc);
		ResourceManager.getInstance().unload(m_groupId);
	}

	public Collection<? extends ResLocaleType> getSupportedLocales()
	{
		return Collections.unmodifiableCollection(m_locales);
	}

	/**
	 * @param tag a tag prefix or a whole key.
	 * @return true when the tag is this descriptor's prefix or a key that starts with it.
	 */
	public boolean isTagForThisDescriptor(String tag)
	{
		return (tag != null) && (tag.equals(m_tagPrefix) || tag.startsWith(m_tagPrefix + "."));
	}

	/**
	 * @param bundleId the id of one of this descriptor's bundle descriptors.
	 * @param locale a locale name, or empty for the default bundle.
	 * @return the file name of that bundle for the locale, or null when no bundle has the id.
	 */
	public String buildCompleteBundleNameFromDescriptor(String bundleId, String locale)
	{
		for (ResBundleDesc bd : getBaseBundleDescriptors())
		{
			if (bd.getId().equals(bundleId))
				return bd.getBundleFileName(locale);
		}
		return null;
	}

	@Override
	public ResDesc resolve(String key)
	{
		return this;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + m_groupId + ", " + m_tagPrefix + ", " + m_bundles + "]";
	}
}
