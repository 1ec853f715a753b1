package internal.osp.framework.health.check;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.statistics.events.MonitoredEvents;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.health.OSPHealthCheckPing;
import internal.osp.framework.health.OSPHealthCheckPolicies;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.monitoring.MonitorSystemEvents;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Health checks shared by the services: policies, unresolved system events
 * and custom pings.
 */
public final class OSPHealthChecker {
    /**
     * Maps the component identifiers of system events to those of health
     * components.
     */
    public interface HasComponentIdNormalization {
        /**
         * Returns the normalized identifier of a component.
         *
         * @param componentId identifier
         * @return normalized identifier
         */
        String normalizeComponentId(String componentId);
    }

    /**
     * This class only holds static helpers and is not instantiated.
     */
    private OSPHealthChecker() {
    }

    /**
     * Loads the health check policies of a service.
     *
     * @param config    health check configuration of the service
     * @param ancestors configurations to fall back on, nearest first
     * @return policies
     */
    public static OSPHealthCheckPolicies loadHealthCheckPolicy(CFGOHealthCheck config,
            Iterable<? extends CFGOHealthCheck> ancestors) {
        return new OSPHealthCheckPolicies(config, ancestors);
    }

    /**
     * Reports the unresolved system events of a component: a functional loss
     * fails the component, a warning gives a warning.
     *
     * @param id          health component identifier
     * @param component   system events component
     * @param locale      locale for the messages
     * @param normalizer  maps component identifiers
     * @param builder     diagnostics
     * @param indent      indentation level
     * @return health, or <code>null</code> when there are no events
     */
    public static OSPHealthComponent getSystemEvents(String id, String component, Locale locale,
            HasComponentIdNormalization normalizer, LogMessageBuilder builder, int indent) {
        MonitoredEvents events = MonitorSystemEvents.getInstance().getEvents(component);
        // With no events, null is returned. With only resolved events, the result is still PASSED
        // and carries the component data item.
        if (events == null || events.isEmpty()) {
            return null;
        }
        OSPHealthComponent result = new OSPHealthComponent(id);
        result.addStructuredDataItem("component", normalizer.normalizeComponentId(component));
        for (MonitoredEvent event : events.getEvents()) {
            // Resolved events never affect the status.
            if (event.isResolved()) {
                continue;
            }
            // FUNCTIONAL_LOSS always fails the component. A WARNING only lifts PASSED to WARNING,
            // so it never lowers FAILED. Events of other levels are neither described nor logged.
            if (event.getLevel() == MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS) {
                result.setStatus(OSPHealthComponent.Status.FAILED);
            } else if (event.getLevel() == MonitoredEvent.SystemEventLevel.WARNING
                    && result.getStatus() == OSPHealthComponent.Status.PASSED) {
                result.setStatus(OSPHealthComponent.Status.WARNING);
            } else {
                continue;
            }
            result.addDescription(event.getType() + ": " + StringUtil.toSingleString(event.getComments(), " "));
            StringUtil.toStringVerbose(builder, "System event", event.toString(), indent);
        }
        return result;
    }

    /**
     * Runs the custom pings that are due and reports their last results.
     *
     * @param id               health component identifier
     * @param pings            pings
     * @param hostnameVerifier verifier for HTTPS pings
     * @param socketFactory    socket factory for HTTPS pings
     * @param locale           locale for the messages
     * @param includeSuccess   whether successful pings are reported
     * @param builder          diagnostics
     * @param indent           indentation level
     * @return health, or <code>null</code> when there are no pings
     */
    public static OSPHealthComponent healthCheckPings(String id, Collection<? extends OSPHealthCheckPing> pings,
            HostnameVerifier hostnameVerifier, SSLSocketFactory socketFactory, Locale locale, boolean includeSuccess,
            LogMessageBuilder builder, int indent) {
        if (pings == null || pings.isEmpty()) {
            return null;
        }
        OSPHealthComponent result = new OSPHealthComponent(id);
        for (OSPHealthCheckPing ping : pings) {
            // Each ping is locked, so concurrent callers do not issue the same due request twice
            // or read results while they are being set.
            synchronized (ping) {
                // A ping that is not due reports its previous result. A due ping runs inline and
                // can delay the check by up to its connect and read timeouts.
                if (ping.isTimeToIssueRequest()) {
                    issue(ping, hostnameVerifier, socketFactory);
                }
                if (!ping.wasLastRequestSuccess()) {
                    OSPHealthComponent failed = new OSPHealthComponent(ping.getUrl());
                    failed.setStatus(OSPHealthComponent.Status.FAILED);
                    // The error message is preferred; otherwise the status code is shown, for
                    // example "Status 503".
                    failed.addDescription(ping.getLastRequestErrorMessage() != null ? ping.getLastRequestErrorMessage()
                            : "Status " + ping.getLastRequestStatusCode());
                    // A failed ping makes the result FAILED through addHealthComponent. When no
                    // ping fails and includeSuccess is false, the result is PASSED with no
                    // sub-components.
                    result.addHealthComponent(failed);
                } else if (includeSuccess) {
                    OSPHealthComponent passed = new OSPHealthComponent(ping.getUrl());
                    passed.addStructuredDataItem("elapsed", Long.toString(ping.getLastRequestElapsedTime()));
                    result.addHealthComponent(passed);
                }
                StringUtil.toStringVerbose(builder, "Ping", ping.toString(), indent);
            }
        }
        return result;
    }

    private static void issue(OSPHealthCheckPing ping, HostnameVerifier hostnameVerifier,
            SSLSocketFactory socketFactory) {
        // Elapsed time is wall-clock milliseconds and covers connecting and receiving the status.
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ping.getUrl()).openConnection();
            // For HTTPS the given verifier always replaces the default. The socket factory is
            // replaced only when one is given.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                if (socketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                }
            }
            connection.setRequestMethod(ping.getMethod().name());
            connection.setConnectTimeout(ping.getConnectTimeout());
            connection.setReadTimeout(ping.getReadTimeout());
            // This call performs the request. A status that isSuccessStatusCode rejects is
            // recorded with the message "Unexpected status 404" for a 404. Any exception, such as
            // a malformed URL or a timeout, is recorded with status -1 and the exception text
            // instead of being thrown.
            int status = connection.getResponseCode();
            ping.setRequestResult(start, System.currentTimeMillis() - start, status,
                    ping.isSuccessStatusCode(status) ? null : "Unexpected status " + status, null);
        } catch (Exception e) {
            ping.setRequestResult(start, System.currentTimeMillis() - start, -1, e.toString(), e);
        } finally {
            if (connection != null) {
                // Connection is null only when building the URL or opening the connection failed.
                // Otherwise it is released on every path.
                connection.disconnect();
            }
        }
    }
}
