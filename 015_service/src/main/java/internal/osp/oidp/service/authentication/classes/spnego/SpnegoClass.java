/*
 * Runs SPNEGO/Kerberos login with a fallback to a form-based contract or to HTTP Basic.
 * doAuthenticate picks the path. It enforces HTTPS, and answers a request without credentials with
 * a Negotiate 401 plus a redirect page. Basic credentials go to processBasic, and any other token
 * goes to the Kerberos source, after which the configured sources are searched for a matching
 * principal. Failures go to doFormPwd, which redirects to the fallback contract's card when one is
 * configured. The session markup "no-nego" links the requests of one session:
 * buildContractRedirect sets it, skipNegotiate reads it, and a successful Kerberos login removes
 * it.
 */
package internal.osp.oidp.service.authentication.classes.spnego;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.spnego.CFGSpnegoAuthentication;
import internal.osp.oidp.configuration.datasource.spnego.CFGKerberosDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PasswordAuthenticationClass;
import internal.osp.oidp.service.exceptions.OSPAuthCardFailedException;
import internal.osp.oidp.service.exceptions.OSPHTTPSRequiredException;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiringException;
import internal.osp.oidp.service.source.spnego.KerberosAuthenticationSource;
import internal.osp.oidp.service.source.spnego.KerberosDataSource;
import internal.osp.oidp.service.source.spnego.SpnegoAuthenticationSource;
import internal.osp.oidp.service.source.spnego.SpnegoDataSource;

import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The configuration is wrapped in DefaultAuthenticationConfig, and each request runs on a
 * SpnegoClassContext made by createClassContext.
 */
public class SpnegoClass extends PasswordAuthenticationClass<DefaultAuthenticationConfig, SpnegoClassContext>
{
    /**
     * Page attribute names that writeResponsePage fills with the fallback URL string and the
     * configured delay.
     */
    private final static String ATTRIBUTE_REDIRECT_URL = "kerberos.redirect-url";
    private final static String ATTRIBUTE_DELAY_SECONDS = "kerberos.delay-seconds";
    /**
     * Session markup key; when its value is "true", skipNegotiate suppresses the Negotiate
     * challenge unless the "option" parameter overrides it.
     */
    private final static String PARAMETER_NO_NEGOTIATE = "no-nego";
    /**
     * Null when no Kerberos source was given; the Kerberos attempt in doAuthenticate is then
     * skipped.
     */
    private final KerberosAuthenticationSource m_krbSource;
    /**
     * Card id of the fallback contract, or null when none is configured; doFormPwd redirects only
     * when this is defined.
     */
    private final String m_authCardId;

    /**
     * Throws IllegalArgumentException when a fallback contract is named but cannot be resolved or
     * has no card.
     */
    public SpnegoClass(CFGSpnegoAuthentication config, NIDPAuthenticationService service, Properties properties, Collection<? extends AuthenticationSourceReference> authSources) throws Exception
    {
        super(new DefaultAuthenticationConfig(config), service, properties, authSources);
        KerberosAuthenticationSource krbSource = null;
        String authCardId = null;

        String fallbackContractName = getConfig().getFallbackContractId();
        if(StringUtil.isDefined(fallbackContractName))
        {
            AuthenticationContract authenticationContract = service.getConfigurationManager().getAuthenticationContract(fallbackContractName);
            if (null == authenticationContract || null == authenticationContract.getCard())
                throw new IllegalArgumentException("Unable to resolve '" + fallbackContractName + "' to an authentication contract.");

            authCardId = authenticationContract.getCard().getId();
        }

        // The loop does not stop at the first match, so if several Kerberos sources are given, the
        // last one is kept.
        for (AuthenticationSourceReference authSourceRef : authSources)
        {
            IAuthenticationSource authSource = authSourceRef.getAuthenticationSource();
            if (authSource instanceof KerberosAuthenticationSource)
            {
                krbSource = (KerberosAuthenticationSource) authSource;
            }
        }
        m_krbSource = krbSource;
        m_authCardId = authCardId;
    }

    @SuppressWarnings("unchecked")
    protected SpnegoAuthenticationSource<?, CFGKerberosDataSource, KerberosDataSource> getKrbSource()
    {
        return m_krbSource;
    }

    protected String getAuthCardId()
    {
        return m_authCardId;
    }

    @Override
    protected SpnegoClassContext createClassContext(AuthClassContext baseContext)
    {
        return new SpnegoClassContext(baseContext, this);
    }

