/*
 * Handles a DELETE request that removes the protocol's cached runtime copy of an OAuth 2.0 client
 * definition, answering with no content on success. If the calling client authenticates itself, it
 * can remove only its own cached copy. Otherwise the caller must pass role authorization as IdP or
 * tenant administrator and names the client in the client_id parameter. Each failure, expected or
 * not, ends up as the nested RequestException. That exception is written as a JSON error body with
 * its HTTP status, logged according to status and logging level, and then audited with its
 * outcome.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.roles.OSPRole;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.session.NIDPSessionData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * <p>
 * Responds to an request to clear a runtime version of an OAuth 2.0 client
 * definition.
 * </p>
 */

class ResetCachedClient
        extends RequestHandler
{
    /**
     * <p>
     * Custom exception used to return a request error message immediately.
     * </p>
     *
     */
    private static class RequestException
            extends CoreRequestException
            implements HasToJson
    {
        // PRIVATE INSTANCE VARIABLES
        // ====================================================================

        /** Error identifier. */
        private final String m_error;

        // CONSTRUCTORS
        // ====================================================================

        /**
         * Creates exception.
         *
         * @param error  identifier
         * @param message  description
         * @param cause  original cause or null
         */
        public RequestException(final String error, final String message, final Throwable cause)
        {
            // Used for unexpected failures. It wraps the cause and keeps the OAuth error
            // identifier apart from the human-readable message.
            super(message, cause);
            m_error = error;
        }

        /**
         * Creates exception.
         *
         * @param error  identifier
         * @param description  this is the message and can be added to the log
         * @param outcome  outcome or null
         * @param status  HTTP status
         */
        public RequestException(final String error, final String description, final XdasOutcome outcome, final int status)
        {
            // The outcome and status are passed to CoreRequestException. handleError and
            // setJsonError later read them through getReason and getHttpStatus for the audit entry
            // and the response code.
            super(description, outcome, status);
            m_error = error;
        }

        // HasToJson Methods
        // ====================================================================

        /** Writes the error identifier and description as a JSON object. */
        @Override
        public void toJson(final JSONHandler handler)
                throws IOException
        {
            // For example, a missing client_id produces
            // {"error":"invalid_request","error_description":"Missing client identifier."}.
            handler.startObject();
            handler.name("error").stringValue(getError());
            handler.name("error_description").stringValue(getMessage());
            handler.endObject();
        }

        /**
         * Obtains error identifier.
         *
         * @return {@link #m_error}
         */
        protected String getError()
        {
            return m_error;
        }
    }

    // PRIVATE CLASS VARIABLES
    // ========================================================================

    /** Profile name. */
    private static final String PROFILE_NAME = "OAuth 2.0 Reset Cached Client";

    /** Audit event name. */
    private static final String AUDIT_EVENT_NAME = "ResetCachedClient";

    /** Audit event description. */
    private static final String AUDIT_EVENT_DESC = "Reset cached, runtime copy of OAuth2 client definition.";

    /** Roles permitted to reset cached clients. */
    private static final Collection<? extends OSPRole> REQUIRED_ROLES = CollectionUtil.finalCollection(OSPConstants.ROLE_IDP_ADMINISTRATOR, OSPTenant.ROLE_TENANT_ADMINISTRATOR);

    /** Authorization header types. */
    private static final Collection<? extends String> AUTH_TYPES = CollectionUtil.finalCollection("Bearer", "DPoP");

    // EXTENDED INTERFACE
    // ========================================================================

    @Override
    protected EndpointData getEndpointData(final OAuth2RequestContext context)
    {
        // Describes the endpoint to the framework: DELETE only, origin-restricted CORS,
        // authorization handled outside the standard flow, and the same event name and description
        // that audit uses.
        return new EndpointData(
                // Name
                new EndpointDataSpecifier().setName(
                        "resetcachedclient")

                        // Taxonomy
                        .setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG)

                        // Whether this method can be called by an end user
                        .setUserRequest(isUserRequest(context))

                        // Events
                        .setEventName(AUDIT_EVENT_NAME)
                        .setEventDescription(AUDIT_EVENT_DESC)

                        // Set CORS handling
                        .setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)

                        // Other authorization only
                        .setOtherAuthorization(true)

                        // Allowed methods
                        .setAllowedMethods(HttpUtil.HttpMethod.DELETE)
        );
    }

    // ABSTRACT METHOD IMPLEMENTATION
    // ========================================================================

    @Override
    /** Overridden to prevent request authentication. */
    protected boolean requiresAuthenticatedPrincipal(final OAuth2RequestContext context)
    {
        // No authenticated principal is demanded up front, because handle does its own access
        // control, either through client authentication or through the administrator role check.
        return false;
    }

    @Override
    protected boolean isUserRequest(final OAuth2RequestContext context)
    {
        // Marks the endpoint as not callable by an end user; getEndpointData passes this value to
        // setUserRequest.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleError(final OAuth2HandlerContext context, final HandlerException error)
    {
        // Unused.
    }

    /**
     * Sets the JSON error response and audits the request.
     *
     * @param context  OAuth2 context
     * @param rex  request exception
     */
    protected void handleError(final OAuth2HandlerContext context, final RequestException rex)
    {
        // The finally block makes sure the failure is audited with its outcome even if writing the
        // JSON response throws.
        try
        {
            setJsonError(context, rex);
        }
        finally
        {
            audit(context, rex.getReason());
        }
    }

    /**
     * Sets response JSON error given request exception.
     *
     * @param context  OAuth2 context
     * @param rex  request exception
     */
    protected void setJsonError(final OAuth2RequestContext context, final RequestException rex)
    {
        // The JSON error response is always set first, whatever happens with logging below.
        UIResponder.jsonResponse(rex, rex.getHttpStatus());

        // Do not log request error in detail unless in debug mode.
        if(rex.getHttpStatus() < 500 && !context.getService().getLogging().isDebugMode())
        {
            // Below status 500 and outside debug mode, nothing is logged unless FINER is enabled.
            if(!context.getService().getLogging().isLoggableFiner())
            {
                return;
            }

            // The builder is opened at FINER and FINEST levels, and try-with-resources closes it
            // on every exit from the block, including the early return.
            try(
                final LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER,
                    Level.FINEST,
                    context.getService().getLogging()))
            {
                StringUtil.label(lmb, "Error processing OAuth 2.0 reset cached client request", 0);

                // At FINEST the error identifier, description, status and innermost cause are
                // written, and the return skips the shorter FINER summary.
                if(context.getService().getLogging().isLoggableFinest())
                {
                    // Log Detail
                    StringUtil.toStringVerbose(lmb, "Error", rex.getError(), 1);
                    StringUtil.toStringVerbose(lmb, "Description", rex.getMessage(), 1);
                    StringUtil.toStringVerbose(lmb, "Status", rex.getHttpStatus(), 1);

                    // Contained Cause
                    Throwable cause = rex;

                    // Follows the cause chain to its end. For example, a RequestException wrapping
                    // an IOException that wraps a SocketException logs the SocketException.
                    while(cause.getCause() != null)
                    {
                        cause = cause.getCause();
                    }

                    // The cause line is written only when rex actually wraps something.
                    if(cause != rex)
                    {
                        StringUtil.toStringVerbose(lmb, "Cause", cause.toString(), 1);
                    }

                    return;
                }

                if(context.getService().getLogging().isLoggableFiner())
                {
                    // At FINER only, a short one-item summary of the exception is written.
                    StringUtil.toStringAbbreviatedTerse(lmb, Collections.singleton(rex), 1);
                }
            }

            return;
        }

        // Log servers errors and client errors when in debug mode.
        StackUtil.logThrowable("Error processing OAuth 2.0 reset cached client request", rex, context.getService().getLogging());
    }

    // RequestHandler Methods
    // ========================================================================

    @Override
    CFGOAuth2Application getApplication(final OAuth2RequestContext context)
            throws HandlerException
    {
        // If client authentication fails, the result is null instead of an exception, and null
        // sends handle down the administrator path.
        try
        {
            return authenticateClient(context, true);
        }
        catch(final HandlerException hex)
        {
            // Unused.

            return null;
        }
    }

    @Override
    protected String getProfileName(final OAuth2RequestContext context)
    {
        return PROFILE_NAME;
    }

    @Override
    void handle(final OAuth2HandlerContext context)
    {
        try
        {
            // An authenticated client can remove only its own runtime copy. If none is cached, the
            // request fails with invalid_client and a 404 status.
            if(context.getApplication() != null)
            {
                if(!context.getProtocol().removeRuntimeApplication(context.getApplication().getId()))
                {
                    // The application was not actually cached; treat this
                    // as an invalid client identification.

                    throw new RequestException("invalid_client",
                            "Client with identifier '" + context.getApplication().getId() + "' was not a cached client",
                            XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
                            HttpURLConnection.HTTP_NOT_FOUND);
                }
            }
            else
            {
                // Authorize

                try
                {
                    // Authorization is checked against the raw path of the request URI, and the
                    // caller needs one of REQUIRED_ROLES.
                    context.getService().authorize(
                    new GenericURI(context.getRequest().getRequestURI()).getRawPath(),
                    REQUIRED_ROLES);
                }
                catch(final CoreRequestException cre)
                {
                    // Maps the framework exception to an OAuth error identifier. Unauthorized
                    // gives invalid_token when the Authorization header uses Bearer or DPoP, and
                    // invalid_request otherwise. Forbidden gives access_denied, and anything else
                    // gives invalid_request. The message, outcome and status of the original
                    // exception are kept.
                    String error, description = cre.getMessage();

                    if(cre instanceof OSPUnauthorizedException)
                    {
                        ((OSPUnauthorizedException) cre).setChallenges(context.getResponse());

                        // There are two cases: incorrect authorization header
                        // and missing authorization header. A missing header
                        // is reported as invalid_request.

                        if(HttpUtil.hasAuthorizationScheme(AUTH_TYPES,
                                CollectionUtil.assignNoNull(context.getRequest().getHeaders("Authorization"))))
                        {
                            // Invalid credentials

                            error = "invalid_token";
                        }
                        else
                        {
                            // Missing credentials

                            error = "invalid_request";
                            // Replaces the framework's message, because a missing header is
                            // reported as a malformed request rather than a bad token.
                            description = "Missing authorization.";
                        }
                    }
                    else if(cre instanceof OSPForbiddenException)
                    {
                        error = "access_denied";
                    }
                    else
                    {
                        error = "invalid_request";
                    }

                    // Reusing cre's status keeps the HTTP code the framework chose, for example
                    // 401 or 403, while the body carries the OAuth error.
                    throw new RequestException(error,
                            description,
                            cre.getReason(),
                            cre.getHttpStatus());
                }

                // Obtain client identifier.

                 final String clientId = OSPRequestContext.getThreadLocal().
                         getParameter("client_id");

                // A null or empty client_id is rejected with 400 before any lookup is made.
                if(!StringUtil.isDefined(clientId))
                {
                    throw new RequestException("invalid_request",
                            "Missing client identifier.",
                            XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                            HttpURLConnection.HTTP_BAD_REQUEST);
                }

                // An unknown client identifier is reported before removal is tried. That separates
                // unknown clients from known clients that simply have no cached copy; both get 404
                // but with different descriptions.
                if(context.getProtocol().getApplication(clientId) == null)
                {
                    // Invalid client identifier supplied.

                    throw new RequestException("invalid_request",
                            "Invalid client identifier.",
                            XdasOutcome.XDAS_OUT_INVALID_INPUT,
                            HttpURLConnection.HTTP_NOT_FOUND);
                }

                // removeRuntimeApplication returns false when no cached copy existed. The
                // administrator path reports that as invalid_request, while the client path
                // reports it as invalid_client.
                if(!context.getProtocol().removeRuntimeApplication(clientId))
                {
                    // Client was not cached.

                    throw new RequestException("invalid_request",
                            "Cached copy of client with identifier '" + clientId + "' not found.",
                            XdasOutcome.XDAS_OUT_INVALID_INPUT,
                            HttpURLConnection.HTTP_NOT_FOUND);
                }
            }

            // Reached only after removal succeeds on either path.
            UIResponder.noContentResponse();
        }
        catch(final RequestException rex)
        {
            handleError(context, rex);
        }
        catch(final Throwable ex)
        {
            // Any other Throwable, including runtime errors, is wrapped as server_error with its
            // cause, so the caller still gets a JSON error body and an audit entry.
            handleError(context, new RequestException("server_error",
                    "Unexpected error responding to reset cached client request.",
                    ex));
        }
    }

    /**
     * Audit request.
     *
     * @param context  OAuth2 context
     * @param outcome  outcome
     */
    protected void audit(final OAuth2HandlerContext context, final XdasOutcome outcome)
    {
        // Determine whether to log.

        final Level effectiveLevel = getEffectiveAuditLevel(Level.INFO);

        // Returns early only when the event is neither auditable at INFO for this taxonomy nor
        // loggable at the effective level. Otherwise the event is built.
        if(!context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG) &&
                !context.getService().getLogging().isLoggable(effectiveLevel))
        {
            return;
        }

        final AuditEvent auditEvent = context.getService().getLogging().
                buildAuditEvent(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG, effectiveLevel);

        // Uses the same name and description as the endpoint data, plus the outcome taken from the
        // exception.
        auditEvent.eventLogData(AUDIT_EVENT_NAME).
                eventDescription(AUDIT_EVENT_DESC).
                xdasOutcome(outcome);

        // Add service identifier.

        auditEvent.put(FrameworkFields.OSP_FIELD_SERVICEID, context.getService().getId());

        // Add session information, if available.

        if(context.getSession() != null)
        {
            // The session's immutable identifier is recorded so the event can be tied to the
            // session.
            auditEvent.put(SessionFields.OIDP_FIELD_SESSIONID, context.getSession().getImmutableId());
        }

        // If the client was authenticated then the client is the initiator.

        if(context.getApplication() != null)
        {
            // The client identifier serves as both initiator name and initiator id.
            auditEvent.initiatorName(context.getApplication().getId());
            auditEvent.initiatorId(context.getApplication().getId());
        }

        // Update user agent attributes.

        final Browser browser = OSPRequestContext.getThreadLocal().getBrowser();

        // Browser attributes come from the thread's request context, and the version numbers are
        // turned into strings by concatenation.
        auditEvent.setInitiatorAssertion("UserAgentType", browser.getBrowserType().toString());
        auditEvent.setInitiatorAssertion("UserAgentOperatingSystem", browser.getOperatingSystemType().toString());
        auditEvent.setInitiatorAssertion("UserAgentMajorVersion", browser.getBrowserMajorVersion() + "");
        auditEvent.setInitiatorAssertion("UserAgentMinorVersion", browser.getBrowserMinorVersion() + "");

        // Each custom audit field from the session data adds two entries: the field name mapped to
        // its value, and the label name mapped to its label.
        for(final NIDPSessionData.CustomAuditFieldValue value : context.getSessionData().getCustomAuditFields())
        {
            auditEvent.put(value.getField().getField(), value.getValue());
            auditEvent.put(value.getField().getLabel(), value.getLabel());
        }

        // Log the event

        if(context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG))
        {
            // The event is sent to the audit log only when it is auditable at INFO for this
            // taxonomy.
            context.getService().getLogging().audit(auditEvent);
        }
    }
}
