/*
 * Runs one multi-factor authentication step inside an authentication contract. The constructor
 * compiles expressions per authentication source: the factor-level expression, plus each
 * configured method's selection and auto-enroll expressions. These go into lookup maps keyed by
 * source id. doAuthenticate either resumes a posted step, read from the nfst, nfcn, nffc and nfmt
 * request parameters, or resolves the user, uses the factor expression to decide whether the
 * factor applies, and picks a method with selectMethod. It then executes that method and maps its
 * result to an AuthState. Every expression lookup depends on the principal's auth id matching a
 * source id seen at construction.
 */
package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.NaafUserNotFoundException;
import internal.osp.oidp.aa.auth.methods.NaafMethodFactory;
import internal.osp.oidp.aa.auth.methods.OtpBase;
import internal.osp.oidp.aa.configuration.CFGNaafFactor;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.policy.PrincipalEvaluationObject;
import internal.osp.oidp.service.policy.PrincipalEvaluationTarget;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.HasCancelAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class NaafFactor
    extends NaafContractExecutable<CFGNaafFactor, AuthClassContext>
{
    /**
     * Method configs in the order given by getMethodsInPriorityOrder; selectMethod walks them in
     * this order, so the first enabled method that passes its expression wins.
     */
    private final Collection<? extends CFGNaafMethod> m_methods;
    /**
     * Outer key is an authentication source id, inner key a method; only methods that have an
     * auto-enroll config get an inner entry.
     */
    private final Map<? extends String,? extends Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> m_autoEnrollEvaluators;
    /**
     * Same shape as the auto-enroll map but holds each method's own selection expression; a method
     * without one has no entry, which evaluateMethod treats as a pass.
     */
    private final Map<? extends String,? extends Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> m_methodEvaluators;
    /**
     * The factor-level expression compiled against each source's schema, keyed by source id; empty
     * when the factor config has no expression.
     */
    private final Map<? extends String,? extends ExpressionEvaluator> m_evaluators;
    /**
     * Computed once by checkForNaafAttrs; decides whether doAuthenticate evaluates the factor
     * expression before or after looking up the user.
     */
    private final boolean m_needNaafUserForEvaluation;

    public NaafFactor(final CFGNaafFactor config, final NIDPAuthenticationService service, final Properties nvp,
    		final Collection<? extends AuthenticationSourceReference> AARep) throws CoreException
    {
        super(config, service, nvp, AARep);
        final HashMap<String,Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> autoEnrollEvaluators = new HashMap<>();
        final HashMap<String,Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> methodEvaluators = new HashMap<>();
        final Map<String,ExpressionEvaluator> evaluators = new HashMap<>();

        // Assigned before the loop because getMethods() inside the loop reads this field;
        // assigning it later would make getMethods() return null there.
        m_methods = config.getMethodsInPriorityOrder();
        // One evaluator set per source, because each expression is compiled against that source's
        // attribute schema together with the request schema.
        for(final String id : getAuthSourceToRepositoryMap().keySet())
        {
            final IAuthenticationSource as = service.getConfigurationManager().getAuthSource(id);

            final Map<NaafAuthMethod,ExpressionEvaluator> autoEnrollEvaluator = new HashMap<>();
            final Map<NaafAuthMethod,ExpressionEvaluator> methodEvaluator = new HashMap<>();
            for(final CFGNaafMethod method : getMethods())
            {
                // Example: method A with auto-enroll but no expression and method B with only an
                // expression give this source autoEnroll {A} and method {B}.
                if (method.getAutoEnroll() != null)
                    autoEnrollEvaluator.put(method.getMethod(),
                        new ExpressionEvaluator(method.getAutoEnroll().getExpression(),RequestSourceObject.getSchema(),as.getSchema()));
                if (method.getExpression() != null)
                    methodEvaluator.put(method.getMethod(),
                        new ExpressionEvaluator(method.getExpression(),RequestSourceObject.getSchema(),as.getSchema()));
            }
            // Every source gets an entry, an empty map when it has no expressions, so the
            // per-method lookups find a map for each known source.
            putEvaluators(autoEnrollEvaluators,as,autoEnrollEvaluator);
            putEvaluators(methodEvaluators,as,methodEvaluator);

            // Keyed by the source's own id so that getEvaluator can find it through
            // principal.getAuthId().
            if (config.getExpression() != null)
                evaluators.put(as.getId(),new ExpressionEvaluator(config.getExpression(),RequestSourceObject.getSchema(),as.getSchema()));
        }

        // The compact map form is chosen by size: emptyMap for none, singletonMap for one source,
        // otherwise a finalHashMap copy.
        m_autoEnrollEvaluators = allocateMap(autoEnrollEvaluators);
        m_methodEvaluators = allocateMap(methodEvaluators);
        m_evaluators = evaluators.isEmpty()
                ? Collections.emptyMap()
                : evaluators.size() == 1
                    ? Collections.singletonMap(CollectionUtil.getFirst(evaluators.entrySet()).getKey(),
                                               CollectionUtil.getFirst(evaluators.entrySet()).getValue())
                    : CollectionUtil.finalHashMap(evaluators.entrySet());
        // Runs last because it reads the factor config and authentication sources after everything
        // above is set.
        m_needNaafUserForEvaluation = checkForNaafAttrs();
    }


    /**
     * Stores methodExpressions under the source id in the smallest map form: emptyMap for 0
     * entries, singletonMap for 1, and a finalHashMap copy for more, e.g. two methods give a
     * finalHashMap.
     */
    private static void putEvaluators(final Map<String,Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> evaluator,
                                      final IAuthenticationSource authSource,
                                      final Map<? extends NaafAuthMethod,? extends ExpressionEvaluator> methodExpressions)
    {
        if(methodExpressions.isEmpty())
            evaluator.put(authSource.getId(),Collections.emptyMap());
        else if(methodExpressions.size() == 1)
            evaluator.put(authSource.getId(),
            		Collections.singletonMap(CollectionUtil.getFirst(methodExpressions.entrySet()).getKey(),
            				CollectionUtil.getFirst(methodExpressions.entrySet()).getValue()));
        else
            evaluator.put(authSource.getId(),CollectionUtil.finalHashMap(methodExpressions.entrySet()));
    }

    /**
     * Same size-based choice as putEvaluators, applied to the outer map of source ids.
     */
    private static Map<? extends String,? extends Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> allocateMap(final Map<? extends String,? extends Map<? extends NaafAuthMethod,? extends ExpressionEvaluator>> evaluator)
    {
        if(evaluator.isEmpty())
            return Collections.emptyMap();
        if(evaluator.size() == 1)
        	return Collections.singletonMap(CollectionUtil.getFirst(evaluator.entrySet()).getKey(),
        			CollectionUtil.getFirst(evaluator.entrySet()).getValue());
        return CollectionUtil.finalHashMap(evaluator.entrySet());
    }

    protected ExpressionEvaluator getEvaluator(final NIDPPrincipal principal)
    {
        // A null principal, or one from a source without a factor expression, yields null, which
        // doAuthenticate reads as no factor check and carries on with the factor.
        return principal != null ? m_evaluators.get(principal.getAuthId()) : null;
    }

	protected boolean needNaafUserForEvaluation()
    {
        return m_needNaafUserForEvaluation;
    }

    protected Collection<? extends CFGNaafMethod> getMethods()
    {
        return m_methods;
    }

    /**
     * Returns null when the source has no entry or the method has no auto-enroll expression;
     * evaluateAutoEnroll then answers false.
     */
    protected ExpressionEvaluator getAutoEnrollEvaluator(final NaafAuthMethod method, final NIDPPrincipal principal)
     {
        ExpressionEvaluator e = null;
        final Map<? extends NaafAuthMethod,? extends ExpressionEvaluator> m = m_autoEnrollEvaluators.get(principal.getAuthId());
        if (m != null)
            e = m.get(method);
        return e;
    }

    /**
     * Returns null when the method has no selection expression, which evaluateMethod treats as
     * allowed.
     */
    protected ExpressionEvaluator getMethodEvaluator(final NaafAuthMethod method, final NIDPPrincipal principal)
     {
        ExpressionEvaluator e = null;
        final Map<? extends NaafAuthMethod,? extends ExpressionEvaluator> m = m_methodEvaluators.get(principal.getAuthId());
        if (m != null)
            e = m.get(method);
        return e;
    }
    /**
     * True only when the factor expression targets an attribute name found, as local key or native
     * name, in some source's attribute map. Example: an entry "mobile" with native name
     * "telephoneNumber" makes this true if the expression names either. Without a factor
     * expression the result is false.
     */
    protected boolean checkForNaafAttrs()
    {
        if (getConfig().getExpression() != null)
        {
            final Collection<String> naafAttrs = new HashSet<>();
            for(final IAuthenticationSource as : getAuthSources())
            {
                final AttributeMap<?> attrMap = as.getAttributeMap();
                for(final Map.Entry<String,? extends MapEntry> e : attrMap.getEntries())
                {
                    naafAttrs.add(e.getKey());
                    naafAttrs.add(e.getValue().getNativeName());
                }
            }

            // Target names come in groups; a single hit in any group is enough.
            for(final Collection<String> attrs : getConfig().getExpression().getTargetAttributeNames())
                for(final String a : attrs)
                    if (naafAttrs.contains(a))
                        return true;
        }

        return false;
    }

    @Override
    protected AuthClassContext createClassContext(final AuthClassContext context)
    {
    	return context;
    }

    /**
     * Returns AUTHENTICATED when the factor is skipped or the method succeeds, any other
     * non-NOT_AUTHENTICATED method status such as CONTRACT_CONTINUE, and otherwise
     * RESTART_AUTHENTICATION after recording a message. All exceptions are caught here and logged
     * or stored on the context.
     */
    protected AuthState doAuthenticate(final AuthClassContext context)
    {
    	boolean cancelled = false;
        final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        String naafName = null;
        NaafMethod<LogonSession> method = null;
        NaafPrincipal principal = null;
        IAuthenticationSourceHasAuthenticate as = null;
        // nfst carries the state of a step in progress; nfre is a recipient from the form, used
        // unless the method result supplies one.
        String state = requestContext.getParameter("nfst");
        String recipient = requestContext.getParameter("nfre");
        Collection<? extends internal.osp.oidp.aa.rest.LogonCategory> categories = null;
        try
        {
            // A post for this factor that carries state means the user is answering a shown page;
            // anything else is a first entry into the factor.
            if (isPostFor(context,getConfig()) && StringUtil.isDefined(state))
            {
                if(!StringUtil.isDefined(state))
                    throw new OSPMissingRequiredDataException(Level.SEVERE,"AA State");
                principal = receivePrincipal(context);

                as = (IAuthenticationSourceHasAuthenticate)principal.getAuthority();
                // nfcn=true means the user cancelled: the source is told to cancel the state and
                // method stays null, so the flow ends in RESTART_AUTHENTICATION without the
                // login-failed message.
                cancelled = Boolean.parseBoolean(requestContext.getParameter("nfcn"));
                if (!cancelled)
                {
                    // nffc only has to be present; the method itself is chosen from nfmt.
                    if(requestContext.getParameter("nffc") == null)
                        throw new OSPMissingRequiredDataException(Level.SEVERE,"AA Authentication Factor");
                    method = NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(requestContext.getParameter("nfmt")));
                }
                else
                    ((HasCancelAuthentication)as).cancelAuthentication(state);
            }
            else
            {
                // Reuses the previous method's principal when it came from one of this factor's
                // sources.
                principal = getNaafPrincipal(context);
                if (principal == null)
                {
                    // No AA name means there is nothing to authenticate against, so the factor
                    // counts as passed.
                    naafName = getNaafName(context);
                    if (!StringUtil.isDefined(naafName))
                        return AuthState.AUTHENTICATED;

                    // When the factor expression reads no AA attributes it is checked before the
                    // user lookup, so a non-matching factor skips the lookup entirely.
                    if (getEvaluator(getPrincipal(context)) != null && !needNaafUserForEvaluation())
                        if (!evaluate(context,null))
                            return AuthState.AUTHENTICATED;

                    principal = getNaafPrincipal(context,naafName);
                }
                // Under auto authentication the factor passes once the principal is resolved.
                if(context.getService().isAutoAuthentication())
                    return AuthState.AUTHENTICATED;

                // When the expression does read AA attributes it is checked here, with the AA
                // principal, so its attributes are visible to the expression.
                if (getEvaluator(getPrincipal(context)) != null && needNaafUserForEvaluation())
                    if (!evaluate(context,principal))
                        return AuthState.AUTHENTICATED;

                // Caught below by the Throwable handler, so a missing user ends in
                // RESTART_AUTHENTICATION.
                if (principal == null)
                    throw new NaafUserNotFoundException(naafName);
                as = (IAuthenticationSourceHasAuthenticate)principal.getAuthority();
                method = selectMethod(context,principal,context.getPrincipalFromPreviousMethod(),as);
            }

            // Method is null after a cancel, or when no enrolled or auto-enrollable method passes
            // its expression.
            if (method == null)
            {
                if (!cancelled)
                    context.addMessages(new LocalizableMessage(context.getService(), NaafEndUserResDesc.NO_METHOD_FOUND, context.getLocale()),
                            new LoggableMessage("No acceptable AA method found.", Level.WARNING));

            }
            else
            {
                // This config is used only to mask the recipient for OTP methods.
                final CFGNaafMethod m = getMethodConfig(method.getId());
                // The method's config is looked up in the factor config by the method's type.
                final NaafAuthResult<?> result = method.execute(getConfig().getMethod(method.getId().getMethod()),new NaafMethodParameters(requestContext),principal,context,as);
                // CONTRACT_CONTINUE with a page to show means the user must respond; the page gets
                // the masked recipient (OTP methods only), state, message and category choices.
                if (result.getStatus() == AuthState.CONTRACT_CONTINUE)
                {
                    if (context.getPageToShow() != null)
                    {
                        if (method instanceof OtpBase)
                        {
                            // A recipient returned by the method overrides the one posted in nfre.
                            if(result.getData() != null && StringUtil.isDefined(result.getData().getRecipient()))
                                recipient = result.getData().getRecipient();
                            final String maskedRecipient = maskRecipient(recipient,m);
                            sendRecipientData(context,maskedRecipient);
                        }
                        String message = null;
                        if (result.getData() != null)
                        {
                            categories = result.getData().getCategories();
                            message = result.getData().getMessage();

                        }
						setAuthPageData(context, principal, method, result.getState(), message);
						sendCategoryChoices(context, categories);
                    }
                }
                // NOT_AUTHENTICATED falls through to the failure message and
                // RESTART_AUTHENTICATION; any other status is returned directly, and only
                // AUTHENTICATED records the method as an authentication type.
                if (result.getStatus() != AuthState.NOT_AUTHENTICATED)
                {
                    if (result.getStatus() == AuthState.AUTHENTICATED)
                        addAuthenticationType(context,method.getId());
                    return result.getStatus();
                }

            }
        }
        catch(final CoreCommunicationException e1)
        {
            // Communication failures are stored on the context with a user-facing message, unlike
            // other errors, which are only logged.
            context.setException(new CoreException(new LocalizableMessage(context.getService(),
                                                                          NaafEndUserResDesc.COMMUNICATION_ERROR,
                                                                          context.getLocale()),
                                                   new LoggableMessage("Communication error while attempting to resolve AA user.",Level.WARNING),
                                                   e1));
        }
        catch (final CoreException e)
        {
            final NIDPAuthenticationService s = context.getService();
            s.getLogging().log(Level.SEVERE,"Error performing AA factor authentication: " + e.getMessage(),e);
        }
        catch (final Throwable t)
        {
        	StackUtil.logThrowable("Unexpected Error performing AA factor authentication.", t, context.getService().getLogging());
        }

        // Login-failed is added only if no user message exists yet, so a more specific message
        // such as NO_METHOD_FOUND is kept.
        if (cancelled == false && context.userMessageExists() == false)
            context.addMessages(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()),
                new LoggableMessage("Error performing AA factor authentication.",Level.FINER));

        // Reached after every failure, cancel, missing method or NOT_AUTHENTICATED result.
        return AuthState.RESTART_AUTHENTICATION;
    }

    @Override
	protected NaafPrincipal getNaafPrincipal(final AuthClassContext context) throws CoreException
    {
    	// Returns the previous principal only when it is a NaafPrincipal whose auth id equals one
    	// of this factor's source ids; otherwise null, and doAuthenticate looks the user up by
    	// name.
    	final NIDPPrincipal prevPrincipal = context.getPrincipalFromPreviousMethod();
    	if (prevPrincipal instanceof NaafPrincipal)
	    	for (final IAuthenticationSourceHasAuthenticate as : getAuthSources())
				if (as.getId().equals(prevPrincipal.getAuthId()))
		    		return (NaafPrincipal)prevPrincipal;

    	return null;
    }

    @Override
	protected NaafPrincipal getNaafPrincipal(final AuthClassContext context, final String naafName) throws CoreExceptionWithOutcome
    {
    	// After the lookup, ensures the method-list attribute is cached on the principal so that
    	// selectMethod can read it.
    	final NaafPrincipal principal = super.getNaafPrincipal(context,naafName);
    	if (principal != null)
    	{
	        // Local attribute name mapped to the native name "naafAuthMethods", falling back to
	        // the native name when there is no mapping.
	        String nativeAttr = principal.getAuthority().getAttributeMap().getLocalNameFromNativeName("naafAuthMethods");
	        if (nativeAttr == null)
	            nativeAttr = "naafAuthMethods";

	        final AttributeSourceValue attrValue = principal.getAttribute(context.getSession(),nativeAttr);
	        if(attrValue == null)
	        {
	            // The source answers with every attribute it read for the user; only the one asked
	            // for is cached.
	            for (final AttributeSourceValue v : principal.getAuthority().getAttributes(context.getSession(),principal,Collections.singleton(nativeAttr)))
	                if (nativeAttr.equalsIgnoreCase(v.getName()))
	                    principal.getAttributeSource().addAttribute(nativeAttr,v);
	        }
    	}

        return principal;
    }

    /**
     * Walks methods in priority order and picks the first enrolled method, one whose id is in the
     * user's method attribute, whose expression passes. An earlier non-enrolled method with
     * auto-enroll config whose auto-enroll expression matches is preferred over it. Example:
     * priority [SMS not enrolled with auto-enroll, TOTP enrolled] picks SMS if its auto-enroll
     * expression matches, else TOTP. Failing both, the first auto-enrollable method overall, or
     * null.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	protected NaafMethod<LogonSession> selectMethod(final AuthClassContext context, final NaafPrincipal principal, final NIDPPrincipal previousMethodPrincipal, final IAuthenticationSource as) throws CoreExceptionWithOutcome
    {
        String nativeAttr = principal.getAuthority().getAttributeMap().getLocalNameFromNativeName("naafAuthMethods");
        if (nativeAttr == null)
            nativeAttr = "naafAuthMethods";

        final AttributeSourceValue attrValue = principal.getAttribute(context.getSession(),nativeAttr);
        if(attrValue != null)
        {
            // A set of the user's enabled method ids for membership checks.
            final Collection<String> enabledIds = new HashSet<>(attrValue.getDataItemValues());
            // Holds only methods ranked above the current one, so auto-enroll can displace only a
            // lower-priority enrolled method.
            final Collection<CFGNaafMethod> autoEnrollMethods = new ArrayList<>(getMethods().size());
            for(final CFGNaafMethod m : getMethods())
            {
                if (enabledIds.contains(m.getId()))
                {
                    if (evaluateMethod(context,previousMethodPrincipal,m))
                    {
                        // See if we should auto enroll for a different method
                        if (!autoEnrollMethods.isEmpty())
                        {
                            final CFGNaafMethod autoEnroll = evaluateAutoEnroll(context,previousMethodPrincipal,autoEnrollMethods);
                            if (autoEnroll != null)
                                return (NaafMethod)NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(autoEnroll.getMethod()));
                        }

                        return (NaafMethod)NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(m.getMethod()));
                    }
                }
                else if(m.getAutoEnroll() != null)
                    autoEnrollMethods.add(m);
            }
        }

        // No usable enrolled method: fall back to the first method the user can be auto enrolled in.
        final CFGNaafMethod autoEnroll = evaluateAutoEnroll(context,previousMethodPrincipal,getMethods());
        return autoEnroll != null ? (NaafMethod)NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(autoEnroll.getMethod())) : null;
    }

    /**
     * Checks the factor expression. With an AA principal, its attributes are looked up first and
     * the previous principal's are the fallback; without one, only the previous principal is used.
     * An expression error is logged at debug and counted as a match, so the factor goes ahead.
     */
    protected boolean evaluate(final AuthClassContext context, final NaafPrincipal naafPrincipal) throws CoreExceptionWithOutcome
    {
        final NIDPPrincipal principal = context.getPrincipalFromPreviousMethod();
        final PrincipalEvaluationObject eo = naafPrincipal != null
                ? new NaafPrincipalEvaluationObject(context,naafPrincipal,principal)
                : new PrincipalEvaluationObject(principal,context.getSession());

        final PrincipalEvaluationTarget target = new PrincipalEvaluationTarget(eo);
        final RequestSourceObject rso = new RequestSourceObject(context.getService(),context.getRequest(),context.getSession(),context.getSessionData(),context);
        try
        {
            // A non-empty match result means the expression held.
            return !getEvaluator(principal).match(rso,target).isEmpty();
        }
        catch (final ExpressionEvaluationException e)
        {
            context.getService().getLogging().logDebug(getConfig().getLoggableName() + ": evaluating expression: " + e.getMessage(),e.getCause());
            return true;
        }
    }

    /**
     * Returns the first candidate, in iteration order, whose auto-enroll expression matches, or
     * null if none does.
     */
    protected CFGNaafMethod evaluateAutoEnroll(final AuthClassContext context, final NIDPPrincipal principal, final Collection<? extends CFGNaafMethod> candidates) throws CoreExceptionWithOutcome
    {
        for(final CFGNaafMethod m : candidates)
            if (evaluateAutoEnroll(context,principal,m))
                return m;

        return null;
    }

    /**
     * Answers false both when the method has no auto-enroll expression and when evaluating it
     * fails.
     */
    protected boolean evaluateAutoEnroll(final AuthClassContext context, final NIDPPrincipal principal, final CFGNaafMethod method) throws CoreExceptionWithOutcome
     {
        final ExpressionEvaluator e = getAutoEnrollEvaluator(method.getMethod(),principal);
        if (e != null)
        {
            try
            {
                return evaluateExpression(context,e,principal);
            }
            catch (final ExpressionEvaluationException ex)
            {
                context.getService().getLogging().logDebug(getConfig().getLoggableName() + ": evaluating method auto-enroll expression for " + method.getMethod().getMethodName() + ": " + ex.getMessage(),ex.getCause());
            }
        }

        return false;
    }

    /**
     * Opposite defaults to auto-enroll: no expression passes, while an evaluation error fails
     * after a debug log.
     */
    protected boolean evaluateMethod(final AuthClassContext context, final NIDPPrincipal principal, final CFGNaafMethod method) throws CoreExceptionWithOutcome
    {
        final ExpressionEvaluator e = getMethodEvaluator(method.getMethod(),principal);
        if (e != null)
        {
            try
            {
              return evaluateExpression(context,e,principal);
            }
            catch (final ExpressionEvaluationException ex)
            {
                context.getService().getLogging().logDebug(getConfig().getLoggableName() + ": evaluating method expression for " + method.getMethod().getMethodName() + ": " + ex.getMessage(),ex.getCause());
                return false;
            }
        }

        return true;
    }

    /**
     * Shared by the method and auto-enroll checks; it evaluates against the given principal, not
     * the AA principal used by evaluate.
     */
    protected boolean evaluateExpression(final AuthClassContext context, final ExpressionEvaluator evaluator, final NIDPPrincipal principal)
                                  throws CoreExceptionWithOutcome, ExpressionEvaluationException
    {
        final RequestSourceObject source = new RequestSourceObject(context.getService(),context.getRequest(),context.getSession(),context.getSessionData(),context);
        final PrincipalEvaluationTarget target = new PrincipalEvaluationTarget(context,principal);

        return !evaluator.match(source,target).isEmpty();
    }

    /**
     * Evaluation object that answers from the AA principal's attributes first and falls back to
     * the contract principal's.
     */
    protected static class NaafPrincipalEvaluationObject extends PrincipalEvaluationObject
    {
        private final NaafPrincipal m_naafPrincipal;

        protected NaafPrincipalEvaluationObject(final AuthClassContext context, final NaafPrincipal principal, final NIDPPrincipal contractPrincipal) throws CoreExceptionWithOutcome
        {
            super(contractPrincipal,context.getSession());
            m_naafPrincipal = principal;
        }

        protected NaafPrincipal getNaafPrincipal()
        {
            return m_naafPrincipal;
        }

        @Override
        public Collection<? extends String> getStringValue(final String expressionAttr)
        {
        	// Example: if the AA principal has "mobile", its values are returned even when the
        	// contract principal also has "mobile".
        	final AttributeSourceValue attrSource = getNaafPrincipal().getAttribute(getSession(),expressionAttr);
            if (attrSource != null)
                return attrSource.getDataItemValues();

            return super.getStringValue(expressionAttr);
        }
    }
}
