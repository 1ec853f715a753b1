/*
 * Implements an authentication method that sends the user to an external identity provider and
 * later accepts the assertion that comes back. The constructor checks that every referenced source
 * is an IDP source. It also builds a map from HTTP interface to IDP card, using either an explicit
 * card reference or a default card. authenticate first looks for an assertion and lets the sources
 * turn it into a principal; if there is none, it sends a request to the IDP through the card
 * chosen by getCard, or shows a page. isMethodFulfilled uses the same card choice to decide
 * whether an authentication from that provider already exists in the session.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.auth.CFGIDPAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.HasIsMethodFulfilled;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.HasSubjectSpecification;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.TransientPrincipal;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IDPAuthenticationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;

/**
 * Each instance holds read-only state built once in the constructor; per-request state lives in
 * the IDPAuthClassContext passed to each call.
 */
public class IDPAuthenticationClass extends ContractExecutableBase<CFGIDPAuthentication, IDPAuthClassContext> implements HasIsMethodFulfilled<IDPAuthClassContext>
{
    /**
     * Holds the referenced sources in reference order, which is the order authenticate tries them;
     * it is never empty after construction.
     */
    private final Collection<IDPAuthenticationSource> m_idpAuthSources;
    /**
     * Is empty when the configuration is bearer-only or the protocol descriptor is missing; in
     * that case only a parameter-supplied card can be used.
     */
    private final Map<CFGOHTTPInterface,IDPAuthenticationCard>     m_cards;


    public IDPAuthenticationClass(CFGIDPAuthentication  cfgItem, NIDPAuthenticationService service, Properties sourceParams,
            Collection<? extends AuthenticationSourceReference> authSources) throws CoreException {
        super(cfgItem, service, sourceParams, authSources);

        m_idpAuthSources = new ArrayList<>(authSources.size());
        // Fails construction on the first reference that does not resolve to an
        // IDPAuthenticationSource; the rest are never examined.
        for (AuthenticationSourceReference nextSource : authSources)
        {
            IAuthenticationSource        amSource = nextSource.getAuthenticationSource();
            if (!(amSource instanceof IDPAuthenticationSource))
            {
                throw new CoreException(new LoggableMessage("Referenced authentication source '" + amSource.getLoggableName() + "' is not an IDPAuthenticationSource implementation.", Level.SEVERE));
            }
            m_idpAuthSources.add((IDPAuthenticationSource)amSource);
        }

        // An empty reference list gets past the loop, so it must be rejected here.
        if (m_idpAuthSources.isEmpty())
        {
            throw new CoreException(new LoggableMessage("At least one IDPAuthenticationSource implementation must be specified.", Level.SEVERE));
        }

        // Stays as this empty map unless cards are resolved below.
        Map<CFGOHTTPInterface,IDPAuthenticationCard>     cards = Collections.emptyMap();
        if (!getConfig().isBearerOnly())
        {
            AuthenticationManager                        authManager = service.getAuthenticationManager();
            String                       authCardRefId = getConfig().getAuthCardRefId();

            // The descriptor comes from the first source's protocol id alone, so its HTTP
            // interfaces decide which interfaces get cards.
            ProtocolDescriptor<?> protocolDescriptor = service.getDescriptor(CollectionUtil.getFirst(m_idpAuthSources).getProtocolId());
            if (protocolDescriptor != null)
            {
                cards = new HashMap<>(CollectionUtil.getHashInitialCapacity(protocolDescriptor.getHTTPInterfaces().size()));
                    // Without an explicit card reference, each interface gets a default card
                    // derived from its local provider.
                    if (!StringUtil.isDefined(authCardRefId))
                {
                    for (CFGOHTTPInterface nextInterface : protocolDescriptor.getHTTPInterfaces())
                    {
                        MeProvider                       sp = protocolDescriptor.getMeSP(nextInterface);
                        Collection<? extends TrustedProvider>      tps;
                        // A default exists only when the local provider trusts exactly one
                        // provider; an interface whose provider trusts zero or two providers gets
                        // no entry.
                        if ((sp != null) && ((tps = sp.getTrustedProviders()).size() == 1))
                        {
                            cards.put(nextInterface, (IDPAuthenticationCard)authManager.getCard(authManager.getDefaultIdpCardId(protocolDescriptor, CollectionUtil.getFirst(tps)), sp.getProviderInterface()));
                        }
                    }

                    // An empty default map is accepted only if a card id may arrive as a request
                    // parameter, because getCard would otherwise always return null.
                    if (CollectionUtil.isEmpty(cards) && !getConfig().isAuthCardIdFromParameter())
                    {
                        throw new CoreException(new LoggableMessage("No reference to IDP authentication card and no default card is available.", Level.SEVERE));
                    }
                }
                else
                {
                    // An explicit reference must resolve to an IDP card on every interface of the
                    // descriptor, or construction fails.
                    for (CFGOHTTPInterface nextInterface : protocolDescriptor.getHTTPInterfaces())
                    {
                        AuthenticationCard           authCard = authManager.getCard(authCardRefId, nextInterface);
                        if (authCard == null)
                        {
                            throw new IllegalArgumentException("Auth card reference '" +
                                    authCardRefId + "' cannot be resolved.");
                        }
                        if (!(authCard instanceof IDPAuthenticationCard))
                        {
                            throw new CoreException(new LoggableMessage("Authentication card " + authCard.getLoggableName() + " is not an IDP authentication card.", Level.SEVERE));
                        }
                        else
                        {
                            cards.put(nextInterface, (IDPAuthenticationCard)authCard);
                        }
                    }
                }
            }
        }

        m_cards = cards;
    }


