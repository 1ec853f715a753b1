package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;

/**
 * Groups the factories for every persistent storage type; at present that is only the properties
 * file storage.
 */
public class OSPPersistentStorageFactory
    extends    ExecutableFactoryImpl<CFGOPersistentStorage>
    implements PersistentStorageFactory
{
    /**
     * New storage types are registered by adding their getFactory() result to this list.
     */
    private static final Collection<? extends XMLBaseFactory<? extends CFGOPersistentStorage>> ITEM_FACTORIES = CollectionUtil.finalCollection(
        CFGOPropertiesFileStorage.getFactory()
        );

/**
 * Creates a new factory for associating features to feature strings and creating items from their XML descriptions.
 */
    @SuppressWarnings ({"unchecked", "rawtypes"})
    public OSPPersistentStorageFactory()
    {
        // The raw cast is needed because the wildcard element type cannot be passed where the
        // superclass expects its own collection type.
        super((Collection) ITEM_FACTORIES);

    } // End OSPPersistentStorageFactory constructor.

} // End class OSPPersistentStorageFactory.
