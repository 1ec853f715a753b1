package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPMethodNotAllowedException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.roles.OSPRole;
import internal.osp.servlet.Servlet;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.logging.Level;

/**
 * Base of the framework's servlets (entry points). A request gets a
 * {@link OSPRequestContext}, the entry point's handler, the authorization
 * its endpoint requires, and then is handled; request exceptions become
 * HTTP error responses.
 */
public abstract class OSPServlet implements Servlet {
    /**
     * Audit data collected for a request (the fields copied into its audit
     * events).
     */
    public static class RequestAuditData extends LogEntry {
        public RequestAuditData() {
            super(Level.ALL);
        }
    }

    /**
     * Service object key under which the requester's roles are kept.
     */
    public static final String REQUESTOR_ROLES_KEY = OSPServlet.class.getName() + ".roles";

    /**
     * HTTP status for a rejected (throttled) request.
     */
    private static final int STATUS_SERVICE_UNAVAILABLE = 503;

    private ServletConfig m_config;

    /**
     * Returns the handler for the request bound to the current thread.
     *
     * @return handler
     * @throws CoreRequestException if no handler fits the request
     */
    protected abstract OSPHandler getHandler() throws CoreRequestException;

    /**
     * Returns the name of this entry point (as configured in the entry
     * points of the system configuration).
     *
     * @return entry point name
     */
    public abstract String getEntryPointName();

    /**
     * Returns the URL pattern this servlet is mapped to.
     *
     * @return URL pattern
     */
    public abstract String getServletMapping();

    /**
     * Builds the URL pattern for a path prefix.
     *
     * @param prefix path prefix, for example <code>a</code>
     * @return URL pattern, for example <code>/a/*</code>
     */
    protected String buildServletMapping(String prefix) {
        return "/" + prefix + "/*";
    }

    /**
     * Returns the name under which this servlet is registered.
     *
     * @return servlet name
     */
    public String getDefaultServletName() {
        // For example, entry point "Admin" gives "OSPAdmin".
        return "OSP" + getEntryPointName();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        m_config = config;
    }

    @Override
    public ServletConfig getServletConfig() {
        return m_config;
    }

