package internal.osp.jasper.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import java.util.Collection;
import java.util.Collections;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import org.apache.jasper.servlet.JspServlet;

/**
 * Jasper servlet that takes external addon resources into account when initializing.
 */
public class OSPJspServlet extends JspServlet
{
    private static final long serialVersionUID = 1L;

    private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;

    public OSPJspServlet(Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths)
    {
        // A null collection becomes an empty list, so getResourcePaths never returns null.
        m_resourcePaths = (resourcePaths != null ? resourcePaths : Collections.EMPTY_LIST);
    }

    protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths()
    {
        return m_resourcePaths;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // Let the external resources support adjust the servlet config for the addon resources
        internal.osp.servlet.ServletConfig processedConfig;
        try {
            // The cast through Object is needed because the context's static type is not directly
            // castable to OSPServletContext; a different context type fails here with
            // ClassCastException.
            processedConfig = ExternalResourcesSupportFactory.getInstance(((OSPServletContext) (Object) OSPContext.getOSPContext()).getServletContext())
                .processServletConfig(internal.osp.servlet.ServletConfig.wrap(config), getResourcePaths());
        } catch (internal.osp.servlet.ServletException e) {
            // The internal exception is wrapped so that init keeps the jakarta contract.
            throw new ServletException(e);
        }

        // Use the OSPSystemClassLoader as context class loader for the duration of the init
        ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(OSPConfigurationCache.getOSPSystemClassLoader());
            // The processed config has to be unwrapped back to the jakarta type before Jasper sees
            // it.
            super.init(internal.osp.servlet.ServletConfig.unwrapForJakarta(processedConfig));
        } finally {
            // Restores the caller's context class loader even when super.init throws, so the swap
            // never leaks past init to other work on this thread.
            Thread.currentThread().setContextClassLoader(savedLoader);
        }
    }
}
