package internal.osp.framework.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Supplier;

/**
 * A {@link System.Logger} that writes to the OSP log (see {@link OSPLogging}),
 * so that components logging through the platform logging API end up in the
 * same log as the framework. Messages are prefixed with the logger name.
 */
public class SystemLoggerImpl implements System.Logger {
    /**
     * Logger name.
     */
    private final String m_name;

    /**
     * Constructor.
     *
     * @param name logger name
     */
    public SystemLoggerImpl(String name) {
        m_name = name;
    }

    /**
     * Returns a system logger for a name.
     *
     * @param name logger name
     * @return logger
     */
    public static System.Logger getLogger(String name) {
        // A new instance on every call. The only state is the name, so two loggers with the same
        // name behave alike.
        return new SystemLoggerImpl(name);
    }

    /**
     * Maps a platform logging level to a <code>java.util.logging</code> level.
     *
     * @param level platform level
     * @return level
     */
    static java.util.logging.Level toLevel(System.Logger.Level level) {
        // TRACE maps to FINER, DEBUG to FINE and ERROR to SEVERE. OFF and any other level map to
        // OFF, which isLoggable treats as never loggable.
        switch (level) {
            case ALL:
                return java.util.logging.Level.ALL;
            case TRACE:
                return java.util.logging.Level.FINER;
            case DEBUG:
                return java.util.logging.Level.FINE;
            case INFO:
                return java.util.logging.Level.INFO;
            case WARNING:
                return java.util.logging.Level.WARNING;
            case ERROR:
                return java.util.logging.Level.SEVERE;
            default:
                return java.util.logging.Level.OFF;
        }
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public boolean isLoggable(System.Logger.Level level) {
        java.util.logging.Level julLevel = toLevel(level);
        // Checking OFF first means OFF-level messages are never written, whatever threshold
        // OSPLogging has.
        return julLevel != java.util.logging.Level.OFF && OSPLogging.isLoggable(julLevel);
    }

    @Override
    public void log(System.Logger.Level level, ResourceBundle bundle, String msg, Throwable thrown) {
        if (isLoggable(level)) {
            String text = "[" + m_name + "] " + localize(bundle, msg);
            if (thrown == null) {
                OSPLogging.log(toLevel(level), text);
            } else {
                OSPLogging.log(toLevel(level), text, thrown);
            }
        }
    }

    @Override
    public void log(System.Logger.Level level, ResourceBundle bundle, String format, Object... params) {
        if (isLoggable(level)) {
            String pattern = localize(bundle, format);
            // MessageFormat runs only when there are parameters, so a message without them keeps
            // quotes and braces as written: "it's {x}" stays unchanged.
            String text = params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
            OSPLogging.log(toLevel(level), "[" + m_name + "] " + text);
        }
    }

    @Override
    public void log(System.Logger.Level level, Supplier<String> msgSupplier) {
        if (isLoggable(level)) {
            // The supplier is called only when the level is loggable.
            OSPLogging.log(toLevel(level), "[" + m_name + "] " + msgSupplier.get());
        }
    }

    /**
     * Looks a message key up in a resource bundle, if any.
     */
    private static String localize(ResourceBundle bundle, String msg) {
        // containsKey avoids the MissingResourceException that getString throws for an unknown
        // key. Unknown keys are logged as the raw text.
        if (bundle != null && msg != null && bundle.containsKey(msg)) {
            return bundle.getString(msg);
        }
        return msg;
    }
}