    public static AuthClassType getType()
    {
        return AuthClassType.KERBEROS;
    }

    @Override
    protected AuthState doAuthenticate(SpnegoClassContext context)
    {
        NIDPLogging logging = context.getService().getLogging();
        // Falls back to the JVM default locale when no request context is bound to the thread.
        Locale locale = null == OSPRequestContext.getThreadLocal() ? Locale.getDefault() : OSPRequestContext.getThreadLocal().getLocale();
        
        // Starts as SHOW_PAGE so that the Kerberos check below runs on the first pass.
        SpnegoDataSource.AuthResult r = new SpnegoDataSource.AuthResult(AuthState.SHOW_PAGE);

        // Cleared once basic credentials were received; an error after that shows the error page
        // instead of another basic challenge.
        boolean basicNotTried = true;
        
        logging.logTrace("Received Request from Remote address " + context.getRequest().getRemoteAddr());
        
        String scheme = context.getRequest().getScheme();
        // Any scheme except "http" (case-insensitive) counts as HTTPS.
        boolean isHttps = "http".equalsIgnoreCase(scheme)?false:true;
        
        // Enforce HTTPS when configured.
        if (getConfig().isEnforceHttps() && !isHttps)
        {
            // The failure is recorded as a policy violation before the error page is returned.
            context.setFailure(XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
            OSPHTTPSRequiredException httpsErr = new OSPHTTPSRequiredException(context.getService(), Level.WARNING, context.getSession().getImmutableId());
            OSPAuthCardFailedException e = new OSPAuthCardFailedException(context.getService(), locale, httpsErr);
            return context.showError(new NIDPError(context.getService(), e));
        }
        
        // Negotiation is skipped when the user asked for credentials or it was skipped
        // earlier in this session.
        boolean trySpnego = !skipNegotiate(context);

        try
        {
            HttpUtil.HttpAuthorization hauth = ServletHttpUtil.getAuthorization(context.getRequest());

            // No credentials from the client yet: challenge it with Negotiate and show the redirect page.
            if (!hauth.hasCredentials() && trySpnego)
            {

                logging.logTrace("Returning NEGOTIATE header");
                context.getResponse().setHeader("WWW-Authenticate", "Negotiate");
                // The request's responder writes the page with its own status, so the 401 is set there.
                OSPRequestContext.getThreadLocal().getUIResponder().setResponse(401, null);
                writeResponsePage(context);
                return AuthState.SHOW_PAGE;
            }

            // Principal found for the Kerberos user, if any.
            NIDPPrincipal authePrincipal = null;

            // Null when the header holds nothing parseable; control then skips to the
            // negotiation-skipped check below.
            Map.Entry parsed = hauth.parseCredentials();
            if (null != parsed)
            {
                // Extract and decode the provided credential information.
                String authType = (String) parsed.getKey();
                String tokenHash = (String) parsed.getValue();
                // The token is decoded before the type is known; a Basic token is unused here
                // because processBasic reads the header again.
                byte[] token = Base64Util.decode(tokenHash);

                // Only the presence of the value is logged, never the credential itself.
                logging.logTrace("Parsed credentials: type: " + authType + ", value: "
                        + (StringUtil.isDefined(tokenHash) ? "exists" : "does not exist"));

                // If the Authorization is basic, we'll go to basic auth.
                if ("Basic".equalsIgnoreCase(authType))
                {
                    basicNotTried = false;
                    logging.logTrace("Processing basic authentication credentials.");
                    return processBasic(context, hauth);
                }

                // Only attempt Kerberos when a Kerberos source is configured.
                // The first time through, r.getState() will be AuthState.SHOW_PAGE
                if (getKrbSource() != null && (r.getState() == AuthState.SHOW_PAGE || r.getState() == AuthState.NOT_AUTHENTICATED))
                {
                    logging.logTrace("Attempting Kerberos authentication.");
                    r = getKrbSource().getSource().authenticate(token, context);
                }
                
                // The source has already produced the response, so its state is passed through
                // unchanged.
                if (r.getState() == AuthState.HANDLED_REQUEST)
                {
                    return r.getState();
                }

                
                // If the state was SHOW_PAGE or NOT_AUTHENTICATED, fall back to a form pwd.
                if (r.getState() == AuthState.SHOW_PAGE || r.getState() == AuthState.NOT_AUTHENTICATED)
                {
                    logging.logTrace("Kerberos authentication failed. Do form based name-password.");
                    return doFormPwd(context);
                }

                // The user authenticated; look up the user for the Kerberos principal name.
                if (r.getState() == AuthState.AUTHENTICATED)
                {
                    // Loop over the authentication sources and ask each for a Principal. Stop when one is
                    //    returned
                    Iterator<? extends AuthenticationSourceReference> srcIt = getAuthenticationSources().iterator();
                    // Sources are asked in their configured order with the Kerberos principal
                    // name, and the first non-null principal wins.
                    while (authePrincipal == null && srcIt.hasNext())
                    {
                        IAuthenticationSource src = null;
                        AuthenticationSourceReference srcReference = srcIt.next();
                        src = srcReference.getAuthenticationSource();
                        ObjectIdentifier objId = src.getObjectIdentifier(r.getPrincipal().getName());
                        authePrincipal = src.getPrincipal(context.getSession(), objId);
                    }

                    if (authePrincipal != null)
                    {
                        context.setPrincipal(authePrincipal);
                        logging.logFinest("Set principal: " + authePrincipal.getUserIdentifier());
                    }
                }

                // If no Principal was found by any of the sources, fall back to a form pwd.
                if (authePrincipal == null)
                {
                    logging.logSevere("No Kerberos principal found in the token.");
                    return doFormPwd(context);
                }

                // We have a kerberos principal that successfully authenticated to a source!
                // Remove the "no-negotiation" option from the session.
                trySpnego = true;
                context.getSession().removeMarkup(PARAMETER_NO_NEGOTIATE);
            }

            // If we're supposed to not try the negotiation... 
            if (!trySpnego)
            {
                // Add an attribute to the session telling us not to try negotiation again.
                context.getSession().putPersistentMarkup(PARAMETER_NO_NEGOTIATE, Boolean.TRUE.toString());
                logging.logFinest("Not doing kerberos for this client. Added persistent session markup. Do form based name-password.");
                // The form-login state is wrapped so that the single return below serves both
                // paths.
                r = new SpnegoDataSource.AuthResult(doFormPwd(context));
                
            }
            return r.getState();
        }
        catch (Throwable e)
        {
            // Catches every error, including runtime errors from the sources and from the
            // responder.
            StackUtil.logThrowable("Error processing SPNEGO/Kerberos", e, getService().getLogging());

            // Generic authentication error message for the end user.
            context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, locale));
            
            // basicNotTried is false only when processBasic itself threw; the error page is then
            // shown instead of a second Basic challenge.
            if (basicNotTried)
            {
                logging.logFinest("Processing basic authentication.");
                return doBasic(context);
            }
            else
            {
                return goErr(context);
            }
        }
    }

    /**
     * Builds a relative URL back to the current request (path plus query) for the fallback
     * contract. Scheme, host and port are cleared so the URL stays relative, the card id and the
     * contract preference are added as query items, and the session id is appended. It also stores
     * the "no-nego" markup, so every caller (challenge page and form redirect) turns negotiation
     * off for the session.
     */
    private UriConstructor buildContractRedirect(AuthClassContext context)
    {
        String redirect = context.getRequest().getRequestURI();
        if (context.getRequest().getQueryString() != null)
            redirect += '?' + context.getRequest().getQueryString();
        
        GenericURI redirectURI  = new GenericURI(redirect);
        redirectURI.setScheme(null);
        redirectURI.setHost(null);
        redirectURI.setPort(0);
        redirectURI.setQueryItem("acAuthCardId", new String[]{getAuthCardId()});
        redirectURI.setQueryItem("preferQueryStringContract", new String[]{Boolean.TRUE.toString()});
        context.getSessionData().appendIDToUrl(redirectURI);
        context.getSession().putPersistentMarkup(PARAMETER_NO_NEGOTIATE, Boolean.TRUE.toString());
        context.getService().getLogging().logTrace("Contract redirect URL: " + redirectURI.toLogString());
        return redirectURI;
    }

    /**
     * Sets the configured redirect page, with the fallback URL and the delay, as the page sent
     * with the Negotiate 401. A client that does not answer the challenge is shown this page.
     */
    private void writeResponsePage(AuthClassContext context)
    {
        UriConstructor redirectURI = buildContractRedirect(context);
        PageToShow pageToShow = new PageToShow(getConfig().getRedirectPage());
        pageToShow.addAttribute(ATTRIBUTE_REDIRECT_URL, redirectURI.toString());
        pageToShow.addAttribute(ATTRIBUTE_DELAY_SECONDS, Integer.valueOf(getConfig().getRedirectDelay()));
        context.setPageToShow(pageToShow);
    }

    // This method will return true if the negotiation for authentication should not be tried.
    // The "option" request parameter decides when present ("credential" skips the negotiation);
    // otherwise the "no-nego" session markup does.
    private boolean skipNegotiate(AuthRequestContext context)
    {
        // Check parameter.
        String option = context.getRequest().getParameter("option");
        if (null != option)
        {
            // Any other value, such as "kerberos", returns false and forces negotiation even when
            // the markup is set; the comparison is case-sensitive.
            return option.equals("credential");
        }
        
        // Check persistent session markup set when the negotiation was skipped before.
        String noNego = context.getSession().getMarkup(PARAMETER_NO_NEGOTIATE);
        // A missing markup yields false, so negotiation is tried by default.
        return noNego != null && Boolean.TRUE.toString().equals(noNego);
    }

    // Basic authentication is handled by doing a password authentication with the credentials
    // transmitted in the Authorization header.
    //
    // If the authentication fails, the error page is shown.
    private AuthState processBasic(SpnegoClassContext context, HttpUtil.HttpAuthorization hauth)
    {
        HttpUtil.BasicCredentials basicCreds;
        try
        {
            basicCreds = HttpUtil.getBasicAuthorization(hauth);
            if (null != basicCreds && StringUtil.isDefined(basicCreds.getUsername()) && StringUtil.isDefined(basicCreds.getSecret()))
            {
                try
                {
                    // The last argument to the inherited password check is passed as null.
                    if(true == authenticateWithPassword(context, basicCreds.getUsername(), basicCreds.getSecret(), null))
                    {
                        return AuthState.AUTHENTICATED;
                    }
                }
                catch (Exception e)
                {
                    if (e instanceof PasswordExpiringException)
                    {
                        return AuthState.PWD_EXPIRING;
                    }
                    else if (e instanceof PasswordExpiredException)
                    {
                        return AuthState.PWD_EXPIRED;
                    }
                }
            }
        }
        catch (ParseException e1)
        {
            //Unable to parse basic authentication.
        }

        // The user authentication attempt failed. Add a generic error message.
        getService().getLogging().logWarning("Basic authentication, the backup for Kerberos, failed.");

        context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, OSPRequestContext.getThreadLocal().getLocale()));
        return goErr(context);
    }

    /**
     * Sends a Basic challenge whose realm is the context path (for example "/nidp") unless the
     * "Realm" property overrides it. The 401 completes the response, hence HANDLED_REQUEST.
     */
    protected AuthState doBasic(AuthRequestContext context)
    {
        String realm = context.getRequest().getContextPath();

        if (context.getProperty("Realm") != null)
        {
            realm = context.getProperty("Realm");
        }

        ServletHttpUtil.addBasicAuthenticate(context.getResponse(), realm);
        context.getResponse().setStatus(401);
        return AuthState.HANDLED_REQUEST;
    }

    /**
     * With a fallback card, it answers with a 303 redirect to that contract and also sets
     * "no-nego" through buildContractRedirect. Without one, it returns NOT_AUTHENTICATED and
     * writes no response.
     */
    protected AuthState doFormPwd(SpnegoClassContext context)
    {
        if(StringUtil.isDefined(getAuthCardId()))
        {
            UIResponder.redirectResponse(303, buildContractRedirect(context));
            return AuthState.HANDLED_REQUEST;
        }

        return AuthState.NOT_AUTHENTICATED;
    }

    /**
     * Records a general failure and shows the "JSP" property page, or "err" when the property is
     * missing or empty. The "url" attribute is the return URL when set, or else the full request
     * URL.
     */
    protected AuthState goErr(AuthClassContext context)
    {
        context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);

        String jsp = context.getProperty("JSP");
        if (jsp == null || jsp.length() == 0)
            jsp = "err";
        PageToShow j = new PageToShow(jsp);

        String rti = context.getReturnUrl();
        j.addAttribute("url", rti != null ? rti : context.getRequest().getRequestURL().toString());
        context.setPageToShow(j);
        return AuthState.SHOW_PAGE;
    }

}
