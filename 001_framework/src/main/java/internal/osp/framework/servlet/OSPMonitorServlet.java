/*
 * Binds OSPMonitorHandler to the entry point named "Monitor" under the servlet mapping built from
 * "m"; each getHandler call returns a new handler instance.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.monitor.OSPMonitorHandler;

public class OSPMonitorServlet extends OSPServlet {

    @Override
    protected OSPHandler getHandler() throws CoreRequestException {
        return new OSPMonitorHandler();
    }

    @Override
    public String getEntryPointName() {
        return "Monitor";
    }

    @Override
    public String getServletMapping() {
        return buildServletMapping("m");
    }
}
