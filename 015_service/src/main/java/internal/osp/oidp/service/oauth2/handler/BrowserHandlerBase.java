package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.collections.ElementFilter;
import internal.atlaslite.jcce.collections.FilteredIterable;
import internal.atlaslite.jcce.collections.JsonStringMap;
import internal.atlaslite.jcce.collections.SensitiveValuesMap;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.security.HasLogString;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.uri.FormFragment;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.urn.GenericURN;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.logging.HasUriLogString;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.logging.SensitiveUriLogger;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasClientDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLink;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.oauth2.OAuth2GrantUI;
import internal.osp.oidp.service.oauth2.OAuth2Interaction;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.Prompt;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.security.x509.X509Util;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswer;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswers;
import internal.osp.oidp.service.ui.DisplayLink;
import internal.osp.oidp.service.ui.DisplayLinkAttrHandler;

import java.io.StringReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Behavior common to the browser-based OAuth2 authorization handlers.
 *
 */
abstract class BrowserHandlerBase extends TokenRequestHandlerBase
{

    /**
     * OOB (out-of-band) redirect URI.
     */
    protected static final String OOB_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Sub-errors in this set mean the client or its redirect URI could not be established, so
     * handleError shows an error page instead of redirecting to a URI that cannot be relied on.
     */
    private static final Collection<? extends String> RESPOND_WITH_PAGE_ERRORS = CollectionUtil.finalHashSet("noclient", "invclient", "invrediruri", "norediruriconfig", "norediruri");

    /**
     * Indicates whether the response is to be a fragment or query.
     *
     * @param context Context of the request.
     * @return <b>true</b> if response is fragment or <b>false</b> if it is a query-string
     */
    protected abstract boolean isResponseFragment(OAuth2RequestContext context);

    /**
     * Obtains the list of valid response types for this transaction.
     *
     * @param context Request context
     * @return collection of response types.
     */
    protected abstract Collection<? extends String> getValidResponseTypes(OAuth2HandlerContext context);

    /**
     * Generate the security materials necessary for the response type.
     *
     * @param context   Context of the request
     * @param grantedIDs List of scope entries that have been authorized by the user.
     * @return materials
     * @throws Exception when materials generation fails.
     */
    protected abstract TokenMaterials issueAuthMaterials(OAuth2HandlerContext context, byte[] grantedIDs) throws Exception;


    /**
     * Every browser authorization flow needs a signed-in user before any grant can be issued, so
     * this always returns true.
     */
    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
    {
        return true;
    }


    /**
     * Indicates whether this request was initiated by a user agent.
     *
     * @param context ServiceContext for this request
     * @return {@code true} if the request was initiated by a user agent
     */
    @Override
    public boolean isUserRequest(OAuth2RequestContext context)
    {
        return true;
    }

    /**
     * Browser requests carry no client credentials, so client authorization is never required
     * here.
     */
    @Override
    protected boolean requiresClientAuthorization(OAuth2RequestContext context)
    {
        return false;
    }

    /**
     * These endpoints are reached by top-level browser navigation, so cross-origin requests are
     * refused.
     */
    @Override
    protected EndpointData.CorsHandling getCorsHandling()
    {
        return EndpointData.CorsHandling.NOT_ALLOWED;
    }

