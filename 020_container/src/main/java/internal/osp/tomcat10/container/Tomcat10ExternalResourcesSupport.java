/*
 * Tomcat 10 implementation of the framework's external-resources support. Descriptor directory
 * roots are mounted on the context's WebResourceRoot as pre-resources, and default and JSP
 * servlets are registered that carry the same descriptors into their init. Listening HTTP
 * addresses are read from the Tomcat service through reflection on the context facade. A context
 * reload can be scheduled on a single-use background thread.
 */
package internal.osp.tomcat10.container;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.jasper.container.OSPJspServlet;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.jakarta.ServletContextJakarta;
import internal.osp.tomcat.container.common.TomcatPluginBase;
import internal.osp.tomcat10.container.lib.DirResourceSetExt;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.Service;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.ApplicationContext;
import org.apache.catalina.core.ApplicationContextFacade;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.net.NioEndpoint;

public class Tomcat10ExternalResourcesSupport extends TomcatPluginBase {
	/**
	 * Passed unchanged to CFGOHTTPInterface.fromInetAddress; the single-quoted braces are
	 * MessageFormat escapes for literal braces around the placeholders.
	 */
	private static final String HTTP_ID_TEMPLATE="'{'$tomcat-auto-{0}:{1}'}'";
	private static final String HTTP_DISPLAY_NAME_TEMPLATE="Auto-configured from Tomcat connector: {1}:{2}";
    
	@Override
	public ServletConfig processServletConfig(final ServletConfig config, final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws ServletException {
		// With no descriptors the resource root is left untouched.
		if (!CollectionUtil.isEmpty(resourcePaths)) {
			final ServletContext servletContext=config.getServletContext();
			// Tomcat publishes the context's WebResourceRoot under this attribute, so this only
			// works when running inside Tomcat.
			final WebResourceRoot resourceRoot = (WebResourceRoot)servletContext.getAttribute("org.apache.catalina.resources");
			addExternalResourceSets(resourceRoot, resourcePaths);
		}
		// The same config object is always returned; the effect of this method lives in the
		// resource root, not in the config.
		return config;
	}
	
	public ServletRegistration.Dynamic registerDefaultServlet(final String name, final ServletContext servletContext, final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourcePaths) throws IllegalStateException {
		final jakarta.servlet.ServletContext jakartaServletContext=ServletContext.unwrapForJakarta(servletContext);
		final ServletRegistration.Dynamic servletRegistration=ServletRegistration.Dynamic.wrap(jakartaServletContext.addServlet(name, new OSPDefaultServlet(resourcePaths)));
		// Jakarta addServlet returns null when a servlet with this name is already fully
		// registered.
		if (servletRegistration == null) {
			throw new IllegalStateException("Unable to add default servlet (registration returned is null).");
		}
		servletRegistration.setInitParameter("debug", "0");
		// Turns off directory listings for folders that have no welcome file.
		servletRegistration.setInitParameter("listings", "false");
		return servletRegistration;
	}
	
	public ServletRegistration.Dynamic registerJspServlet(final String name, final ServletContext servletContext, final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourceDescriptors) throws IllegalStateException {
		final jakarta.servlet.ServletContext jakartaServletContext=ServletContext.unwrapForJakarta(servletContext);
		final ServletRegistration.Dynamic servletReg=ServletRegistration.Dynamic.wrap(jakartaServletContext.addServlet(name, new OSPJspServlet(resourceDescriptors)));
		if (servletReg == null) {
			throw new IllegalStateException("Unable to add default servlet (registration returned is null).");
		}
		servletReg.setInitParameter("fork", "false");
		// Keeps the JSP servlet from adding an X-Powered-By header to responses.
		servletReg.setInitParameter("xpoweredBy", "false");
		return servletReg;
	}
	
	/**
	 * Returns an empty immutable list unless the context is a Jakarta-wrapped Tomcat facade with
	 * at least one connector. A reflection failure is only printed, and any interfaces collected
	 * before it are still returned.
	 */
	public Collection<? extends CFGOHTTPInterface> getContainerInterfaces(final ServletContext servletContext) {
		Collection<CFGOHTTPInterface> containersIFaces=Collections.emptyList();
	    if (servletContext instanceof ServletContextJakarta) {
	        final jakarta.servlet.ServletContext jServletContext=((ServletContextJakarta) servletContext).getDelegate();
	        if (jServletContext instanceof ApplicationContextFacade) {
	        	try {
	        		// Reach the Tomcat service through the private fields of the context facade
	        		final Field context=jServletContext.getClass().getDeclaredField("context");
	                context.setAccessible(true);
	                final ApplicationContext appContext=(ApplicationContext) context.get(jServletContext);

	                final Field serviceField=appContext.getClass().getDeclaredField("service");
	                serviceField.setAccessible(true);
	        		// The service owns the connectors, which hold the ports and bind addresses.
	        		final Service service=(Service)serviceField.get(appContext);
	        		final Connector[] connectors=service.findConnectors();
	        		if (connectors.length > 0) {
	        			containersIFaces=new ArrayList<>();
	        			for (final Connector connector : connectors) {
	        				final String protocol=connector.getProtocol();
	        				// Matching is case-insensitive on a substring, so both "HTTP/1.1" and
	        				// a class name such as "org.apache.coyote.http11.Http11NioProtocol"
	        				// pass, while "AJP/1.3" is skipped.
	        				if ((protocol != null) && protocol.toLowerCase().contains("http")) {
	        					// HTTP handlers of any other class are skipped, so their ports are
	        					// never reported.
	        					if (connector.getProtocolHandler() instanceof Http11NioProtocol) {
	        						containersIFaces.addAll(CFGOHTTPInterface.fromInetAddress(getAddress((Http11NioProtocol)connector.getProtocolHandler()), connector.getPort(), connector.getSecure(), HTTP_ID_TEMPLATE, HTTP_DISPLAY_NAME_TEMPLATE));
	        					}
	        				}
	        			}
	        		}
	        	} catch (final NoSuchFieldException | IllegalArgumentException | IllegalAccessException | ClassCastException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
					e.printStackTrace();
				}
	        }
	    }
		return containersIFaces;
	}
	
	public void reloadWebappContext(final ExternalResourcesSupport.ContextReloadParameters params) throws UnsupportedOperationException {
	    try {
	        // The executor is created, used once and shut down. By default a
	        // ScheduledThreadPoolExecutor still runs delayed tasks after shutdown, so the reload
	        // fires after the delay and then the thread ends. Exceptions from the reload are
	        // printed inside the task and never reach the caller.
	        final ScheduledThreadPoolExecutor executor=new ScheduledThreadPoolExecutor(1);
	        executor.schedule(new ReloadTomcatContext(params.getCompletionWait()), params.getDelay(), TimeUnit.SECONDS);
	        executor.shutdown();
	    } catch (final Throwable t) {
	        t.printStackTrace();
	    }
	}
    
	/**
	 * getDeclaredMethod only sees methods declared on the exact class. The loop therefore climbs
	 * from the runtime class through its superclasses until it finds getEndpoint, which is not
	 * public. It throws NoSuchMethodException when no class in the chain declares it.
	 */
	private InetAddress getAddress(final Http11NioProtocol protocolHandler) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method method = null;
	    @SuppressWarnings("rawtypes")
		Class classObj=protocolHandler.getClass();
	    while ((method == null) && (classObj != null)) {
	        try {
	            method=classObj.getDeclaredMethod("getEndpoint");
	        } catch (@SuppressWarnings("unused") final NoSuchMethodException e) {
	            classObj=classObj.getSuperclass();
	        }
	    }
	    if (method == null) {
	        throw new NoSuchMethodException("Can't find getEndpoint method in Tomcat protocol handler.");
	    }
	    method.setAccessible(true);
	    // The result is the endpoint's configured bind address, cast to NioEndpoint.
	    return ((NioEndpoint)method.invoke(protocolHandler)).getAddress();
	}
	
