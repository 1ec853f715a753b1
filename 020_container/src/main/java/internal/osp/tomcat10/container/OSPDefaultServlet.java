/*
 * Serves static content through Tomcat's DefaultServlet while first giving the OSP framework a
 * chance to adjust the servlet config with the external resource descriptors passed to the
 * constructor. During init the framework's servlet context is fetched from OSPContext, the
 * ExternalResourcesSupport for that context processes the wrapped config, and the result is
 * unwrapped again for the Tomcat parent.
 */
package internal.osp.tomcat10.container;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import java.util.Collection;
import java.util.Collections;

import org.apache.catalina.servlets.DefaultServlet;

public class OSPDefaultServlet extends DefaultServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Never null, so init can hand it to processServletConfig without a check.
	 */
	private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resourcePaths;
	
	public OSPDefaultServlet(final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) {
		m_resourcePaths = (resourcePaths == null) ? Collections.emptyList() : resourcePaths;
	}
	
	protected Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResourcePaths() {
		return m_resourcePaths;
	}
	
	@Override
	public void init(final ServletConfig config) throws ServletException {
		// The cast assumes the current OSP context is a servlet context; any other context type
		// fails here with ClassCastException.
		final OSPServletContext ospServletContext=(OSPServletContext)OSPContext.getOSPContext();
		final internal.osp.servlet.ServletContext servletContext=ospServletContext.getServletContext();
		final internal.osp.servlet.ServletConfig processedConfig;
	    try {
		    // Framework exceptions are rethrown as Jakarta ServletException, so the container sees
		    // an ordinary init failure.
		    processedConfig=ExternalResourcesSupportFactory.getInstance(servletContext).processServletConfig(internal.osp.servlet.ServletConfig.wrap(config), getResourcePaths());
        } catch (final internal.osp.servlet.ServletException e) {
        	throw new ServletException(e);
        }
	    // The parent must be initialised with the processed config, not the original one, for any
	    // changes made by the support object to apply.
	    super.init(internal.osp.servlet.ServletConfig.unwrapForJakarta(processedConfig));
	}
}
