/*
 * Binds OSPMainHandler to the entry point named "Main" under the servlet mapping built from "a";
 * each getHandler call returns a new handler instance.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.main.OSPMainHandler;

public class OSPMainServlet extends OSPServlet {

    @Override
    protected OSPHandler getHandler() throws CoreRequestException {
        return new OSPMainHandler();
    }

    @Override
    public String getEntryPointName() {
        return "Main";
    }

    @Override
    public String getServletMapping() {
        return buildServletMapping("a");
    }

}
