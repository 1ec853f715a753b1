/*
 * Supplies Tomcat8ExternalResourcesSupport only when "catalina.home" is set and the server's major
 * version is 8 or 9, and returns null otherwise. The version comes from the
 * "internal.osp.container.plugin.server-version" system property when that is defined. Otherwise
 * it comes from Tomcat's ServerInfo.
 */
package internal.osp.tomcat8.container;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.servlet.ContainerPlugin;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;
import internal.osp.tomcat.container.common.TomcatPluginBase;

import org.apache.catalina.util.ServerInfo;

public class Tomcat8Plugin implements ContainerPlugin
{

  public ExternalResourcesSupport getPlugin(ServletContext context)
  {
    if (StringUtil.isDefined(System.getProperty("catalina.home"))) //$NON-NLS-N$
    {
      String sn = System.getProperty("internal.osp.container.plugin.server-version"); //$NON-NLS-N$
      if (!StringUtil.isDefined(sn))
        sn = ServerInfo.getServerNumber();
      TomcatPluginBase.ServerNumber i = new TomcatPluginBase.ServerNumber(sn);
      if (i.getMajor() >= 8 && i.getMajor() <= 9)
        return new Tomcat8ExternalResourcesSupport();
    }
    return null;
  }

}
