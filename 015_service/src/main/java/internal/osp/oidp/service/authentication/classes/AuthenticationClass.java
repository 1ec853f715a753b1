package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.configuration.schema.base.CFGOLogMessage;
import internal.osp.framework.configuration.schema.base.CFGOUserMessage;
import internal.osp.framework.util.messages.MessageUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.auth.AuthenticationInput;
import internal.osp.oidp.configuration.auth.PrincipalAuthentication;
import internal.osp.oidp.configuration.auth.PrincipalSelection;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Base class for all authentication classes.
 * @param <C> The type of the instance context class associated with this authentication class type.
 */
public abstract class AuthenticationClass<C extends AuthClassContext>
{
    /**
     * Singleton holding this base class's name, passed as the source class for loggable messages.
     */
    private static final Collection<? extends String> THIS_CLASS_NAME = Collections.singleton(AuthenticationClass.class.getName());

    /**
     * Authentication-level-independent property used to retain whether or not authentication has been
     * performed.
     */
    private static final String PROP_AUTHENTICATED = "AuthenticationClass.authenticated"; //$NON-NLS-1$

    /**
     * Name of the static method {@code getType} that authentication classes declare to report their type.
     */
    public static final String METHOD_GET_TYPE_NAME = "getType"; //$NON-NLS-1$

    /**
     * Authentication class property that defines the maximum number of characters
     * that may be entered for a user name.
     */
    public static final String PROPERTY_MAXIMUM_USERNAME_LENGTH = "MaximumUserNameLength"; //$NON-NLS-1$
    
    /**
     * Authentication class property that defines the maximum number of characters
     * that may be entered for a password.
     */
    public static final String PROPERTY_MAXIMUM_PASSWORD_LENGTH = "MaximumPasswordLength"; //$NON-NLS-1$

    /**
     * Default value for {@link #PROPERTY_MAXIMUM_USERNAME_LENGTH}, whose value is {@value}.
     */
    public static final int MAXIMUM_USERNAME_LENGTH_DEFAULT = 512;
    
    /**
     * Default value for {@link #PROPERTY_MAXIMUM_PASSWORD_LENGTH}, whose value is {@value}.
     */
    public static final int MAXIMUM_PASSWORD_LENGTH_DEFAULT = 256;

    /**
     * Key used to retrieve the user name previously specified to an authentication class.
     */
    public static final String PREVIOUS_USER_NAME = "PreviousUserName"; //$NON-NLS-1$
    public static final String PREVIOUS_SECONDARY_NAMING_ATTR = "PreviousSecondaryNamingAttr"; //$NON-NLS-1$
    
    /**
     * Query string parameter name used to prefer the contract specified in the query string.
     */
    public static final String QUERY_STRING_PARAMETER_PREFER_CONTRACT_ID = "preferQueryStringContract"; //$NON-NLS-1$

    /**
     * Shared placeholder for searches that need no attribute values. The name and unique-ID
     * finders ignore the values.
     */
    private static final SourceAttrValues NULL_VALUES = new NullSourceAttrValues();
    
    /*
     * The NIDPAuthenticationService instance that created this instance.
     */
    private final NIDPAuthenticationService m_service;

    /*
     * The authentication sources defined for use by the authentication class.
     */
    private final Collection<? extends AuthenticationSourceReference> m_authSrcRefs;

    /**
     * CONSTRUCTOR 
     * @param service The calling service object.
     * @param authSourceRefs A collection of {@link AuthenticationSourceReference} objects for use by the extending authentication class. If not specified, {@link #getAuthenticationSources()} will return
     * an empty collection.
     */
    AuthenticationClass(NIDPAuthenticationService service, Collection<? extends AuthenticationSourceReference> authSourceRefs)
    {
        // The service is required because the finders and message helpers read logging and
        // resources through it.
        if (service == null) throw new IllegalArgumentException("Service argument may not be null"); //$NON-NLS-1$
        m_service = service;

        // The following line ensures the collection is unmodifiable.
        if (CollectionUtil.isEmpty(authSourceRefs))
        {
            m_authSrcRefs = Collections.emptyList();
        }
        else
        {
            // The copy keeps the caller's iteration order, and findPrincipals searches the sources
            // in that order.
            m_authSrcRefs = Collections.unmodifiableCollection(new ArrayList<AuthenticationSourceReference>(authSourceRefs)); 
        }
    }

