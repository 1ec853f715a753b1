package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.framework.configuration.persistence.CFGOPersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.persistence.PersistentStorageCryptoManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The storage provider collection for an {@link OSPTenant}.
 * 
 */
class OSPStorageProviders {

	/**
	 * Creates a new {@link PersistentStorage} provider collection for an
	 * {@link OSPTenant} based on the {@link CFGOPersistentStorage}
	 * configuration objects defined for the tenant.
	 * 
	 * @param tenant
	 * 
	 * @throws CoreException
	 */
	OSPStorageProviders(OSPTenant tenant) throws CoreException {

		m_tenant = tenant;

		Map<String, PersistentStorage> providers;
		// An empty or absent provider list yields an empty immutable map, so getProvider returns
		// null for every id and getDefaultProvider finds nothing to return.
		if (CollectionUtil.isEmpty(tenant.getTenantConfiguration().getStorageProviders())) {

			providers = Collections.emptyMap();
		}
		else if (tenant.getTenantConfiguration().getStorageProviders().size() == 1) {

			CFGOPersistentStorage storageConfig = CollectionUtil.getFirst(tenant.getTenantConfiguration().getStorageProviders());
			// A single provider uses an immutable singleton map, avoiding a hash table for the
			// common one-provider case.
			providers = Collections.singletonMap(storageConfig.getId(), loadProvider(storageConfig, tenant));
		}
		else {

			// LinkedHashMap keeps configuration order, which getDefaultProvider relies on to
			// return the first configured provider; a duplicate id keeps its first position but
			// the later provider instance.
			providers = new LinkedHashMap<String, PersistentStorage>(CollectionUtil.getHashInitialCapacity(tenant.getTenantConfiguration().getStorageProviders().size()));
			for (CFGOPersistentStorage storageConfig : tenant.getTenantConfiguration().getStorageProviders()) {

				// A failure loading any provider aborts the whole constructor, so a tenant never
				// ends up with a partial provider collection.
				providers.put(storageConfig.getId(), loadProvider(storageConfig, tenant));
			}

		}

		m_providers = providers;
	}

	/**
	 * Utility to dynamically load a {@link PersistentStorage}
	 * 
	 * @param config
	 * @param tenant
	 * 
	 * @return the provider instance
	 * 
	 * @throws CoreException
	 */
	@SuppressWarnings("unchecked")
	private PersistentStorage loadProvider(CFGOPersistentStorage config, OSPTenant tenant) throws CoreException {

		// The class is resolved through the tenant configuration's class loader and must be
		// assignable to PersistentStorage.
		Class<? extends PersistentStorage> clazz = ClassUtil.getClassFromName(tenant.getTenantConfiguration().getClassLoader(), this, config.getJavaClass(), PersistentStorage.class);
		Constructor<PersistentStorage> constructor = null;
		for (Constructor<PersistentStorage> lclConstructor : (Constructor<PersistentStorage>[]) clazz.getConstructors()) {

			Class<?>[] params = lclConstructor.getParameterTypes();
			// Only a public two-argument constructor taking the configuration object and the
			// tenant is accepted; parameters may be supertypes of the actual arguments, and the
			// first match in getConstructors order wins.
			if (params.length == 2 && params[0].isAssignableFrom(config.getClass()) && params[1].isAssignableFrom(OSPTenant.class)) {

				constructor = lclConstructor;
				break;
			}
		}

		if (constructor != null) {

			try {

				return constructor.newInstance(config, tenant);
			}
			catch (InvocationTargetException ite) {

				// A CoreException thrown inside the provider constructor is rethrown unwrapped so
				// callers see the provider's own error rather than a reflection wrapper.
				if (ite.getCause() instanceof CoreException)
					throw (CoreException) ite.getCause();

				throw new CoreInitializationException("Error creating PersitentStorage implementation", ite.getCause());
			}
			catch (Throwable t) {

				// Covers reflection failures such as an abstract class, illegal access or wrong
				// arguments, all reported as initialization errors.
				throw new CoreInitializationException("Error creating PersitentStorage implementation", t);
			}
		}

		// Reached only when no constructor matched the required two-argument signature.
		throw new CoreInitializationException("Unable to find required constructor for PersistentStorage implementation");
	}

