package internal.osp.framework.system.tenant;

import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache and supply tenant class loaders.
 */
public class TenantClassLoaderSupplier
	implements HasTenantClassLoader
{
	/**
	 * Tenant class loaders by tenant id.
	 */
	private final Map<String, ClassLoader> m_loaders = new HashMap<>();

	/**
	 * Configuration.
	 */
	private final OSPConfigurationCache m_configuration;

	/**
	 * Construct the supplier.
	 *
	 * @param configuration OSP configuration.
	 */
	public TenantClassLoaderSupplier(OSPConfigurationCache configuration)
	{
		m_configuration = configuration;
	}

	@Override
	public ClassLoader getTenantClassLoader(String tenantId)
	{
		// The first read is unsynchronized against a plain HashMap, so a miss here only means a
		// loader may need to be built; the locked check below decides which one is kept.
		ClassLoader result = m_loaders.get(tenantId);

		if (result == null)
		{
			result =
				TenantClassLoaderFactory.getInstance(m_configuration).getClassLoader(
					tenantId, getClass().getClassLoader());

			// Lock on us while we put a new loader in. This prevents the map from
			// having multiple loader entries for the same tenant. The loader itself
			// is created outside the lock.
			synchronized (this)
			{
				ClassLoader old = m_loaders.get(tenantId);

				if (old == null)
				{
					m_loaders.put(tenantId, result);
				}
				else
				{
					// Another thread stored a loader first; return that one so every caller for a
					// tenant sees the same instance and this freshly built loader is dropped.
					result = old;
				}
			}
		}

		return result;
	}

	@Override
	public void clearTenantClassLoader(String tenantId)
	{
		synchronized (this)
		{
			// Removing an absent tenant id is a no-op; the next lookup builds a new loader.
			m_loaders.remove(tenantId);
		}
	}
}
