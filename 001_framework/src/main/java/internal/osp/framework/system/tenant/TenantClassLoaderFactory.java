package internal.osp.framework.system.tenant;

import internal.osp.framework.config.OSPConfigurationCache;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the class loaders of tenants: a tenant whose configuration
 * directory has a <code>lib</code> directory of jars gets a class loader over
 * those jars, others use the parent class loader.
 */
public final class TenantClassLoaderFactory {
    private final OSPConfigurationCache m_configuration;

    private TenantClassLoaderFactory(OSPConfigurationCache configuration) {
        m_configuration = configuration;
    }

    /**
     * Returns the factory for a configuration cache.
     *
     * @param configuration configuration cache
     * @return factory
     */
    public static TenantClassLoaderFactory getInstance(OSPConfigurationCache configuration) {
        // A new factory is made on every call; nothing is cached or shared between calls.
        return new TenantClassLoaderFactory(configuration);
    }

    /**
     * Returns the class loader of a tenant.
     *
     * @param tenantId tenant identifier
     * @param parent   parent class loader
     * @return class loader
     */
    public ClassLoader getClassLoader(String tenantId, ClassLoader parent) {
        File lib = new File(m_configuration.getTenantBaseDir(tenantId), "lib");
        // listFiles gives null when lib is missing or is not a directory. The suffix check is
        // case-sensitive, so "X.JAR" is not taken.
        File[] jars = lib.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            // A tenant without jars shares the parent loader itself instead of getting an empty
            // child loader.
            return parent;
        }
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try {
                urls.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Bad library path " + jar, e);
            }
        }
        // A new loader is created on every call. A URLClassLoader asks its parent first, so a
        // class that both a jar and the parent hold comes from the parent.
        return new URLClassLoader(urls.toArray(new URL[0]), parent);
    }
}
