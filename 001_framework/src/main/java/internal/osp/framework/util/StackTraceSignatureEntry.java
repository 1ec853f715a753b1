package internal.osp.framework.util;

/**
 * One frame of a stack trace signature: a class and a method of it.
 */
public class StackTraceSignatureEntry {
    private final String m_className;
    private final String m_methodName;

    /**
     * Constructor.
     *
     * @param clazz      class
     * @param methodName method name (<code>&lt;init&gt;</code> for a
     *                   constructor)
     */
    public StackTraceSignatureEntry(Class<?> clazz, String methodName) {
        // This is the binary name, so a nested class is written with '$', as stack frames show it.
        m_className = clazz.getName();
        m_methodName = methodName;
    }

    /**
     * Returns whether a stack frame is this entry's.
     *
     * @param frame stack frame
     * @return <code>true</code> if it is
     */
    public boolean matches(StackTraceElement frame) {
        // Only class and method names are compared, so every overload of the method matches.
        return m_className.equals(frame.getClassName()) && m_methodName.equals(frame.getMethodName());
    }

    @Override
    public String toString() {
        return m_className + '.' + m_methodName;
    }
}