    /**
     * Creates the authentication class-specific instance context for a request.
     * @param requestContext The common authentication request context from which authentication class-specific context may
     * be obtained or created.
     * @param isRequestForPrincipal If {@code true} this is considered to be a new request for a principal (or another request for the same
     * principal).
     * @return Instance context.
     */
    public C initializeRequest(AuthRequestContext requestContext, boolean isRequestForPrincipal)
    {
        AuthClassContext classContext;
        // A request context that already implements AuthClassContext is reused as it is. In that
        // case isRequestForPrincipal is not used, and it only applies when a new
        // AuthClassContextImpl wraps the context.
        if (requestContext instanceof AuthClassContext)
        {
            classContext = (AuthClassContext)requestContext;
        }
        else
        {
            classContext = new AuthClassContextImpl(requestContext, isRequestForPrincipal);
        }
        return createClassContext(classContext);
    }

    /**
     * This method is called by {@link #initializeRequest(AuthRequestContext, boolean)} to get an instance of the
     * authentication class-specific implementation of {@link AuthClassContext}.
     * @param requestContext The common authentication request context from which authentication class-specific context may
     * be obtained or created.
     * @return Instance context.
     */
    protected abstract C createClassContext(AuthClassContext requestContext);
    
    protected NIDPAuthenticationService getService() { return m_service; }

    /**
     * Returns the type associated with this class.
     * @return The type associated with this class.
    */
    public static AuthClassType getType()
    {
        // This is static, so it is hidden rather than overridden. Subclasses declare their own
        // getType, found by name through METHOD_GET_TYPE_NAME.
        return AuthClassType.OTHER;
    }

    /**
     * Indicates whether or not authentication data generated from an authentication performed using this
     * class must be persisted to a federated session.
     * @return {@code true} if authentication data generated from an authentication performed using this
     * class must be persisted to a federated session, {@code false} if it must not be persisted.
     */
    public boolean mustPersist() { return true; }    
    
    /**
     * Returns a collection of collections of attributes corresponding to the associated
     * authentication sources that must be retrieved from the principal.
     * @return Zero or more collection of attributes, or an empty collection.
     */
    public Collection<? extends Collection<? extends String>> getRequiredPrincipalAttributes()
    {
        return Collections.<Collection<? extends String>>emptyList();
    }
    
    /**
     * Returns the additional, optional attributes to be retrieved together with the required attributes
     * defined by {@link #getRequiredPrincipalAttributes()}.
     * 
     * @return Zero or more attributes or an empty collection.
     */
    public Collection<? extends String> getOptionalPrincipalAttributes()
    {
        return Collections.<String>emptyList();
    }
    
    /**
     * Returns all of the {@link AuthenticationSourceReference} objects for use by the authentication class.
     * @return A collection of {@link AuthenticationSourceReference} objects, or
     * an empty collection.
     */
    protected Collection<? extends AuthenticationSourceReference> getAuthenticationSources()
    {
        return m_authSrcRefs;
    }
    
    /**
     * Returns the first {@link AuthenticationSourceReference}, if any.
     */
    protected AuthenticationSourceReference getFirstAuthenticationSource()
    {
        // This follows the constructor's order. Because there are no sources, the result is
        // whatever CollectionUtil.getFirst returns for an empty list.
        return CollectionUtil.getFirst(getAuthenticationSources());
    }
    
