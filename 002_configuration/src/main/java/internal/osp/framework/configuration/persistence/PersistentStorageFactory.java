package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

/**
 * The factories of {@link CFGOPersistentStorage persistent storage configurations}; the
 * implementations are found through the {@link java.util.ServiceLoader}.
 */
public interface PersistentStorageFactory
    extends    ExecutableFactory<CFGOPersistentStorage>
{
} // End interface PersistentStorageFactory.
