package internal.osp.common.util;

/**
 * Describes callers and stack traces for display.
 */
public class CallerDescriptor {
    private CallerDescriptor() {
    }

    /**
     * Returns a throwable and its causes with their stack traces, one frame
     * per line.
     *
     * @param throwable throwable
     * @return display string
     */
    public static String stackTraceToDisplayString(Throwable throwable) {
        StringBuilder text = new StringBuilder();
        // Stops at a throwable that names itself as its cause.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t != throwable) {
                text.append("Caused by: ");
            }
            // Printed with toString: the class name and the message, then one line per frame.
            text.append(t).append('\n');
            for (StackTraceElement frame : t.getStackTrace()) {
                text.append("    at ").append(frame).append('\n');
            }
        }
        return text.toString();
    }
}
