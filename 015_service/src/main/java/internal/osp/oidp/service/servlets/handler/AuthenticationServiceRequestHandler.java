/*
 * Serves as the entry point for each authentication-service request. The constructor records the
 * SSL request time for HTTPS, caches the key library, picks a BaseHandler from the first path
 * element, and then calls the service's process step. handleRequest checks the service state and
 * the target URL, applies LDAP throttling, and resolves the NIDPSession. A protocol handler gets
 * the first chance at the request, with a fallback to the external, app or resource handler, and
 * the session and UI response are committed afterwards. The session reaches handlers through the
 * thread-local context under OIDPSESSION and through setSession; failures become request
 * attributes shown on the main JSP.
 */
package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.ServiceRequestHandler;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.OIDPRequestContext;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.cluster.CookieSessionStream;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.message.NIDPLogoutMessage;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.servlets.handler.external.ExternalHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.Properties;
import java.util.logging.Level;

public class AuthenticationServiceRequestHandler
    extends ServiceRequestHandler<NIDPAuthenticationService>
    implements HasSecurityProperties
{

    /**
     * Taken from the service's security properties at construction.
     */
    private final KeyLibrary m_keys;

    /**
     * Chosen in the constructor. handleRequest replaces it with a non-protocol handler when the
     * protocol handler does not finish the request.
     */
    private BaseHandler m_handler;

    /**
     * Set from the bgr parameter in handleRequest, then cleared unless an authenticated session
     * was resolved. commitSession receives it through commit to clear the session's activity flag.
     */
    private boolean m_backgroundRequest;


    /**
     * 
     * @param nidp
     * @throws CoreRequestException
     */
    public AuthenticationServiceRequestHandler(NIDPAuthenticationService nidp) throws CoreRequestException
    {
        super(nidp);
        // Only HTTPS requests update the service's last SSL request time.
        if ("https".equalsIgnoreCase(getRequest().getScheme()))
        {
            nidp.setLastSSLRequestTime(getRequest());
        }
        m_keys = (KeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        // Resolved during construction, so getEndpointData, which delegates to this handler, works
        // before handleRequest runs. A path with no handler throws OSPNotFoundException here,
        // before the service's process step is reached.
        m_handler = resolveHandler(false);

        nidp.process();
    }


    /**
     * 
     * @return {@link BaseHandler}
     */
    protected BaseHandler getHandler()
    {
        return m_handler;
    }


    /**
     * 
     * @return {@link KeyLibrary}
     */
    protected KeyLibrary getKeys()
    {
        return m_keys;
    }


    /**
     * 
     * @return boolean
     */
    protected boolean isBackgroundRequest()
    {
        return m_backgroundRequest;
    }


    @Override
    public Properties getSecurityProperties()
    {
        return getService().getSecurityProperties();
    }


    /**
     * See if an LDAP server load is defined and if we should throttle the request. If we should, then either delay the request or reject the
     * request as configured.
     * 
     * @throws CoreRequestException if rejecting the request.
     */
    private void checkThrottle() throws CoreRequestException
    {
        ConfigurationManager configMgr = getService().getConfigurationManager();
        if (configMgr.isLDAPThrottleEnabled())
        {
            // A value of -1 means no load is reported for the LDAP source. With any threshold of
            // zero or more this never throttles, because throttling needs threshold <= load.
            int currentLoad = -1;
            Integer ldapLoad = configMgr.getDataSourceManager().getLoads().get(LDAPSource.class.getName());
            if (ldapLoad != null)
                currentLoad = ldapLoad;

            // A load at or above the threshold throttles. For example, threshold 50 with load 50
            // triggers, and load 49 does not.
            if (configMgr.getLDAPThrottleThreshold() <= currentLoad)
            {
                // The throttle event is counted in the monitor before choosing between rejecting
                // and delaying.
                getService().getMonitorThrottle().throttledDueToLdapLoad();

                // The builder collects lines at FINER/FINEST and is closed when the block exits,
                // including when rejectRequest throws.
                try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
                {
                    StringUtil.messageTerse(lmb,
                        "The LDAP server(s) load is at or beyond the configured maximum load",
                        0);
                    // Configuration decides between rejecting with a localized overload message in
                    // the request's locale and delaying the request. Both use the configured LDAP
                    // throttle settings and append their details to the same builder.
                    if (configMgr.rejectNewRequestsWhenLDAPThrottled())
                    {
                        StringUtil.messageTerse(lmb, "New user requests are being rejected", 0);
                        StringUtil.toStringVerbose(lmb,
                            "Threshold",
                            Long.valueOf(configMgr.getLDAPThrottleThreshold()),
                            1);
                        StringUtil.toString(lmb, "Current load", currentLoad, 1);
                        LocalizableMessage rejMsg = new LocalizableMessage(getService(),
                            OIDPEndUserResDesc.THROTTLE_LDAP_OVERLOADED,
                            getRequest().getLocale());
                        OSPServlet.rejectRequest(configMgr.getLDAPThrottle(),
                            rejMsg,
                            lmb,
                            2);
                    }
                    else
                    {
                        StringUtil.messageTerse(lmb, "New user requests are being throttled", 1);
                        OSPServlet.delayRequest(configMgr.getLDAPThrottle(), lmb, 2);
                    }
                }
            }
        }
    }


    /**
     * Resolve the {@link BaseHandler} to use for the request.
     * 
     * @param forProtocolUse if true the protocol descriptor is not consulted
     * @return {@link BaseHandler}
     * @throws CoreRequestException
     */
    private BaseHandler resolveHandler(boolean forProtocolUse) throws CoreRequestException
    {
        ProtocolDescriptor<?> descriptor = null;

        BaseHandler handler = null;
        final OSPRequestContext thread = OSPRequestContext.getThreadLocal();
        String path = thread.getFirstPathElement();

        descriptor = getService().getDescriptor(path);

        // When forProtocolUse is true the protocol branch is skipped. A protocol path then
        // resolves only if its first element is external, app or resource, and otherwise
        // OSPNotFoundException is thrown.
        boolean odicProtocol = (null != descriptor);
        // check for the protocol method of access

        if (!forProtocolUse && odicProtocol)
        {
            // The second path element picks the role: empty or starting with sp gives the SP
            // handler, and anything else gives the IDP handler. For example, "login" gives IDP,
            // "spsend" gives SP, and "" gives SP.
            String protocol = thread.getNthPathElement(1);
            // A protocol path without a second element is rejected as not found.
            if (protocol == null)
                throw new OSPNotFoundException("Invalid path.", XdasOutcome.XDAS_OUT_INVALID_INPUT);

            boolean idp = (protocol.length() > 0 && !protocol.startsWith("sp"));
            getService().getLogging()
                .logFinest((idp ? "IDP " : "SP ") + descriptor.getProtocolID() +
                        " handler to process request received for " + protocol);

            handler = descriptor.getHandler(thread.getRequestInterface(), idp);
        }
        else if ("external".equals(thread.getFirstPathElement()))
        {
            /*
             * Simplified access to external content.
             */
            handler = new ExternalHandler(getService());
        }
        else if ("app".equalsIgnoreCase(path))
        {
            // "app" and "resource" match in any case, while "external" above must match exactly.
            handler = new CommonHandler(getService());
        }
        else if ("resource".equalsIgnoreCase(path))
        {
            handler = new ResourceHandler(getService());
        }
        else
            throw new OSPNotFoundException("No handler defined for protocol", XdasOutcome.XDAS_OUT_INVALID_INPUT);

        return (handler);
    }


    /**
     * Nothing to release; this handler opens no resources of its own.
     */
    @Override
    public void close()
    {
    }


    @Override
    public EndpointData getEndpointData() throws CoreRequestException
    {
        return getHandler().getEndpointData();
    }


    @Override
    public void handleRequest()
    {
        // make sure service is running
        if (!getService().isRunning())
        {
            // Returns 503 before any throttling or session work when the service is not running.
            UIResponder.errorResponse("Service not running", 503);
            return;
        }
        // Accepts either target or TARGET. A defined target the service does not allow yields 400
        // before throttling or session resolution.
        String target = getRequest().getParameter("target");
        if (!StringUtil.isDefined(target))
            target = getRequest().getParameter("TARGET");
        if (StringUtil.isDefined(target) && !getService().isTargetAllowed(target))
        {
            UIResponder.errorResponse("Specified target URL is not allowed", 400);
            return;
        }
        // background request flag as passed in the request
        m_backgroundRequest = Boolean.valueOf(OSPRequestContext.getThreadLocal().getParameter("bgr"));
        // Uses the same lookup as resolveHandler, so the descriptor is non-null when the
        // constructor chose a protocol handler.
        ProtocolDescriptor<?> descriptor = getService().getDescriptor(
            OSPRequestContext.getThreadLocal().getFirstPathElement());

        // A session already placed in the request context is reused instead of being resolved
        // again.
        NIDPSession session = OSPRequestContext.getThreadLocal().getServiceObject("OIDPSESSION",
            NIDPSession.class);

        try
        {
            // Throttling runs inside the try block, so a rejection lands in the catch block and is
            // rendered as an error page.
            checkThrottle();

            if (descriptor != null)
            {
                // Protocol requests resolve the session through the service with their protocol
                // handler; other paths resolve it through the service below.
                if (session == null)
                {
                    session = getService().resolveSession(getRequest(), getResponse(), getHandler());
                    /*
                     * Don't allow the background flag to be true if it shouldn't be. Cannot be background if we have not been able to
                     * resolve a valid session.
                     */
                    m_backgroundRequest = isBackgroundRequest() && null != session && session.isAuthenticated();
                    // Only a non-null session is published to the context and passed to
                    // updateSessionData.
                    if (session != null)
                    {
                        // make the session available to the handlers
                        OSPRequestContext.getThreadLocal().putServiceObject("OIDPSESSION", session);
                        getService().updateSessionData(session);
                    }
                }
                /*
                 * If the request should be handled by a specific handler that's registered use it.
                 */
                getHandler().setSession(session);
                // A true return means the protocol handler finished the request, so the session
                // and UI response are committed and handling stops. A false return falls through
                // to the non-protocol handler.
                if (getHandler().processRequest())
                {
                    commit(session, true);
                    return;
                }
            }

            // otherwise resolve the handler by service
            m_handler = resolveHandler(true);
            // The resolveHandler(true) call above never returns a protocol handler. For a protocol
            // path whose first element is not external, app or resource it throws, and the catch
            // block below handles that.
            if (m_handler != null)
            {
                getService().getLogging()
                    .logTrace("Loaded handler to fulfill request: " + m_handler.getClass().getSimpleName());
            }
            // Reached when no session is known yet: either a non-protocol request, or a protocol
            // request whose earlier resolution returned null. Resolution then uses the newly
            // chosen handler.
            if (null == session)
            {
                session = getService().resolveSession(getRequest(), getResponse(), getHandler());
            }

            // make the session available to the handlers
            OSPRequestContext.getThreadLocal().putServiceObject("OIDPSESSION", session);
            // Unlike the protocol branch, this stores the session in the context even when it is
            // null.
            getHandler().setSession(session);
            /*
             * Don't allow the background flag to be true if it shouldn't be. Cannot be background if we have not been able to resolve a
             * valid session.
             */
            m_backgroundRequest = isBackgroundRequest() && null != session && session.isAuthenticated();

            getHandler().setSession(session);

            // show main page if there is a logout.
            if (session != null && session.getShowLogout() &&
                (!(getHandler() instanceof CommonHandler) || !((CommonHandler) getHandler()).isLogoutRequest()))
            {
                // A pending logout notice is shown once: the flag is cleared, a logout message is
                // set and the main JSP is rendered. This is skipped when the handler is a
                // CommonHandler serving a logout request, which is processed normally.
                getService().getLogging().logTrace("Showing the logout message. Forwarding to the main page.");
                session.clearShowLogout();

                session.setMessage(new NIDPLogoutMessage());
                UIResponder.jspResponse(session.getMainJSP());
                commit(session, true);
                return;
            }

            // still nothing to do, just process request.
            getHandler().processRequest();
            // The result of processRequest is not used on this path; the session and UI response
            // are committed either way.
            commit(session, true);
        }
        catch (Exception t)
        {
            // The session is committed but the UI responder is not, because this block builds and
            // commits its own error page at the end.
            commit(session, false);
            CoreException exception = null;
            // A failure that is not a CoreException is wrapped with the end-user message key
            // OSPENDUSER.114 and a SEVERE loggable message that keeps the cause. The stack trace
            // is logged only when debug logging is enabled.
            if (!(t instanceof CoreException))
            {
                if (getService().getLogging().isLoggableDebug())
                {
                    StackUtil.logThrowable("Exception processing request.", t, getService().getLogging());
                }

                exception = new CoreException(new LocalizableMessage(getService(), "OSPENDUSER.114"),
                    new LoggableMessage("Exception processing request: " + t.toString(),
                    Level.SEVERE),
                    t);
            }
            else
                exception = (CoreException) t;

            // The authentication log entry is written only when SEVERE logging is on and the
            // exception carries SEVERE data.
            if (getService().getLogging().isLoggableSevere() && exception.anyLoggableData(Level.SEVERE))
            {
                LogEntry ole = getService().getLogging().buildAuthenticationLog(exception,
                    getService(),
                    Level.SEVERE);
                getService().getLogging().log(ole);
            }

            // The message, correlation ids and system ids are exposed to the JSP as request
            // attributes, with multiple values joined by <br>. The correlation and systemids
            // attributes are set only when non-empty.
            getRequest().setAttribute("usermessage", exception.resolveLocalizableMessage(getService(),
                OSPRequestContext.getThreadLocal().getLocale(),
                "<br>"));
            String correlationId = StringUtil.toSingleString(exception.getCorrelationIds(null), "<br>");
            if (StringUtil.isDefined(correlationId))
            {
                getRequest().setAttribute("correlation", correlationId);
            }
            String systemIds = StringUtil.toSingleString(exception.getSystemIds(null), "<br>");
            if (StringUtil.isDefined(systemIds))
            {
                getRequest().setAttribute("systemids", systemIds);
            }

            // If the request concerned a local card with a contract, the contract's branding
            // override is applied before the error page is rendered.
            String cardOrContractId = CommonHandler.getCardOrContractId();
            if (StringUtil.isDefined(cardOrContractId))
            {
                AuthenticationCard card = getService().getAuthenticationManager().getCard(cardOrContractId);
                if (card instanceof LocalAuthenticationCard)
                {
                    LocalAuthenticationCard localCard = (LocalAuthenticationCard) card;
                    AuthenticationContract contract = localCard.getContract();

                    if (contract != null)
                    {
                        contract.applyBrandingOverride();
                    }
                }
            }
            // Without a session the page named main is rendered.
            String jsp = (session != null) ? session.getMainJSP() : "main";
            UIResponder.commit(UIResponder.jspResponse(jsp));
        }
    }


    /**
     * Commit the session, writing its cookie or, if the cluster cookie is enabled, its serialized form.
     * 
     * @param nidp the authentication service
     * @param session to commit
     * @param securityProperties used for the legacy cookie format
     * @param backgroundRequest if true the session activity is not updated
     */
    public static void commitSession(final NIDPAuthenticationService nidp, final NIDPSession session,
        final Properties securityProperties, final boolean backgroundRequest)

    {
        // A null session is left untouched, and nothing is written.
        if (session != null)
        {
            // true when the session had been used before this request
            boolean isUpdated = false;

            // Background requests clear the activity flag before the check below, which decides
            // whether the last used time is refreshed.
            if (backgroundRequest)
                session.clearUpdateActivity();

            if (session.updateActivity())
            {
                // Computed before setLastUsedTime, so it compares the previous last-used time with
                // the creation time. A session whose last use equals its creation time gives
                // false.
                isUpdated = (session.getLastUsedTime() > session.getCreatedTime());
                session.setLastUsedTime(); // update the last used time
            }
            else
            {
                session.clearUpdateActivity(); // error setting updating so reset
            }

            // Only persistent sessions are written to a cookie; all other types stop after the
            // activity update.
            if (session.getType() == NIDPSession.SessionType.PERSISTENT)
            {
                OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();

                try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, nidp.getLogging()))
                {
                    StringUtil.labelTerse(lmb, "Commit persistent session", 0);
                    if (lmb.isLoggableTerse())
                    {
                        // The extended lifetime is last use plus the default timeout, capped at
                        // authenticated time plus maximum age. For example, last use 1000, timeout
                        // 600, authenticated 0 and maximum age 1200 give min(1600, 1200) = 1200.
                        // This is only logged.
                        if (isUpdated)
                        {
                            long last = session.getLastUsedTime() + nidp.getDefaultSessionTimeout();
                            long max = session.getAuthenticatedTime() + nidp.getDefaultSessionMaxAge();
                            if (last > max)
                            {
                                last = max;
                            }

                            StringUtil.toStringLogDateTerse(lmb, "Session lifetime extended until", last, 1);
                        }
                    }
                    session.reapSessionData(lmb, 1);
                    StringUtil.toStringTerse(lmb, "Serializing session", session.getMutableId(), 1);

                    // With cluster cookies the session is serialized as XML into a cookie stream.
                    // Otherwise only a cookie carrying the session's mutable id is added.
                    if (nidp.getConfigurationManager().isClusterCookieEnabled())
                    {
                        // Unless the cache size is unlimited, cached principal attributes are
                        // first trimmed to the configured approximate character size. Sizes are
                        // logged only when trimming changed them.
                        if ((session.getPrincipal() != null) && !nidp.getConfigurationManager().isMaximumAttributeCacheSizeUnLimited())
                        {
                            // remove extra attributes from the session
                            long preTrimSize = session.getPrincipal().getAttributeSource().getApproximateCharacterSize();
                            long postTrimSize = session.getPrincipal().getAttributeSource()
                                .trimToApproximateCharacterSize(nidp.getConfigurationManager().getMaximumAttributeCacheSize(),
                                    lmb,
                                    1);
                            if (preTrimSize != postTrimSize)
                            {
                                StringUtil.labelVerbose(lmb, "Cached principal attributes size trimmed", 1);
                                StringUtil.toStringVerbose(lmb, "Before trim", preTrimSize, 2);
                                StringUtil.toStringVerbose(lmb, "After trim", postTrimSize, 2);
                            }
                        }

                        // Any Throwable from building or applying the cookie stream is logged into
                        // the builder rather than propagated to the caller.
                        try
                        {
                            CookieSessionStream csr;
                            // The legacy format is built with the security properties; the concise
                            // format does not use them.
                            if (nidp.getConfigurationManager().isUseLegacyCookie())
                            {
                                csr = CookieSessionStream.generate(session.toXML(securityProperties, lmb, 1));
                            }
                            else
                            {
                                csr = CookieSessionStream.generate(session.toXmlConcise(lmb, 1));
                            }
                            csr.apply(nidp, lmb, 1);
                        }
                        catch (Throwable t)
                        {
                            StackUtil.logThrowable(lmb, "Error creating session cookie", t, 1);
                        }
                    }
                    else
                    {
                        // The cookie's path and remaining properties come from the current
                        // thread's request context.
                        Cookie cookie = new Cookie().setName(OIDPRequestContext.getCookieName()).setValue(session.getMutableId());
                        cookie.setPath(threadLocal.getEffectiveCookiePath(null));
                        threadLocal.setCookieProperties(cookie);
                        threadLocal.addCookie(cookie);
                    }
                }
            }
        }
    }


    /**
     * Commit the session and optionally the UI responder.
     * 
     * @param session to commit
     * @param uirCommit
     */
    private void commit(final NIDPSession session, boolean uirCommit)

    {
        // The session commit always comes before the UI responder commit and is skipped for a null
        // session. handleRequest passes false from its catch block, which commits its own error
        // page.
        if (session != null)
        {
            commitSession(getService(), session, getSecurityProperties(), isBackgroundRequest());
        }
        if (uirCommit)
        {
            OSPRequestContext.getThreadLocal().commitUIResponder();
        }
    }

}