    /**
     * Indicates whether or not any authentication source reference has defined a property having
     * a specified name.
     * @param propertyName A property name.
     * @return {@code true} if any authentication source reference has defined a property having
     * a specified name, else {@code false} if the property is not defined for any authentication source.
     */
    protected boolean anyAuthSourceReferenceHasProperty(String propertyName)
    {
        for (AuthenticationSourceReference authSrcRef : getAuthenticationSources())
        {
            // A property counts as defined when its value is non-null, even if that value is
            // empty.
            if (null != authSrcRef.getProperty(propertyName)) return true;
        }
        return false;
    }
    
    /**
     * Returns the {@link AuthenticationSourceReference} whose ID matches the principal's authentication ID.
     * @param classContext The current authentication class context.
     * @return The {@link AuthenticationSourceReference} associated with the principal, else {@code null} if there
     * is no principal or no such reference.
     */
    protected AuthenticationSourceReference getPrincipalAuthenticationSource(C classContext)
    {
        // A null principal short-circuits the search. Otherwise the reference is matched by the
        // principal's authentication ID against this class's sources only.
        if (classContext.getPrincipal() == null) return null;
        return CollectionUtil.findById(classContext.getPrincipal().getAuthId(), getAuthenticationSources());
    }

    /**
     * Find a set of principals having a name equal to a specified value.
     * @param classContext The current authentication class context.
     * @param searchValue A string value that specifies a principal name for which to search.
     * @param authSource  Optional authentication source, else {@code null} to search all
     * authentication sources.
     * @param findAll find all possible matches {@code true}, else returns first match {@code false}
     * @return A set of matching principals, else an empty collection if not found.
     */
    protected Collection<? extends NIDPPrincipal> findPrincipals(C classContext,
            String searchValue, IAuthenticationSource authSource, boolean findAll)
    {
        PrincipalFinder finder = new NamePrincipalFinder(searchValue);
        return findPrincipals(classContext, finder, authSource, NULL_VALUES, findAll);
    }
    
    /**
     * Returns the principal having an id equal to a specified value.
     * @param classContext The current authentication class context.
     * @param uniqueId A string value that uniquely specifies a principal id for which to search.
     * @param authSource  Optional authentication source, else {@code null} to search all
     * authentication sources.
     * @return A collection holding the matching principal, else an empty collection if no such principal is found.
     */
    protected Collection<? extends NIDPPrincipal> getPrincipalByUniqueName(C classContext, String uniqueId, IAuthenticationSource authSource)
    {
        PrincipalFinder finder = new UniqueIdPrincipalFinder(uniqueId);
        return findPrincipals(classContext, finder, authSource, NULL_VALUES, false);
    }