	/**
	 * The {@link OSPTenant} for this collection.
	 * 
	 * @return the {@link OSPTenant} for this collection.
	 */
	protected OSPTenant getTenant() {

		return m_tenant;
	}

	/**
	 * A {@link ReadWriteLock} to manage access to the
	 * <code>m_cryptoManagers</code> field.
	 * 
	 * @return the lock to manage access to the <code>m_cryptoManagers</code>
	 *         field.
	 */
	protected ReadWriteLock getCryptoManagersLock() {

		return m_cryptoManagersLock;
	}

	/**
	 * Get the provider by identifier.
	 * 
	 * @param id
	 * 
	 * @return the {@link PersistentStorage} for the identifier or
	 *         <code>null</code> if no such storage provider was configured for
	 *         this tenant.
	 */
	public PersistentStorage getProvider(String id) {

		return m_providers.get(id);
	}

	/**
	 * Get the default provider.
	 * 
	 * @return the first storage provider in the collection.
	 */
	public PersistentStorage getDefaultProvider() {

		// Relies on the map's iteration order, which is configuration order because the maps built
		// in the constructor preserve it.
		return CollectionUtil.getFirst(m_providers.values());
	}

	/**
	 * Get the {@link PersistentStorageCryptoManager} for the specified
	 * {@link PersistentStorage} configuration.
	 * 
	 * @param config
	 * 
	 * @return the matching {@link PersistentStorageCryptoManager}
	 * 
	 * @throws IllegalArgumentException
	 * @throws CoreInitializationException
	 */
	public PersistentStorageCryptoManager getCryptoManager(PersistentStorage config) throws IllegalArgumentException, CoreInitializationException {

		// Crypto managers are created only for providers this collection holds, keyed by provider
		// id, so an id from another tenant is rejected.
		if (config != null && m_providers.containsKey(config.getId())) {

			PersistentStorageCryptoManager result = null;

			// Do the lookup in a read lock
			try (ReadWriteLock.LockState rlock = getCryptoManagersLock().lockForRead()) {

				// The map is created lazily under the write lock, so it may still be null on the
				// first read.
				if (m_cryptoManagers != null) {

					result = m_cryptoManagers.get(config.getId());
				}
			}

			if (result == null) {

				// Didn't find the instance, so need a write lock since managing
				// the contents of m_cryptoManagers
				try (ReadWriteLock.LockState wlock = getCryptoManagersLock().lockForWrite()) {

					// Do the lazy creation here in case we're the first
					if (m_cryptoManagers == null) {

						// Sized for one manager per configured provider, the most this map can
						// hold.
						m_cryptoManagers = new HashMap<String, PersistentStorageCryptoManager>(CollectionUtil.getHashInitialCapacity(m_providers.size()));
					}

					// It's possible that someone else created this while we
					// were waiting for the lock
					result = m_cryptoManagers.get(config.getId());
					// Checked again under the write lock so two threads that both missed on the
					// read path create only one manager per id.
					if (result == null) {

						result = PersistentStorageCryptoManager.newInstance(getTenant().getId(), getTenant().getKeyLibrary(), getTenant().getSecurityProperties(), config);
						m_cryptoManagers.put(config.getId(), result);
					}
				}
			}

			return result;
		}

		throw new IllegalArgumentException("PersistentStorage instance may not be null and must be contained by this instance.");
	}

	/**
	 * Called on tenant shutdown
	 */
	public void shutdown() {

		// Each provider is shut down independently; a failure is logged and the loop carries on so
		// the remaining providers still shut down.
		for (Map.Entry<? extends String, ? extends PersistentStorage> provEntry : m_providers.entrySet()) {

			try {

				provEntry.getValue().shutdown();
			}
			catch (Throwable t) {

				StackUtil.logThrowable("Error shutting down storage provider '" + provEntry.getKey() + '\'', t, getTenant().getLogging());
			}
		}
	}

	// Instance variables
	private final OSPTenant m_tenant;
	private final Map<? extends String, ? extends PersistentStorage> m_providers;

	private final ReadWriteLock m_cryptoManagersLock = new ReadWriteLock();
	/**
	 * Guarded by m_cryptoManagersLock; null until the first getCryptoManager call that misses.
	 */
	private Map<String, PersistentStorageCryptoManager> m_cryptoManagers;

}
