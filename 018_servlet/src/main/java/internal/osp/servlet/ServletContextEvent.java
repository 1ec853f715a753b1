/*
 * Abstract event type that hides which servlet API raised a context event; the two static wrap
 * overloads pick the javax or jakarta adapter from the argument's static type.
 */
package internal.osp.servlet;

public abstract class ServletContextEvent {

    public abstract ServletContext getServletContext();
    public abstract Object getSource();
    public abstract String toString();

    public static ServletContextEvent wrap(javax.servlet.ServletContextEvent event) {
        return internal.osp.servlet.javax.ServletContextEventJavax.wrap(event);
    }

    public static ServletContextEvent wrap(jakarta.servlet.ServletContextEvent event) {
        return internal.osp.servlet.jakarta.ServletContextEventJakarta.wrap(event);
    }

}
