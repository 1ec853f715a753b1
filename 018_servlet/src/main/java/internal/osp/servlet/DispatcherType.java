/*
 * Converts dispatch kinds between the common enum and each servlet API's enum by constant name,
 * mapping null to null in every direction.
 */
package internal.osp.servlet;

/**
 * Kinds of dispatch, named as in both servlet APIs so the adapters convert by name.
 */
public enum DispatcherType {

    FORWARD,
    INCLUDE,
    REQUEST,
    ASYNC,
    ERROR;

    public static DispatcherType wrap(javax.servlet.DispatcherType type) {
        // valueOf throws IllegalArgumentException for a constant whose name is not listed here.
        return (type != null) ? valueOf(type.name()) : null;
    }

    public static DispatcherType wrap(jakarta.servlet.DispatcherType type) {
        return (type != null) ? valueOf(type.name()) : null;
    }

    public static javax.servlet.DispatcherType unwrapForJavax(DispatcherType type) {
        return (type != null) ? javax.servlet.DispatcherType.valueOf(type.name()) : null;
    }

    public static jakarta.servlet.DispatcherType unwrapForJakarta(DispatcherType type) {
        return (type != null) ? jakarta.servlet.DispatcherType.valueOf(type.name()) : null;
    }

}
