package internal.osp.framework.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Common logger that is both an audit sink and a logging sink.
 */
public interface OSPCommonLogger extends CommonLogger, AuditSink, LoggingSink {
    /**
     * Gets the log/audit level for this logger.
     *
     * @return Level.
     */
    Level getLevel();

    /**
     * Log something.
     *
     * @param logEntry LogEntry.
     */
    void log(LogEntry logEntry);

    /**
     * Builds a configuration log from a core exception.
     *
     * @param ex            CoreException.
     * @param locale        Locale.
     * @param source        Source.
     * @param minimumLevel  Minimum level.
     * @return LogEntry.
     */
    LogEntry buildConfigurationLog(CoreException ex, Locale locale, String source, Level minimumLevel);

    /**
     * Builds a configuration log from a core exception.
     *
     * @param ex            CoreException.
     * @param minimumLevel  Minimum level.
     * @return LogEntry.
     */
    LogEntry buildConfigurationLog(CoreException ex, Level minimumLevel);

    /**
     * Builds a configuration log from a loggable message.
     *
     * @param msg           LoggableMessage.
     * @return LogEntry.
     */
    LogEntry buildConfigurationLog(LoggableMessage msg);

    /**
     * Builds a configuration log from a message.
     *
     * @param msg           Message.
     * @param minimumLevel  Minimum level.
     * @return LogEntry.
     */
    LogEntry buildConfigurationLog(String msg, Level minimumLevel);

    /**
     * Builds a configuration log.
     *
     * @param minimumLevel  Minimum level.
     * @return LogEntry.
     */
    LogEntry buildConfigurationLog(Level minimumLevel);

    /**
     * Builds a configuration log.
     *
     * @param message       Message.
     * @param ex            Exception.
     * @param minimumLevel  Minimum level.
     * @return LogEntry.
     */
    LogEntry buildConfigurationLog(String message, Throwable ex, Level minimumLevel);

    /**
     * Logs a message selected by key from the given resource resolver, attributed to source, at
     * minimumLevel; params may be empty.
     */
    void logResourceLog(IResourceKeyResolver resources, String key, String source, Level minimumLevel, Object... params);

    /**
     * Same as the resolver overload, but the resources are named by a resource descriptor.
     */
    void logResourceLog(ResDesc desc, String key, String source, Level minimumLevel, Object... params);

    /**
     * Builds an audit event for the given XDAS taxonomy entry at the given level; unlike the log
     * methods it returns the event instead of sending it.
     */
    AuditEvent buildConfigurationAudit(XdasTaxonomy taxonomy, Level level);
}