    /**
     * A method by which to search for one or more principals using a finder that defines the type of search
     * to perform.
     * @param classContext The current authentication class context.
     * @param finder A {@link PrincipalFinder} that defines the type of search.
     * @param authSource The authentication source on which to find the name, else {@code null} if all 
     * authentication sources are to be examined.
     * @param attrValues The values of attributes used for searching, or a {@link NullSourceAttrValues} object if 
     * none are needed.
     * @param findAll {@code true} if all possible matches are to be found and returned in the collection,
     * or {@code false} this should return the matches of the first source that has any and terminate the search.
     * @return A collection of principals matching the search specification, else an
     * empty collection if no matches are found.
     */
    protected Collection<? extends NIDPPrincipal> findPrincipals(C classContext, PrincipalFinder finder, IAuthenticationSource authSource,
            SourceAttrValues attrValues, boolean findAll)
    {
        // The builder is closed by try-with-resources on every return path, including the early
        // return inside the loop.
        try (LogMessageBuilder buff = LogMessageBuilder.newInstance(classContext.getService().getLogging()))
        {
            StringUtil.labelTerse(buff, "Find principals", 0); //$NON-NLS-1$
            logPrincipalMsg(authSource, findAll, buff, 1);
            
            Collection<NIDPPrincipal> allPrincipals = new ArrayList<>();
            
            for (AuthenticationSourceReference authSrcRef : getAuthenticationSources())
            {
                IAuthenticationSource searchAuthSrc = authSrcRef.getAuthenticationSource();

                // A source is selected by reference identity, not equality. A null authSource
                // selects every configured source, in configured order.
                if (authSource == null || searchAuthSrc == authSource)
                {
                    // Each finder decides for itself whether a source can be searched.
                    // NamePrincipalFinder returns an empty result for sources without search
                    // support, so those sources are simply skipped.
                    Collection<? extends NIDPPrincipal> oneSourceResult = finder.findPrincipals(classContext, searchAuthSrc, attrValues, findAll);
                    if (!oneSourceResult.isEmpty())
                    {
                        if (buff.isLoggableVerbose())
                        {
                            StringUtil.labelVerbose(buff, searchAuthSrc.getLoggableName(), 1);
                            StringUtil.toStringVerbose(buff, "Principals found", oneSourceResult.size(), 2); //$NON-NLS-1$
                        }
                        allPrincipals.addAll(oneSourceResult);
                        // Without findAll, the first source that returns any match ends the
                        // search. The matches come only from that source, and later sources are
                        // never queried.
                        if (!findAll) return allPrincipals;
                    }
                }
            }

            // The total is logged only for an all-source search. For a single-source search the
            // per-source line already gives the count.
            if (authSource == null) StringUtil.toStringTerse(buff, "Total principals found", allPrincipals.size(), 1); //$NON-NLS-1$
            return allPrincipals;
        }
    }
    
    private void logPrincipalMsg(IAuthenticationSource authSource, boolean findAll, LogMessageBuilder buff, int leadingSpaces)
    {
        if (buff.isLoggableTerse())
        {
            if (authSource != null)
            {
                StringUtil.toStringAbbreviatedTerse(buff, "Authentication source", authSource, leadingSpaces); //$NON-NLS-1$
            }
            else
            {
                StringUtil.toStringTerse(buff, "Authentication source count", getAuthenticationSources().size(), leadingSpaces); //$NON-NLS-1$
                if (buff.isLoggableVerbose())
                {
                    for (AuthenticationSourceReference authSrcRef : getAuthenticationSources())
                    {
                        IAuthenticationSource authSrc = authSrcRef.getAuthenticationSource();
                        
                        buff.append(StringUtil.getSpaces(leadingSpaces + 1)).append(authSrc.getLoggableName()).append('\n');
                    }
                }
            }
            StringUtil.toStringTerse(buff, "Find all principals", findAll, leadingSpaces); //$NON-NLS-1$
        }
    }
    
    /**
     * Performs the authentication once via {@link #doAuthenticate(AuthClassContext)}, then reports
     * whether a page must still be shown or the password is expiring.
     * @param classContext The current authentication class context.
     * @return the authentication state.
     */
    public AuthState authenticate(C classContext)
    {
        // Once authentication has succeeded, it is not performed again for this instance.
        if (!classContext.getInstanceValueBoolean(this, PROP_AUTHENTICATED, false))
        {
            // Any state other than AUTHENTICATED is returned directly and the flag stays unset, so
            // the next call runs doAuthenticate again.
            AuthState authState = doAuthenticate(classContext);
            if (authState != AuthState.AUTHENTICATED) return authState;
            
            // The flag is stored per instance in the class context. Later calls for the same
            // context skip doAuthenticate and only run the event checks below.
            classContext.setInstanceValue(this, PROP_AUTHENTICATED, true);
        }

        // Now process authentication events that may need to be in addition to normal authentication
        if (classContext.getPrincipal() != null && classContext.getPrincipal().getAuthority() != null) 
        {
            // These checks run on every call, including after authentication has succeeded once. A
            // pending page takes precedence over password expiry, and both require a principal
            // with an authority.
            if (classContext.getPageToShow() != null) return AuthState.SHOW_PAGE; 
            else if (classContext.getPasswordException() != null && classContext.isExpireCheck()) return AuthState.PWD_EXPIRING; 
        }
        return AuthState.AUTHENTICATED;
    }
    
