/*
 * Chooses the Jetty 12 external-resources support that matches the web-app environment available
 * at runtime. getPlugin takes the server version from a system property, or from the servlet
 * context when the property is not defined, and checks it against a Jetty 12 pattern. It then
 * walks the environment table in order and, for the first web-app context class the context class
 * loader can load, creates the paired support class. It returns null if the server is not Jetty 12
 * or no entry both loads and instantiates.
 */
package internal.osp.jetty12.container;

import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.servlet.ContainerPlugin;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Jetty12Plugin
 *
 */
public class Jetty12Plugin implements ContainerPlugin {

  /**
   * matches() needs the whole string, so "jetty/12.0.5" and "jetty/12.0.5-SNAPSHOT" match, while
   * "jetty/11.0.1" or "jetty/12.0.5 extra" do not.
   */
  private static final Pattern JETTY_12_PATTERN = Pattern.compile("jetty/12\\.[0-9.]+(?:-SNAPSHOT)?");

  /**
   * Order matters: ee8 is tried before ee9, then ee10, and the first entry that succeeds wins.
   */
  private final static Collection<? extends Map.Entry<? extends String, ? extends String>> ENV_MAP =
      CollectionUtil.finalCollection(new Map.Entry[] {
          CollectionUtil.newEntry("org.eclipse.jetty.ee8.webapp.WebAppContext",
                                  "internal.osp.jetty12.ee8.container.Jetty12ee8ExternalResourcesSupport"),
          CollectionUtil.newEntry("org.eclipse.jetty.ee9.webapp.WebAppContext",
                                  "internal.osp.jetty12.ee9.container.Jetty12ee9ExternalResourcesSupport"),
          CollectionUtil.newEntry("org.eclipse.jetty.ee10.webapp.WebAppContext",
                                  "internal.osp.jetty12.ee10.container.Jetty12ee10ExternalResourcesSupport")});


  private ExternalResourcesSupport loadSupport(String className)
      throws ClassNotFoundException {
    try {
      return ClassUtil.getClassFromName(this, className, ExternalResourcesSupport.class).newInstance();
    } catch (CoreReflectionException | InstantiationException | IllegalAccessException e) {
      // Wrapping reflection failures as ClassNotFoundException lets getPlugin treat them like a
      // missing environment.
      throw new ClassNotFoundException(className, e);
    }
  }

  @Override
  public ExternalResourcesSupport getPlugin(ServletContext context) {
    // When defined, the property takes precedence over the server info the container reports.
    String serverInfo = System.getProperty("internal.osp.container.plugin.server-version");
    if (!StringUtil.isDefined(serverInfo)) {
      serverInfo = context.getServerInfo();
    }
    if (serverInfo != null && JETTY_12_PATTERN.matcher(serverInfo).matches()) {
      for (Map.Entry<? extends String, ? extends String> entry : ENV_MAP) {
        try {
          if (Thread.currentThread().getContextClassLoader().loadClass(entry.getKey()) != null) {
            return loadSupport(entry.getValue());
          }
        } catch (ClassNotFoundException e) {
          // This also covers a failed loadSupport, so a support class that cannot be built makes
          // the loop fall through to the next environment.
          continue;
        }
      }
    }
    // Reached for non-Jetty-12 servers, null server info, or when every entry fails.
    return null;
  }



}
