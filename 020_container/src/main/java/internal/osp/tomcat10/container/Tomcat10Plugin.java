/*
 * Chooses the container plugin. The support object is created only when catalina.home is set and
 * the Tomcat major version is at least 10; otherwise null is returned.
 */
package internal.osp.tomcat10.container;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.servlet.ContainerPlugin;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;
import internal.osp.tomcat.container.common.TomcatPluginBase;

import org.apache.catalina.util.ServerInfo;

public class Tomcat10Plugin implements ContainerPlugin {

    public ExternalResourcesSupport getPlugin(final ServletContext servletContext) {
        if (StringUtil.isDefined(System.getProperty("catalina.home"))) {
            // An explicit version property takes precedence over the version reported by the
            // running server.
            String versionString=System.getProperty("internal.osp.container.plugin.server-version");
            if (!StringUtil.isDefined(versionString)) {
                versionString=ServerInfo.getServerNumber();
            }
            final TomcatPluginBase.ServerNumber version=new TomcatPluginBase.ServerNumber(versionString);
            if (version.getMajor() >= 10) {
                return new Tomcat10ExternalResourcesSupport();
            }
        }
        return null;
    }
}