    /**
     * Returns the name of the attribute used to track authentication by this authentication class,
     * else {@code null} if no tracking ID is created by this authentication class.
     * @return The name of the attribute used to track authentication by this authentication class,
     * else {@code null} if no tracking ID is created by this authentication class.
     */
    public String getAuthTrackingIdAttrName() { return null; }

    /**
     * Returns true if there is a submission as a result of the supplied request
     *
     * @param classContext The current authentication class context.
     * @param generator entity
     * @return true if there is a submission as a result of the supplied request
     */
    protected boolean isPostFor(C classContext, HasId generator)
    {
        boolean isPostBack = true;
        // Outside the first call after a previous method, every request counts as a post. On that
        // first call it counts only if the form's "cexid" equals the generator's ID, which
        // sendBaseLoginPageData writes into the page.
        if (classContext.isFirstCallAfterPrevMethod())
        {
            String contractIdFromForm = OSPRequestContext.getThreadLocal().getParameter("cexid");
            // A missing or empty "cexid" parameter means this is not a post for the generator.
            isPostBack = StringUtil.isDefined(contractIdFromForm) && contractIdFromForm.equals(generator.getId());
        }
        return isPostBack;
    }
    
    /**
     * Default implementation, which does not authenticate. Authentication classes should
     * override this method.
     * @param classContext The current authentication class context.
     * @return the authentication state.
     */
    protected AuthState doAuthenticate(C classContext)
    {
        return AuthState.NOT_AUTHENTICATED;
    }
    
    /**
     * Populates a {@link PageToShow} object with attributes common to all login page templates.
     * @param classContext {@link AuthRequestContext} instance.
     * @param authenticationInput {@link AuthenticationInput} instance.
     */
    protected void sendBaseLoginPageData(C classContext, AuthenticationInput authenticationInput)
    {
        PageToShow pageToShow = classContext.getPageToShow();
        if (pageToShow != null)
        {
            // The value set here is compared later with the request parameter 'cexid'.
            pageToShow.addAttribute("cexid", authenticationInput.getId()); //$NON-NLS-1$
            // The configured return URL is preferred. When it is undefined, the page posts back to
            // the current request URL.
            pageToShow.addAttribute("url", StringUtil.isDefined(classContext.getReturnUrl()) ? classContext.getReturnUrl() : classContext.getRequest().getRequestURL().toString()); //$NON-NLS-1$

            // The target is added only when an authentication request exists and its target is
            // defined, so templates must handle its absence.
            if (classContext.getAuthnRequest() != null && StringUtil.isDefined(classContext.getAuthnRequest().getTarget()))
            {
                pageToShow.addAttribute("target", classContext.getAuthnRequest().getTarget()); //$NON-NLS-1$
            }

            // The attribute is added only when true, so templates should treat its absence as
            // false.
            if (authenticationInput.isUseContinueButton())
            {
                pageToShow.addAttribute("oidp.use-continue-button", Boolean.TRUE); //$NON-NLS-1$
            }
        }
    }

    /**
     * Populates a {@link PageToShow} object with attributes common to all login page templates that
     * display a principal selection page.
     * @param classContext {@link AuthRequestContext} instance.
     * @param selection {@link PrincipalSelection} specification for the authentication class, which 
     * indicates what is input by the end user on the login page or step-up login page.
     */
    protected void sendSelectPrincipalPageData(C classContext, PrincipalSelection selection)
    {
        sendBaseLoginPageData(classContext, selection);
        
        PageToShow pageToShow = classContext.getPageToShow();
        if (pageToShow != null)
        {
            // The length is passed as a string, not an integer.
            pageToShow.addAttribute("MaximumUserNameLength", Integer.toString(selection.getMaxPrincipalNameLen())); //$NON-NLS-1$
        }
    }

