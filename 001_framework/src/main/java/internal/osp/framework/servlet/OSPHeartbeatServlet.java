/*
 * Binds OSPHeartbeatHandler to the entry point named "Heartbeat" under the servlet mapping built
 * from "h"; each getHandler call returns a new handler instance.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.heartbeat.OSPHeartbeatHandler;

public class OSPHeartbeatServlet extends OSPServlet {

    @Override
    protected OSPHandler getHandler() throws CoreRequestException {
        return new OSPHeartbeatHandler();
    }

    @Override
    public String getEntryPointName() {
        return "Heartbeat";
    }

    @Override
    public String getServletMapping() {
        return buildServletMapping("h");
    }
}
