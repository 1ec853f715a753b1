package internal.osp.servlet;

/**
 * Common view of the container's asynchronous context.
 */
public interface AsyncContext {

    public ServletRequest getRequest();
    public ServletResponse getResponse();
    public void addListener(AsyncListener listener);
    public void dispatch();
    public void complete();
    public void setTimeout(long timeout);

    /**
     * Overloads pick the adapter by static type; each returns null for a null context.
     */
    public static AsyncContext wrap(javax.servlet.AsyncContext context) {
        return internal.osp.servlet.javax.AsyncContextJavax.wrap(context);
    }

    /**
     * A bare null argument matches both overloads and does not compile; cast it to pick one.
     */
    public static AsyncContext wrap(jakarta.servlet.AsyncContext context) {
        return internal.osp.servlet.jakarta.AsyncContextJakarta.wrap(context);
    }

}
