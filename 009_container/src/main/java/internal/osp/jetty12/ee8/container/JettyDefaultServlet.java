/*
 * Jetty ee8 DefaultServlet that rewrites its servlet config before Jetty initializes. At init it
 * finds the external-resources support for the current OSP context's servlet context and has it
 * process the config with the resource paths given at construction. Jetty's DefaultServlet is then
 * initialized with the processed config.
 */
package internal.osp.jetty12.ee8.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.eclipse.jetty.ee8.servlet.DefaultServlet;

public class JettyDefaultServlet extends DefaultServlet {

    private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;

    public JettyDefaultServlet(Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) {
        // A null argument becomes an empty list, so getResourcePaths and init never see null.
        m_resourcePaths = resourcePaths != null ? resourcePaths : Collections.emptyList();
    }

    /**
     * init reads the paths through this method, so a subclass that overrides it changes what is
     * passed to processServletConfig.
     */
    protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths() {
        return m_resourcePaths;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        internal.osp.servlet.ServletConfig processedConfig;
        try {
            processedConfig = ExternalResourcesSupportFactory.getInstance(((OSPServletContext) (Object) OSPContext.getOSPContext()).getServletContext()).processServletConfig(internal.osp.servlet.ServletConfig.wrap(config), getResourcePaths());
        } catch (internal.osp.servlet.ServletException e) {
            // Re-throws the OSP exception as the javax ServletException that init declares,
            // keeping it as the cause.
            throw new ServletException(e);
        }
        // Jetty reads init parameters from the processed config, not from the one the container
        // passed in.
        super.init(internal.osp.servlet.ServletConfig.unwrapForJavax(processedConfig));
    }

}
