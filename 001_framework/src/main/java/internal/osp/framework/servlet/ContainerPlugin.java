package internal.osp.framework.servlet;

import internal.osp.servlet.ServletContext;

/**
 * A servlet container plugin; implementations are found at run time through
 * {@link java.util.ServiceLoader} and each one offers the container support
 * for the container it recognizes.
 */
public interface ContainerPlugin {
    /**
     * Returns the container support for the container running a servlet
     * context.
     *
     * @param context servlet context of the web application
     * @return container support, or <code>null</code> when this plugin does
     * not recognize the container
     */
    ExternalResourcesSupport getPlugin(ServletContext context);
}
