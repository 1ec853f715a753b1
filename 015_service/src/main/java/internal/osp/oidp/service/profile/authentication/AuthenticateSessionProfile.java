package internal.osp.oidp.service.profile.authentication;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.logging.ContractFields;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.DiscoveryProtocol;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * The AuthenticateSessionProfile should be used as a base class for any profile which handles invocation of an authentication method
 * requireing no user interaction (eg. no quick response), to provide functionality for the NIDPAuthenticationService.
 */
public abstract class AuthenticateSessionProfile extends MethodProfile {

    private static final String LOGIN_MESSAGE_TEMPLATE = "Login failed by {0} from {1}";

    /**
     * Constructs a AuthenticateSessionProfile instance with the given NIDPAuthenticationService.
     * 
     * @param service
     *            The owning {@link NIDPAuthenticationService} instance.
     */
    protected AuthenticateSessionProfile(
            final NIDPAuthenticationService service) {

        super(service);
    }

    protected AuthenticateSessionProfile(
            final NIDPAuthenticationService service,
            final Element elementAC)
        throws CoreReflectionException {

        super(service, elementAC);
    }

    protected AuthenticateSessionProfile(
            final NIDPAuthenticationService service,
            final Element elementAC,
            final boolean concise)
        throws CoreException {

        super(service, elementAC, concise);
    }

    /**
     * Audits a failed authentication.
     * 
     * @param contractName
     *            The name of the authentication contract.
     * @param contractUri
     *            The URI of the authentication contract.
     * @param instanceName
     *            The name of the authenticator instance used to authenticate the user.
     * @param e
     *            The exception that caused the failure.
     */
    public void logFailure(
            final String contractName,
            final String contractUri,
            final String instanceName,
            final Throwable e) {

        // Nothing is gathered or built unless info-level auditing of authentication is enabled.
        if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT)) {
            String principalName = null;
            String principalGUID = null;
            final NIDPPrincipal principal = getPrincipal();
            // Without a principal the name and GUID stay null, so the message reads "Login failed
            // by null from ...".
            if (principal != null) {
                principalName = principal.getUserName();
                principalGUID = principal.getGuid();
            }

            final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

            // With no request context the host part of the message is left empty.
            final String initiatorSysNameAddressPort = (requestContext != null) ? LogEntry.constructHostString(
                    requestContext.getAuditData(),
                    InitiatorFields.FIELD_INITIATORSYSNAME,
                    InitiatorFields.FIELD_INITIATORSYSADDR,
                    InitiatorFields.FIELD_INITIATORPORT) : "";

            final String eventDescription = MessageFormat.format(
                    AuthenticateSessionProfile.LOGIN_MESSAGE_TEMPLATE,
                    principalName,
                    initiatorSysNameAddressPort);

            // Create the audit message
            final AuditEvent audit = getService().getLogging().buildAuthenticationAudit(
                    XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT,
                    Level.INFO);

            audit.xdasOutcome(XdasOutcome.XDAS_OUT_FAILURE).initiatorName(principalName).initiatorId(principalGUID).targetName(principalName)
                    .targetId(principalGUID).eventDescription(eventDescription).exceptionInfo(getService(), e);

            audit.put(ContractFields.OIDP_FIELD_AUTHCONTRACTURI, contractUri);
            // The session id is recorded only when a session exists.
            if (getSession() != null) {
                audit.put(SessionFields.OIDP_FIELD_SESSIONID, getSession().getImmutableId());
            }
            // set the data for the failed event
            // Method card name
            if (StringUtil.isDefined(contractName)) {
                audit.setEventData("Contract name", contractName);
            }
            // Authentication method name
            if (StringUtil.isDefined(contractUri)) {
                audit.setEventData("URI", contractUri);
            }
            // Instance Name
            if (StringUtil.isDefined(instanceName)) {
                audit.setEventData("Authenticator", instanceName);
            }

            // Browser details are added only when a request context exists on this thread.
            if (null != OSPRequestContext.getThreadLocal()) {
                final Browser browser = OSPRequestContext.getThreadLocal().getBrowser();
                audit.setInitiatorAssertion("UserAgentType", browser.getBrowserType().toString());
                audit.setInitiatorAssertion("UserAgentOperatingSystem", browser.getOperatingSystemType().toString());
                audit.setInitiatorAssertion("UserAgentMajorVersion", "" + browser.getBrowserMajorVersion());
                audit.setInitiatorAssertion("UserAgentMinorVersion", "" + browser.getBrowserMinorVersion());
            }

            getService().getLogging().audit(audit);
        }
    }

    protected abstract void authenticateSession(
            final NIDPAuthentication session);

    /**
     * Authenticates the user without user interaction
     * 
     * @return the resolved AuthState from the valid authenticator.
     */
    protected AuthState authenticate(
            final NIDPAuthentication session) {

        // The hook reports no result, so this always answers AUTHENTICATED; any failure has to
        // show up through the hook itself.
        authenticateSession(session);
        return AuthState.AUTHENTICATED;
    }

    /**
     * Sets the introduction services (DiscoveryProfile) that should run for this authentication
     * 
     * @return true if the action was performed
     */

    protected boolean setIDPLogin() {

        // With intros turned off no discovery protocol runs and the method reports that nothing
        // was done.
        if (!getService().doIDPIntros()) {
            return false;
        }

        boolean loginService = false;

        final String intro = getRequest().getParameter("intro");
        // With no "intro" parameter every protocol is eligible. Otherwise the protocols before the
        // named one are skipped, and from the named one onward the rest are eligible, while the
        // named one itself is passed over.
        if (intro == null) {
            loginService = true;
        }

        for (final DiscoveryProtocol loop : getService().getDiscoveryProtocols()) {
            final String indicator = loop.getIndicator();

            // We set the default to true, but if the special URL discover to be a specific
            // discover protocol, turn off all the others

            if (intro != null && intro.equals(indicator)) {
                loginService = true;
                continue;
            }

            // we defer all intro protocols to the goal of requesting auth ... so we have no
            // preference for what they are passed

            try {
                // The first eligible protocol that sets its intro cookie ends the loop; the return
                // url carries "intro" set to that protocol's indicator.
                if (loginService) {
                    if (loop.getDiscoveryProfile(getSession()).setIntroCookie(
                            URLUtil.appendParmToURL(getReturnURL(), "intro", indicator))) {
                        return true;
                    }
                }
            } catch (final Exception ignore) {
            }
        }

        return false;
    }
}
