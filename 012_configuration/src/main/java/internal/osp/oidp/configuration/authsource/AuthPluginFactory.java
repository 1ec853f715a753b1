package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.ConfigItemFactory;

import java.util.Collection;

/**
 * Supplies the authentication plug-in configuration types of a part. The factories are found
 * through the {@link java.util.ServiceLoader}, so each part registers its own in
 * <code>META-INF/services/internal.osp.oidp.configuration.authsource.AuthPluginFactory</code>.
 */
public interface AuthPluginFactory
{
    /**
     * Retrieves the factories of the plug-in configuration types supplied.
     */
    Collection<? extends ConfigItemFactory<? extends CFGAuthPlugin>> getPluginFactories();
}
