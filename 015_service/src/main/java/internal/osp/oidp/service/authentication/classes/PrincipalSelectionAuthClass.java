/*
 * Abstract base for authentication classes that identify exactly one principal from a submitted
 * user name by searching one or more authentication sources, and that render a login page when no
 * usable post arrives. doAuthenticate is the entry point: a post for this configuration goes to
 * handlePostedData, and the state it returns either ends the request or falls through to building
 * a PageToShow with form, hint, message, CAPTCHA and display-link attributes. handlePostedData
 * checks the name and picks a search strategy. When several principals match, it can switch the
 * context into secondary duplicate resolution, so the next post carries a value that tells them
 * apart. Once one principal is chosen, an optional CAPTCHA answer is verified against reCAPTCHA
 * 2.0 or hCaptcha through checkReCaptcha2, whose JSON reply is read into ReCaptcha2Response.
 */
package internal.osp.oidp.service.authentication.classes;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.util.URLUtil;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.auth.CFGCaptcha;
import internal.osp.oidp.configuration.auth.HasFixedUsername;
import internal.osp.oidp.configuration.auth.PrincipalSelection;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.configuration.xml.schema.HasDisplayLinks;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.common.util.LdapUtil;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.policy.RequestSourceObjectProperties;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.ui.DisplayLink;
import internal.osp.oidp.service.ui.UIBranding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;

/**
 * G must satisfy PrincipalSelection, HasDisplayLinks and CFGContractExecutable at once, so
 * getConfig() can supply the captcha reference, enabled display links, name-length limits and page
 * flags used below. C is the per-request context that carries posted data, messages,
 * duplicate-resolution state and the chosen principal between doAuthenticate and handlePostedData.
 */