    @Override
    public String getServletInfo() {
        return getClass().getSimpleName();
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the logger for the request bound to the current thread: the
     * tenant's logger, or the system logger outside a tenant.
     *
     * @return logger
     */
    public static OSPCommonLogger resolveLogger() {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        if (context != null && context.tenantExists()) {
            return context.getTenant().getLogging();
        }
        return OSPLogging.getLogger();
    }

    /**
     * Rejects the current request as the server being too busy, after an
     * optional delay.
     *
     * @param delay   delay before rejecting, in milliseconds
     * @param message message for the user
     * @param logger  message builder to log to
     * @param indent  indentation level in the message
     * @throws CoreRequestException always, with status 503
     */
    public static void rejectRequest(long delay, LocalizableMessage message, LogMessageBuilder logger, int indent)
            throws CoreRequestException {
        // The delay comes before the exception, so the client waits and then gets 503.
        delayRequest(delay, logger, indent);
        throw new CoreRequestException(message, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, STATUS_SERVICE_UNAVAILABLE);
    }

    /**
     * Delays the current request.
     *
     * @param delay  delay in milliseconds; nothing is done when not positive
     * @param logger message builder to log to
     * @param indent indentation level in the message
     */
    public static void delayRequest(long delay, LogMessageBuilder logger, int indent) {
        if (delay > 0) {
            StringUtil.toStringPeriodVerbose(logger, "Delay", delay, indent);
            try {
                // An interrupt ends the delay early. The flag is restored so code further up still
                // sees it.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse)
            throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        OSPContext context = OSPContext.getOSPContext();
        if (context == null) {
            // Before the framework context exists, requests get 503 with no request context and no
            // monitoring.
            response.sendError(STATUS_SERVICE_UNAVAILABLE, "Not started");
            return;
        }
        long start = System.currentTimeMillis();
        // The finally block below calls removeThreadLocal for this context on every path through
        // the try.
        OSPRequestContext requestContext = new OSPRequestContext(this, request, response);
        // The system and tenant monitors are started here and ended in the finally block with the
        // final status, so their counts stay paired.
        context.getIncomingHTTPMonitor().requestStarted(requestContext);
        OSPTenant tenant = requestContext.getTenant();
        if (tenant != null) {
            tenant.getIncomingHTTPMonitor().requestStarted(requestContext);
        }
        // The status stays 200 unless an exception changes it. A status the handler sets on the
        // response itself is not seen here.
        int status = 200;
        try {
            OSPHandler handler = null;
            try {
                // The handler stays null if getHandler throws, so close is called only for a
                // handler actually obtained. Close runs before any error response is sent.
                handler = getHandler();
                EndpointData endpoint = handler.getEndpointData();
                requestContext.setEndpoint(endpoint);
                // The endpoint is set before authorization, and authorization runs before the
                // handler does any work.
                authorize(context, requestContext, endpoint);
                handler.handleRequest();
            } finally {
                if (handler != null) {
                    handler.close();
                }
            }
        } catch (CoreRequestException e) {
            // Request exceptions carry their own HTTP status, which is sent and recorded.
            status = sendError(requestContext, e);
        } catch (RuntimeException e) {
            // IOException and ServletException are not caught here. They reach the container, and
            // the finally block records the status as it stands.
            StackUtil.logThrowable("Unexpected error handling request", e, resolveLogger());
            status = 500;
            // Once the response is committed, sendError would throw IllegalStateException, so only
            // the status is recorded.
            if (!response.isCommitted()) {
                response.sendError(status, "Internal error");
            }
        } finally {
            context.getIncomingHTTPMonitor().requestEnded(requestContext, status);
            if (tenant != null) {
                tenant.getIncomingHTTPMonitor().requestEnded(requestContext, status);
            }
            // The duration covers the handling and any error response, in wall-clock milliseconds.
            long duration = System.currentTimeMillis() - start;
            context.getLastRequestMonitor().add(requestContext, status, duration);
            // Per-path monitoring is opt-in and is keyed by the raw request URI.
            if (context.getAllowMonitorRequestsPerPath()) {
                context.getMonitorRequestsPerPath().add(request.getRequestURI(), duration);
            }
            requestContext.removeThreadLocal();
        }
    }

    /**
     * Makes sure the requester has one of the roles the endpoint requires,
     * when the entry point is access controlled and the endpoint does not do
     * its own authorization.
     *
     * @param context        framework context
     * @param requestContext request context
     * @param endpoint       endpoint
     * @throws CoreRequestException if the requester is not authorized
     */
    private void authorize(OSPContext context, OSPRequestContext requestContext, EndpointData endpoint)
            throws CoreRequestException {
        Collection<? extends OSPRole> required = endpoint.getRequiredAuthorization();
        // Nothing is checked when no roles are required, when the endpoint authorizes itself, or
        // when the entry point is not access controlled.
        if (CollectionUtil.isEmpty(required) || endpoint.isOtherAuthorization()
                || !context.isEntryPointControlled(getEntryPointName())) {
            return;
        }
        CoreRequestException refused = null;
        // Services are asked in order, and the first that authorizes the request decides the
        // roles.
        for (AuthService authService : findAuthServices(context, requestContext)) {
            Collection<? extends OSPRole> roles;
            try {
                roles = authService.authorize(requestContext.getChallengeRealm(), required);
            } catch (CoreRequestException e) {
                // A refused request is answered with its error, not with the page its login attempt left.
                requestContext.setUIResponder(null);
                // The first service's failure is the answer. A later one, of another tenant, fails on the
                // session cookie of the request's tenant, which it cannot read: that only refuses the request.
                if (refused == null && !(e instanceof OSPUnauthorizedException || e instanceof OSPForbiddenException)) {
                    throw e;
                }
                // Another service may still authorize it; the first refusal is the answer otherwise.
                refused = refused == null ? e : refused;
                continue;
            }
            // A null result is stored as an empty list.
            requestContext.setRequestorRoles(roles == null ? Collections.<OSPRole>emptyList() : roles);
            return;
        }
        if (refused != null) {
            throw refused;
        }
        // With no service to ask, the request is refused as forbidden.
        throw new OSPForbiddenException("No authentication service available to authorize the request.");
    }

    /**
     * Returns the running authentication services that may authorize a
     * request, in the order they are asked: the one of the addressed tenant,
     * then those of the tenants with system administration scope.
     */
    private static Collection<AuthService> findAuthServices(OSPContext context, OSPRequestContext requestContext) {
        // A LinkedHashSet keeps the asking order and drops a service that is both the tenant's and
        // an admin-scope tenant's.
        Collection<AuthService> services = new LinkedHashSet<>();
        if (requestContext.tenantExists() && requestContext.getTenant().getAuthService() != null) {
            services.add((AuthService) requestContext.getTenant().getAuthService());
        }
        for (OSPTenant tenant : context.getTenants()) {
            if (tenant.getAdminScope() == CFGOOSP.AdminScope.OSP && tenant.getAuthService() != null) {
                services.add((AuthService) tenant.getAuthService());
            }
        }
        return services;
    }

    /**
     * Sends the error response for a request exception.
     *
     * @return HTTP status sent
     */
    private static int sendError(OSPRequestContext requestContext, CoreRequestException e) throws IOException {
        HttpServletResponse response = requestContext.getResponse();
        int status = e.getHttpStatus();
        // Server errors (5xx) are logged as SEVERE, others only as FINE.
        try (LogMessageBuilder lmb = new LogMessageBuilder(status >= 500 ? Level.SEVERE : Level.FINE, Level.FINEST,
                resolveLogger())) {
            if (lmb.isLoggableTerse()) {
                StringUtil.messageTerse(lmb, "Request failed", 0);
                StringUtil.toStringTerse(lmb, "Status", Integer.valueOf(status), 1);
                StringUtil.toStringTerse(lmb, "Message", e.getMessage(), 1);
            }
        }
        // A committed response can no longer be changed, but the status is still returned for
        // monitoring.
        if (response.isCommitted()) {
            return status;
        }
        // A 401 needs its challenge headers and a 405 needs its Allow header. Both are set before
        // sendError so they are part of the response.
        if (e instanceof OSPUnauthorizedException) {
            ((OSPUnauthorizedException) e).setChallenges(response);
        } else if (e instanceof OSPMethodNotAllowedException) {
            ServletHttpUtil.addAllow(response, ((OSPMethodNotAllowedException) e).getAllowedMethods());
        }
        // The exception message becomes the message of the container's error response.
        response.sendError(status, e.getMessage());
        return status;
    }
}
