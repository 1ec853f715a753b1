/*
 * Binds OSPTestHandler to the entry point named "Test" under the servlet mapping built from
 * "_test_"; each getHandler call returns a new handler instance.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.test.OSPTestHandler;

public class OSPTestServlet extends OSPServlet {

    @Override
    protected OSPHandler getHandler() throws CoreRequestException {
        return new OSPTestHandler();
    }

    @Override
    public String getEntryPointName() {
        return "Test";
    }

    @Override
    public String getServletMapping() {
        return buildServletMapping("_test_");
    }
}