public abstract class PrincipalSelectionAuthClass<
                G extends PrincipalSelection & HasDisplayLinks & CFGContractExecutable,
                C extends PrincipalSelectionAuthClassContext>
        extends FilterAuthenticationClass<G,C>
{

    /**
     * Page attribute under which doAuthenticate puts the CAPTCHA configuration. It is set only
     * when the type is not NONE and the failed-attempt threshold has been reached.
     */
    public static final String ATTR_CAPTCHA_CONFIG = "CaptchaConfig";
    
    /** The recaptcha field name for the challenge code. */
    public static final String RECAPTCHA_FORM_FIELD_CHALLENGE =
            "recaptcha_challenge_field";
    /** The recaptcha field name for the response text. */
    public static final String RECAPTCHA_FORM_FIELD_RESPONSE =
            "recaptcha_response_field";


    /** The recaptcha2 field name for the response text. */
    public static final String RECAPTCHA2_FORM_FIELD_RESPONSE =
            "g-recaptcha-response";

    /**
     * The hcaptcha field name for the response text.
     */
    public static final String HCAPTCHA2_FORM_FIELD_RESPONSE =
            "h-captcha-response";

    /** The API URL for recaptcha2. */
    private static final String RECAPTCHA2_CHECK_URL =
            "https://www.google.com/recaptcha/api/siteverify";

    /** The host to include in any 'frame-src' clauses. */
    private static final String RECAPTCHA2_FRAME_SRC = "www.google.com";

    /** The host to include in any 'img-src' clauses. */
    private static final String RECAPTCHA2_IMG_SRC = "www.gstatic.com";

    /** The API URL for hcaptcha2. */
    private static final String HCAPTCHA2_CHECK_URL =
            "https://hcaptcha.com/siteverify";

    /** The host to include in any 'frame-src' clauses. */
    private static final Collection<? extends String> HCAPTCHA2_HOST_SOURCES =
            CollectionUtil.finalCollection("https://hcaptcha.com",
                                           "https://*.hcaptcha.com");

    /** The name of the parameter holding the shared secret */
    private static final String PARAM_RECAPTCHA2_SECRET = "secret";

    /** The name of the parameter holding the challenge response */
    private static final String PARAM_RECAPTCHA2_RESPONSE = "response";

    /** The name of the parameter holding the remote IP address */
    private static final String PARAM_RECAPTCHA2_REMOTE_IP = "remoteip";

    /** The URI validation result path element */
    protected static final String PATH_SEGMENT_VALIDATE = "validate";

	/** Name of custom jsp data html parameter & attribute */
    public static final String JSP_CUSTOM_DATA_ATTRIBUTE_NAME = "jspCustomData";

    /**
     * Never null after construction. When no enabled CAPTCHA is referenced it holds a placeholder
     * CFGCaptcha built from a random UUID, so callers can call getType() without a null check.
     */
    private final CFGCaptcha    m_captchaConfig;
    /**
     * Configured fixed user name, or null when the configuration does not implement
     * HasFixedUsername. When defined, it replaces any posted user name in handlePostedData.
     */
    private final String        m_fixedUserName;
    /**
     * Enabled display links from the configuration, held as an unmodifiable view or an empty list.
     * It is never null, so doAuthenticate only needs isEmpty().
     */
    private final Collection<? extends CFGDisplayLinkBase> m_displayLinks;

    /**
     * Resolves per-configuration settings once, when the instance is built. A CAPTCHA reference id
     * that is set but cannot be resolved throws IllegalArgumentException, so the bad reference
     * stops construction instead of showing up during a login.
     */
    protected PrincipalSelectionAuthClass(G                                config,
                                          NIDPAuthenticationService        service,
                                          Properties                       properties,
                                          Collection<? extends AuthenticationSourceReference>  allAuthSources)
    {
        super(config, service, properties, allAuthSources);

        if (config instanceof HasFixedUsername) {
            m_fixedUserName = StringUtil.notEmpty(
                                ((HasFixedUsername)config).getFixedUsername());
        } else {
            m_fixedUserName = null;
        }

        CFGCaptcha  captchaConfig = null;
        if (StringUtil.isDefined(config.getCaptchaConfigRefId()))
        {
            // form login page has a captcha reference set.
            captchaConfig = service.getConfigurationManager()
                                        .resolve(config.getCaptchaConfigRefId(),
                                                 ReferenceType.CAPTCHA,
                                                 CFGCaptcha.class);
            if (captchaConfig == null)
            {
                throw new IllegalArgumentException("Unable to resolve CAPTCHA "
                            + "configuration reference identifier "
                            + config.getCaptchaConfigRefId());
            }

            // A resolved but disabled CAPTCHA is treated like no reference at all and falls
            // through to the placeholder below.
            if (!captchaConfig.isEnabled())
            {
                captchaConfig = null;
            }
        }

        if (captchaConfig == null)
        {
            // clear the captcha data with an instance that
            // is ignored.
            String id = UUIDFactory.newRandomUUID();
            // The same random UUID is passed for both constructor arguments. The instance exists
            // so that m_captchaConfig is never null.
            captchaConfig = new CFGCaptcha(id, id);
        }
        m_captchaConfig = captchaConfig;                        

        Collection<? extends CFGDisplayLinkBase> displayLinks =
                                            getConfig().getEnabledDisplayLinks();

        // A null or empty collection from the configuration is replaced by an empty list, so the
        // field is never null.
        if (!CollectionUtil.isEmpty(displayLinks))
        {
            // The unmodifiable wrapper stops callers of getDisplayLinks from changing the
            // collection through the returned view.
            m_displayLinks = Collections.unmodifiableCollection(displayLinks);
        }
        else
        {
            m_displayLinks = Collections.emptyList();
        }
    }

    /**
     * Returns the single instance chosen in the constructor. The context argument is not consulted
     * here, so every request sees the same configuration unless a subclass overrides this method.
     */
    protected CFGCaptcha getCaptchaConfig(C context)
    {
        return m_captchaConfig;
    }
    
    protected String getFixedUserName()
    {
        return m_fixedUserName;
    }

    protected Collection<? extends CFGDisplayLinkBase> getDisplayLinks() {
        return m_displayLinks;
    }

    /**
     * Indicates if a cancel button should be displayed to the user.
     * 
     * @param context  the authentication context.
     * 
     * @return <code>true</code> to display a cancel button;
     *          <code>false</code> otherwise.
     */
    protected boolean showCancelButton(C context)
    {
        // Base behaviour never shows a cancel button. Subclasses override this to add the
        // oidp.show-cancel page attribute.
        return false;
    }

    /**
     * Get the default JSP page name to use when rendering the page to select
     * a principal from a collection of authentication sources.
     * 
     * @return  the default JSP name to use. Cannot be <code>null</code>
     *          or empty.
     */
    protected abstract String getDefaultPageName();

    /**
     * Authenticates principals that have been authenticated
     * through HTML forms based authentication.
     * <p>
     * In the context of PMSL there may be more than one authentication
     * source, or there may be zero authentication sources. In addition, the
     * principal authenticate on may not be unique, i.e. the same user may exist
     * in multiple authentication sources within the PMSL collection of
     * authentication sources.
     */
    @Override
    protected AuthState doAuthenticate(C context)
    {
        // Every path inside this try either returns or throws. The message block after the catch
        // therefore only runs when an unexpected Throwable has been logged.
        try
        {
            // The path and request parameters come from the thread-bound request context rather
            // than from the authentication context.
            OSPRequestContext osp = OSPRequestContext.getThreadLocal();
            // A request whose last path element is validate, in any letter case, gets a bare OK or
            // 404 status instead of a page. This lets a caller test posted credentials without
            // rendering the login form.
            boolean  validateCall =
                            PATH_SEGMENT_VALIDATE.equalsIgnoreCase(
                                                       osp.getLastPathElement());

            // Only a post meant for this configuration is processed. Any other request goes
            // straight to page rendering.
            if (isPostFor(context, getConfig()))
            {
                // Called before handlePostedData so that the context reflects the posted request
                // when the posted data is examined.
                context.setFromPostedData();
                AuthState   state = handlePostedData(context);

                switch(state)
                {
                    case NOT_AUTHENTICATED:
                    // These three states mean the user must see a form again. For a normal
                    // request, SHOW_PAGE and NOT_AUTHENTICATED break out of the switch and reuse
                    // the page-building code below, so a failed post redisplays the form with its
                    // messages.
                    case SHOW_PAGE:
                    case SHOW_PAGE_TERMINATE:
                        // deliberately fall through in the cases the next
                        // code blocks to show the JSP.
                        if (validateCall)
                        {
                            UIResponder.errorResponse(null, 404);
                            return AuthState.HANDLED_REQUEST;
                        }
                        else if (state == AuthState.SHOW_PAGE_TERMINATE)
                        {
                            // SHOW_PAGE_TERMINATE is returned unchanged, without building this
                            // class's page.
                            return state;
                        }
                        break;

                    case AUTHENTICATED:
                    // PWD_EXPIRING counts as a successful identification, so a validate call gets
                    // an OK response for it as well.
                    case PWD_EXPIRING:
                        if (validateCall)
                        {
                            UIResponder.okResponse();
                            return AuthState.HANDLED_REQUEST;
                        }
                        return state;

                    // Any other state is passed back to the caller unchanged, except on a validate
                    // call, where it becomes a 404.
                    default:
                        if (validateCall)
                        {
                            UIResponder.errorResponse(null, 404);
                            return AuthState.HANDLED_REQUEST;
                        }
                        return state;
                }
            }

            // A JSP property on the context overrides the subclass's default page name.
            String  jspName = context.getProperty("JSP");
            if (!StringUtil.isDefined(jspName)) {
                jspName = getDefaultPageName();
            }

            PageToShow  page = new PageToShow(jspName);
            // cexid carries this configuration's id to the page. url is the context's return URL
            // when it has one, otherwise the current request URL.
            page.addAttribute("cexid", getConfig().getId());
            // push the url of the page so it can be submitted again
            // after the user correctly enters credentials
            page.addAttribute("url",
                                context.getReturnUrl() != null
                                    ? context.getReturnUrl()
                                    : context.getRequest().getRequestURL().toString());
            // target is added only when an authentication request exists and has a target.
            if (context.getAuthnRequest() != null
                    && context.getAuthnRequest().getTarget() != null)
            {
            	page.addAttribute("target", context.getAuthnRequest().getTarget());
            }
            // Lets the page limit input to getMaxPrincipalNameLen(). handlePostedData separately
            // enforces getEffectiveMaxPrincipalNameLen() on the server.
            page.addAttribute("MaximumUserNameLength",
                              Integer.toString(getConfig().getMaxPrincipalNameLen()));
            page.addAttribute("originalRequestUrl", URLUtil.reconstructRequestUrl(context.getRequest()));

            // The continue-button and hints flags are added only when enabled. When disabled, the
            // attribute is absent rather than set to FALSE.
            if (getConfig().isUseContinueButton())
            {
                page.addAttribute("oidp.use-continue-button", Boolean.TRUE);
            }

            if (getConfig().isUseHints())
            {
                page.addAttribute("oidp.use-hints", Boolean.TRUE);
            }

            if (showCancelButton(context))
            {
                page.addAttribute("oidp.show-cancel", Boolean.TRUE);
            }
            
            if (null != getFixedUserName())
            {
                page.addAttribute("FixedUserName", getFixedUserName());
            }

            // A previously posted Ecom_User_ID is echoed back to prefill the form only when isSafe
            // accepts it, because the value comes straight from the request.
            String  previousUserId = OSPRequestContext.getThreadLocal()
                                                      .getParameter("Ecom_User_ID");
            if (isSafe(previousUserId))
            {
                page.addAttribute("PreviousUserName", previousUserId);
            }

            // When a duplicate configuration exists, the secondary naming value from the last post
            // is echoed back in the same guarded way. After handlePostedData switches to SECONDARY
            // resolution, the redisplayed form keeps what the user typed.
            if (getDuplicateConfig() != null)
            {
                String  secondaryValue = osp.getParameter(
                                    getDuplicateConfig().getEffectiveFormId());
                if (isSafe(secondaryValue))
                {
                    page.addAttribute("PreviousSecondaryNamingAttr",
                                       secondaryValue);
                }
            }

            // Messages gathered during a failed post are shown only when the option parameter is
            // credential. Lines are joined with HTML line breaks, and correlation and system ids
            // are added only when the context returns them.
            if ("credential".equals(osp.getParameter("option"))
                && context.userMessageExists())
            {
                page.addAttribute("usermessage", context.getUserMessage(
                                OSPRequestContext.getThreadLocal().getLocale(),
                                                        "<br>"));
                String strCorrelationIds = context.
                    getLoggableMessageCorrelationIds(", ");
                if (null != strCorrelationIds)
                {
                    page.addAttribute("correlation", strCorrelationIds);
                }
                String strSystemIds =
                    context.getLoggingMessageSystemIds(", ");
                if (null != strSystemIds)
                {
                    page.addAttribute("systemids", strSystemIds);
                }

            }
            // Custom JSP data is passed through only when it is present and is valid basic Base64,
            // so arbitrary text never reaches the page as this attribute.
            String  jspCustomData = OSPRequestContext.getThreadLocal().getParameter(
                                                   PrincipalSelectionAuthClass.JSP_CUSTOM_DATA_ATTRIBUTE_NAME);
            if (null != jspCustomData &&
                    Base64Util.isBase64(jspCustomData, Base64Util.EncoderType.Basic))
            {
                page.addAttribute(PrincipalSelectionAuthClass.JSP_CUSTOM_DATA_ATTRIBUTE_NAME, jspCustomData);
            }
          
            // see if we need to add a CAPTCHA to the request.
            if (CFGCaptcha.CaptchaType.NONE != getCaptchaConfig(context).getType() &&
                getCaptchaConfig(context).getAttemptsBeforeRequired() <=
                context.getFailedPrincipalLoginAttempts())
            {
                // Reached when a CAPTCHA type is configured and getFailedPrincipalLoginAttempts()
                // has reached the threshold. For example, with getAttemptsBeforeRequired() of 3,
                // the widget appears once 3 failures are recorded; a threshold of 0 shows it on
                // the first display.
                CFGCaptcha  config = getCaptchaConfig(context);

                // Content-Security-Policy additions that let the CAPTCHA widget load. The policy
                // object is added to the request even when the switch adds nothing for the
                // configured type.
                HttpContentSecurityPolicy   csp =
                                            new HttpContentSecurityPolicy();

                switch(config.getType())
                {
                    // reCAPTCHA 2.0 needs its frame host in frame-src, and its static image host
                    // plus self in img-src.
                    case RECAPTCHA2:
                        // allow frames from www.google.com due to the way
                        // reCAPTCHA 2.0 works.
                        csp.addFrameSrc(new HttpContentSecurityPolicy.HostSource(RECAPTCHA2_FRAME_SRC));
                        csp.addImgSrc(new HttpContentSecurityPolicy.HostSource(RECAPTCHA2_IMG_SRC));
                        csp.addImgSrc(HttpContentSecurityPolicy.KeywordSource.SELF);
                        break;
                    case HCAPTCHA2:
                        // hCaptcha needs self in connect-src, plus both hCaptcha host sources in
                        // frame-src and connect-src. The wildcard entry covers its subdomains.
                        csp.addConnectSrc(HttpContentSecurityPolicy.KeywordSource.SELF);
                        for (String host : HCAPTCHA2_HOST_SOURCES)
                        {
                            csp.addFrameSrc(new HttpContentSecurityPolicy.HostSource(host));
                            csp.addConnectSrc(new HttpContentSecurityPolicy.HostSource(host));
                        }
                        break;

                }

                // Registers the policy with the request context so it applies to this response.
                osp.addCsp(csp);

                // Branding overrides are written to a new CFGCaptcha built from the configured
                // one, not through setters on the instance returned by getCaptchaConfig. Only this
                // new instance is placed on the page.
                if (UIBranding.getInstance().haveCaptchaConfig())
                {
                    config = new CFGCaptcha(config);

                    config.getReCaptchaCommon().setTheme(
                        UIBranding.getInstance().getRecaptchaTheme(config));

                    // Widget type and size are branded only for the two v2 widget types, while the
                    // theme applies to every type.
                    if (config.getType() == CFGCaptcha.CaptchaType.RECAPTCHA2
                        || config.getType() == CFGCaptcha.CaptchaType.HCAPTCHA2)
                    {
                        config.getReCaptcha2().setDataType(
                                UIBranding.getInstance().getRecaptcha2DataType(
                                                            config));
                        config.getReCaptcha2().setDataSize(
                                UIBranding.getInstance().getRecaptcha2DataSize(
                                                            config));
                    }
                }

                // The page receives the branded instance when branding applies, otherwise the
                // configured one.
                page.addAttribute(ATTR_CAPTCHA_CONFIG, config);
            }

            // Display links are evaluated per request. Each configured link is wrapped in a
            // DisplayLink with properties describing this request, session and context, and the
            // list goes to the page as pdlinks.
            if (!getDisplayLinks().isEmpty())
            {
                RequestSourceObjectProperties   reqSrcProperties =
                        new RequestSourceObjectProperties(new RequestSourceObject(
                                        context.getService(),
                                        context.getRequest(),
                                        context.getSession(),
                                        context.getSessionData(),
                                        context));

                Collection<DisplayLink> displayLinks =
                                new ArrayList<>(getDisplayLinks().size());

                for(CFGDisplayLinkBase source : getDisplayLinks())
                {
                    displayLinks.add(new DisplayLink(source, reqSrcProperties));
                }
                page.addAttribute("pdlinks", displayLinks);
            }
            
            // The page is handed to the context, and SHOW_PAGE tells the caller to render it.
            context.setPageToShow(page);
            return AuthState.SHOW_PAGE;
        }
        catch(Throwable t)
        {
            // Any Throwable, including errors, is logged at SEVERE and turned into a
            // NOT_AUTHENTICATED result rather than propagated.
            context.getService().getLogging().log(Level.SEVERE,
                    "Unexpected Error performing principal identification.",  t);
        }
        // A generic LOGIN_FAILED message is added only if no user message is already on the
        // context. A more specific message from earlier work is therefore not joined by a vague
        // one.
        if (!context.userMessageExists())
        {
            context.addMessages(
                    new LocalizableMessage(context.getService(),
                                           OIDPEndUserResDesc.LOGIN_FAILED,
                                           context.getLocale()),
                    new LoggableMessage("Error selecting principal.", Level.FINER));
        }
        return AuthState.NOT_AUTHENTICATED;
    }

    /**
     * Sets the failure outcome in the context and populates the
     * context's end-user and logging messages.
     * 
     * @param context      the authentication context.
     * @param outcome      the outcome of the context. Cannot be <code>null</code>.
     * @param endUserMsg   the end-user localizable message. Cannot be
     *                     <code>null</code>.
     * @param loggingMsg   the logging message. Cannot be <code>null</code>.
     */
    protected void setLoginFailedError(AuthClassContext         context,
                                       XdasOutcome              outcome,
                                       LocalizableMessage       endUserMsg,
                                       LoggableMessage          loggingMsg)
    {
        // The outcome is recorded before the messages are added. This method does not touch the
        // auth failure reason; callers set that separately on the session data where they need
        // one.
        context.setFailure(outcome);

        context.addMessages(endUserMsg, loggingMsg);
    }

	/**
     * Returns the filtered auth sources to use for authenticating the specified principal.
     * This implementation does not filter.
     * 
     * @param context   the authentication context. Cannot be <code>null</code>.
     * @param userName  the user name.
     * 
     * @return the collection of filtered authentication sources.
     */ 
    protected Collection<? extends AuthenticationSourceReference> getFilteredAuthSourceRefs(
                                                    C context,
                                                    String userName)
    {
        // Returns every configured source. handlePostedData compares the size of this result with
        // getAuthenticationSources() to choose between one search over all sources and a
        // per-source search, so an override that narrows the list moves to the per-source path.
        return getAuthenticationSources();
    }

    /**
     * Delegates to
     * {@link #handlePostedData(PrincipalSelectionAuthClassContext, String, boolean)}
     * extracting the user name from the posted data and whether it was
     * supplied by the client from the session data.
     * 
     * @param context     the authentication context. Cannot be <code>null</code>.
     * 
     * @return the authentication state.
     */
    protected AuthState handlePostedData(C context)
    {
        // The user name comes from the Ecom_User_ID request parameter. The session data reports
        // whether that parameter was supplied by the client, which enables the ccancelid cancel
        // check.
        return handlePostedData(context,
                        OSPRequestContext.getThreadLocal().getParameter(
                                        "Ecom_User_ID"),
                        context.getSessionData().isClientSuppliedData(
                                        "Ecom_User_ID"));
    }

    /**
     * Delegates to
     * {@link #handlePostedData(PrincipalSelectionAuthClassContext, String, boolean)}
     * with the <code>clientSuppliedUserName</code> specified as
     * <code>false</code>.
     * 
     * @param context        the authentication context. Cannot be
     *                       <code>null</code>.
     * @param userName       the user name to authenticate.
     *                       Cannot be <code>null</code>.
     * 
     * @return the authentication state.
     */
    protected AuthState handlePostedData(C context, String userName)
    {
        // Passing false means the ccancelid cancel check in the three-argument version never fires
        // for names supplied this way.
        return handlePostedData(context, userName, false);
    }

    /**
     * Retrieves the principal identifier and attempts to select the principal.
     * <p>
     * It uses the <code>context's principal finder</code> to filter the 
     * principals that are searched. In addition, if the principal
     * finder has a duplicate principal name filter then filtering against
     * the duplicate name filter is also applied, i.e. filtered by principal
     * name and then filtered by the duplicate name filter. 
     * </p>
     * 
     * @param context              the authentication context. Cannot be
     *                             <code>null</code>.
     * @param userName     the user name to authenticate.
     * @param clientSuppliedUserName <code>true</code> if the user name was
     *                               supplied by the client; otherwise if the
     *                               user name was supplied through the UI.
     * 
     * @return the authentication state.
     *  
     * @see PrincipalFinder
     * @see DuplicateResolutionState
     */
    protected AuthState handlePostedData(C  context,
                                         String userName,
                                         boolean        clientSuppliedUserName)
    {
        NIDPLogging logging = context.getService().getLogging(); 
    	// Returns inside this try hand back their state after the finally block runs. Only a
    	// caught Throwable reaches the NOT_AUTHENTICATED return at the end of the method.
    	try
    	{
    		// Cancel is honoured only when ccancelid parses as true with Boolean.parseBoolean
    		// (case-insensitive) and the user name was supplied by the client. USER_CANCELED is
    		// recorded before setCancelState decides the returned state.
    		String ccancelid=OSPRequestContext.getThreadLocal().getParameter("ccancelid");
    		if(Boolean.parseBoolean(ccancelid) && clientSuppliedUserName)
    		{
    			context.getSessionData().setAuthFailureReason(AuthFailureReason.USER_CANCELED);
    			return setCancelState(context);
    		}
    		// SECONDARY means an earlier post matched several principals, so this post should
    		// carry a value that tells them apart.
    		boolean     resolvingDuplicate =
    					DuplicateResolutionState.SECONDARY == context.getDuplicateResolutionState();
    		String      duplicateNameValue=null;
    
    		if (resolvingDuplicate)
    		{
    			// A secondary post may omit the user name. In that case the primary id stored by
    			// setPrincipalPrimaryId in the earlier round is reused.
    			if (!StringUtil.isDefined(userName))
    			{
    				userName = context.getPrincipalPrimaryId();
    			}
    			// The effective form id parameter is read first, with the raw attribute name as
    			// fallback. If neither has a value, the post cannot be resolved and fails with
    			// insufficient input.
    			duplicateNameValue = OSPRequestContext.getThreadLocal().getParameter(
    													getDuplicateConfig().getEffectiveFormId());
    
    			// always look at the exact name value first from the HTML form;
    			if (!StringUtil.isDefined(duplicateNameValue))
    			{
    				duplicateNameValue = OSPRequestContext.getThreadLocal().getParameter(
    													getDuplicateConfig().getAttrName());
    			}
    
    			if (!StringUtil.isDefined(duplicateNameValue))
    			{
    				setLoginFailedError(context, XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
    								new LocalizableMessage(context.getService(),
    								   OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()),
    								   new LoggableMessageBuilder(
    					"No credentials were provided.").level(Level.WARNING).build());
    				return AuthState.NOT_AUTHENTICATED;
    			}
    		}
    
    		// A defined fixed user name replaces whatever was posted or taken from the primary id.
    		if (StringUtil.isDefined(getFixedUserName()))
    		{
    			userName = getFixedUserName();
    		}
    		
    		if (!(StringUtil.isDefined(userName)))
    		{
				// An empty name records a failure reason and messages only for POST requests. For
				// other methods, NOT_AUTHENTICATED is returned quietly with no user message added
				// here.
				if(OSPRequestContext.getThreadLocal().getRequestType()==HttpUtil.HttpMethod.POST) {
					context.getSessionData().setAuthFailureReason(AuthFailureReason.INSUFFICIENT_INPUT);
					setLoginFailedError(context, XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
    								new LocalizableMessage(context.getService(),
    								   OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()),
    							new LoggableMessageBuilder(
    					"No credentials were provided.").level(Level.WARNING).build());
				}
    			return AuthState.NOT_AUTHENTICATED;
    		}
    		// Rejects names longer than the effective limit before any directory search runs. With
    		// a limit of 256, a 256-character name passes and a 257-character one fails with
    		// INVALID_PRINCIPAL_NAME. The trace message logs only the length, never the name
    		// itself.
    		if(getConfig().getEffectiveMaxPrincipalNameLen()<userName.length())
    		{
    			context.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_PRINCIPAL_NAME);
				if (logging.isLoggableTrace())
				{
					logging.logTrace("Username is too long with "+userName.length()+" characters. " +
    		                		"Possible denial of service (DOS) attack. Authentication request will not be processed.");	
				}
    			setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_INPUT,
    	                			    new LocalizableMessage(context.getService(),OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()),
    	                				new LoggableMessageBuilder("Username is too long.").level(Level.WARNING).build()); 
    			return AuthState.NOT_AUTHENTICATED;
    		}
    
    			// if this a request for the secondary name resolver, then include the
    			// secondary naming attribute in the principal find.
    
    		context.setPrincipalPrimaryId(userName);
    
    		// The name is first saved with setPrincipalPrimaryId so a later SECONDARY round can
    		// fall back to it. By default the class itself supplies the source attribute values.
    		// During duplicate resolution, a SecondaryNamingValues pairing the name with the
    		// secondary value is used instead, so filters can match on both.
    		SourceAttrValues            principalName = this;
    
    		if (resolvingDuplicate)
    		{
    			principalName =
    					new SecondaryNamingValues(userName, duplicateNameValue);
    		}
    		// delegate to our base class to get the principal
    		// communities filter from the principal finder
    		PrincipalFinder finder = checkForFilter(context,
    												principalName, resolvingDuplicate);
    
    		// Starts empty, and each search branch below replaces it. checkForFilter returns the
    		// global finder for this round, or null; together with anySourceFilters, that result
    		// decides which branch runs.
    		Collection<? extends NIDPPrincipal>       principals =
    			Collections.emptyList();
    
    		// Computed before the DN test but used only by the two non-DN branches.
    		Collection<? extends AuthenticationSourceReference> sourceRefs =
    							getFilteredAuthSourceRefs(context, userName);
    		
    		// A full DN is looked up directly by unique name, ignoring both the filters and the
    		// filtered source list.
    		if (LdapUtil.isFullDN(userName))
    		{
    			try(LogMessageBuilder   logBldr = new LogMessageBuilder(
    					Level.FINEST, logging))
    			{
    				StringUtil.labelTerse(logBldr,
         "Searching for principal using DN", 0);
    				StringUtil.toStringTerse(logBldr, "DN", userName, 1);
    			}
    
    			principals = getPrincipalByUniqueName(context, userName, null);    
    		}
    		else if (finder != null || anySourceFilters(resolvingDuplicate))
    		{
    			Collection<? extends NIDPPrincipal>       source;
    			// Collects results across sources in order. source is reset to empty on each pass,
    			// so a source that gets no search adds nothing.
    			Collection<NIDPPrincipal>       all = new ArrayList<NIDPPrincipal>();
    		
    			for (AuthenticationSourceReference ref : sourceRefs)
    			{
    				source = Collections.emptyList();
    				// A source's own filter takes precedence over the global finder, but is
    				// dropped when haveNecessaryValues reports that principalName lacks the values
    				// it needs. The global finder is used only for sources without a filter of
    				// their own, and may itself be null.
    				PrincipalFinder     sourceFilter =
    										getSourceFilter(ref, resolvingDuplicate);
    				if (sourceFilter != null)
    				{
    					// have a source filter, does it have the necessary
    					// data for applying the filter.
    					if (!sourceFilter.haveNecessaryValues(context, principalName))
    					{
    						// no, so don't apply the filter, authenticate using
    						// the userName only.
    						sourceFilter = null;
    					}
    				}
    				else
    				{
    					// default to using the global filter created
    					// earlier.
    					sourceFilter = finder;
    				}
    
    				// With a filter, the search goes through it. Without one, a plain name search
    				// runs only outside duplicate resolution, so during SECONDARY resolution a
    				// source without a usable filter contributes no principals.
    				if (sourceFilter != null)
    				{
    					try(LogMessageBuilder   logBldr = new LogMessageBuilder(
    														Level.FINEST, logging))
    					{
    						StringUtil.labelTerse(
    								logBldr, "Searching for principal", 0);
    						StringUtil.toStringTerse(logBldr, "Identifier", userName, 1);
    						StringUtil.toStringAbbreviatedTerse(logBldr,
    								"Auth source", ref.getAuthenticationSource(), 1);
    						StringUtil.toStringAbbreviatedTerse(logBldr,
    								"Filter", sourceFilter, 1);
    						StringUtil.toStringTerse(logBldr,
    								"Duplicate resolution", resolvingDuplicate, 1);
    						if (resolvingDuplicate)
    						{
    							StringUtil.toStringTerse(logBldr,
    								"Resolution value", duplicateNameValue, 1);
    						}
    					}
    					source = findPrincipals(context, sourceFilter,
    									ref.getAuthenticationSource(), principalName,
    									isFindAllPrincipals());
    				}
    				else if (!resolvingDuplicate)
    				{
    					try(LogMessageBuilder   logBldr = new LogMessageBuilder(
    													Level.FINEST, logging))
    					{
    						StringUtil.labelTerse(
    								logBldr, "Searching for principal", 0);
    						StringUtil.toStringTerse(logBldr,
    												"Identifier", userName, 1);
    						StringUtil.toStringAbbreviatedTerse(
    														logBldr,
    												"Auth source",
    										ref.getAuthenticationSource(), 1);
    					}
    					source = findPrincipals(context, userName,
    											ref.getAuthenticationSource(),
    											isFindAllPrincipals());
    				}
    
    				all.addAll(source);
    				// Unless isFindAllPrincipals() asks for every match, the loop stops at the
    				// first source that yields anything. For example, with sources A, B and C
    				// where B matches, C is never searched.
    				if (!isFindAllPrincipals() && !all.isEmpty())
    				{
    					break;
    				}
    			}
    			principals = all;
    		}
    		else
    		{
    			try(LogMessageBuilder   logBldr = new LogMessageBuilder(
    					Level.FINEST, logging))
    			{
    				StringUtil.labelTerse(
    						logBldr, "Searching for principal", 0);
    				StringUtil.toStringTerse(logBldr, "Identifier", userName, 1);
    
    				// Logging only. An equal size is reported as all configured sources; otherwise
    				// each source is listed when verbose logging is enabled.
    				if (sourceRefs.size() == getAuthenticationSources().size())
    				{
    					StringUtil.toStringTerse(logBldr, "Auth source",
    													"all configured", 1);
    				}
    				else if (logBldr.isLoggableVerbose())
    				{
    					StringUtil.labelVerbose(logBldr, "Auth sources", 1);
    					for (AuthenticationSourceReference ref : sourceRefs)
    					{
    						logBldr.append(StringUtil.getSpaces(2));
    						logBldr.append(ref.getAuthenticationSource().getLoggableName());
    						logBldr.append('\n');
    					}
    				}
    				else
    				{
    					StringUtil.toStringTerse(logBldr, "Auth source",
    									"Zero or more configured", 1);
    				}
    			}
    			// An equal count is taken to mean no filtering, so one findPrincipals call with a
    			// null source covers all sources. Otherwise each filtered source is searched in
    			// turn with no early stop, even when find-all is off.
    			if (sourceRefs.size() == getAuthenticationSources().size())
    			{
    				principals = findPrincipals(context, userName,
    												null, isFindAllPrincipals());
    			}
    			else
    			{
    				Collection<? extends NIDPPrincipal>       source;
    				Collection<NIDPPrincipal>       all =
    					new ArrayList<NIDPPrincipal>();
    				

    				for (AuthenticationSourceReference ref : sourceRefs)
    				{
    					source = findPrincipals(context, userName,
    											ref.getAuthenticationSource(),
    											isFindAllPrincipals());
    					all.addAll(source);
    				}
    				principals = all;
    			}
    		}
    		// No match records NO_PRINCIPAL_FOUND, applies the service's security delay, and
    		// returns through setErrorState naming the Ecom_User_ID field.
    		if(principals.isEmpty())
    		{
    			context.getSessionData().setAuthFailureReason(AuthFailureReason.NO_PRINCIPAL_FOUND);
    			setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_INPUT,
    		    				  new LocalizableMessage(context.getService(), 
    		                                  		    OIDPEndUserResDesc.LOGIN_FAILED, 
    		                                            context.getLocale()),
    					new LoggableMessageBuilder("User " + userName + " not found.").level(Level.WARNING).build());
    			
    			context.getService().securityDelay();
    			return setErrorState(context, AuthState.NOT_AUTHENTICATED, "Ecom_User_ID");
    		}
    		else if(principals.size() > 1)
    		{
    			// On the first multi-match with find-all enabled, the context switches to
    			// SECONDARY and SHOW_PAGE is returned, so doAuthenticate redisplays the form for
    			// the secondary naming value. A second multi-match while already SECONDARY, or any
    			// multi-match without find-all, fails with MULTIPLE_PRINCIPALS_FOUND.
    			if (isFindAllPrincipals() &&
    				DuplicateResolutionState.SECONDARY !=
    						context.getDuplicateResolutionState())
    			{
    				context.setDuplicateResolutionState(
    						DuplicateResolutionState.SECONDARY);
    
    				try (LogMessageBuilder  logBldr = new LogMessageBuilder(
    						Level.FINER, Level.FINEST, logging))
    				{
    					StringUtil.labelTerse(
    							logBldr, "Found multiple matching principals", 0);
    					StringUtil.toStringTerse(logBldr, "Identifier", userName, 1);
    					if (logBldr.isLoggableVerbose())
    					{
    						StringUtil.labelVerbose(logBldr, "Found", 1);
    						for (NIDPPrincipal p : principals)
    						{
    							StringUtil.toStringAbbreviatedVerbose(
    									logBldr, "Principal", p, 2);
    							StringUtil.toStringAbbreviatedVerbose(
    									logBldr, "Auth source", p.getAuthority(), 3);
    						}
    					}
    				}
    				return AuthState.SHOW_PAGE;
    			}

    			// there are multiple entries with this user name...
    			context.getSessionData().setAuthFailureReason(AuthFailureReason.MULTIPLE_PRINCIPALS_FOUND);
    			setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_INPUT,
    		    				  new LocalizableMessage(context.getService(), 
    		                                  		    OIDPEndUserResDesc.LOGIN_FAILED, 
    		                                            context.getLocale()),
    					new LoggableMessageBuilder("Multiple users with name " 
    											   + userName + " found.").level(Level.WARNING).build());     
    			return setErrorState(context, AuthState.NOT_AUTHENTICATED, "Ecom_User_ID");
    		}			
    		// Exactly one principal remains, and it is stored on the context before the CAPTCHA
    		// check. A CAPTCHA failure below therefore returns NOT_AUTHENTICATED with the
    		// principal already set. Its preferred user name becomes the name as entered, or the
    		// fixed name.
    		context.setPrincipal(principals.iterator().next());
    		
    		// keep the name as entered as the principal's preferred user name
    		context.getPrincipal().setPreferredUserName(userName);

    		//Getting CAPTCHA, if sent
    		OSPRequestContext   osp = OSPRequestContext.getThreadLocal();
    		// hasCaptcha is true only when the response field was posted but empty. An absent
    		// field leaves it false, and so does a filled field, because a filled value is checked
    		// later.
    		boolean hasCaptcha = false;
            // For the two v2 types, the response is read from the field matching the type and
            // stored on the context, even when null, for checkReCaptcha2 to read.
            switch(getCaptchaConfig(context).getType())
            {
		        case RECAPTCHA2:
		        case HCAPTCHA2:
		            String  captcha;
		    
		            captcha = osp.getParameter(
		                getCaptchaConfig(context).getType() ==
		                    CFGCaptcha.CaptchaType.RECAPTCHA2
		                            ? RECAPTCHA2_FORM_FIELD_RESPONSE
		                            : HCAPTCHA2_FORM_FIELD_RESPONSE);

		            // note if a captcha field was sent but left empty.
		            hasCaptcha = captcha != null && !StringUtil.isDefined(captcha);
		            context.setReCaptchaResponse(captcha);
		            break;
            }


            // See if we should attempt to check the CAPTCHA
            if (CFGCaptcha.CaptchaType.NONE != getCaptchaConfig(context).getType())
            {
                boolean captchaRequired = false;
                boolean attemptedCaptchaCheck = false;

                // The CAPTCHA is required once failures reach the threshold. Below it, a v2
                // CAPTCHA is still required when its field arrived empty. For example, with a
                // threshold of 3 and 1 failure, an empty g-recaptcha-response field makes it
                // required and ends in LOGIN_FAILED_NOCAPTCHA, while omitting the field skips the
                // check.
                if (getCaptchaConfig(context).getAttemptsBeforeRequired() <=
                    context.getFailedPrincipalLoginAttempts())
                {
                    // required because ConfigUI indicated that required
                    // at least some number of failed login attempts.
                    captchaRequired = true;
                }
                else if (CFGCaptcha.CaptchaType.RECAPTCHA2 == getCaptchaConfig(context).getType()
                        || CFGCaptcha.CaptchaType.HCAPTCHA2 == getCaptchaConfig(context).getType())
                {
                    // required because the form was sent with an empty CAPTCHA field
                    captchaRequired = hasCaptcha;
                }

                // Only the two v2 types have a check. For any other type, a required CAPTCHA
                // leaves attemptedCaptchaCheck false and so ends in the no-CAPTCHA failure below.
                if (captchaRequired)
                {
					//If CAPTCHA test needed
                    switch(getCaptchaConfig(context).getType())
                    {
                        case RECAPTCHA2:
                        case HCAPTCHA2:
                                if (StringUtil.isDefined(context.getReCaptchaResponse()))
                                {
                                    // verify reCAPTCHA 2.0 response.
                                    attemptedCaptchaCheck = true;

                                    // A null result means the verification service could not be
                                    // used, and it is treated the same as a rejected answer.
                                    ReCaptcha2Response checkResponse =
                                            checkReCaptcha2(context);
                                    if (checkResponse == null
                                            || !checkResponse.isSuccess())
                                    {
                                        setLoginFailedError(context,
                                            XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                            new LocalizableMessage(context.getService(), 
                                                                   OIDPEndUserResDesc.LOGIN_FAILED_WRONGCAPTCHA,
                                                                   context.getLocale()),
                                            new LoggableMessageBuilder(
                                                    "CAPTCHA challenge failed.").level(Level.WARNING).build());

                                        return AuthState.NOT_AUTHENTICATED;
                                    }
                                }
                                break;
                    }
                }

                // Covers a required CAPTCHA with an empty or missing response. It is reported as
                // LOGIN_FAILED_NOCAPTCHA rather than as a wrong answer.
                if (captchaRequired && !attemptedCaptchaCheck)
                {
                    // CAPTCHA validation is required but no CAPTCHA data
                    // was available
                    setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_INPUT,
		            				  new LocalizableMessage(context.getService(), 
		                                                        OIDPEndUserResDesc.LOGIN_FAILED_NOCAPTCHA, 
		                                                        context.getLocale()),
		                new LoggableMessageBuilder(
		                		"A CAPTCHA was required for login but the "
                                                          + "CAPTCHA data was not available.").level(Level.WARNING).build());                        
                    
                    return AuthState.NOT_AUTHENTICATED;
                }	
    		}
    		// Reached only with one principal selected and any required CAPTCHA verified.
    		return AuthState.AUTHENTICATED;
    	}
    	catch (Throwable t)
    	{
			// Unexpected errors are logged and reported as a service failure. The method then
			// continues past finally to return NOT_AUTHENTICATED.
			logging.logSevere("Unexpected error selecting principal", t);
    		setLoginFailedError(context, XdasOutcome.XDAS_OUT_SERVICE_FAILURE,
    				  new LocalizableMessage(context.getService(), 
    		                                    OIDPEndUserResDesc.LOGIN_FAILED, 
    		                                    context.getLocale()),
    		  		  new LoggableMessageBuilder("The following error occurred "+
    		  				    "during an account identification: " +
    				t.toString()).level(Level.SEVERE).build());            
    	}
    	finally
    	{
    		// Runs on every exit, including success and the SHOW_PAGE redisplay. It passes
    		// userName as it stands after the primary-id fallback and the fixed-name substitution.
    		context.auditFailedAuthentication(this, userName);
    	}

    	return AuthState.NOT_AUTHENTICATED;
    }


    /**
     * Checks with the reCAPTCHA (2) verification system that the supplied
     * captcha response is valid.
     * 
     * @param context   the context containing CAPTCHA information.
     * 
     * @return the reCAPTCHA (2) response or null if the check was unsuccessful
     *          indicating that a local fail should also be reported.
     */
    protected ReCaptcha2Response checkReCaptcha2(C context)
    {
        // The log builder is opened at FINER and closed when the method leaves, so request logging
        // from JsonRequest and any error details are written together.
        try(LogMessageBuilder  logBuilder = new LogMessageBuilder(Level.FINER,
           context.getService().getLogging()))
        {
	        try
	        {
	            String url;
	
	            // Any type other than RECAPTCHA2 is sent to the hCaptcha verification endpoint.
	            // handlePostedData calls this only for the two v2 types.
	            if (getCaptchaConfig(context).getType() == CFGCaptcha.CaptchaType.RECAPTCHA2)
	            {
	                url = RECAPTCHA2_CHECK_URL;
	                StringUtil.messageTerse(logBuilder,
	                	"Issue reCAPTCHA 2.0 response check request.", 0);
	            }
	            else
	            {
	                url = HCAPTCHA2_CHECK_URL;
	                StringUtil.messageTerse(logBuilder,
	                    "Issue hCaptcha v2 response check request.", 0);
	            }

	            // The form body carries the configured private key as secret, the stored response,
	            // and remoteip only when the request has a defined remote address.
	            FormUrlEncodedContentWriter  content =
	                                    new FormUrlEncodedContentWriter();
	
	            // The private key is added through addSensitiveValue, apart from the ordinary
	            // fields added with addValue.
	            content.addSensitiveValue(PARAM_RECAPTCHA2_SECRET,
	                                getCaptchaConfig(context).getReCaptcha2().getPrivateKey());
	            content.addValue(PARAM_RECAPTCHA2_RESPONSE,
	                                    context.getReCaptchaResponse());
	            if (StringUtil.isDefined(context.getRequest().getRemoteAddr()))
	            {
	                content.addValue(PARAM_RECAPTCHA2_REMOTE_IP,
	                                    context.getRequest().getRemoteAddr());
	            }
	
	            // POSTs the form to the chosen endpoint over OSP_SSLSocketFactory and reads the
	            // JSON reply into a ReCaptcha2Response through ObjectReaderContent. No extra
	            // headers are passed.
	            JsonRequest    request = new JsonRequest(HttpUtil.HttpMethod.POST,
	                                                      url,
	                                                      (ResponseReader) new ObjectReaderContent(ReCaptcha2Response.class),
	                                                      content, null,
	                                                      OSP_SSLSocketFactory.getInstance());
	            // Indent level 1 nests the request's own log output under the message written
	            // above.
	            request.setLogMessageBuilder(logBuilder);
	            request.setLogIndentLevel(1);
	            ReCaptcha2Response  response = (ReCaptcha2Response) request.issue();
	            // A rejected answer is logged with its error codes and still returned, so the
	            // caller sees isSuccess() false rather than null.
	            if (!response.isSuccess())
	            {
	                StringUtil.toStringLabeled(logBuilder,
	                	"reCAPTCHA 2.0 failed; error code(s)",
	                    response.getErrorCodes(), 1);
	            }
	
	            return response;
	        }
	        catch(Throwable t)
	        {
	            // Failures that look transient are logged at WARNING with a terse stack; other
	            // failures get the full throwable. Either way null is returned, and the login
	            // fails with the wrong-CAPTCHA message.
	            if (HttpUtil.isLikelyTransient(t))
	            {
	            	try(LogMessageBuilder.LevelState logLvl =
	            		 logBuilder.pushLevel(Level.WARNING))
	            	{
		                StringUtil.messageTerse(logBuilder,
		                		"Unable to contact reCAPTCHA 2.0 processor", 1);
		                StackUtil.logThrowableTerse(logBuilder, t, 2);
	            	}
	            }
	            else
	            {
	                StackUtil.logThrowable(logBuilder,
	                		"Unexpected error while verifying reCAPTCHA 2.0 response.", t, 1);
	            }
	        }
	
	        return null;
        }
    }


    protected static class ReCaptcha2Response
                    implements HasBuildString
    {
        /**
         * Stays false unless the reply sets it, so a reply without a success key counts as a
         * failure.
         */
        private boolean m_success;
        private String  m_challengeTS;
        private String  m_hostname;
        /**
         * Remains null when the reply has no error-codes key.
         */
        private Collection<String>  m_errorCodes;

        @JsonProperty("success")
        public boolean isSuccess()
        {
            return m_success;
        }

        public void setSuccess(boolean success)
        {
            m_success = success;
        }

        @JsonProperty("challenge-ts")
        public String getChallengeTS()
        {
            return m_challengeTS;
        }

        public void setChallengeTS(String challengeTS)
        {
            m_challengeTS = challengeTS;
        }

        @JsonProperty("hostname")
        public String getHostname()
        {
            return m_hostname;
        }

        public void setHostname(String hostname)
        {
            m_hostname = hostname;
        }

        @JsonProperty("error-codes")
        public Collection<String> getErrorCodes()
        {
            return m_errorCodes;
        }

        public void setErrorCodes(Collection<String> errorCodes)
        {
            m_errorCodes = errorCodes;
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indentLevel)
        {
            // Writes the class name at the given indent and each field one level deeper. Error
            // codes use the labeled collection form.
            StringUtil.toStringSimpleClass(sb, this, indentLevel);
            StringUtil.toString(sb, "Success",
                        Boolean.valueOf(isSuccess()), indentLevel + 1);
            StringUtil.toString(sb, "Challenge timestamp",
                                getChallengeTS(), indentLevel + 1);
            StringUtil.toString(sb, "Hostname", getHostname(), indentLevel + 1);
            StringUtil.toStringLabeled(sb, "Error code(s)",
                                getErrorCodes(), indentLevel + 1);

            return sb;
        }

        @Override
        public final String toString()
        {
            // Starts a fresh builder at indent level 0.
            return buildString(new StringBuilder(), 0).toString();
        }
    }
}
