/*
 * API-neutral context listener; wrapForJavax and wrapForJakarta adapt one implementation into a
 * listener of the type each container accepts, so the same code can be registered under either
 * servlet API.
 */
package internal.osp.servlet;

public interface ServletContextListener {

    public void contextDestroyed(ServletContextEvent contextEvent);
    public void contextInitialized(ServletContextEvent contextEvent);

    public static javax.servlet.ServletContextListener wrapForJavax(ServletContextListener listener) {
        return internal.osp.servlet.javax.ServletContextListenerJavax.wrap(listener);
    }

    public static jakarta.servlet.ServletContextListener wrapForJakarta(ServletContextListener listener) {
        return internal.osp.servlet.jakarta.ServletContextListenerJakarta.wrap(listener);
    }

}
