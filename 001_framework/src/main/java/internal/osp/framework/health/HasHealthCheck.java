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
     * @param includeSuccess - Whether or not to include successful health checks.
     * @param messages - Logging messages.
     * @param indent - The indent level to use when adding logging info.
     * @return OSPHealthComponent instance,
     * a snapshot of the health status of the
     * underlying component.
     */
    public OSPHealthComponent healthCheckEx(Locale locale, boolean includeSuccess, LogMessageBuilder messages,
            int indent);
}
