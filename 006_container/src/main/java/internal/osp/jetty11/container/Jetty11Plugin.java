/*
 * Returns a new Jetty11ExternalResourcesSupport when the server version string names Jetty 11, and
 * null otherwise. The version comes from a system property, falling back to the servlet context's
 * server info.
 */
package internal.osp.jetty11.container;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.servlet.ContainerPlugin;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;

import java.util.regex.Pattern;

/**
 *  The <code>Jetty11Plugin</code> provides the Jetty 11 container plugin.
 */

 /*======================================================================================================================
 | Class Jetty11Plugin.
 \---------------------------------------------------------------------------------------------------------------------*/
public class Jetty11Plugin
  implements ContainerPlugin
{
  /*--------------------------------------------------------------------------------------------------------------------
   | Private constants.
   \------------------------------------------------------------------------------------------------------------------*/
  // The regular expression used to detect jetty-11.
  private static final Pattern JETTY_11_PATTERN = Pattern.compile("jetty/11\\.[0-9.]+");

  /*--------------------------------------------------------------------------------------------------------------------
   | Implementation: ContainerPlugin
   \------------------------------------------------------------------------------------------------------------------*/
  /**
   *  Returns the Jetty 11 plugin.
   *
   * @return The Jetty 11 context support.
   */
  @Override
  public ExternalResourcesSupport getPlugin(ServletContext p_ctx)
  {
    // When this property is defined, it overrides what the container reports, so detection can be
    // forced or suppressed.
    String serverVersion = System.getProperty("internal.osp.container.plugin.server-version");
    if (!StringUtil.isDefined(serverVersion))
    {
      serverVersion = p_ctx.getServerInfo();
    } // END IF
    // matches() needs the whole string to fit, so "jetty/11.0.15" is accepted but "jetty/12.0.1"
    // or "jetty/11.0.15 extra" is not. The null check covers a context that reports no server
    // info.
    if ( (serverVersion != null) && (JETTY_11_PATTERN.matcher(serverVersion).matches() ) )
    {
      return new Jetty11ExternalResourcesSupport();
    } // END IF

    // A null result tells the caller that this plugin does not apply to the running container.
    return null;
  }
}
