package internal.osp.framework.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogEntry;

import java.util.logging.Level;

/**
 * Logger of a tenant or of one of its services; besides the common log
 * entries it builds entries of the authentication component.
 */
public interface OSPServiceLogger extends OSPCommonLogger {
    /**
     * Builds an authentication log entry.
     *
     * @param severity level
     * @return log entry
     */
    LogEntry buildAuthenticationLog(Level severity);

    /**
     * Builds an authentication log entry with a message.
     *
     * @param msg      message
     * @param severity level
     * @return log entry
     */
    LogEntry buildAuthenticationLog(String msg, Level severity);

    /**
     * Builds an authentication log entry for an exception.
     *
     * @param cae         exception
     * @param keyResolver resolver of the exception's message keys
     * @param severity    level
     * @return log entry
     */
    LogEntry buildAuthenticationLog(CoreException cae, IResourceKeyResolver keyResolver, Level severity);

    /**
     * Builds an authentication log entry for a loggable message.
     *
     * @param msg message
     * @return log entry
     */
    LogEntry buildAuthenticationLog(LoggableMessage msg);

    /**
     * Builds an authentication log entry from a resource message.
     *
     * @param msgKey        message key
     * @param summary       summary
     * @param initiatorName name of the initiator
     * @param severity      level
     * @return log entry
     */
    LogEntry buildAuthenticationLog(String msgKey, String summary, String initiatorName, Level severity);

    /**
     * Builds an authentication log entry from a resource message.
     *
     * @param msgKey   message key
     * @param summary  summary
     * @param severity level
     * @return log entry
     */
    LogEntry buildAuthenticationLog(String msgKey, String summary, Level severity);

    /**
     * Builds an authentication log entry for a throwable.
     *
     * @param msgKey   message key
     * @param t        throwable
     * @param severity level
     * @return log entry
     */
    LogEntry buildAuthenticationLog(String msgKey, Throwable t, Level severity);
}
