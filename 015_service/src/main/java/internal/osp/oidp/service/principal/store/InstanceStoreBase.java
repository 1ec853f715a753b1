/*
 * Holds the shared state for instance data stores. The constructor takes the store's id and
 * display name from the configuration, keeps the service and configuration, and resolves the
 * configured attribute store through the service's configuration manager. Subclasses reach these
 * through the protected getters.
 */
package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.instance.CFGInstanceStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.IAttributeStore;

/**
 * A base implementation of {@link InstanceDataStore} backed by a configured attribute store.
 * @param <C> the configuration type.
 */
public abstract class InstanceStoreBase<C extends CFGInstanceStore> extends CoreIdentifiers implements InstanceDataStore {

	private final NIDPAuthenticationService m_service;
	private final C m_config;
	private final IAttributeStore m_store;

	protected InstanceStoreBase(final NIDPAuthenticationService service, final C config) throws CoreInitializationException {
		super(config.getId(), config.getDisplayName());
		m_service = service;
		m_config = config;
		// m_service must be assigned before this line, because getService() reads it here.
		m_store = getService().getConfigurationManager().getAttrStore(m_config.getStoreReferenceId());
		// Construction fails on an unresolved reference, so subclasses can rely on getStore()
		// being non-null.
		if (null == getStore())
			throw new CoreInitializationException("Attribute store reference " + m_config.getStoreReferenceId() + " could not be resolved.");
	}
	
	protected NIDPAuthenticationService getService() {
		return m_service;
	}
	
	protected C getConfig() {
		return m_config;
	}
	
	protected IAttributeStore getStore() {
		return m_store;
	}
}
