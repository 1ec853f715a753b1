package internal.osp.oidp.service.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesMap;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.servlets.handler.AuthenticationRequestHandler;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.AuthSourceUtil;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.ldap.LDAPAuthenticationSource;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * This is the super class for all the profile classes that perform actions and provide functionality for the NIDPAuthenticationService.
 * profile classes are required to extend this class to perform actions and provide functionality for the NIDPAuthenticationService.
 */
public abstract class Profile extends AuthenticationRequestHandler {

    private static final IdentityDataClassifier PREFERRED_NAME_CLASSIFIER = new IdentityDataClassifier(IdentityDataType.SYSTEM,
            IdentityDataSubtype.PREFERRED_NAME);
    private static final IdentityDataClassifier USERNAME_CLASSIFIER = new IdentityDataClassifier(IdentityDataType.SYSTEM,
            IdentityDataSubtype.USERNAME);

    private NIDPSession m_session;
    private NIDPSessionData m_sessionData;
    private NIDPPrincipal m_principal;

    /**
     * Constructor calls super class with null as second argument.
     * 
     * @param service
     *            the service.
     */
    protected Profile(
            final NIDPAuthenticationService service) {

        this(service, null);
    }

    /**
     * Constructs a profile instance with the specified argument.
     * 
     * @param service
     *            the service.
     * @param session
     *            the session.
     */
    public Profile(
            final NIDPAuthenticationService service,
            final NIDPSession session) {

        super(service);
        m_session = session;

        // With no session, the principal and session data stay null and the override parameters
        // are not applied.
        if (session != null) {
            m_principal = session.getPrincipal();
            m_sessionData = session.getData(getRequest());

            // This runs after the session data is set because it works on that data; called
            // earlier it would find nothing to apply.
            setOverrideParameters();

        }
    }

    /**
     * Sets the session.
     * 
     * @param session
     *            the session.
     * @param sessionData
     *            the session data.
     * @param securityProperties
     *            the security properties; not used here.
     */
    public void initRequest(
            final NIDPSession session,
            final NIDPSessionData sessionData,
            @SuppressWarnings("unused") final Properties securityProperties) {

        m_session = session;
        m_sessionData = sessionData;
        // Override parameters are reapplied each time a new session and session data are
        // installed.
        setOverrideParameters();
    }

    /**
     * Sets the override parameters by applying the supplied parameters of the session data.
     */
    private void setOverrideParameters() {

        // Supplied parameters are applied only when session data exists; with none this does
        // nothing.
        if (getSessionData() != null) {
            getSessionData().applySuppliedParameters();
        }

    }

    /**
     * Redirects the response to the supplied url, or to the standard app page if no url is supplied.
     * 
     * @param url
     *            the url to redirect to. If not defined, the response is redirected to the standard app page.
     * @param appendId
     *            if true, append the session data id to the app page url if there is session data associated with this profile.
     * @return the url that was redirected to.
     */
    protected String redirectToURL(
            final String url,
            final boolean appendId) {

        String result = url;

        // With no url given, the redirect goes to the "app" page under the request base url, and
        // that built url is returned so callers learn where the response was sent.
        if (!StringUtil.isDefined(result)) {
            final UriConstructor appPage = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);

            appPage.appendPathComponent("app");

            // The session data id is appended only when asked for and when session data exists;
            // otherwise the app url goes out bare.
            if (appendId && null != m_sessionData) {
                m_sessionData.appendIDToUrl(appPage);
            }

            // 303 makes the browser follow the redirect with a GET.
            UIResponder.redirectResponse(303, appPage);

            result = appPage.toString();
        } else {
            UIResponder.redirectResponse(303, result);
        }

