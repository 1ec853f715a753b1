package internal.osp.framework.health;

import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.Locale;

/**
 * An interface implemented by OSP components and other classes that can be checked for health status.
 */
public interface HasHealthCheck
{
    /**
     *
     * @param locale - Locale to use when generating messages.
     * @param recursive - Indicates whether or not to recurse into sub-components.
     * @param messages - Logging messages.
     * @param eventOccurrenceId - The event occurrence ID
     * @return OSPHealthComponent instance,
     * a snapshot of the health status of the
     * underlying component.
     */
    public OSPHealthComponent healthCheckEx(Locale locale, boolean recursive, LogMessageBuilder messages,
            int eventOccurrenceId);
}