    /**
     * A parameter-supplied card takes precedence when configured; otherwise, or when that id does
     * not name an IDP card, the map entry for the current request interface is used. The result
     * may be null.
     */
    protected IDPAuthenticationCard getCard(IDPAuthClassContext context) throws CoreExceptionWithOutcome
    {
        OSPRequestContext            requestContext = OSPRequestContext.getThreadLocal();
        IDPAuthenticationCard        authCard = null;
               
        if (getConfig().isAuthCardIdFromParameter())
        {
            String                       authCardId = context.getSessionData().getContractParameter("internal.osp.oidp.idp.auth-card-id");
            if (StringUtil.isDefined(authCardId))
            {
                // A card id that the client supplied is refused with a denial outcome unless the
                // configuration allows client card selection; an id set by the server is always
                // accepted.
                if (context.getSessionData().isClientSuppliedData("internal.osp.oidp.idp.auth-card-id") && !getConfig().isAllowClientCardSelection())
                {
                    throw new CoreExceptionWithOutcome("Specification of IDP authentication card identifier by client is disallowed by configuration.", XdasOutcome.XDAS_OUT_DENIAL);
                }

                AuthenticationCard        currAuthCard = context.getService().getAuthenticationManager().getCard(authCardId, requestContext.getRequestInterface());
                if (currAuthCard instanceof IDPAuthenticationCard)
                {
                    authCard = (IDPAuthenticationCard)currAuthCard;
                }
                else
                {
                    // A wrong card type is only logged, so the code falls back to the configured
                    // card instead of failing.
                    context.getService().getLogging().logWarning("Authentication card with parameter-supplied identifier '" + authCardId + "' is not an IDP authentication card.");
                }
            }
        }

        if (authCard == null)
        {
            authCard = m_cards.get(requestContext.getRequestInterface());
        }

        return authCard;
    }


    /**
     * Returns the field itself rather than a copy.
     */
    protected Collection<? extends IDPAuthenticationSource> getIDPAuthSources()
    {
        return m_idpAuthSources;
    }


    @Override
    protected IDPAuthClassContext createClassContext(AuthClassContext authClassContext)
    {
        return new IDPAuthClassContext(authClassContext);
    }


