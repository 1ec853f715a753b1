package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOSystemHasKeyStores;
import internal.osp.framework.configuration.schema.KeyStoreResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Trust using the platform's standard key stores.
 */
public class StandardTrustImpl extends TrustImpl {
    /**
     * Constructor.
     *
     * @param config  configuration
     * @param baseDir directory against which relative store paths resolve
     * @throws CoreException if a store cannot be loaded
     */
    public StandardTrustImpl(CFGOSystemHasKeyStores config, File baseDir) throws CoreException {
        super(config, baseDir);
    }

    @Override
    protected String getDefaultKeyStoreType() {
        return "PKCS12";
    }

    /**
     * Returns the key store files of the running system configuration, which
     * the tenants share.
     *
     * @return key store files
     */
    public static Collection<File> getSharedKeystores() {
        Collection<File> result = new ArrayList<>();
        // With no OSP context or no configuration, the result is an empty collection rather than
        // null.
        OSPContext context = OSPContext.getOSPContext();
        CFGOOSP config = context == null ? null : context.getConfig();
        if (config != null) {
            KeyStoreResolver resolver = config.getKeyStoreResolver();
            if (resolver == null) {
                // A null base directory makes relative store paths resolve against the
                // configuration's own location.
                resolver = newKeyStoreResolver(config, null);
            }
            for (CFGOKeyStore keyStore : config.getKeyStores()) {
                File file = resolver.resolveKeyStore(new File(keyStore.getKeyStore()));
                // A store file that does not exist is left out instead of raising an error.
                if (file != null) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