	/**
	 * Each readable immediate subdirectory of every descriptor root becomes its own resource set,
	 * mounted at buildMountPoint(descriptor, subdirectory name). Directories named in IGNORE_DIRS
	 * are excluded. For a root /ext containing a, b and a plain file, two sets are added, for a
	 * and b. Pre-resources are searched before the web application's own resources, so these files
	 * take precedence.
	 */
	private void addExternalResourceSets(final WebResourceRoot standardRoot, final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> resourceDescriptors) {
		final FileFilter filter=new FileFilter() {
			@Override
			public boolean accept(final File pathname) {
				return pathname.isDirectory() && pathname.canRead() && !IGNORE_DIRS.contains(pathname.getName());
			}
		};
		// Seeded with the existing pre-resources, so repeated calls do not add a set twice; the
		// check relies on how DirResourceSetExt defines equality.
		final Collection<WebResourceSet> resourceSetList=new HashSet<>();
		final WebResourceSet[] preResources=standardRoot.getPreResources();
		for (final WebResourceSet rs : preResources) {
			resourceSetList.add(rs);
		}
		for (final ExternalResourcesSupport.ResourceDescriptor resDesc : resourceDescriptors ) {
			for (final File dir : resDesc.getDirectoryRoots()) {
				final File[] dirs=dir.listFiles(filter);
				// listFiles returns null when the root is not a directory or cannot be read; such
				// roots are skipped.
				if (dirs == null) {
					continue;
				}
				for (final File d : dirs) {
					final String mountName=buildMountPoint(resDesc, d.getName());
					final DirResourceSetExt resourcesSet=new DirResourceSetExt(standardRoot, mountName, d.getAbsolutePath(), "/");
					if (!resourceSetList.contains(resourcesSet)) {
				        standardRoot.addPreResources(resourcesSet);
				        resourceSetList.add(resourcesSet);
				    }
				}
			}
		}
	}
    
	/**
	 * Reloads the current Tomcat context, locating it through the resource root stored in the OSP
	 * servlet context.
	 */
	private class ReloadTomcatContext implements Runnable {
		private final long m_completionWait;
		
        private ReloadTomcatContext(final long completionWait) {
			super();
			m_completionWait = completionWait;
		}
		
		protected long getCompletionWait() {
			return m_completionWait;
		}

		@Override
		public void run() {
			final ServletContext servletContext=((OSPServletContext)OSPContext.getOSPContext()).getServletContext();
            final StandardRoot standardRoot = (StandardRoot)servletContext.getAttribute("org.apache.catalina.resources");
            final Context context=standardRoot.getContext();
            // A negative background processor delay is replaced by the completion wait, cast to
            // int, before the reload starts.
            if (context.getBackgroundProcessorDelay() < 0) {
                context.setBackgroundProcessorDelay((int)getCompletionWait());
            }
            try {
                context.reload();
            } catch (final Throwable t) {
                t.printStackTrace();
            }
		}
	}
}