    /**
     * Resolves the client from the client_id request parameter. Both failure sub-errors
     * ("noclient", "invclient") are in RESPOND_WITH_PAGE_ERRORS, so the error is shown on a page
     * and never redirected.
     */
    @Override
    CFGOAuth2Application getApplication(OAuth2RequestContext context) throws HandlerException
    {
        // A client_id (required).
        String client_id = OSPRequestContext.getThreadLocal().getParameter("client_id");

        if (!StringUtil.isDefined(client_id))
            throw new HandlerException(context, "Missing required client identifier.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_UNSPECIFIED_APPLICATION), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "noclient");

        // The client_id must be recognized by this tenant. It must appear in the tenant configuration.
        CFGOAuth2Application application = context.getProtocol().getApplication(client_id);

        if (null == application)
            throw new HandlerException(context, "Supplied client identifier is invalid.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_UNRECOGNIZED_APPLICATION), XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT, "invalid_client", "invclient");

        return application;    // RETURN
    }

    /**
     * Common initial processing. It will look to see if the user has already authenticated and gathered the required authorization grants (which are, by default, none).
     * If either condition is not satisfied, transient requests to complete those conditions will be initiated as forwards and control passed to the target servlets.
     * These transient requests are each completed, and processing resumes, with a call to {@link #handleContinue(OAuth2HandlerContext, String)}.
     *
     * @param context    Context of the request
     * @param continuePath Final destination after authentication UI is done.
     */
    protected void handleInitial(OAuth2HandlerContext context, final String continuePath)
    {
        try
        {
            // Validation runs first, so a bad profile or response type fails before any session or
            // login state is touched.
            validateProfile(context);
            validateResponseType(context);
            OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();

            boolean performLogin = true;
            boolean authenticated = context.getSession().isAuthenticated();

            // Becomes true when the card or contract came from acr_values or from the request
            // itself. The card is then used even if the user is already signed in with other
            // authorized contracts.
            boolean authenticationCardReferenceIdSpecified = false;
            String cardId = getContractIdFromAcrValues(context);

            // An acr_values match takes precedence over a card or contract id named in the
            // request.
            if (cardId == null)
            {
                cardId = CommonHandler.getCardOrContractId();
            }

            if (cardId != null)
            {
                authenticationCardReferenceIdSpecified = true;
            }
            if (!authenticationCardReferenceIdSpecified)
            {
                // The user did not specify an authentication card reference.
                // Use the default authentication.
                CFGOAuth2Application application = context.getApplication();
                // When no card was named, an already authenticated user can reuse a contract that
                // is both authorized for this client and already satisfied in the session.
                if (authenticated)
                {
                    Collection<String> authorizedReferenceIds = application.getAuthorizedContractRefIds();
                    // An empty authorized-contract list means any authentication is acceptable, so
                    // login is skipped (see the else branch).
                    if (!authorizedReferenceIds.isEmpty())
                    {
                        Collection<? extends String> authorizedAndAuthenticatedReferenceIds = context.getSession().getAuthenticated(authorizedReferenceIds);
                        if (!authorizedAndAuthenticatedReferenceIds.isEmpty())
                        {
                            // The authentication card reference id selected by the user is set to one
                            // the user is already authenticated to AND is authorized to use
                            String authenticationContractGuid = authorizedAndAuthenticatedReferenceIds.iterator().next();
                            AuthenticationContract authenticationContract = context.getService().getConfigurationManager().getAuthenticationContract(authenticationContractGuid);
                            if (null != authenticationContract)
                            {
                                AuthenticationCard card = authenticationContract.getCard();
                                if (null != card)
                                {
                                    cardId = card.getId();
                                    context.getService().getLogging().logTrace(
                                            "Set authentication card id [" + cardId +
                                                    "] to an authenticated AND authorized contract. No authentication will be necessary.");
                                }
                            }
                        }

                        // Login is skipped only when the session already satisfies the authorized
                        // contracts. Choosing a card above does not skip it by itself.
                        if (context.getSession().isAuthenticated(authorizedReferenceIds))
                            performLogin = false;
                    }
                    else
                    {
                        // No requirement to authenticate because no authorized contract is required.
                        performLogin = false;
                    }
                }

                // This still runs for authenticated users when no authorized-and-authenticated
                // contract yielded a card.
                if (null == cardId)
                    cardId = getDefaultContractId(context);
            }

            // If the user is already logged in but still needs to authenticate with this card,
            // force a step-up when the card's contract allows it.
            LoginProfile.ForceAuth forceAuth = LoginProfile.getForceAuth();
            AuthenticationCard authenticationCard = context.getService().getAuthenticationManager().getCard(cardId);

            // A cardId that does not resolve to a local card, including a null id, is cleared.
            // LoginProfile then receives null.
            if (!(authenticationCard instanceof LocalAuthenticationCard))
            {
                cardId = null;
            }
            else if (performLogin && authenticated)
            {
                // The user named a card they are already signed in with, so no login is needed.
                if (authenticationCardReferenceIdSpecified && context.getSession().isAuthenticated(java.util.Collections.singleton(cardId)))
                {
                    performLogin = false;
                }
                else
                {
                    AuthenticationContract authenticationContract = ((LocalAuthenticationCard)authenticationCard).getContract();
                    // The user is signed in but not with this card's contract. Step-up is used
                    // only when the contract allows it; otherwise forceAuth stays at its profile
                    // default.
                    if (authenticationContract.isAllowStepUp())
                        forceAuth = LoginProfile.ForceAuth.STEP_UP;
                }
            }

            // The login or interaction UI returns to <base>/<protocolID>/<continuePath>.
            // forwardToInteract builds the same path.
            UriConstructor uri = threadLocal.getRequestInterfaceBaseUrl(1595);
            uri.appendPathComponent(context.getProtocol().getProtocolID()).appendPathComponent(continuePath);

            // Update the context's forwarding target before login or interaction is performed.
            context.forward(uri);

            //represents session authentication pre oidc
            boolean alreadyAuthenticated = !performLogin;
            if (context.isOpenIdConnect())
            {
                // Check if we must force re-auth
                if (context.getOpenIdConnectData().getPrompt().contains(Prompt.LOGIN))
                {
                    performLogin = true;
                    forceAuth = LoginProfile.ForceAuth.ALL;

                }
                // max_age=0 means any earlier authentication is too old, so it is handled the same
                // as prompt=login.
                if (context.getOpenIdConnectData().getMaxAge() == 0)
                {
                    performLogin = true;
                    forceAuth = LoginProfile.ForceAuth.ALL;
                }

                //  Check if current authentication meets max age requirements and force re-auth if it does not
                if ((forceAuth == LoginProfile.ForceAuth.NO) && (alreadyAuthenticated) && (context.getOpenIdConnectData().getMaxAge() != -1) && context.getService().isAfter(context.getSession().getAuthenticatedTime() + context.getOpenIdConnectData().getMaxAge()))
                    forceAuth = LoginProfile.ForceAuth.ALL;

                // If we are trying to do authentication then check inter-tenant to determine if we need to force re-auth
                if ((forceAuth == LoginProfile.ForceAuth.NO) && (!alreadyAuthenticated) && (context.getOpenIdConnectData().getMaxAge() != -1) && !context.getSession().getInterTenantPrincipals().isEmpty())
                {
                    for (Iterator<? extends InterTenantPrincipal> iterator = context.getSession().getInterTenantPrincipals().iterator(); (forceAuth == LoginProfile.ForceAuth.NO) && iterator.hasNext(); )
                    {
                        long otherAuthTime = iterator.next().getOtherTenantAuthTime();
                        if (context.getService().isAfter(otherAuthTime + context.getOpenIdConnectData().getMaxAge()))
                            forceAuth = LoginProfile.ForceAuth.LOCAL;
                    }
                }
                // A valid id_token_hint supplies the user id, and login_hint is then ignored.
                if (!handleIdTokenHint(context))
                {
                    handleLoginHint(context);
                }
            }

            // Note the protocol and client of this authentication in the session data
            context.getSessionData().setAuthEntityId(context.getService(), context.getProtocol().getId(), context.getApplication().getClientId());


            // This branch is taken only when no login is needed and nothing forced
            // re-authentication. The user goes straight to the continue URI with a 303.
            if (!performLogin && (forceAuth == LoginProfile.ForceAuth.NO))
            {
                // No login required.
                UIResponder.redirectResponse(303, uri);
            }
            else
            {
                if (context.isOpenIdConnect())
                {
                    // Check if we can't prompt and finish with nointer
                    if (context.getOpenIdConnectData().getPrompt().contains(Prompt.NONE))
                    {
                        throw new HandlerException(context, "User is not authenticated.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED), XdasOutcome.XDAS_OUT_DENIAL, "login_required", "nointer");
                    }
                }
                // Add the client's login parameters
                addLoginParameters(context);

                // Manage the parameters.
                handleSignedParameters(context);

                // Verify the ACR values parameters and save accordingly in the session
                handleAcrParameters(context);

                // Put the client certificate data into the context.
                addClientSSLCertificateData(context);
                LoginProfile loginProfile = new LoginProfile(context.getService(), context.getSession(), cardId);
                // A login was required but nothing set a force mode, so local authentication is
                // forced. Otherwise the existing session could satisfy the login without
                // prompting.
                if (performLogin && forceAuth == LoginProfile.ForceAuth.NO)
                    forceAuth = LoginProfile.ForceAuth.LOCAL;

                loginProfile.login(uri.toString(), forceAuth, true);
            }
        }
        catch (HandlerException hex)
        {
            // HandlerExceptions carry their own OAuth error codes. Any other Throwable is logged
            // with its stack and wrapped as a generic error.
            handleError(context, hex);
        }
        catch (Throwable t)
        {
            StackUtil.logThrowable("Unexpected error handling OAuth 2.0 request.", t, context.getService().getLogging());
            handleError(context, new HandlerException(context, t));
        }
    }

    /**
     * Add parameters to the session.
     *
     * @param context         Context of the request.
     * @param nidpSessionData The session's NID Profile data
     */
    @Override
    protected void addLoginParameters(OAuth2HandlerContext context, NIDPSessionData nidpSessionData)
    {
        super.addLoginParameters(context, nidpSessionData);
        // Client branding and legal links are added only when the client configured user-info
        // data. Every value is looked up in the request locale.
        if (!context.getApplication().getClientUserInfo().isEmpty())
        {
            // Use the user's locale.
            Locale requestLocale = OSPRequestContext.getThreadLocal().getLocale();
            // Do client name
            if (context.getApplication().isDisplayClientName())
            {
                String clientName = context.getApplication().getClientUserInfo().getClientName(requestLocale);
                if (StringUtil.isDefined(clientName))
                {
                    nidpSessionData.putContractParameter("uib.lpn", clientName);
                }
            }
            // Do logo URI
            if (context.getApplication().getDisplayClientLogo() != HasClientDefinition.DisplayClientLogo.FALSE)
            {
                String clientLogo = context.getApplication().getClientUserInfo().getLogoUri(requestLocale);
                if (StringUtil.isDefined(clientLogo))
                {
                    // Config is to always show or config is to show if the origin is allowed.
                    if (context.getApplication().getDisplayClientLogo() == HasClientDefinition.DisplayClientLogo.TRUE || context.getService().isOriginAllowed(new Origin(clientLogo)))
                    {
                        nidpSessionData.putContractParameter("uib.lpi", clientLogo);
                    }
                }
            }
            // Do legal links
            // Do privacy URI
            if (context.getApplication().getDisplayClientLinks() != HasClientDefinition.DisplayClientLinks.FALSE)
            {
                Collection<DisplayLink> links = null;
                String url = context.getApplication().getClientUserInfo().getPolicyUri(requestLocale);
                if (StringUtil.isDefined(url))
                {
                    // Config is to always show or config is to show if the origin is allowed.
                    if (context.getApplication().getDisplayClientLinks() == HasClientDefinition.DisplayClientLinks.TRUE || context.getService().isOriginAllowed(new Origin(url)))
                    {
                        links = new ArrayList<>();
                        CFGDisplayLink link = new CFGDisplayLink(url, CFGDisplayLinkBase.LinkTarget.BLANK, OIDPEndUserResDesc.APP_POLICY);
                        link.setTitleResourceId(OIDPEndUserResDesc.APP_POLICY);
                        links.add(new DisplayLink(link, new Properties()));
                    }
                }
                // Do TOS
                url = context.getApplication().getClientUserInfo().getTosUri(requestLocale);
                if (StringUtil.isDefined(url))
                {
                    // Config is to always show or config is to show if the origin is allowed.
                    if (context.getApplication().getDisplayClientLinks() == HasClientDefinition.DisplayClientLinks.TRUE || context.getService().isOriginAllowed(new Origin(url)))
                    {
                        if (links == null)
                            links = new ArrayList<>();
                        CFGDisplayLink link = new CFGDisplayLink(url, CFGDisplayLinkBase.LinkTarget.BLANK, OIDPEndUserResDesc.APP_TERMS_OF_SERVICE);
                        link.setTitleResourceId(OIDPEndUserResDesc.APP_TERMS_OF_SERVICE);
                        links.add(new DisplayLink(link, new Properties()));
                    }
                }
                // Save it to the page context for injection into the page.
                if (links != null)
                {
                    context.getRequest().setAttribute("pdlinks", links);
                    OSPRequestContext.getThreadLocal().getUIResponder().registerPageAttrHandler("pdlinks", DisplayLinkAttrHandler.INSTANCE);
                }
            }
        }
    }
    /**
     * Check for the presence of a provided ACR value. An important caveat is that only present ACR contracts will be considered for use.
     *
     * @param context Context of the request.
     * @return The matched contract ID or returns null.
     * @throws HandlerException thrown if essential is true but the acr cannot be processed.
     */
    protected String getContractIdFromAcrValues(OAuth2HandlerContext context) throws HandlerException
    {
        // Only OIDC requests with a non-empty acr_values list are considered; otherwise the caller
        // falls back to other card sources.
        if (context.isOpenIdConnect() && context.getOpenIdConnectData().getAcrValues() != null && !CollectionUtil.isEmpty(context.getOpenIdConnectData().getAcrValues().getValues()))
        {
            // We are handling OIDC and the request does have acr values
            boolean acrSupported = false;
            boolean contractParamSupported = false;
            for (String acr : context.getOpenIdConnectData().getAcrValues().getValues())
            {
                // This URN prefix carries inline contract parameters rather than naming a
                // contract. It is applied later by handleAcrParameters.
                if (acr.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79"))
                {
                    // We have a contract parameter urn
                    contractParamSupported = true;
                }
                else
                {
                    // Handle as a possible acr and override the end user auth contract
                    AuthenticationContract authenticationContract = context.getService().getAuthenticationManager().getContractByURI(acr);
                    // URIs that match no configured contract are skipped silently.
                    if (authenticationContract != null)
                    {
                        acrSupported = true;
                        // Do a check for authorized contract list
                        // Get the contract list
                        Collection<String> authorizedContracts = context.getApplication().getAuthorizedContractRefIds();
                        // An empty authorized list allows every contract. Otherwise a contract
                        // this client may not use is skipped, and later acr values are still
                        // tried.
                        if (!CollectionUtil.isEmpty(authorizedContracts))
                        {
                            // Check if the current contract is in the list
                            if (!authorizedContracts.contains(authenticationContract.getId()))
                                continue;
                        }
                        // Use the first valid acr and override the end user auth contract
                        return authenticationContract.getId();
                    }
                }
            }   // Check if essential
            // The request fails only when it is essential, at least one acr matched a known
            // contract but none was usable, and no inline-parameter URN was given. Essential acrs
            // that match nothing at all fall through and return null.
            if (context.getOpenIdConnectData().getAcrValues().isEssential() && acrSupported && !contractParamSupported)
            {
                // The essential acr values only matched contracts this client may not use, and no contract parameter urn was given
                throw new HandlerException(context, "Cannot fulfill essential acr request.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invacr");
            }
        }
        return null;
    }

    /**
     * Adds id_token_hint as the hint of the user
     *
     * @param context Context of the request
     * @return returns true if it should not go onto loginhint
     * @throws HandlerException   when the idToken fails to be parsed
     */
    private boolean handleIdTokenHint(OAuth2HandlerContext context) throws HandlerException
    {
        // Returns true only when a hint was present and its subject was supplied as the user id.
        boolean success = false;
        String idTokenHint = context.getOpenIdConnectData().getIdTokenHint();

        if (StringUtil.isDefined(idTokenHint))
        {
            // Supply the subject of the hinted id token as the user id.
            String user = parseIdToken(context, idTokenHint).getClaims().getSubject();
            NIDPSessionData nidpSessionData = context.getSessionData();
            user = OAuth2Handler.jwtSubToUsername(context, user, false);
            nidpSessionData.putSuppliedParameter("Ecom_User_ID", user);
            success = true;
        }


        return success;
    }

    /**
     * Adds login_hint as the hint of the user
     *
     * @param context Context of the request
     * @throws HandlerException when the loginhint fails to be validated
     */
    private void handleLoginHint(OAuth2HandlerContext context) throws HandlerException
    {
        // A user id supplied by the client takes precedence over the login hint
        if (StringUtil.isDefined(context.getOpenIdConnectData().getLoginHint()) && context.getSessionData().isClientSuppliedData("Ecom_User_ID"))
        {
            return;
        }
        String hint = context.getOpenIdConnectData().getLoginHint();

        if (StringUtil.isDefined(hint))
        {
            boolean isMailto = false;
            //Manually attach "mailto:" to the value of login_hint if it looks like an email
            int indexOfColon = hint.indexOf(':');
            // A colon is only treated as a scheme separator when at least six characters come
            // before it. For example "mailto:a@b" is recognized, while "ab:c" cannot be a mailto
            // scheme.
            if ((indexOfColon >= "mailto".length()))
            {
                String scheme = hint.substring(0, indexOfColon);
                isMailto = "mailto".equalsIgnoreCase(scheme);
            }

            if (!isMailto)
            {
                try
                {
                    InternetAddress address = new InternetAddress(hint);
                    String localPartAndDomain = address.getAddress();
                    // The '@' must come after at least one character, so an address like "@host"
                    // is not prefixed.
                    if (localPartAndDomain.lastIndexOf('@') > 0)
                    {
                        //Prefix the login_hint value with "mailto:" if it looks like an email
                        hint = "mailto:" + localPartAndDomain;
                    }
                }
                catch (AddressException e)
                {
                    // Not an e-mail address; use the hint as it is.
                }
            }

            // The hint, possibly prefixed with "mailto:", is mapped to a username the same way an
            // id-token subject is.
            String user = OAuth2Handler.jwtSubToUsername(context, hint, false);
            NIDPSessionData nidpSessionData = context.getSessionData();
            nidpSessionData.putSuppliedParameter("Ecom_User_ID", user);
        }
    }

    /**
     * Pass the client SSL certificate data into the context.
     *
     * @param context Context of the request
     * @throws CoreRequestException - if an error occurs retrieving data from a cert
     */
    private void addClientSSLCertificateData(OAuth2HandlerContext context) throws CoreRequestException
    {
        // No client certificate parameters means nothing is added.
        X509Util.NaafClientTlsCertParams certParams = X509Util.getNaafTlsClientCertParams(context.getService(), context.getRequest());
        if (null != certParams)
        {
            // These values are marked as client supplied, so a later login_hint does not override
            // the certificate's username.
            putSuppliedParameter(context, "Ecom_User_ID", certParams.getUsername());
            putSuppliedParameter(context, "client_ssl_cert_data", certParams.getCertificate());
            putSuppliedParameter(context, "client_ssl_cert_serialno", certParams.getSerialNumber());

        }
    }

    /**
     * Handles signed parameters that are supplied through the URI.
     *
     * @param context Context of the request
     * @throws HandlerException On failure to verify the signed parameters
     */
    protected void handleSignedParameters(OAuth2HandlerContext context) throws HandlerException
    {
        // Look at the parameters
        String parameters = OSPRequestContext.getThreadLocal().getParameter("parameters");
        // An absent "parameters" request parameter means there is nothing to apply.
        if (!StringUtil.isDefined(parameters))
        {
            return;
        }
        try
        {
            // The parameters are expected to be a JSON message.
            parameters = Sign.getSignedData(context, parameters);

            // Create a result
            DOMProducer parser = DOMProducer.newInstance();

            // Create a parser
            JSONParser jsonParser = JSONParserFactory.newInstance().newParser(new StringReader(parameters));

            // Set the result to receive the parser.
            jsonParser.setHandler(parser);

            // Parse
            jsonParser.parse();

            // Result
            JSONNode result = parser.getJSONResult();
            // A JSON array is converted a second time into a flat string map by JsonStringMap.
            // Parameter names go through the context's name mapping and fall back to the raw name.
            if (result.isArray())
            {
                // Handle the parameters as arrays.
                Map<String, String> parms = JsonStringMap.fromJson(parameters);
                for (Map.Entry<String, String> parm : parms.entrySet())
                {
                    String p = context.mapParameterName(parm.getKey());
                    if (p == null)
                        p = parm.getKey();

                    putSuppliedParameter(context, p, parm.getValue());
                }
            }
            else if (result.isObject())
            {
                // Collect the child nodes.
                Collection<String> names = result.getChildNames();

                // For each parameter ...
                for (String name : names)
                {
                    // Get the child node.
                    JSONNode child = result.getChild(name);

                    // A "LoginParameters" object holds contract parameters, not supplied
                    // parameters. Nested objects and arrays inside it, and at top level, are
                    // ignored.
                    if (child.isObject() && "LoginParameters".equals(child.getName()))
                    {
                        Collection<String> contractParamNames = child.getChildNames();
                        // For each parameter ...
                        for (String contractParamName : contractParamNames)
                        {
                            // Get the child node.
                            JSONNode contractParam = child.getChild(contractParamName);
                            if (contractParam.isString())
                            {
                                putContractParameter(context, contractParam.getName(), contractParam.getString());
                            }
                            else if (contractParam.isBoolean())
                            {
                                putContractParameter(context, contractParam.getName(), Boolean.toString(contractParam.getBoolean()));
                            }
                            else if (contractParam.isNumber())
                            {
                                putContractParameter(context, contractParam.getName(), contractParam.getNumber());
                            }
                        }
                        continue;
                    }
                    String p = context.mapParameterName(child.getName());
                    if (p == null)
                        p = child.getName();

                    if (child.isString())
                    {
                        putSuppliedParameter(context, p, child.getString());
                    }
                    else if (child.isBoolean())
                    {
                        putSuppliedParameter(context, p, Boolean.toString(child.getBoolean()));
                    }
                    else if (child.isNumber())
                    {
                        putSuppliedParameter(context, p, child.getNumber());
                    }
                }
            }
        }
        catch (JSONParseException jpe)
        {
            // The parameters are not valid JSON.
            handleError(context, new HandlerException(context, "Invalid parameters data.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invtoken", 400, jpe));
        }
    }

    /**
     * Handles the ACR parameters that are supplied through the URI.
     *
     * @param context Context of the request
     * @throws HandlerException on Error parsing the parameters.
     */

    protected void handleAcrParameters(OAuth2HandlerContext context) throws HandlerException
    {
        // A request with no acr_values, or a non-OIDC request, has nothing to do here.
        if (!context.isOpenIdConnect() || context.getOpenIdConnectData().getAcrValues() == null)
            return;

        // Look through the acrs
        for (String acr : context.getOpenIdConnectData().getAcrValues().getValues())
        {
            // We are looking for the single supported inline form urn
            if (acr.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79"))
            {
                // Load the query items
                for (Map.Entry entry : (Set<Map.Entry>) (Set) new GenericURN(acr).getFormQComponent().getItems().entrySet())
                {
                    String key = (String) entry.getKey();
                    // A key the client already supplied (for example through LoginParameters)
                    // cannot be set again here.
                    if (StringUtil.isDefined(context.getSessionData().getContractParameter(key)) && context.getSessionData().isClientSuppliedData(key))
                        throw new HandlerException(context, "Duplicate contract parameter in urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79urn.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invacr", 400);
                    // Items with an empty key or no value reject the whole request.
                    if (!StringUtil.isDefined(key) || CollectionUtil.isEmpty((Collection) entry.getValue()))
                        throw new HandlerException(context, "Invalid parameter contract parameter in urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79urn.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invacr", 400);

                    putContractParameter(context, key, (String) CollectionUtil.getFirst((Iterable) entry.getValue()));
                    // Parameters from a non-essential acr request are marked not critical.
                    if (!context.getOpenIdConnectData().getAcrValues().isEssential())
                        context.getSessionData().setContractParameterNotCritical(key);
                }

            }
        }
    }

    /**
     * Values are stored and marked client supplied in one place, so the duplicate and precedence
     * checks stay consistent.
     */
    private void putSuppliedParameter(OAuth2HandlerContext context, String key, String value)
    {

        context.getSessionData().putSuppliedParameter(key, value);
        context.getSessionData().setClientSuppliedData(key);
    }

    /**
     * Does the same as putSuppliedParameter, but for contract parameters.
     */
    private void putContractParameter(OAuth2HandlerContext context, String key, String value)
    {

        context.getSessionData().putContractParameter(key, value);
        context.getSessionData().setClientSuppliedData(key);
    }

    /**
     * Indicates whether the end user must supply an authorization scope authorization grant.
     *
     * @param context The request context.
     * @return {@code true} if the end user must supply an authorization scope authorization grant
     */
    protected boolean requiresUserPermission(OAuth2HandlerContext context)
    {
        // Consent is needed only when some enabled scope requires owner permission. If so, an
        // empty requested scope means every scope is requested and consent is required; otherwise
        // it is required only when there is a mandatory owner scope or a requested optional owner
        // scope.
        boolean bReturn = false;
        // Check whether there are scopes defined.
        if (context.getApplication().doesAnyScopeDefinitionRequireOwnerPermission(context.isOpenIdConnect()))
        {
            // Scopes are defined. Next check whether there are mandatory scopes.
            if (context.getScope().isEmpty())
            {
                bReturn = true;
            }
            else
            {
                Iterable<? extends HasScopeDefinition> mandatoryScopes = context.getApplication().getMandatoryScopeDefinitionsThatRequireOwnerPermission(context.isOpenIdConnect());
                if (!CollectionUtil.isEmpty(mandatoryScopes))
                    bReturn = true;
                else
                {
                    // Iterate the optional scopes.
                    Iterable<? extends HasScopeDefinition> optionalScopes = context.getApplication().getOptionalScopeDefinitionsThatRequireOwnerPermission(context.isOpenIdConnect());
                    for (HasScopeDefinition optionalScope : optionalScopes)
                        if (context.getScope().contains(optionalScope.getName()))
                        {
                            bReturn = true;
                            break;
                        }
                }
            }
        }
        return bReturn;
    }

    /**
     * Common continuation processing. First, the response form the login and or inter-action are processed to see what should be done for grants collection.
     * Then, the appropriate codes are returned to the client's redirect_uri.
     * <p>Determination of which pages to show is left to {@link #handleInitial(OAuth2HandlerContext, String)}.</p>
     *
     * @param context    Context of the request
     * @param continuePath Final destination after authentication UI is done.
     */
    protected void handleContinue(OAuth2HandlerContext context, final String continuePath)
    {
        try
        {
            // The order matters: the authentication policy runs before the acr is recorded, and
            // both happen before consent, which may end the request by forwarding to the UI.
            setClientAuthenticated(context);
            CFGOAuth2Application application = context.getApplication();

            // Find out if a user must approve any authorization grants.
            byte[] scopeRefIds;

            // Apply the authentication policy and record the resulting acr.
            executeAuthenticationPolicy(context);
            handleResultAcr(context);
            if (requiresUserPermission(context))
            {
                // User approval of authorization grants is desired. First, see if the user has already done so.
                NIDPPrincipal principal = context.getSession().getPrincipal();
                // Stored answers are keyed by the common client id, so clients that share it also
                // share consent.
                UTSOAuthUserAnswer answer = readAuthGrants(context, principal, application.getCommonClientId());

                boolean forceUI = context.isOpenIdConnect() && (context.getOpenIdConnectData().getPrompt().contains(Prompt.CONSENT));

                // Set up so that, if no previous user answer was found, or if the
                // user answer needs updated, we will go to the interaction UI.
                boolean useUI = true;

                // A null answer leaves useUI true and always shows the consent UI. Below, answer
                // is only dereferenced when useUI is false, which requires a non-null answer.
                if (null != answer)
                {
                    boolean needUpdate = false;
                    // There were previous answers. See if any are outdated.
                    useUI = false;
                    for (HasScopeDefinition grant : application.getEnabledScopes(context.isOpenIdConnect()))
                    {
                        // Scopes with a negative nId are never recorded in grants.
                        if (grant.getNId() < 0)
                        {
                            continue;
                        }
                        // A scope that needs no owner approval is granted silently, and the stored
                        // answer is updated to include it.
                        if (!grant.isRequireOwnerPermission())
                        {
                            // This grant does not require interaction with the owner.
                            // If there is no answer here, add one which approves it.
                            if (!answer.getGrantedIds().contains(grant.getNId()))
                            {
                                answer.addGrantedId(grant.getNId());
                                needUpdate = true;
                            }
                        }
                        else if ((forceUI) || (!answer.getGrantedIds().contains(grant.getNId()) && !answer.getDeniedIds().contains(grant.getNId())))
                        {
                            if (grant.isMandatory() || context.getScope().isEmpty() || context.getScope().contains(grant.getName()))
                            {
                                useUI = true;
                                break;
                            }
                        }
                        else if (grant.isMandatory() && (forceUI || answer.getDeniedIds().contains(grant.getNId())))
                        {
                            useUI = true;
                            break;
                        }
                    }

                    if (needUpdate)
                    {
                        OAuth2Handler.writeUserAnswer(context, answer);
                    }
                }

                // Should we use the interaction UI?
                if (useUI)
                {
                    // Yes. Send the request to decide to grant authorization grants. End this request's handling.
                    forwardToInteract(context, continuePath, answer);
                    return;
                }

                // No. Use what the user approved in the answers.
                if (context.getScope().isEmpty())
                {
                    // With no requested scope, every stored granted id is issued, including ones
                    // the current configuration may no longer enable. ids are truncated to byte.
                    Collection<? extends Integer> approvedNids = answer.getGrantedIds();
                    if (!approvedNids.isEmpty())
                    {
                        scopeRefIds = new byte[approvedNids.size()];
                        int i = 0;
                        for (Integer approvedId : answer.getGrantedIds())
                            scopeRefIds[i++] = (byte)approvedId.intValue();
                    }
                    else
                    {
                        scopeRefIds = new byte[0];
                    }
                }
                else
                {
                    // Limit the grants to the scope the client asked for.
                    scopeRefIds = getScopedGrantRefIds(context, answer);
                }
            }
            // No user approval of authorization grants has been configured. Provide all grants.
            // Except, of course, we might be provided a list of acceptable grants in the scope.
            else if (!context.getScope().isEmpty())
            {
                scopeRefIds = getScopedGrantRefIds(context, null);
            }
            else
            {
                // No scopes defined. Just provide all of them.
                scopeRefIds = application.getEnabledScopeRefIds(context.isOpenIdConnect());
            }

            TokenMaterials materials = issueAuthMaterials(context, scopeRefIds);
            auditTokenCreation(context, getAuditEventName(context), getAuditEventDescription(context), materials, XdasOutcome.XDAS_OUT_SUCCESS);
        }
        catch (HandlerException hex)
        {
            handleError(context, hex);
        }
        catch (Throwable t)
        {
            handleError(context, new HandlerException(context, t));
        }
    }

    /**
     * Check the acr value matches the given request.
     * <p>
     * If this is an essential request we will fail the request if it cannot be fulfilled.
     * <p>
     * The matched context statement will stored in the session as an oidc consent related property {@code oidc.acr}.
     * If the current login cannot be mapped to the acr request, the first context statement of the local authentication is stored instead.
     *
     * @param context Context of the request.
     * @throws HandlerException thrown if essential is true but the acr cannot be processed.
     */
    protected void handleResultAcr(OAuth2HandlerContext context) throws HandlerException
    {
        // Without OIDC acr_values no acr markup is recorded.
        if (!context.isOpenIdConnect() || context.getOpenIdConnectData().getAcrValues() == null)
        {
            // We are not handling acr
            return;
        }
        String oidc_acr = null;

        for (String acr : context.getOpenIdConnectData().getAcrValues().getValues())
        {
            if (acr.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79"))
            {
                // An inline parameter URN can only match if the session has a local authentication
                // with fulfilled contract parameters.
                NIDPConsumedAuthentications consumedAuthentications = context.getSession().getConsumedAuthentications();
                if (consumedAuthentications == null || consumedAuthentications.getLocalAuthentication() == null)
                    continue;

                NIDPAuthnContext authnContext = consumedAuthentications.getFirstLocalContext();
                if (authnContext == null || CollectionUtil.isEmpty(authnContext.getFulfilledContractParameters()))
                    continue;

                GenericURN acrUrn = new GenericURN(acr);
                boolean essential = true;
                boolean someFulfilled = false;
                // "essential" becomes true only when every item's first value equals the fulfilled
                // value. "someFulfilled" is true when any key was fulfilled. An URN with no items
                // yields essential=true.
                for (Map.Entry param : (Set<Map.Entry>) (Set) acrUrn.getFormQComponent().getItems().entrySet())
                {
                    someFulfilled = someFulfilled || authnContext.getFulfilledContractParameters().containsKey(param.getKey());
                    String value = (String) CollectionUtil.getFirst((Iterable) param.getValue());
                    essential = essential && value != null && value.equals(authnContext.getFulfilledContractParameters().get(param.getKey()));
                }
                if (essential)
                {
                    // When the match is full, the requested query is echoed back with the "{$cp}"
                    // prefix.
                    oidc_acr = "{$cp}" + acrUrn.getRawQComponent();
                }
                else if (!context.getOpenIdConnectData().getAcrValues().isEssential() && someFulfilled)
                {
                    // Save the fulfilled parameters even if not all requested ones were fulfilled
                    acrUrn = new GenericURN("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79");
                    for (Map.Entry<? extends String, ? extends String> param : authnContext.getFulfilledContractParameters().entrySet())
                    {
                        acrUrn.getFormQComponent().addItem(param.getKey(), param.getValue());
                    }
                    oidc_acr = "{$cp}" + acrUrn.getFormQComponent().toString();
                }
            }
            else
            {
                AuthenticationContract contract = context.getService().getAuthenticationManager().getContractByURI(acr);

                if (contract == null)
                    continue;
                Collection<String> authorizedContracts = context.getApplication().getAuthorizedContractRefIds();
                // The same authorization rule as getContractIdFromAcrValues: an empty list allows
                // any contract.
                if (!CollectionUtil.isEmpty(authorizedContracts) && !authorizedContracts.contains(contract.getId()))
                    continue;

                // Check if we used the contract
                if (!context.getSession().isAuthenticated(acr))
                    continue;
                //we return to the top urn supported that matches the login
                oidc_acr = acr;
                break;
            }
        }

        if (oidc_acr == null)
        {
            // An essential request with no match fails here, after login has already happened.
            if (context.getOpenIdConnectData().getAcrValues().isEssential() && !CollectionUtil.isEmpty(context.getOpenIdConnectData().getAcrValues().getValues()))
                throw new HandlerException(context, "Cannot fulfill essential acr request.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "invacr");
            NIDPConsumedAuthentications consumedAuthentications = context.getSession().getConsumedAuthentications();
            // Non-essential requests fall back to the first context statement of the local
            // authentication. With no local authentication, no acr is stored.
            if (consumedAuthentications != null && consumedAuthentications.getLocalAuthentication() != null)
                oidc_acr = consumedAuthentications.getLocalAuthentication().getFirstContextStatement().getAuthStatementURI();
        }

        if (oidc_acr != null)
        {
            context.getSession().putMarkup("oidc.acr", oidc_acr);
        }
    }

    /**
     * Determine the scope identifiers (nIds) that can be returned based on any
     * specific user grants and the scope presented as a request to this server.
     *
     * @param context             Manifestation of the request to this server
     * @param authenticationGrant Any specific user grants
     * @return Collection of Scope references which are valid within the provided
     *         grant and the client requests scope.
     */
    static byte[] getScopedGrantRefIds(final OAuth2HandlerContext context, UTSOAuthUserAnswer authenticationGrant)
    {
        // Mandatory scopes are included unless they require owner permission the user has not
        // given. Optional scopes need to be requested and, if they require permission, approved.
        // nIds are narrowed to byte, so values above 127 wrap to negative bytes.
        Collection<Byte> ids = new ArrayList<>(5);
        Collection<? extends Integer> userApprovedScopeIds;
        if (null == authenticationGrant)
        {
            userApprovedScopeIds = Collections.emptySet();
        }
        else
        {
            userApprovedScopeIds = authenticationGrant.getGrantedIds();
        }

        for (HasScopeDefinition definition: context.getApplication().getEnabledScopes(context.isOpenIdConnect()))
        {
            // Negative nIds are skipped, consistent with the grant checks elsewhere.
            if (definition.getNId() < 0)
                continue;
            if (definition.isMandatory())
            {
                if (definition.isRequireOwnerPermission() && !userApprovedScopeIds.contains(definition.getNId()))
                    continue;
                ids.add((byte)definition.getNId());
            }
            else if (context.getScope().contains(definition.getName()) && (!definition.isRequireOwnerPermission() || userApprovedScopeIds.contains(definition.getNId())))
                ids.add((byte)definition.getNId());
        }

        byte[] returnVal = new byte[ids.size()];
        int iIndex = 0;
        for (byte nid : ids)
            returnVal[iIndex++] = nid;
        return returnVal;
    }

    /**
     * Forwards from the authentication UI to the user interaction UI. This call ends processing.
     *
     * @param context             Context of the request
     * @param continuePath          Where to go after UI interaction is done if the request should continue after completion of interaction.
     * @param authenticationAnswers The user's authentication grants that were previously received.
     */
    protected void forwardToInteract(OAuth2HandlerContext context, final String continuePath, UTSOAuthUserAnswer authenticationAnswers) throws HandlerException
    {
        // The interaction page posts back to the same continue URI as handleInitial. The grants
        // are split four ways by mandatory/optional and owner/admin.
        context.getService().getLogging().logTrace("User Interaction is required to establish authorization grants. Sending control to the authorizations UI.");
        Locale locale = OSPRequestContext.getThreadLocal().getLocale();
        CFGOAuth2Application application = context.getApplication();
        OAuth2Interaction interaction = new OAuth2Interaction(context.getService(), application, locale);
        interaction.setMandatoryOwnerGrants(getGrantUI(context, application.getMandatoryScopeDefinitionsThatRequireOwnerPermission(context.isOpenIdConnect()), authenticationAnswers, locale));
        // Optional groups are narrowed to the requested scopes, while mandatory groups always show
        // in full.
        interaction.setOptionalOwnerGrants(getGrantUI(context, getOptionalAuthGrantsThatRequireOwnerPermission(context), authenticationAnswers, locale));
        interaction.setMandatoryAdminGrants(getGrantUI(context, application.getMandatoryScopeDefinitionsThatDoNotRequireOwnerPermission(context.isOpenIdConnect()), authenticationAnswers, locale));
        interaction.setOptionalAdminGrants(getGrantUI(context, getOptionalAuthGrantsThatDoNotRequireOwnerPermission(context), authenticationAnswers, locale));

        context.getRequest().setAttribute("OAuth2GrantInteraction", interaction);
        context.getRequest().setAttribute("oidp.use-continue-button", context.getApplication().getUiSettings().isUseContinueButton());

        OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
        UriConstructor uri = threadLocal.getRequestInterfaceBaseUrl(1595);
        uri.appendPathComponent(context.getProtocol().getProtocolID()).appendPathComponent(continuePath);

        // Update the context's forwarding target before the interaction is performed.
        context.forward(uri);
        context.getRequest().setAttribute("uri", uri.toString());
        UIResponder.jspResponse("oauthui");
    }

    /**
     * Finds any optional auth grants that require owner permission from the application configuration and processes according to scope.
     * @param context HandlerContext
     * @return Iterable of HasScopeDefinition
     */
    protected Iterable<? extends HasScopeDefinition> getOptionalAuthGrantsThatRequireOwnerPermission(OAuth2HandlerContext context)
    {
        return (Iterable<? extends HasScopeDefinition>) winnowByScope(context, context.getApplication().getOptionalScopeDefinitionsThatRequireOwnerPermission(context.isOpenIdConnect()));
    }

    /**
     * Finds any optional auth grants that do not require owner permission from the application configuration and processes according to scope.
     * @param context HandlerContext
     * @return Iterable of HasScopeDefinition
     */
    protected Iterable<? extends HasScopeDefinition> getOptionalAuthGrantsThatDoNotRequireOwnerPermission(OAuth2HandlerContext context)
    {
        return (Iterable<? extends HasScopeDefinition>) winnowByScope(context, context.getApplication().getOptionalScopeDefinitionsThatDoNotRequireOwnerPermission(context.isOpenIdConnect()));
    }

    private Iterable<? extends HasScopeDefinition> winnowByScope(final OAuth2HandlerContext context, Iterable<? extends HasScopeDefinition> scopes)
    {
        // An empty requested scope means all scopes are requested, so no filter is applied. The
        // filter reads the scope lazily, each time the result is iterated.
        return !CollectionUtil.isEmpty(scopes) && !context.getScope().isEmpty() ?
                new FilteredIterable<>(scopes, new ElementFilter<HasScopeDefinition>()
                {
                    @Override
                    public boolean accept(HasScopeDefinition aScopeDefinition)
                    {
                        // Keep only the scopes the client asked for
                        return context.getScope().contains(aScopeDefinition.getName());
                    }
                }) : scopes;
    }

    /**
     * Produces a collection of user interface elements for the indicated scope definitions by configuring them with any previously collected user grants.
     *
     * @param context     HandlerContext
     * @param scopes	List of scope definitions to which user grants may have been given.
     * @param answer      The user's prior grants (if any)
     * @param locale      Client locale
     * @return Collection of type OAuth2GrantUI representing the scope definitions.
     */
    protected Collection<? extends OAuth2GrantUI> getGrantUI(final OAuth2HandlerContext context, Iterable<? extends HasScopeDefinition> scopes, UTSOAuthUserAnswer answer, Locale locale)
    {
        if (CollectionUtil.isEmpty(scopes))
            return Collections.emptyList();

        Collection<OAuth2GrantUI> grants = new ArrayList<>(5);
        for (HasScopeDefinition sd : scopes)
        {
            // The grant is checked (approved) if does not require owner permission or it is in the grants.
            OAuth2GrantUI ui = new OAuth2GrantUI(context.getService(), sd, !sd.isRequireOwnerPermission() || (null != answer && answer.getGrantedIds().contains(sd.getNId())), locale);
            grants.add(ui);
        }
        return grants;
    }

    /**
     * Handles the user's response from interaction. The answers to required authorization grants have been supplied, but now some checking must be done.
     * <ul>
     *  <li>Return the appropriate token to the client.
     *  <li>Inform the user the request was successful.
     * </ul>
     *
     * @param context Context of the request.
     */
    protected void handleInteract(final OAuth2HandlerContext context)
    {
        try
        {
            // collectGrants always returns exactly two collections, granted then denied, so the
            // two next() calls are safe.
            setClientAuthenticated(context);
            CFGOAuth2Application application = context.getApplication();

            // Collect the granted Nid values and write the user grant
            Iterator<? extends Collection<? extends Integer>> it = collectGrants(context).iterator();
            Collection<? extends Integer> granted = it.next();
            Collection<? extends Integer> denied = it.next();

            // write answers to client data store
            UTSOAuthUserAnswers answers = new UTSOAuthUserAnswers(java.util.Collections.singleton(new UTSOAuthUserAnswer(application.getCommonClientId(), granted, denied)));
            byte[] approvedScopeIDArray = new byte[granted.size()];
            int indexRef = 0;
            // Granted nIds are narrowed to byte to match the byte grant arrays. The mandatory
            // check below compares in the same byte form.
            for (int approved : granted) approvedScopeIDArray[indexRef++] = (byte)approved;

            // Write the new user answer.
            writeAuthGrants(context, context.getSession().getPrincipal(), answers);

            // Any unapproved mandatory owner scope fails the request. OIDC reports
            // consent_required, and plain OAuth reports access_denied.
            for (HasScopeDefinition mandatoryProfile: application.getMandatoryScopeDefinitionsThatRequireOwnerPermission(context.isOpenIdConnect()))
            {
                if (!ArrayUtil.contains(approvedScopeIDArray, (byte) mandatoryProfile.getNId()))
                {
                    // A mandatory grant was not approved.
                    String sError = "access_denied";
                    if(context.isOpenIdConnect())
                    {
                        sError = "consent_required";
                    }
                    throw new HandlerException(context, "User denied access to mandatory authorization group.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE, sError, "noaccess");
                }
            }

            // Under prompt=consent every requested optional owner scope must also be approved.
            // "openid" is ignored, and a scope of only "openid" (or no scope) means all of them.
            if(context.isOpenIdConnect() && (context.getOpenIdConnectData().getPrompt().contains(Prompt.CONSENT)))
            {
                // Optional Authorization Groups
                // Collect the grants the user must approve.
                Collection<String> requestedScopes  = new HashSet<>(context.getScope());
                // Openid scope is handled exclusively so we remove it in this context
                requestedScopes.remove("openid");

                boolean allScopesRequested = requestedScopes.isEmpty();
                // calculate the optional, i.e. unchecked, grants
                for (HasScopeDefinition grantRequk : application.getOptionalScopeDefinitionsThatRequireOwnerPermission(context.isOpenIdConnect()))
                {
                    // If we are not supporting the specific scope then ignore
                    if(!allScopesRequested && !requestedScopes.contains(grantRequk.getName()))
                    {
                        continue;
                    }
                    // Is the optional grant also approved?
                    if (!ArrayUtil.contains(approvedScopeIDArray, (byte) grantRequk.getNId()))
                    {
                        throw new HandlerException(context, "User denied consent.", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE, "consent_required", "noaccess");
                    }
                }
            }

            TokenMaterials materials = issueAuthMaterials(context, approvedScopeIDArray);
            auditTokenCreation(context, getAuditEventName(context), getAuditEventDescription(context), materials, XdasOutcome.XDAS_OUT_SUCCESS);
        }
        catch (HandlerException hex)
        {
            handleError(context, hex);
        }
        catch (Throwable t)
        {
            handleError(context, new HandlerException(context, t));
        }
    }

    /**
     * Checks that the request's response type is one of the valid response types.
     *
     * @param context HandlerContext
     * @throws HandlerException When the response type is not specified or not supported.
     */
    protected void validateResponseType(OAuth2HandlerContext context) throws HandlerException
    {
        String responseType = context.getResponseType();
        // A missing response type is reported separately from an unsupported one, with different
        // error and sub-error codes.
        if (!getValidResponseTypes(context).contains(responseType))
        {
            if (!StringUtil.isDefined(responseType))
            {
                throw new HandlerException(context, "Missing response_type parameter", new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, "invalid_request", "noresptype");
            }
            throw new HandlerException(context, "Unsupported response_type: " + responseType, new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, "unsupported_response_type", "invresptype");
        }
    }

    /**
     * Calculates the default login contract ref id.
     * <P> Uses the default authorized contract reference of the application, or the first authorized one if none is the default.
     * If the session has inter-tenant principals the card id is kept in the session data and null is returned.
     *
     * @param context Request Context.
     * @return The card id of the default contract
     */
    protected String getDefaultContractId(OAuth2HandlerContext context)
    {
        String cardId = null;
        if (context.getApplication() != null)
        {
            Collection<? extends CFGOReference> contracts = context.getApplication().getAuthorizedContractReferences();
            // The default reference is preferred, then the first authorized one. With no
            // authorized references the result is null.
            CFGOReference ref = CFGOReference.getDefault(contracts);
            if (ref == null && !CollectionUtil.isEmpty(contracts))
                ref = CollectionUtil.getFirst(contracts);
            if (ref != null)
            {
                AuthenticationContract authenticationContract = context.getService().getConfigurationManager().getAuthenticationContract(ref.getRefId());
                if (null != authenticationContract)
                {
                    AuthenticationCard card = authenticationContract.getCard();
                    if (null != card)
                    {
                        cardId = card.getId();
                    }
                }
            }
        }
        // With inter-tenant principals the default card is kept in session data under "lp.fbci"
        // instead of being returned, so no card is forced on the login.
        if (StringUtil.isDefined(cardId) && !context.getSession().getInterTenantPrincipals().isEmpty())
        {
            context.getSessionData().putGeneralData("lp.fbci", cardId);
            cardId = null;
        }

        return cardId;
    }

    /**
     * Store the user's authorization grants using configured trust stores.
     * @param context   HandlerContext
     * @param principal The principal that we are setting the grants for.
     * @param answers the answers provided by the user.
     */
    protected void writeAuthGrants(OAuth2RequestContext context, NIDPPrincipal principal, UTSOAuthUserAnswers answers)
    {
        // Update the user's authentication grants.
        if (null != principal)
        {
            IAuthenticationSource authenticationSource = context.getService().getConfigurationManager().getAuthSource(principal.getAuthId());
            if (null != authenticationSource)
            {
                InstanceDataStore instanceDataStore = authenticationSource.getInstanceDataStore();
                if (null != instanceDataStore)
                {
                    try
                    {
                        instanceDataStore.writeData(context.getSession(), principal, answers);
                    }
                    catch (Exception e)
                    {
                        if (context.getService().getLogging().isLoggableWarning())
                        {
                            LogEntry logEntry = context.getService().getLogging().buildAuthenticationLog("Error writing user's auth grant answers to trust store.", e, Level.WARNING);
                            context.getService().getLogging().log(logEntry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the user grant answers sent to the interaction servlet.
     * There are two sets returned. The first set is the approved auth grant ref ids, and the second is the un-approved auth grant ref ids
     *
     * @param context HandlerContext
     * @return A collection of 2 Collections, the approved ids and the un-approved ids.
     */
    protected Collection<? extends Collection<? extends Integer>> collectGrants(OAuth2HandlerContext context) throws InvalidParameterException
    {
        // Get a list of the client's permissions -- those granted may appear in the result.
        Iterable<? extends HasScopeDefinition> clientPermissions = context.getApplication().getEnabledScopes(context.isOpenIdConnect());

        // Collect the grants the user must approve.
        Collection<Integer> mustApproveGrantNids = new ArrayList<>(5);
        Collection<Integer> deniedGrantNids = new ArrayList<>(5);

        for (HasScopeDefinition grant : clientPermissions)
        {
            int nid = grant.getNId();
            if (nid < 0)
                continue;
            if (grant.isMandatory())
            {
                if (grant.isRequireOwnerPermission())
                {
                    // A grant counts as approved when the form sent the "AuthGrantRefIdPfx<nid>"
                    // parameter, with any value. An unchecked mandatory grant is recorded as
                    // denied, and handleInteract rejects it.
                    if (null != OSPRequestContext.getThreadLocal().getParameter("AuthGrantRefIdPfx" + nid))
                    {
                        // This grant is checked. Note that it was approved.
                        mustApproveGrantNids.add(nid);
                    }
                    else
                    {
                        // The grant is not checked, but it is mandatory. All mandatory grants must be approved by the user.
                        deniedGrantNids.add(nid);
                    }
                }
                else
                    mustApproveGrantNids.add(nid);
            }
            else if (grant.isRequireOwnerPermission())
            {
                // Optional owner scopes that were not requested are left out of both lists, so
                // earlier answers for them are not recorded here.
                if (context.getScope().isEmpty() || context.getScope().contains(grant.getName()))
                {
                    if (null != OSPRequestContext.getThreadLocal().getParameter("AuthGrantRefIdPfx" + nid))
                    {
                        // This grant is checked. Note that it was approved.
                        mustApproveGrantNids.add(nid);
                    }
                    else
                    {
                        // The grant was not checked. It is ok, because it is optional.
                        deniedGrantNids.add(nid);
                    }
                }
            }
            else
                mustApproveGrantNids.add(nid);
        }
        return new DeuceSet<>(mustApproveGrantNids, deniedGrantNids);
    }

    @Override
    protected void handleError(OAuth2HandlerContext context, HandlerException err)
    {
        // The audit in finally runs whether the response is a redirect, an error page, or fails,
        // and it always records the error's outcome.
        try (LogMessageBuilder traceLogMessage = new LogMessageBuilder(Level.FINEST, context.getService().getLogging()))
        {
            // Internal error? Print it on the trace channel.
            if (err.getHttpStatus() == 500)
            {
                StackUtil.logThrowable(traceLogMessage, "Internal error", err.getUltimateCause(), 0);
            }

            // Should it be handled with a redirect?
            if (!RESPOND_WITH_PAGE_ERRORS.contains(err.getSubError()) && StringUtil.isDefined(context.getRedirectUri()))
            {
                traceLogMessage.append("Redirect error: ").append(err.getMessage());
                RedirectBuilder builder = newRedirectBuilder(context);
                builder.setParameter("error", err.getError());
                // sub_error is left out when the application, or the protocol if there is no
                // application, suppresses non-standard output. error_description is still sent.
                if (context.supplyExtendedErrorInfo())
                {
                    if (context.getApplication() != null)
                    {
                        if (!context.getApplication().isSuppressNonStandardOutput())
                            builder.setParameter("sub_error", err.getSubError());
                    }
                    else
                    {
                        if (!context.getProtocol().isSuppressNonStandardOutput())
                            builder.setParameter("sub_error", err.getSubError());
                    }
                    builder.setParameter("error_description", err.getErrorDescription());
                }
                builder.setParameter("state", context.getState());
                if (context.getApplication() != null)
                {
                    // The iss parameter is added under the same application-then-protocol
                    // precedence.
                    if (context.getApplication().isUseIssuerResponseParam())
                        builder.setParameter("iss", new JWTIssuer().getValue());
                }
                else
                {
                    if (context.getProtocol().getConfiguration().isUseIssuerResponseParam())
                        builder.setParameter("iss", new JWTIssuer().getValue());
                }

                builder.respond();
            }
            // No. Send the user to an error page instead.
            else
            {
                traceLogMessage.append("Send user to error page: ").append(err.getMessage());
                respondWithPageError(context, err);
            }
        }
        finally
        {
            auditTokenCreation(context, getAuditEventName(context), getAuditEventDescription(context), null, err.getOutcome());
        }
    }

    /**
     * Constructs a builder based on the response mode and response types supported by the protocol
     *
     * @param context context
     * @return response builder
     */
    protected RedirectBuilder newRedirectBuilder(OAuth2HandlerContext context)
    {
        // An explicit response_mode wins. Otherwise "code" uses the query and implicit or hybrid
        // types use the fragment. Unknown types fall back to the query.
        switch (context.getResponseMode())
        {
            case FRAGMENT:
                return new FragmentRedirectBuilder(context.getRedirectUri());
            case QUERY:
                return new QueryRedirectBuilder(context.getRedirectUri());
            case FORM_POST:
                return new PostRedirectBuilder(context.getRedirectUri());
            default:
                if (QUERY_RESPONSE_TYPES.contains(context.getResponseType()))
                    return new QueryRedirectBuilder(context.getRedirectUri());
                else if (FRAGMENT_RESPONSE_TYPES.contains(context.getResponseType()))
                    return new FragmentRedirectBuilder(context.getRedirectUri());
                else
                    return new QueryRedirectBuilder(context.getRedirectUri());
        }
    }

    private static final Collection<? extends String> QUERY_RESPONSE_TYPES = CollectionUtil.finalHashSet("code");
    private static final Collection<? extends String> FRAGMENT_RESPONSE_TYPES = CollectionUtil.finalHashSet("token", "id_token", "id_token token", "code id_token", "code token", "code id_token token");

    /**
     * OAuth2 redirect builder interface.
     */
    protected interface RedirectBuilder extends HasLogString
    {

        /**
         * Parameters are not sensitive by default, so they appear in logs. Secrets must use the
         * three-argument form.
         */
        default void setParameter(String name, String value)
        {
            this.setParameter(name, value, false);
        }

        void setParameter(String name, String value, boolean isSensitive);

        void setEmptyParameter(String name);

        @Override
        String toString();

        void respond();

        boolean isPost();
    }

    private static abstract class GetRedirectBuilder implements RedirectBuilder
    {
        private final GenericURI m_builder;

        protected GetRedirectBuilder(GenericURI builder)
        {
            m_builder = builder;
        }

        protected GenericURI getBuilder()
        {
            return m_builder;
        }

        /**
         * The sensitive URI logger is installed before the redirect, so codes and tokens are
         * masked when the redirect URI is logged.
         */
        @Override
        public void respond()
        {
            OSPRequestContext context = OSPRequestContext.getThreadLocal();
            if (context != null)
                context.setUriLogger(URI_LOGGER);

            UIResponder.redirectResponse(303, getBuilder());
        }

        @Override
        public boolean isPost()
        {
            return false;
        }

    }

    /**
     * Masks the code and token parameters, including those in fragment form data, and the
     * out-of-band URI when URIs are logged.
     */
    private static final HasUriLogString URI_LOGGER = new SensitiveUriLogger().setFormFragment().addSensitiveName(OOB_REDIRECT_URI).addSensitiveName("code").addSensitiveName("token");

    private static class QueryRedirectBuilder extends GetRedirectBuilder
    {

        QueryRedirectBuilder(final String uri)
        {
            super(new GenericURI(uri));
        }

        @Override
        public void setParameter(final String parameter, final String value, final boolean isSensitive)
        {
            // Empty or null values are dropped. setEmptyParameter is the only way to send an empty
            // item.
            if (StringUtil.isDefined(value))
                getBuilder().setQueryItem(parameter, isSensitive, value);
        }

        @Override
        public void setEmptyParameter(final String parameter)
        {
            getBuilder().setQueryItem(parameter, "");
        }

        @Override
        public final String toString()
        {
            return getBuilder().toString();
        }

        @Override
        public String toLogString()
        {
            return getBuilder().toLogString();
        }
    }

    private static final class FragmentRedirectBuilder extends GetRedirectBuilder
    {

        FragmentRedirectBuilder(final String uri)
        {
            // The fragment is replaced with form-encoded data, so parameters become name=value
            // pairs after '#'.
            super(new GenericURI(uri));
            getBuilder().setFragmentImpl(new FormFragment());
        }

        @Override
        public void setParameter(final String parameter, final String value, final boolean isSensitive)
        {
            if (StringUtil.isDefined(value))
                ((FormFragment) getBuilder().getFragmentImpl()).setItem(parameter, isSensitive, value);
        }

        @Override
        public void setEmptyParameter(final String parameter)
        {
            ((FormFragment) getBuilder().getFragmentImpl()).setItem(parameter, false);
        }

        @Override
        public final String toString()
        {
            return getBuilder().toString();
        }

        @Override
        public String toLogString()
        {
            return getBuilder().toLogString();
        }
    }

    private static class PostRedirectBuilder implements RedirectBuilder
    {
        private final String m_redirectUri;
        private final SensitiveValuesMap<String, String> m_parameters;

        /**
         * The parameters are rendered as a self-posting form by the "oauth2post" page. Sensitivity
         * is tracked per value by SensitiveValuesMap.
         */
        PostRedirectBuilder(final String redirectUri)
        {
            m_redirectUri = redirectUri;
            m_parameters = new SensitiveValuesMap<>(new HashMap<String, String>());
        }

        protected String getRedirectUri()
        {
            return m_redirectUri;
        }

        protected SensitiveValuesMap<String, String> getParameters()
        {
            return m_parameters;
        }

        @Override
        public void setParameter(final String parameter, final String value, final boolean isSensitive)
        {
            if (StringUtil.isDefined(value))
                getParameters().put(parameter, value, isSensitive);
        }

        @Override
        public void setEmptyParameter(final String parameter)
        {
            getParameters().put(parameter, "");
        }

        @Override
        public void respond()
        {
            PageToShow pageToShow = new PageToShow("oauth2post");
            pageToShow.addAttribute("url", getRedirectUri());
            pageToShow.addAttribute("parameters", getParameters());
            UIResponder.jspResponse(pageToShow);
        }

        @Override
        public boolean isPost()
        {
            return true;
        }

        /**
         * Only the target URI is returned, so logs never contain the posted values.
         */
        @Override
        public final String toString()
        {
            return getRedirectUri();
        }

        @Override
        public String toLogString()
        {
            return getRedirectUri();
        }
    }
}