    /**
     * Returns AUTHENTICATED when a source accepts an assertion. Returns CONTRACT_CONTINUE when a
     * request was sent to the IDP. Returns SHOW_PAGE_TERMINATE with an error page on failure.
     * Returns NOT_AUTHENTICATED or SHOW_PAGE otherwise.
     */
    @Override
    public AuthState authenticate(IDPAuthClassContext authClassContext)
    {
        try
        {
            // A cancel or any execution after the first turns retry off, so no new request is sent
            // to the IDP and the method ends on SHOW_PAGE.
            if ( (authClassContext.getRequest().getParameter("Cancel.ux") != null) || !authClassContext.isFirstExecution())
            {
                authClassContext.setRetry(false);
            }

            String                       assertion = null;
            // The Authorization header is checked first; the form field of the same name is used
            // only when the header carries no credentials.
            HttpUtil.HttpAuthorization   authentication = ServletHttpUtil.getAuthorization(authClassContext.getRequest());
            if (!authentication.hasCredentials())    // the assertion consumer's authforward page posts it as a form field
            {
                authentication = HttpUtil.newAuthorization(authClassContext.getRequest().getParameter("Authorization"));
            }
            if (authentication.hasCredentials())
            {
                assertion = authentication.parseCredentials().getValue();
            }

            if (StringUtil.isDefined(assertion))
            {
                // Drops any earlier "assertion" entry from session data before the new assertion
                // is processed.
                authClassContext.getSessionData().removeGeneralData("assertion");

                String                          idpId = authClassContext.getRequest().getParameter("idpid");
                IdpPrincipal                    userPrincipal = null;

                Throwable                       lastError = null;
                try
                {
                    // Sources are tried in order, and the first one that returns ends the loop
                    // even if its result is null. A CoreException records the error and moves on
                    // to the next source. lastError is reset each round, so after the loop it
                    // holds the last source's failure or null.
                    for (IDPAuthenticationSource nextSource : getIDPAuthSources())
                    {
                        lastError = null;
                        try
                        {
                            userPrincipal = nextSource.getPrincipalFromAssertion(authClassContext.getSession(), assertion, idpId);
                            break;
                        }
                        catch (CoreException e)
                        {
                            lastError = e;
                        }
                    }
                }
                catch (Throwable e)
                {
                    lastError = e;
                }
                if (userPrincipal != null)
                {
                    // Must run before the tracking id step, which reads the provider id from the
                    // attached IDP authentication; a parse failure here lands in the outer catch
                    // and shows the generic error page.
                    attachIdpAuth(authClassContext, userPrincipal);
                    authClassContext.setPrincipal(userPrincipal);

                    // The tracking id is adopted only if it is single-valued, not empty and at
                    // most 1024 characters long; otherwise the current id is kept and no audit is
                    // written. For example, a 2000-character value is ignored.
                    if (StringUtil.isDefined(getConfig().getAuthTrackingIdAttrName()))
                    {
                        AttributeSourceValue     atvTrackingId = authClassContext.getService().getAttributeManager().getAttribute(authClassContext.getSession(), userPrincipal, getConfig().getAuthTrackingIdAttrName());
                        if ( (atvTrackingId != null) && !atvTrackingId.isMultiValued() && !atvTrackingId.isValueEmpty() && StringUtil.isDefined(atvTrackingId.getDataItemValue()) && (atvTrackingId.getDataItemValue().length() <= 1024))
                        {
                            String                       oldAuthTrackingId = authClassContext.getAuthTrackingId();
                            authClassContext.setAuthTrackingId(atvTrackingId.getDataItemValue());

                            // Audits both the new and the previous tracking id.
                            NIDPSession.auditAuthTrackingIdChange(authClassContext.getService(), atvTrackingId.getDataItemValue(), oldAuthTrackingId, userPrincipal.getIdpAuthentication().getProviderID(), userPrincipal);
                        }
                    }

                    return AuthState.AUTHENTICATED;
                }

                // An error page is rendered only when an idpauth parameter came with the request;
                // without it the method returns NOT_AUTHENTICATED and the contract can go on.
                if (StringUtil.isDefined(OSPRequestContext.getThreadLocal().getParameter("idpauth")))    // IDP authentication blob suggests active response ...  if error occurred, need to render error page ...
                {
                    LocalizableMessage           uxErrorMessage = null;
                    Collection<LoggableMessage>  logErrorMessages = null;
                    if (lastError != null)
                    {
                        // A CoreException supplies its first localizable message for the user and
                        // all of its loggable messages for the log.
                        if (lastError instanceof CoreException)
                        {
                            if (((CoreException)lastError).localizableMessageExists())
                            {
                                uxErrorMessage = CollectionUtil.getFirst(((CoreException)lastError).getLocalizableMessages(null));
                            }
                            if (((CoreException)lastError).loggingMessageExists())
                            {
                                logErrorMessages = ((CoreException)lastError).getLoggableMessages(null);
                            }
                        }
                        else
                        {
                            // Other throwables get a generic invalid-token message, and their
                            // stack trace is logged.
                            uxErrorMessage = new LocalizableMessage(authClassContext.getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
                            logErrorMessages = Collections.singleton((new LoggableMessageBuilder("Unexpected error processing assertion: " + lastError.toString())).build());
                            StackUtil.logThrowable("Unexpected error processing assertion.", lastError, authClassContext.getService().getLogging());
                        }
                    }

                    // Defaults cover the case where no error was recorded or the exception carried
                    // no messages.
                    if (logErrorMessages == null)
                    {
                        logErrorMessages = Collections.singleton(new LoggableMessage("Error processing IDP authentication", Level.WARNING));
                    }
                    if (uxErrorMessage == null)
                    {
                        uxErrorMessage = new LocalizableMessage(authClassContext.getService(), OIDPEndUserResDesc.SEND_SSO_FAILURE, OSPRequestContext.getThreadLocal().getLocale());
                    }

                    // Each message is written as an authentication log entry before the page is
                    // built.
                    for (LoggableMessage nextMessage : logErrorMessages)
                    {
                        authClassContext.getService().getLogging().log(authClassContext.getService().getLogging().buildAuthenticationLog(nextMessage));
                    }

                    PageToShow                   errPage = new PageToShow("err");
                    errPage.addAttribute("usermessage", uxErrorMessage.getMessage(authClassContext.getService(), OSPRequestContext.getThreadLocal().getLocale()));
                    authClassContext.setPageToShow(errPage);

                    return AuthState.SHOW_PAGE_TERMINATE;
                }

                return AuthState.NOT_AUTHENTICATED;
            }
            else
            {
                // Bearer-only configurations never send the user to an IDP, so a request without
                // an assertion simply fails this method.
                if (getConfig().isBearerOnly())
                {
                    return AuthState.NOT_AUTHENTICATED;
                }

                if (authClassContext.isRetry())
                {
                    NIDPSessionData              sessionData = authClassContext.getSessionData();
                    if ((null != sessionData) && (null != sessionData.peekTarget()))
                    {
                        // Exposes the pending target to the page or card through a request
                        // attribute; peekTarget is called twice and its value is not consumed.
                        authClassContext.getRequest().setAttribute("TARGET", sessionData.peekTarget());
                    }

                    IDPAuthenticationCard        authCard = getCard(authClassContext);
                    // Forced authentication works on a copy, so the card held in m_cards and
                    // shared across requests keeps its own force setting.
                    if (authClassContext.isForceAuth() && (authCard != null) && !authCard.getForceAuthn())
                    {
                        authCard = authCard.copy();
                        authCard.setForceAuthn(true);
                    }

                    // This check comes after the force step, which already guards against null;
                    // the exception thrown here is handled by the outer catch.
                    if (authCard == null)
                    {
                        throw new CoreException("No IDP authentication card available.");
                    }

                    try
                    {
                        boolean                      delegateIssued = false;
                        NIDPPrincipal                principal = null;
                        // A subject is passed only to cards that implement
                        // HasSubjectSpecification. The current principal is preferred, then the
                        // principal from a previous method, then a login hint if configured.
                        if (authCard instanceof HasSubjectSpecification)
                        {
                            if (getConfig().isRequestSubject())
                            {
                                principal = authClassContext.getPrincipal();
                                if (principal == null)
                                {
                                    principal = authClassContext.getPrincipalFromPreviousMethod();
                                }
                            }

                            if ((principal == null) && getConfig().isPassThroughLoginHint())
                            {
                                String                       loginHint = OSPRequestContext.getThreadLocal().getParameter("Ecom_User_ID");
                                if (StringUtil.isDefined(loginHint))
                                {
                                    // Wraps the login hint in a transient principal only so that
                                    // the card can carry the user name to the IDP.
                                    principal = new TransientPrincipal(authClassContext.getService(), "dummy", loginHint);
                                    principal.setUserName(loginHint);
                                }
                            }
                        }

                        if (principal != null)
                        {
                            delegateIssued = ((HasSubjectSpecification)authCard).sendRequestToIDP(authClassContext.getSession(), authClassContext.getSessionData(), principal, authClassContext.getContract());
                        }
                        else
                        {
                            delegateIssued = authCard.sendRequestToIDP(authClassContext.getSession(), authClassContext.getSessionData(), authClassContext.getContract());
                        }
                        // When the card reports that nothing was sent, retry stays on and the
                        // method falls through to SHOW_PAGE.
                        if (delegateIssued)
                        {
                            authClassContext.setRetry(false);
                            return AuthState.CONTRACT_CONTINUE;    // Authentication continues "at the external IDP"
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any failure while sending, including a card cast or network error,
                        // becomes an error page with the card-failure message.
                        StackUtil.logThrowable("Error sending authentication to IDP", e, authClassContext.getService().getLogging());

                        authClassContext.addMessage(new LocalizableMessage(authClassContext.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext.getThreadLocal().getLocale()));

                        PageToShow               errorPage = new PageToShow("err");
                        errorPage.addAttribute("usermessage", authClassContext.getUserMessage(OSPRequestContext.getThreadLocal().getLocale(), "<br>"));
                        authClassContext.setPageToShow(errorPage);

                        return AuthState.SHOW_PAGE_TERMINATE;
                    }
                }
            }

            // Reached when retry is off, or when the card did not issue a request.
            return AuthState.SHOW_PAGE;    // Trigger presentation of the HTML form
        }
        catch (Throwable e)
        {
            // Any failure outside the inner handlers, including a null card, produces a generic
            // end-user error page rather than propagating.
            StackUtil.logThrowable("Error processing authentication to IDP", e, authClassContext.getService().getLogging());

            authClassContext.addMessage(new LocalizableMessage(authClassContext.getService(), "OSPENDUSER.115", OSPRequestContext.getThreadLocal().getLocale()));

            PageToShow               errorPage = new PageToShow("err");
            errorPage.addAttribute("usermessage", authClassContext.getUserMessage(OSPRequestContext.getThreadLocal().getLocale(), "<br>"));
            authClassContext.setPageToShow(errorPage);

            return AuthState.SHOW_PAGE_TERMINATE;
        }
    }


    /**
     * Attaches the IDP authentication, which arrives Base64-encoded in the "idpauth" parameter or
     * request attribute, to the principal as XML. The parameter wins over the attribute. If
     * neither is present, the principal is left unchanged.
     */
    private void attachIdpAuth(IDPAuthClassContext authClassContext, IdpPrincipal userPrincipal) throws CoreException
    {
        String                       idpAuthBase64 = authClassContext.getRequest().getParameter("idpauth");
        if (!StringUtil.isDefined(idpAuthBase64))
        {
            Object                       idpAuth = authClassContext.getRequest().getAttribute("idpauth");
            if (idpAuth != null)
            {
                idpAuthBase64 = idpAuth.toString();
            }
        }

        if (!StringUtil.isDefined(idpAuthBase64))
        {
            return;
        }

        byte[]                           idpAuthBlob = Base64Util.decode(idpAuthBase64);
        Document                         idpAuthXml;
        try
        {
            // A Base64 decoding error is not caught here, but an XML parse error is wrapped in a
            // CoreException.
            idpAuthXml = XMLUtil.documentFromInputStream(new MemoryInputStream(idpAuthBlob));
        }
        catch (Exception e)
        {
            throw new CoreException(new LoggableMessage("Error parsing assertion XML.", Level.SEVERE), e);
        }

        TrustedProviderAuthentication    idpAuth;
        // The configuration manager's legacy-cookie setting chooses the full XML reader over the
        // concise one; a null result leaves the principal without an IDP authentication.
        if (getService().getConfigurationManager().isUseLegacyCookie())
        {
            idpAuth = TrustedProviderAuthentication.fromXml(authClassContext.getService(), idpAuthXml);
        }
        else
        {
            idpAuth = TrustedProviderAuthentication.fromXmlConcise(authClassContext.getService(), idpAuthXml);
        }
        if (idpAuth != null)
        {
            userPrincipal.setIdpAuthentication(idpAuth);
        }
    }


    /**
     * Returns true when the chosen card's provider already appears in the session's consumed
     * authentications, or when the session data holds an authenticated response from that same
     * provider. For example, a card for provider "a" and a stored response from provider "b" give
     * false.
     */
    @Override
    public boolean isMethodFulfilled(IDPAuthClassContext authClassContext)
    {
        try
        {
            IDPAuthenticationCard        authCard = getCard(authClassContext);
            if (authCard == null)
            {
                return false;
            }

            String                       sourceIdpId = authCard.getProviderID();
            if (!StringUtil.isDefined(sourceIdpId))
            {
                return false;
            }

            // We will use an IDP authentication if:
            // (1) It is already marked as consumed, or
            // (2) It is attached to the current session data,
            NIDPConsumedAuthentications  consumedAuthentications = authClassContext.getSession().getConsumedAuthentications();
            if ( (consumedAuthentications != null) && (consumedAuthentications.get(sourceIdpId) != null) )
            {
                return true;
            }

            AuthnResponse                idpResponse = authClassContext.getSessionData().getAuthnResponse();
            // Each null check comes before the value is dereferenced; any missing piece counts as
            // not fulfilled.
            if ( (idpResponse == null) || !idpResponse.isAuthenticated() || (idpResponse.getTrustedProvider() == null) || !sourceIdpId.equals(idpResponse.getTrustedProvider().getProviderID()) )
            {
                return false;
            }

            return true;
        }
        catch (CoreExceptionWithOutcome e)
        {
            // A refusal from getCard, such as a disallowed client card id, is logged and treated
            // as not fulfilled.
            StackUtil.logThrowable("Error attempting to determine if IDP authentication is already fulfilled", e, authClassContext.getService().getLogging());
        }

        return false;
    }
}
