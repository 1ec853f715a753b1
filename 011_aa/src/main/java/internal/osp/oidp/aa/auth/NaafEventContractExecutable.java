package internal.osp.oidp.aa.auth;

import com.fasterxml.jackson.databind.ObjectReader;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafClientDataNotAllowedException;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.NaafRequestedChainNotAvailableException;
import internal.osp.oidp.aa.NaafRequestedMethodNotAvailableException;
import internal.osp.oidp.aa.configuration.CFGNaafEventBase;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.LogonChain;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Base contract executable for event-based Advanced Authentication functionality.
 */
abstract class NaafEventContractExecutable<T extends CFGNaafEventBase, C extends AuthClassContext>
    extends NaafContractExecutable<T, C>
{
    /**
     * The name of the audit field to contain the AA event name.
     */
    protected static final String EVENT_NAME_AUDIT_FIELD_LABEL = "AAEventName";

    /**
     * Comparator to use for determining if a chain is acceptable for an authentication request.   This method
     * considers a chain method acceptable if its class is among the requested classes.
     */
    private static final MethodComparator EXACT_METHOD_COMPARATOR = new ExactMethodComparator();

    /**
     * Comparator to use for determining if a chain is acceptable for an authentication request.   This method
     * compares the chain method against all classes and considers it acceptable if the method trust level is
     * higher than that of any specified class.
     */
    private static final MethodComparator BETTER_METHOD_COMPARATOR = new BetterMethodComparator();

    /**
     * Comparator to use for determining if a chain is suitable for an authentication request.   This method
     * compares the chain method against all classes and considers it acceptable if the method trust level is
     * higher than or equal to that of any specified class.
     */
    private static final MethodComparator MINIMUM_METHOD_COMPARATOR = new MinimumMethodComparator();

    /**
     * Comparator to use for determining if a chain is suitable for an authentication request.   This method
     * compares the chain method against all classes and considers it acceptable if the method trust level is lower than
     * or equal to that of any specified class.
     */
    private static final MethodComparator MAXIMUM_METHOD_COMPARATOR = new MaximumMethodComparator();

    /**
     * Creates a new Advanced Authentication event contract.
     * @param config configuration containing parameters for this authentication
     * @param authService authentication service
     * @param properties properties for the authentication
     * @param sources authentication source references for this authentication
     */
    protected NaafEventContractExecutable(T config,
        NIDPAuthenticationService authService,
        Properties properties,
        Collection<? extends AuthenticationSourceReference> sources)
    {
        super(config, authService, properties, sources);
    }

    /**
     * This authentication contract manages its own authentication class metadata.
     * @return <code>AuthClassType.DYNAMIC</code> indicating the class is resolved at runtime.
     */
    @SuppressWarnings("unused")
    public static AuthClassType getType()
    {
        // Getting DYNAMIC from a static method lets the class type be known without building an
        // instance.
        return AuthClassType.DYNAMIC;
    }

    /**
     * The name of the AA event.
     * @param context the authentication context
     * @param naafPrincipal the principal
     * @return the name of the event
     * @throws CoreExceptionWithOutcome if an error occurs
     */
    protected String getEventName(C context, NaafPrincipal naafPrincipal)
        throws CoreExceptionWithOutcome
    {
        // if the event name was provided on the principal, then use it.
        if (StringUtil.isDefined(naafPrincipal.getEventName()))
            return naafPrincipal.getEventName();

        // A principal with an event name already set short-circuits this method, so the name
        // resolved below is fixed for later calls through setEventName.
        String event = null;

        // is the event parameter configured as the source for the event name?
        if (getConfig().isEventNameFromParameter())
        {
            // get the current value and save what we found, if anything.
            event = context.getSessionData().getContractParameter(getConfig().getEventParameterName());
        }

        // A defined parameter value wins over the configured default. The configured name is used
        // only when no parameter value is present.
        if (StringUtil.isDefined(event))
        {
            // did the client supply the event name?  if so, ensure we have necessary privileges.
            if (context.getSessionData().isClientSuppliedData(getConfig().getEventParameterName()))
            {
                // some packages may not allow the user to select an event.
                if (!getConfig().isAllowClientEventSelection())
                    throw new NaafClientDataNotAllowedException(getConfig().getEventParameterName());

                // since we are permitting the event to be supplied, add it as a fulfilled parameter so we won't keep
                // asking for it if we repeat.
                context.addFulfilledContractParameter(getConfig().getEventParameterName(), event);
            }
        }
        else
        {
            // if we didn't find an event name parameter (or it wasn't configured), default to the configured name.
            event = getConfig().getEventName();
        }

        // Both sources can come up empty, and an empty name would produce a token with no event
        // suffix, so that case fails here instead.
        if (!StringUtil.isDefined(event))
            throw new CoreExceptionWithOutcome("Missing Advanced Authentication event name.",
                XdasOutcome.XDAS_OUT_SERVICE_ERROR);

        // Caching the name on the principal makes repeat calls return early, including the two
        // extra calls in doAuthenticate.
        naafPrincipal.setEventName(event);

        return event;

    }

    /**
     * Performs any necessary logic to return a list of available chains for an authentication request by the requested
     * user account.
     * @param context the context for the authentication request
     * @param naafPrincipal the principal
     * @return a set of available chains to use
     * @throws CoreExceptionWithOutcome if an error occurs
     */
    protected Collection<? extends LogonChain> getAvailableChains(C context, NaafPrincipal naafPrincipal)
        throws CoreExceptionWithOutcome
    {
        try
        {
            // Starts as an immutable empty list, so with no chain attribute filterChains gets an
            // empty collection and hands it straight back, because it returns early on empty input
            // before any iterator removal.
            Collection<LogonChain> chains = Collections.emptyList();
            IAuthenticationSourceHasAuthenticate source = (IAuthenticationSourceHasAuthenticate) naafPrincipal.getAuthority();

            // get the chains for the event.  the token is naafEventChains:EVENTNAME
            String token = "naafEventChains:" + getEventName(context, naafPrincipal);
            // The principal's attribute cache is keyed by the local name mapped from the native
            // token. The source query below still uses the raw token, so the two names must not be
            // swapped.
            String mappedToken = source.getAttributeMap().getLocalNameFromNativeName(token);
            if (mappedToken == null)
                mappedToken = token;
            // A cached attribute is used as is, so a chain list read once for this event is not
            // fetched from the source again for the same principal.
            AttributeSourceValue chainAttr = naafPrincipal.getAttribute(context.getSession(), mappedToken);
            if (chainAttr == null)
            {
                // none from cache, try to retrieve from the source
                Collection<? extends AttributeSourceValue> attributes =
                    source.getAttributes(context.getSession(), naafPrincipal, Collections.singleton(token));

                // The source may return more attributes than were asked for, so only the one whose
                // name matches the token, ignoring case, is taken.
                for (AttributeSourceValue attribute : attributes)
                {
                    // ensure case-insensitive comparison
                    if (token.equalsIgnoreCase(attribute.getName()))
                    {
                        chainAttr = attribute;
                        break;
                    }
                }
                // Caching only happens on a hit. A miss leaves nothing stored, so the next call
                // queries the source again.
                if (chainAttr != null)
                    naafPrincipal.getAttributeSource().addAttribute(mappedToken, chainAttr);
            }

            // A present but empty attribute is treated like a missing one and yields no chains.
            if (chainAttr != null && !chainAttr.isValueEmpty())
            {
                // deserialize the json
                chains = new ArrayList<>(chainAttr.getDataItemValues().size());
                // Each stored value is one JSON LogonChain. A single malformed value aborts the
                // whole lookup with the IOException handled below.
                ObjectReader reader = ObjectMapperFactory.newReaderInstance(LogonChain.class);
                for (String stringChain : chainAttr.getDataItemValues())
                    chains.add (reader.readValue(stringChain));
            }

            // filter the chains according to policy needs
            return filterChains(context, chains, naafPrincipal);
        }
        catch (IOException e)
        {
            throw new CoreExceptionWithOutcome(
                new LoggableMessage("Unexpected error deserializing Advanced Authentication chain.", Level.SEVERE),
                XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }
    }

    /**
     * Filters a set of available chains according to the request parameters and policy requirements.  This method
     * will always return a subset of the unfiltered chains originally provided.
     * @param context the context for the authentication
     * @param allChains the unfiltered set of chains
     * @param naafPrincipal the principal
     * @return a filtered set of chains.
     */
    private Collection<LogonChain> filterChains(C context,
                                                Collection<LogonChain> allChains,
                                                NaafPrincipal naafPrincipal)
        throws NaafRequestedChainNotAvailableException, NaafClientDataNotAllowedException,
        NaafRequestedMethodNotAvailableException {
        // Null or empty input comes back unchanged, which also keeps the immutable empty list away
        // from the removal loops below.
        if (CollectionUtil.isEmpty(allChains))
            return allChains;

        // Stays null unless a smart card chain is found. CollectionUtil.isEmpty is relied on to
        // treat null as empty in the check below.
        Collection<LogonChain> filteredChains = null;

        // if the user authenticated with smart card, then filter to only use a smart card chain
        if (StringUtil.isDefined(naafPrincipal.getUserSSLCertificate()))
        {
            // Only the first single-method chain whose method maps to SMARTCARDPKI is returned,
            // and every other filter is skipped. If none matches, filtering carries on as if no
            // certificate was present.
            for (LogonChain chain : allChains)
            {
                // was it a single method chain with a smart card method?
                Collection<? extends NaafMethodInstance> methods = chain.getMethods();
                // Chains with more than one method are skipped. A chain with zero methods passes
                // this check but cannot match in the inner loop.
                if (methods.size() > 1)
                    continue;

                // run through the methods - since we already know there is at most one, we can just check it.
                for (NaafMethodInstance method : methods)
                {
                    if (mapMethodToType(context, method.getMethod()) == AuthClassType.SMARTCARDPKI)
                    {
                        filteredChains = new ArrayList<LogonChain>();
                        filteredChains.add(chain);
                        break;
                    }
                }

                // If we found a chain, then don't consider any more.
                if (!CollectionUtil.isEmpty(filteredChains))
                    return filteredChains;
            }
        }

        // if this is a FIDO login request, then restrict to chains containing a FIDO2 method.
        if (StringUtil.isDefined(OSPRequestContext.getThreadLocal().getParameter("f2id")))
        {
            // Any non-empty f2id request parameter selects FIDO chains. If no chain has a FIDO2
            // method, this filter is dropped and the full list continues to the chain name and
            // class checks.
            filteredChains = new ArrayList<>();

            // keep any chain that contains a FIDO2 method.
            for (LogonChain chain : allChains)
            {
                for (NaafMethodInstance method : chain.getMethods())
                {
                    if (NaafAuthMethod.FIDO2 == method.getMethod())
                    {
                        filteredChains.add(chain);
                        break;
                    }
                }
            }
            // A non-empty FIDO result bypasses both the chain parameter and the requested class
            // checks.
            if (!CollectionUtil.isEmpty(filteredChains))
                return filteredChains;
        }

        // now check for the chain parameter to see if a specific chain was requested
        String chainName = context.getSessionData().getContractParameter(getConfig().getChainParameterName());
        // Chain selection edits allChains in place through its iterator. The collection must
        // therefore be mutable, which holds for the ArrayList built from the deserialized chains.
        if (StringUtil.isDefined(chainName))
        {
            // was the chain provided by the client via the query string?  if so we need to ensure policy permits that
            if (context.getSessionData().isClientSuppliedData(getConfig().getChainParameterName()) &&
                !getConfig().isAllowClientChainSelection())
            {
                // A chain name supplied by the client is refused outright when policy forbids
                // client chain selection, even when the parameter is not critical.
                throw new NaafClientDataNotAllowedException(getConfig().getChainParameterName());
            }

            // Take note of whether or not the chain was required.  If it is required, we must throw an
            // exception if we don't find the chain.  If it was not required, we will filter if possible, but default
            // to returning all available chains if not found.
            boolean chainRequested = context.getSessionData().isContractParameterCritical(getConfig().getChainParameterName());

            // set this to use on the back-up plan
            Collection<LogonChain> originalChains = null;
            // The copy is taken before removal so a non-critical request that matches nothing can
            // fall back to every chain. A critical request keeps originalChains null because it
            // throws instead.
            if (!chainRequested)
                originalChains = new ArrayList<LogonChain>(allChains);

            // remove all chains not matching the requested chain
            Iterator<LogonChain> chainIterator = allChains.iterator();
            while (chainIterator.hasNext())
            {
                LogonChain chain = chainIterator.next();
                // Either the full name or the short name may match, ignoring case, so "abc" keeps
                // a chain named "ABC" or short-named "abc".
                if (!chainName.equalsIgnoreCase(chain.getName()) && !chainName.equalsIgnoreCase(chain.getShortName()))
                    chainIterator.remove();
            }

            // if the requested chain was not available, then what we do depends on the chain requirement.
            if (allChains.isEmpty())
            {
                // if chain was not required, then default to the unfiltered chains, else throw
                if (chainRequested)
                    throw new NaafRequestedChainNotAvailableException();
                else
                    allChains = originalChains;
            }
            else
            {
                // record the requested chain as a fulfilled parameter.
                context.addFulfilledContractParameter(getConfig().getChainParameterName(), chainName);
            }
        }

        // Now check against the requested classes.
        if (context.getSessionData().getProxiedRequest() != null &&
            !CollectionUtil.isEmpty(context.getSessionData().getProxiedRequest().getRequestedClasses()))
        {
            // We need to filter out any chains which were unsuitable for the request class.
            Collection<? extends AuthClassType> requestedClasses =
                context.getSessionData().getProxiedRequest().getRequestedClasses();
            // Removal happens on whatever collection survived chain selection, which may be the
            // fallback copy.
            Iterator<LogonChain> iterator = allChains.iterator();

            // default to expecting exact match
            MethodComparator methodComparator = EXACT_METHOD_COMPARATOR;

            // if the request specifies a policy, then determine the correct comparator to use.
            if (context.getAuthnRequest() != null && context.getAuthnRequest().refersToClass())
            {
                // Only the first matching policy applies, with better taking precedence over
                // minimum and then maximum. Any other class reference keeps the exact comparator.
                if (context.getAuthnRequest().isRequestForBetter())
                    methodComparator = BETTER_METHOD_COMPARATOR;
                else if (context.getAuthnRequest().isRequestForMinimum())
                    methodComparator = MINIMUM_METHOD_COMPARATOR;
                else if (context.getAuthnRequest().isRequestForMaximum())
                    methodComparator = MAXIMUM_METHOD_COMPARATOR;
            }

            while (iterator.hasNext())
            {
                LogonChain chain = iterator.next();

                // the chain is acceptable if any of its methods fulfills the requested policy
                boolean acceptable = false;
                
                // One qualifying method is enough to keep the whole chain, even if its other
                // methods would fail the policy.
                for (NaafMethodInstance methodInstance : chain.getMethods())
                {
                    // consider the method acceptable if it fulfills the requested policy
                    if (methodComparator.fulfills(requestedClasses, mapMethodToType(context, methodInstance.getMethod())))
                    {
                        acceptable = true;
                        break;
                    }
                }
                // if no method was suitable, remove the chain.
                if (!acceptable)
                    iterator.remove();
            }

            // Unlike a non-critical chain name, an unmet class request never falls back. It logs
            // the requested classes and fails.
            if (CollectionUtil.isEmpty(allChains))
            {
                context.getService().getLogging().logWarning(
                    "No available chain can fulfill the requested authentication class type(s): " +
                    XMLEnum.toSingleString(requestedClasses));
                throw new NaafRequestedMethodNotAvailableException();
            }
        }

        return allChains;
    }

    /**
     * Sets the requested chain for the session for a simpler reference.
     * @param context the context for the current operation
     * @param chainName the name of the associated chain, or <code>null</code> if the chain can not be identified
     */
    protected void setFulfilledChainRequest(C context, String chainName)
    {
        // if for some reason we already have a fulfilled parameter for the requested chain, this will get called
        // multiple times and that isn't necessary.
        if (context.getFulfilledContractParameters().containsKey(getConfig().getChainParameterName()))
            return;

        // obviously can't set the fulfilled contract parameter for the requested chain with an indeterminate chain or
        // if we didn't get the requested chain from the user.
        if (!StringUtil.isDefined(chainName))
            return;

        // if the request actually specified the chain name
        String requestedChainName =
            context.getSessionData().getContractParameter(getConfig().getChainParameterName());
        if (StringUtil.isDefined(requestedChainName))
        {
            context.addFulfilledContractParameter(getConfig().getChainParameterName(), chainName);
        }
    }

    /**
     * Tests a method against a given authentication class to determine if it is acceptable.
     */
    private abstract static class MethodComparator
    {
        /**
         * Determines if the method operation can fulfill the requested classes.
         * @param requestedClasses the requested classes
         * @param method the method which will potentially fulfill the class request
         * @return <code>true</code> if the method is acceptable, <code>false</code> otherwise
         */
        public abstract boolean fulfills(Collection<? extends AuthClassType> requestedClasses, AuthClassType method);
    }

    /**
     * Method comparator which compares methods with the "exact" comparison model.  In this model, the class of the
     * method being tested must be among the requested classes.
     */
    private static class ExactMethodComparator extends MethodComparator
    {
        /**
         * Only this comparator treats PROTECTED_PASSWORD as satisfying a PASSWORD request. The
         * trust level comparators rely on getTrustLevel values alone.
         */
        @Override
        public boolean fulfills(Collection<? extends AuthClassType> requestedClasses, AuthClassType method)
        {
            // a protected password method also satisfies a password request.
            return requestedClasses.contains(method) ||
                (method == AuthClassType.PROTECTED_PASSWORD && requestedClasses.contains(AuthClassType.PASSWORD));
        }
    }

    /**
     * Method comparator which compares methods with the "better" comparison model.  In this model, the method trust
     * level must be greater than the trust level of any class specified for the request.
     */
    private static class BetterMethodComparator extends MethodComparator
    {
        @Override
        public boolean fulfills(Collection<? extends AuthClassType> requestedClasses, AuthClassType method)
        {
            for (AuthClassType classType : requestedClasses)
            {
                // Matching any one requested class is enough. With requested trust levels 2 and 5,
                // a method at level 3 passes because 3 is greater than 2.
                if (method.getTrustLevel() > classType.getTrustLevel())
                    return true;
            }
            return false;
        }
    }

    /**
     * Method comparator which compares methods with the "minimum" comparison model.  In this model, the method trust
     * level must be equal to or greater than the trust level of any class specified for the request.
     */
    private static class MinimumMethodComparator extends MethodComparator
    {
        @Override
        public boolean fulfills(Collection<? extends AuthClassType> requestedClasses, AuthClassType method)
        {
            for (AuthClassType classType : requestedClasses)
            {
                // Any one class suffices, so with requested levels 2 and 5 a method at level 2
                // passes on the first.
                if (method.getTrustLevel() >= classType.getTrustLevel())
                    return true;
            }
            return false;
        }
    }

    /**
     * Method comparator which compares methods with the "maximum" comparison model.  In this model, the method trust
     * level must be equal to or less than the trust level of any class specified for the request.
     */
    private static class MaximumMethodComparator extends MethodComparator
    {
        @Override
        public boolean fulfills(Collection<? extends AuthClassType> requestedClasses, AuthClassType method)
        {
            for (AuthClassType classType : requestedClasses)
            {
                // Any one class suffices, so with requested levels 2 and 5 a method at level 4
                // passes against 5.
                if (method.getTrustLevel() <= classType.getTrustLevel())
                    return true;
            }
            return false;
        }
    }
    
}
