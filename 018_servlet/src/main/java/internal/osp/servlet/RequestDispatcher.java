package internal.osp.servlet;

import java.io.IOException;

/**
 * Common view of the container's dispatcher; the request and response passed in are unwrapped to
 * the container's own objects.
 */
public interface RequestDispatcher {

    public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException;
    public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException;

    /**
     * Overloads pick the adapter by static type; each returns null for a null dispatcher.
     */
    public static RequestDispatcher wrap(javax.servlet.RequestDispatcher dispatcher) {
        return internal.osp.servlet.javax.RequestDispatcherJavax.wrap(dispatcher);
    }

    /**
     * A bare null argument matches both overloads and does not compile; cast it to the container's
     * dispatcher type.
     */
    public static RequestDispatcher wrap(jakarta.servlet.RequestDispatcher dispatcher) {
        return internal.osp.servlet.jakarta.RequestDispatcherJakarta.wrap(dispatcher);
    }

}
