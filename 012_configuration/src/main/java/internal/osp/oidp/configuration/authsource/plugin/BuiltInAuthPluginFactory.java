package internal.osp.oidp.configuration.authsource.plugin;

import internal.atlaslite.jcce.ConfigItemFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.AuthPluginFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.jdbci.CFGJDBCProcAccountStatusPlugin;
import internal.osp.oidp.configuration.authsource.plugin.jdbci.CFGJDBCProcAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.jdbci.CFGJDBCUserAuthPlugin;

import java.util.Collection;

/**
 * Supplies the configuration types of the plug-ins the identity service ships (password, status,
 * date validity and the JDBC ones). Registered for the {@link java.util.ServiceLoader} in
 * <code>META-INF/services/internal.osp.oidp.configuration.authsource.AuthPluginFactory</code>.
 */
public class BuiltInAuthPluginFactory
        implements AuthPluginFactory
{
    /**
     * Only the types listed here are offered by this provider, so a new built-in plug-in
     * configuration needs an entry. Each cast runs during class initialisation.
     */
    private static final Collection<? extends ConfigItemFactory<? extends CFGAuthPlugin>> FACTORIES = CollectionUtil.finalCollection(
            toItemFactory(CFGPasswordAuthPlugin.getFactory()),
            toItemFactory(CFGStatusAuthPlugin.getFactory()),
            toItemFactory(CFGDateValidityAuthPlugin.getFactory()),
            toItemFactory(CFGJDBCUserAuthPlugin.getFactory()),
            toItemFactory(CFGJDBCProcAuthPlugin.getFactory()),
            toItemFactory(CFGJDBCProcAccountStatusPlugin.getFactory()));

    /**
     * The element factories of the plug-in configurations are item factories as well (they are
     * built on {@link internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl}).
     */
    @SuppressWarnings("unchecked")
    private static <T extends CFGAuthPlugin> ConfigItemFactory<T> toItemFactory(XMLBaseFactory<T> factory)
    {
        // The cast is checked at run time against the raw ConfigItemFactory interface only. A
        // factory that does not implement it fails class initialisation, which makes this provider
        // unusable.
        return (ConfigItemFactory<T>) factory;
    }

    @Override
    public Collection<? extends ConfigItemFactory<? extends CFGAuthPlugin>> getPluginFactories()
    {
        // Returns the same shared collection on every call.
        return FACTORIES;
    }
}