    /**
     * Populates a {@link PageToShow} object with attributes common to all login page templates that
     * display a principal authentication page.
     * @param classContext {@link AuthRequestContext} instance.
     * @param authentication {@link PrincipalAuthentication} specification for the authentication class, which
     * controls certain aspects of how the factor input controls are displayed and rendered.
     */
    protected void sendAuthFactorPageData(C classContext, PrincipalAuthentication authentication)
    {
        sendBaseLoginPageData(classContext, authentication);
        PageToShow pageToShow = classContext.getPageToShow();
        if (pageToShow != null)
        {
            pageToShow.addAttribute("oidp.allow-show-hide", authentication.getAllowShowHide()); //$NON-NLS-1$
            pageToShow.addAttribute("oidp.show-hide-initial-state", authentication.getShowHideInitialState()); //$NON-NLS-1$
            // As with the continue button, the hint flag is present only when enabled.
            if (authentication.isUseHints())
            {
                pageToShow.addAttribute("oidp.use-hints", Boolean.TRUE); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Convenience method that populates a {@link PageToShow} object with the attributes of
     * both {@link #sendSelectPrincipalPageData(AuthClassContext, PrincipalSelection)} and 
     * {@link #sendAuthFactorPageData(AuthClassContext, PrincipalAuthentication)}.
     * @param classContext {@link AuthRequestContext} instance.
     * @param selectionAuth Principal selection and authentication specification for the authentication class.
     */
    protected <T extends PrincipalSelection & PrincipalAuthentication> void sendLoginPageData(C classContext, T selectionAuth)
    {
        // Base page data is written twice, once by each call. The second write sets the same keys
        // to the same values.
        sendSelectPrincipalPageData(classContext, selectionAuth);
        sendAuthFactorPageData(classContext, selectionAuth);
    }
    
    /**
     * Adds an {@link AuthContextMethod} object, which describes a single authentication method
     * used to achieve the authentication.
     * @param classContext The current authentication class context.
     * @param method An object describing a single authentication method used to achieve the authentication.
     */
    protected void addAuthMethod(C classContext, AuthContextMethod method)
    {
        if (method != null)
        {
            // A password method is recorded as PROTECTED_PASSWORD only when the current request is
            // known and uses secure transport. Without a thread-local request, it stays PASSWORD.
            if (method.getType() == AuthClassType.PASSWORD)
            {
                OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
                if (requestContext != null)
                {
                    if (requestContext.isSecureTransport())
                    {
                        method = new AuthContextMethod(AuthClassType.PROTECTED_PASSWORD, method.getSupplier(), method.getSupplierData());
                    }
                }
            }
            // A null method is ignored, so nothing is recorded.
            classContext.addAuthMethod(method);
        }
    }

    /**
     * @param classContext the contract context
     * @param message The log message from the configuration object.
     * @param logLevel The level at which the message will be displayed when logging is enabled for that level.
     * @return The log message modified for use in the associated java.util.logging.Logger.
     */
    protected LoggableMessage getLogMessage(C classContext, CFGOLogMessage message, Level logLevel)
    {
        // The message is attributed to this base class name rather than to the runtime subclass,
        // and classContext is not used.
        return MessageUtil.getLoggableMessage(message, logLevel, THIS_CLASS_NAME);
    }
    
    /**
     * @param classContext the contract context
     * @param message The user message from the configuration object.
     * @return The localizable user message.
     */
    protected LocalizableMessage getUserMessage(C classContext, CFGOUserMessage message)
    {
        return getUserMessage(classContext,message, null);
    }
    
    /**
     * @param classContext the contract context
     * @param message The user message from the configuration object.
     * @param requestSrc The request source object, else {@code null} to create one from the context.
     * @return The localizable user message.
     */
    protected LocalizableMessage getUserMessage(C classContext, CFGOUserMessage message, RequestSourceObject requestSrc)
    {
        if (requestSrc == null)
        {
            // A request source is built from the context only when the caller supplies none.
            requestSrc = new RequestSourceObject(classContext.getService(), classContext.getRequest(),
                    classContext.getSession(), classContext.getSessionData(), classContext);
        }
        return MessageUtil.getLocalizableMessage(message, classContext.getService(), classContext.getLocale(), requestSrc);
    }
    
    protected AuthState setErrorState(C classContext, AuthState state, String clientSuppliedValue)
    {
        // A null value becomes a one-element collection containing null, which is not empty. It
        // therefore takes the client-supplied path, not the cancel path.
        return setErrorState(classContext, state, Collections.singleton(clientSuppliedValue));
    }
    
    protected AuthState setCancelState(C classContext)
    {
        // An empty collection marks a cancel. It skips the client-supplied check and yields the
        // cancel detail message.
        return setErrorState(classContext, AuthState.SHOW_PAGE_TERMINATE, Collections.<String>emptyList());
    }
    
    protected AuthState setErrorState(C classContext, AuthState state, Collection<? extends String> clientSuppliedValues)
    {
        // Outside of step-up, values that were not client-supplied leave the state unchanged;
        // otherwise go back to the pending target immediately, if any.
        if (!classContext.isStepUpAuth())
        {
            // Outside step-up, a non-empty set of values that the session data does not mark as
            // client-supplied returns the caller's state unchanged, with no redirect, message or
            // error page. An empty collection, as passed by setCancelState, always goes on past
            // this check.
            if (!CollectionUtil.isEmpty(clientSuppliedValues) && !classContext.getSessionData().isClientSuppliedData(clientSuppliedValues))
            {
                return state;
            }
            // When a target is pending, it is popped so that it is consumed once, and the page to
            // show is cleared so that the redirect takes its place. The state is then
            // SHOW_PAGE_TERMINATE without an error page.
            if (StringUtil.isDefined(classContext.getSessionData().peekTarget()))
            {
                classContext.setPageToShow(null);
                String target = classContext.getSessionData().popTarget();
                // Only a target that this service handles gets the session ID appended. Any other
                // target is redirected to exactly as it was stored.
                if (classContext.getService().isRequestFor(target))
                {
                    GenericURI notificationURL = new GenericURI(target);
                    classContext.getSessionData().appendIDToUrl(notificationURL);
                    target = notificationURL.toString();
                }
                classContext.setRedirect(target);
                return AuthState.SHOW_PAGE_TERMINATE;
            }
            // With an authentication request present and no pending target, the method ends here
            // without building the error page or adding a message.
            if (classContext.getAuthnRequest() != null)
            {
                return AuthState.SHOW_PAGE_TERMINATE;
            }
        }
        // An existing user message is kept because it may be more specific than the generic login
        // failure text. In that case no log detail is added either.
        if (!classContext.userMessageExists()) // Don't set it if exist, as message may be more specific
        {
            String detailedMsg;
            // An empty or null collection is reported as a cancel. Otherwise every value is joined
            // into the English detail, which is logged at FINER only.
            if (CollectionUtil.isEmpty(clientSuppliedValues))
            {
                detailedMsg = "Failed authentication due to cancel, aborting."; //$NON-NLS-1$
            }
            else
            {
                detailedMsg = "Failed authentication due to client-supplied data (" + StringUtil.toSingleString(clientSuppliedValues) + "), aborting."; //$NON-NLS-1$ //$NON-NLS-2$
            }
            classContext.addMessages(new LocalizableMessage(classContext.getService(), OIDPEndUserResDesc.LOGIN_FAILED, classContext.getLocale()), // localized user message
                                     new LoggableMessage(detailedMsg, Level.FINER)); // English detailed message
        }
        // From here on the result is always SHOW_PAGE_TERMINATE with an "err" page, replacing any
        // page set earlier. This path runs in step-up authentication and whenever none of the
        // early returns applied.
        PageToShow pageToShow = new PageToShow("err");
        pageToShow.addAttribute("url", classContext.getReturnUrl() != null ? classContext.getReturnUrl() : classContext.getRequest().getRequestURL().toString());
        // The message text is rendered in the locale of the current thread's request, with "<br>"
        // separating multiple messages.
        pageToShow.addAttribute("usermessage", classContext.getUserMessage(OSPRequestContext.getThreadLocal().getLocale(), "<br>"));
        classContext.setPageToShow(pageToShow);
        return AuthState.SHOW_PAGE_TERMINATE;
    }
    
    /**
     * This class finds principals within an authentication source using a specified user name.
     * Only authentication sources that support searching are examined.
     */
    private class NamePrincipalFinder extends PrincipalFinder
    {
        private final String m_userId;
        
        NamePrincipalFinder(String userId)
        {
            m_userId = userId;
        }
        
        @Override
        public Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSrc, SourceAttrValues attrValues, boolean findAll)
        {
            if (authSrc instanceof IAuthenticationSourceHasSearch)
            {
                // The findAll flag is passed through, so the source decides whether to return one
                // match or all of them.
                return ((IAuthenticationSourceHasSearch)authSrc).searchUserByNameEx(session, m_userId, findAll);
            }
            return Collections.<NIDPPrincipal>emptyList();
        }

        @Override
        public boolean haveNecessaryValues(AuthClassContext classContext, SourceAttrValues attrValues)
        {
            // An undefined name means the finder lacks the values it needs to search.
            return StringUtil.isDefined(m_userId);
        }
        
        @Override
        public StringBuilder buildString(StringBuilder buff, int leadingSpaces)
        {
            buff = super.buildString(buff, leadingSpaces);
            StringUtil.toString(buff, "User ID", m_userId, leadingSpaces + 1); //$NON-NLS-1$
            return buff;
        }
        
        @Override
        public String getLoggableName()
        {
            return m_userId;
        }

        @Override
        public MatchingExpression getMatchingExpression()
        {
            return null;
        }
    }

    /**
     * This class finds a principal given its ID within a specified authentication source.
     */
    private class UniqueIdPrincipalFinder extends PrincipalFinder
    {
        private final String m_uniqueId;
        
        UniqueIdPrincipalFinder(String uniqueId)
        {
            m_uniqueId = uniqueId;
        }
        
        @Override
        public Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSrc, SourceAttrValues attrValues, boolean findAll) 
        {
            try
            {
                // The unique ID is first converted to the source's object identifier. A null
                // principal falls through to the empty result.
                NIDPPrincipal principal = authSrc.getPrincipal(session, authSrc.getObjectIdentifier(m_uniqueId));
                if (principal != null)
                {
                    // We've found the principal.
                    return Collections.singletonList(principal);
                }
            }
            catch (CoreExceptionWithOutcome e)
            {
                // A failed lookup is logged and treated as not found rather than propagated.
                if (AuthenticationClass.this.getService() != null)
                {
                    StackUtil.logThrowable("Unexpected exception while finding principal.", e, AuthenticationClass.this.getService().getLogging()); //$NON-NLS-1$
                }
            }
            return Collections.emptyList();
        }

        @Override
        public boolean haveNecessaryValues(AuthClassContext classContext, SourceAttrValues attrValues)
        {
            // An undefined unique ID means the finder lacks the values it needs to search.
            return StringUtil.isDefined(m_uniqueId);
        }

        @Override
        public StringBuilder buildString(StringBuilder buff, int leadingSpaces)
        {
            buff = super.buildString(buff, leadingSpaces);
            StringUtil.toString(buff, "Unique ID", m_uniqueId, leadingSpaces + 1); //$NON-NLS-1$
            return buff;
        }
        
        @Override
        public String getLoggableName()
        {
            return m_uniqueId;
        }

        @Override
        public MatchingExpression getMatchingExpression()
        {
            return null;
        }
    }
}