        return result;
    }

    public static String validateTarget(
            final NIDPAuthenticationService profileProvider,
            final String target)
            throws CoreException {

        String result = null;

        // An undefined target yields null without any check; a defined one is scrubbed first and
        // the scrubbed form is what gets checked and returned.
        if (StringUtil.isDefined(target)) {
            result = URLUtil.scrubURL(target);

            // A target the service does not allow is rejected with a denial outcome rather than
            // silently dropped.
            if (!profileProvider.isTargetAllowed(result)) {
                throw new CoreRequestException("Target not allowed: " + result, XdasOutcome.XDAS_OUT_DENIAL);
            }
        }

        return result;
    }

    /**
     * Gets the TARGET value from the request.
     * 
     * @return the TARGET value or null if the TARGET value is not found.
     */
    public String getTarget() {

        return Profile.getTarget(getRequest());
    }

    /**
     * Gets the TARGET value from the request or defined attribute.
     * 
     * @param request
     *            the request.
     * @return the TARGET value or null if the TARGET value is not found.
     */

    public static String getTarget(
            final HttpServletRequest request) {

        // The upper-case "TARGET" parameter wins over lower-case "target"; the lower-case one is
        // read only when the upper-case one is absent.
        String target = OSPRequestContext.getThreadLocal().getParameter("TARGET");

        if (target == null) {
            target = OSPRequestContext.getThreadLocal().getParameter("target");
        }
        // Make sure we remove quotes from targets submitted this way

        if ((target != null) && target.startsWith("\"") && target.endsWith("\"")) {
            target = target.substring(1, target.length() - 1);
        }

        // Didn't find the target as a parameter. Check if we've got it as an attribute.
        if (null == target) {
            target = (String) request.getAttribute("TARGET");

            if (target == null) {
                target = (String) request.getAttribute("target");
            }

        }

        return target;
    }

    /**
     * Gets the authentication card for this profile provider.
     * 
     * @return the authentication card.
     */
    protected AuthenticationCard getCard()
        throws CoreException {

        // The insertion-ordered set sets the lookup priority and drops duplicates, so an id that
        // turns up both as a parameter and as a path element is tried only once, at its first
        // position.
        final Collection<String> possibleCardOrContractIds = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(2));

        // Check if cardId is a string supplied param
        final String cardParamId = getRequest().getParameter("tpAuthCardId");
        if (StringUtil.isDefined(cardParamId)) {
            possibleCardOrContractIds.add(cardParamId);
        }

        // Add the contract ID from the stashed value

        final String cardOrContractId = CommonHandler.getCardOrContractId();

        if (StringUtil.isDefined(cardOrContractId)) {
            possibleCardOrContractIds.add(cardOrContractId);
        }

        // Search the alternate means of supplying cards and contract IDs
        // Start at the last encountered pathElement
        for (int pathElementIndex = OSPRequestContext.getThreadLocal().getPathElementCount() - 1; pathElementIndex >= 0; pathElementIndex--) {
            possibleCardOrContractIds.add(OSPRequestContext.getThreadLocal().getNthPathElement(pathElementIndex));
        }

        // Try to find the specified card based on names and aliases
        for (final String possibleCardOrContractId : possibleCardOrContractIds) {
            final AuthenticationCard card = getService().getAuthenticationManager().getCard(possibleCardOrContractId);

            if (null != card) {
                if (getService().getLogging().isLoggableTrace()) {
                    getService().getLogging().logTrace("Found authentication card: " + card.getLoggableName());
                }

                return card;
            }
        }

        // Reaching this point means no candidate resolved, including the case where there were no
        // candidates at all, and the request fails with a localized card error.
        final LoggableMessage logMessage = new LoggableMessage(
                "This url for this request included a card or contract identifier that was not recognized.", Level.WARNING);

        final LocalizableMessage locallizedMessage = new LocalizableMessage(getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext
                .getThreadLocal().getLocale());

        throw new CoreException(locallizedMessage, logMessage);
    }

    /**
     * Gets the session (in this case, the general NIDPSession).
     * 
     * @return the session.
     */
    public NIDPSession getSession() {

        return m_session;
    }

    /**
     * Sets the session (in this case, the general NIDPSession).
     * 
     * @param authSession
     *            the session.
     */
    protected void setSession(
            final NIDPSession authSession) {

        this.m_session = authSession;
    }

    /**
     * Gets the session data for this profile instance, or null if one does not exist.
     * 
     * @return the session data.
     */
    public NIDPSessionData getSessionData() {

        return m_sessionData;
    }

    /**
     * Sets the session data for this profile instance.
     * 
     * @param data
     *            the data.
     */
    protected void setSessionData(
            final NIDPSessionData data) {

        this.m_sessionData = data;
    }

    /**
     * Gets the principal the user has logged in with or null if not logged in.
     * 
     * @return the principal.
     */
    protected NIDPPrincipal getPrincipal() {

        return m_principal;
    }

    /**
     * Sets the principal, that the user has logged in with, for this session.
     * 
     * @param principal
     *            the principal.
     */
    protected void setPrincipal(
            final NIDPPrincipal principal) {

        m_principal = principal;
    }

    /**
     * Resolve the email to a principal.
     * 
     * @param email
     *            The email to resolve
     * @return The principal or null
     */
    protected NIDPPrincipal resolvePrincipalByEmail(
            final String email,
            final Iterable<? extends IAuthenticationSource> authSources)
        throws CoreExceptionWithOutcome {

        // For each source, try to look up the user
        for (final IAuthenticationSource authSource : authSources) {
            // Sources are tried in iteration order; the first with exactly one match decides, and
            // a source with none passes on to the next.
            final Collection<? extends NIDPPrincipal> principals = AuthSourceUtil.findPrincipalByEmail(getSession(), authSource, email);
            // An address shared by more than one principal in a single source aborts the whole
            // lookup rather than guessing.
            if (principals.size() > 1) {
                throw new CoreExceptionWithOutcome(
                        "Found multiple principals with email address", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
            }

            if (principals.size() == 1) {
                return CollectionUtil.getFirst(principals);
            }
        }
        return null;
    }

    protected NIDPPrincipal resolvePrincipalByDn(
            final String dn,
            final Iterable<? extends IAuthenticationSource> authSources)
        throws CoreExceptionWithOutcome {

        // For each source, try to look up the user
        for (final IAuthenticationSource authSource : authSources) {
            // Only LDAP sources take part in DN lookup; all other source types are skipped.
            if (authSource instanceof LDAPAuthenticationSource) {
                // find the principal by the ID of the given dn
                final NIDPPrincipal principal = authSource.getPrincipal(getSession(), authSource.getObjectIdentifier(dn));
                if (principal != null) {
                    return principal;
                }
            }
        }
        return null;
    }

    /**
     * Resolve the username to a principal.
     * 
     * @param username
     *            The username to resolve
     * @return The principal or null
     */
    protected NIDPPrincipal resolvePrincipalByUsername(
            final String username,
            final Iterable<? extends IAuthenticationSource> authSources)
        throws CoreExceptionWithOutcome {

        // For each source, try to look up the user
        for (final IAuthenticationSource authSource : authSources) {
            // Only sources that support searching are queried; the rest are skipped.
            if (authSource instanceof IAuthenticationSourceHasSearch) {
                // Find the source attributes that map to username or preferred name attributes
                final Collection<String> usernameAttrs = new LinkedHashSet<String>();
                // Preferred-name attributes go in before username attributes, and the set drops an
                // attribute that carries both classifiers.
                usernameAttrs.addAll(authSource.getSchema().getAttributes(PREFERRED_NAME_CLASSIFIER));
                usernameAttrs.addAll(authSource.getSchema().getAttributes(USERNAME_CLASSIFIER));
                // If no registered username attributes, skip source
                if (CollectionUtil.isEmpty(usernameAttrs)) {
                    // A source whose schema maps no attribute to a username is skipped instead of
                    // being searched with an empty expression.
                    continue;
                }
                // Construct search expression
                final SelectExpressionBuilder expBuilder = SelectExpressionBuilder.newMatchingInstance();
                final Map<String, Collection<String>> attributeValuesMap = new HashMap<String, Collection<String>>(CollectionUtil
                        .getHashInitialCapacity(usernameAttrs.size()));
                final String sourceBaseName = "username";
                int index = 0;
                for (final String usernameAttr : usernameAttrs) {
                    // Add 'OR' if multiple username attrs
                    if (index > 0) {
                        expBuilder.or();
                    }
                    // Each attribute gets its own numbered source name (username0, username1, ...)
                    // all bound to the same username value, so two attributes give "username0 = a
                    // OR username1 = b".
                    final String uniqueSourceName = sourceBaseName + index;
                    expBuilder.source(uniqueSourceName).equal().target(usernameAttr);
                    attributeValuesMap.put(uniqueSourceName, Collections.singleton(username));
                    index++;
                }
                final MatchingExpression searchExp;
                try {
                    searchExp = (MatchingExpression) expBuilder.toExpression();
                } catch (final ExpressionParseException e) {
                    throw new CoreExceptionWithOutcome("Unexpected error building search expression", XdasOutcome.XDAS_OUT_SERVICE_FAILURE, e);
                }
                // Perform search
                final Collection<? extends NIDPPrincipal> principals = ((IAuthenticationSourceHasSearch) authSource).searchUser(
                        getSession(),
                        searchExp,
                        new SourceAttrValuesMap(attributeValuesMap),
                        true);
                // If multiple matches, abort
                if (principals.size() > 1) {
                    // More than one match within a single source aborts with an invalid-identity
                    // outcome; matches are never combined across sources.
                    throw new CoreExceptionWithOutcome("Found multiple principals with username",
                            XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
                }
                // If match succeeds, stop searching
                if (principals.size() == 1) {
                    return CollectionUtil.getFirst(principals);
                }
            }
        }
        return null;
    }

    @Override
    public StringBuilder buildString(
            final StringBuilder buffer,
            final int level) {

        final StringBuilder result = super.buildString(buffer, level);
        StringUtil.toStringAbbreviated(result, "Session", getSession(), level + 1);
        StringUtil.toStringAbbreviated(result, "Session data", getSessionData(), level + 1);
        StringUtil.toStringAbbreviated(result, "Principal", getPrincipal(), level + 1);
        return result;
    }
}
