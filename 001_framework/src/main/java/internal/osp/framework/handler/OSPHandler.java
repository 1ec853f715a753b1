package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Base class for request handlers.
 */
public abstract class OSPHandler
        extends OSPRequest<OSPService<?>>
        implements HasRequestHandler {
    /**
     * Users with this role can do things in the OSP other administrators
     * can't do.
     */
    public static final Collection<? extends OSPRole> OSP_ADMINISTRATORS =
            Collections.singleton(OSPConstants.ROLE_IDP_ADMINISTRATOR);

    /**
     * Figures out if a user is requesting a page.
     *
     * @return <code>true</code> if a text or HTML type is accepted before
     * any JSON or XML type
     */
    protected static boolean isUserRequestBasedOnAccept() {
        boolean retval = false;

        // The first text, HTML, JSON or XML type in the Accept list decides; other types are
        // skipped, and an empty list counts as not a user page.
        for (MediaType nextAccept : ServletHttpUtil.getAcceptTypes(OSPRequestContext.getThreadLocal().getRequest())) {
            if (nextAccept.getType() == MediaType.Type.TEXT || nextAccept.getType() == MediaType.Type.HTML) {
                retval = true;
                break;
            } else if (nextAccept.getType() == MediaType.Type.JSON || nextAccept.getType() == MediaType.Type.XML) {
                break;
            }
        }
        return retval;
    }

    /**
     * Request handler to actually handle this request.
     */
    private final HasRequestHandler m_handler;

    /**
     * Returns what this request handler considers to be the default
     * response content type.
     *
     * @return what this request handler considers to be the default
     * response content type
     */
    protected abstract MediaType getDefaultContentType();

    /**
     * Returns the highest API version this handler (or its returned
     * handlers) can handle.
     *
     * @return highest API version this handler (or its returned
     * handlers) can handle
     */
    public abstract int getMaxVersion();

    /**
     * Constructor.
     *
     * @throws CoreRequestException if the requested resource doesn't
     *                              exist
     */
    protected OSPHandler()
            throws CoreRequestException {
        super(OSPRequestContext.getThreadLocal().getService());
        // The version is checked before resolveHandler, so an unsupported version gives 404
        // without any handler being resolved. Subclasses must be able to answer getMaxVersion
        // before their own fields are set, since this runs inside the superclass constructor.
        if (OSPRequestContext.getThreadLocal().getApiVersion() > getMaxVersion()) {
            throw new CoreRequestException("Unsupported API version v"
                    + OSPRequestContext.getThreadLocal().getApiVersion(),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    404);
        }
        m_handler = resolveHandler();
    }

    /**
     * Returns the request handler to use to handle this request.  This
     * will be called once at construction time.
     *
     * @return the request handler to use to handle this request
     * @throws CoreRequestException if an appropriate request handler
     *                              doesn't exist
     */
    protected abstract HasRequestHandler resolveHandler()
            throws CoreRequestException;

    /**
     * Returns the request handler to use to handle this request.
     * "Normal" return value is <code>this</code>.
     *
     * @return the request handler to use to handle this request
     */
    protected HasRequestHandler getHandler() {
        return m_handler;
    }

    @Override
    public EndpointData getEndpointData()
            throws CoreRequestException {
        return getHandler().getEndpointData();
    }

    @Override
    public final void handleRequest()
            throws CoreRequestException {
        try {
            // Throttling runs before the handler, so a rejected or delayed request does no handler
            // work.
            checkThrottle();
            getHandler().handleRequest();
        } catch (CoreRequestException e) {
            // Request exceptions keep their own status; anything else is logged and reported as a
            // generic 500.
            throw e;
        } catch (Throwable t) {
            String msg = "Unexpected error handling request";
            StackUtil.logThrowable(msg, t, OSPServlet.resolveLogger());
            throw new CoreRequestException(
                    new LocalizableMessage(OSPContext.getOSPContext().getOSPResourceManager().getEndUserResDesc(),
                            "OSPENDUSER.114"),
                    new LoggableMessage(msg, Level.SEVERE),
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                    500);
        }
    }

    @Override
    public void close() {
        try {
            // The handler is closed only when it is a separate object, which avoids this method
            // calling itself.
            if (getHandler() != this) {
                getHandler().close();
            }
            // The UI responder is committed even when no handler was closed; any failure here is
            // logged and not thrown.
            if (OSPRequestContext.getThreadLocal() != null) {
                OSPRequestContext.getThreadLocal().commitUIResponder();
            }
        } catch (Throwable t) {
            OSPLogging.logSevere("Unexpected error committing response.", t);
        }
    }

    /**
     * Checks to make sure no request throttling is in effect.
     *
     * @throws CoreRequestException if the request is terminated due to
     *                              having too many requests
     */
    private void checkThrottle()
            throws CoreRequestException {
        OSPContext context = OSPContext.getOSPContext();
        long perRequestThrottle = context.getPerRequestThrottle();
        long memThrottle = 0L;
        boolean rejectNewRequests = false;

        // A threshold of zero or less turns memory throttling off. At or below the free-memory
        // threshold, requests are either rejected or delayed by the memory throttle.
        if (context.getMemPercentThreshold() > 0) {
            if (context.getCurrentFreeMemPercent() <= context.getMemPercentThreshold()) {
                rejectNewRequests = context.getMemPercentRejectNewRequests();
                memThrottle = context.getMemPercentThrottle();
            }
        }

        // Delays add up, for example 100 ms per request plus 400 ms for memory gives 500 ms.
        long totalThrottle = perRequestThrottle + memThrottle;
        if (totalThrottle > 0 || rejectNewRequests) {
            try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger())) {
                // Rejection takes precedence over delaying, even when delays are also set.
                if (rejectNewRequests) {
                    OSPContext.getOSPContext().getOSPThrottleMonitor().throttledDueToMemory(context.getCurrentFreeMemPercent());
                    LocalizableMessage smsg = new LocalizableMessage(
                            OSPContext.getOSPContext(), "OSPENDUSER.NoMemory",
                            getRequest().getLocale());
                    if (msg.isLoggableTerse()) {
                        StringUtil.messageTerse(msg, "Rejecting request", 0);// level 0

                        StringUtil.toStringTerse(msg, "Reason", "memory usage too high", 1);// level 1

                        StringUtil.labelVerbose(msg, "Memory", 1);// level 1

                        StringUtil.toStringVerbose(msg, "Configured minimum free memory percentage", Integer.valueOf(context.getMemPercentThreshold()), 2);// level 2

                        StringUtil.toStringVerbose(msg, "Current free memory percentage", Integer.valueOf(context.getCurrentFreeMemPercent()), 2);// level 2
                    }
                    OSPServlet.rejectRequest(0L, smsg, msg, 1);
                } else {
                    if (perRequestThrottle > 0) {
                        OSPContext.getOSPContext().getOSPThrottleMonitor().throttlePerRequest();
                    }
                    if (memThrottle > 0) {
                        OSPContext.getOSPContext().getOSPThrottleMonitor().throttledDueToMemory(context.getCurrentFreeMemPercent());
                    }
                    if (msg.isLoggableTerse()) {
                        StringBuilder sbReason = new StringBuilder();
                        if (perRequestThrottle > 0) {
                            sbReason.append("unconditional per-request");
                        }
                        if (memThrottle > 0) {
                            if (sbReason.length() != 0) {
                                sbReason.append(", ");
                            }
                            sbReason.append("memory usage too high");
                        }

                        StringUtil.messageTerse(msg, "Throttling request", 0);// level 0

                        StringUtil.toStringTerse(msg, "Reason", sbReason.toString(), 1);// level 1

                        if (memThrottle > 0) {

                            StringUtil.labelVerbose(msg, "Memory", 1);// level 1

                            StringUtil.toStringVerbose(msg, "Configured minimum free memory percentage", Integer.valueOf(context.getMemPercentThreshold()), 2);// level 2

                            StringUtil.toStringVerbose(msg, "Current free memory percentage", Integer.valueOf(context.getCurrentFreeMemPercent()), 2);// level 2
                        }
                    }
                    OSPServlet.delayRequest(totalThrottle, msg, 1);
                }
            }
        }
    }

    /**
     * Gets an error string for a specified error string resource
     * descriptor.
     *
     * @param request      request for which to get the error string; not
     *                     actually used
     * @param descriptor   resource descriptor; may not be
     *                     <code>null</code>
     * @param defaultValue default value for the string; may be
     *                     <code>null</code>
     * @return requested error string
     */
    protected String getErrorString(HttpServletRequest request, ResDesc descriptor, String defaultValue) {
        return ResourceManager.getInstance().getString(
                descriptor,
                defaultValue, OSPRequestContext.getThreadLocal().getLocale());
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringBuilder retval = super.buildString(builder, indentLevel);

        if (getHandler() != this) {
            StringUtil.toString(retval, getHandler(), indentLevel + 1);
        } else {
            StringUtil.toString(retval, "Handler", "this", indentLevel + 1);
        }

        return retval;
    }
}
