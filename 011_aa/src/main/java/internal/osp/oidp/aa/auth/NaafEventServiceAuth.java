package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.NaafSource;
import internal.osp.oidp.aa.auth.methods.NaafChainMethodFactory;
import internal.osp.oidp.aa.configuration.CFGNaafEventService;
import internal.osp.oidp.aa.rest.LogonChain;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Authentication contract which delegates to an Advanced Authentication EVENT based authentication using the NAAF
 * protocol.
 * <p/>
 * AA NAAF protocol event-based authentication is handled as follows:
 * 1.  Determine the name of the AA event
 * 2.  Query for available authentication chains and filter them (configuration based).
 * 3.  Execute the first method of the first remaining chain with the supplied authentication factor.
 *
 */
public class NaafEventServiceAuth
    extends NaafEventContractExecutable<CFGNaafEventService, AuthClassContext>
{
    /**
     * Creates a new Advanced Authentication event service contract.
     * @param config configuration containing parameters for this authentication
     * @param authService authentication service
     * @param properties properties for the authentication
     * @param sources authentication source references for this authentication
     */
    public NaafEventServiceAuth(CFGNaafEventService config,
        NIDPAuthenticationService authService,
        Properties properties,
        Collection<? extends AuthenticationSourceReference> sources)
    {
        super(config, authService, properties, sources);
    }

    /**
     * This authentication does not use a separate class context.
     * @param context the parent context in which to get the class information from
     * @return simply returns the context given since it is not used.
     */
    @Override
    protected AuthClassContext createClassContext(AuthClassContext context)
    {
        return context;
    }

    /**
     * This implementation delegates to an Advanced Authentication EVENT based authentication using the NAAF protocol.
     * @param context the current authentication context
     * @return the authentication result
     */
    @SuppressWarnings("unchecked")
    protected AuthState doAuthenticate(AuthClassContext context)
    {
        // Never set to true, so the generic failure message depends only on whether a user message
        // already exists.
        boolean sentMessage = false;

        // Get access to any necessary elements.
        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

        try
        {
            NaafPrincipal naafPrincipal = getNaafPrincipal(context);
            if (naafPrincipal == null)
                return AuthState.NOT_AUTHENTICATED;

            // auto authentication is accepted without further checks here.
            if (context.getService().isAutoAuthentication())
                return AuthState.AUTHENTICATED;

            // Set the event name for the audit service.
            context.getSessionData().putCustomAuditField(getConfig().getEventNameAuditField(),
                    getEventName(context, naafPrincipal), EVENT_NAME_AUDIT_FIELD_LABEL);
            // Casts the authority without checking. A source without authenticate support ends in
            // the catch below as a failed authentication.
            IAuthenticationSourceHasAuthenticate source =
                (IAuthenticationSourceHasAuthenticate) naafPrincipal.getAuthority();
            Collection<? extends LogonChain> chains =
                getAvailableChains(context, naafPrincipal);

            // After subclass culling, an empty list means no single-method non-PUSH chain exists.
            // The exception is logged by the catch below and reported as a failed login.
            if (chains.isEmpty())
            {
                throw new IllegalStateException("No available, suitable chain for event " +
                    getEventName(context, naafPrincipal));
            }

            // get the first method in the first chain
            NaafMethodInstance requestedMethod = CollectionUtil.getFirst(CollectionUtil.getFirst(chains).getMethods());

            context.getService().getLogging().logDebug("First chain method: " + requestedMethod);

            // get the implementation
            NaafMethod naafMethod = NaafChainMethodFactory.getMethodInstance(requestedMethod);

            // The nffc parameter takes precedence. Ecom_Password is used only when nffc is absent
            // or empty.
            String response = requestContext.getParameter("nffc");
            if (!StringUtil.isDefined(response))
            {
                // fall back to the password parameter
                response = requestContext.getParameter("Ecom_Password");

                if (!StringUtil.isDefined(response))
                {
                    // we were expecting the response to be provided
                    context.getService().getLogging().logDebug("No authentication factor supplied.");
                    // A missing factor returns here without adding the generic failure message
                    // added further down.
                    return AuthState.NOT_AUTHENTICATED;
                }
            }

            NaafAuthResult result = naafMethod.execute(getMethodConfig(naafMethod.getId()),
                new NaafMethodParameters(null, naafPrincipal.getEventName(), response), naafPrincipal, context, source);

            // The principal is set even when the method does not authenticate.
            context.setPrincipal(naafPrincipal);
            // Any status other than AUTHENTICATED falls through to the failure message and comes
            // back as NOT_AUTHENTICATED, not as the method's own status.
            if (result.getStatus() == AuthState.AUTHENTICATED)
            {
                // record the executed method as the authentication type
                addAuthenticationType(context, naafMethod.getId());
                return result.getStatus();
            }
        }
        catch (Throwable t)
        {
            // Every error, including RuntimeException and Error, is logged and turned into
            // NOT_AUTHENTICATED instead of being propagated.
            StackUtil.logThrowable("Unexpected error while executing Advanced Authentication chain.",
                t, context.getService().getLogging());
        }

        // authentication has failed.  Send a message to the client indicating authentication could not be completed.
        if (!sentMessage && !context.userMessageExists())
        {
            // Adds a generic login-failed message only when no user message has been set yet, so a
            // more specific one is kept.
            context.addMessages(
                new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()),
                new LoggableMessage("Error performing AA event authentication.", Level.FINER));
        }
        return AuthState.NOT_AUTHENTICATED;
    }

    /**
     * Keeps only single method chains whose method is not PUSH.
     * @param context the context for the authentication request
     * @param principal the principal
     * @return a filtered list of suitable chains
     * @throws CoreExceptionWithOutcome if an error occurs
     */
    @Override
    protected Collection<? extends LogonChain> getAvailableChains(AuthClassContext context,
        NaafPrincipal principal) throws CoreExceptionWithOutcome
    {
        Collection<? extends LogonChain> chains = super.getAvailableChains(context, principal);

        // Skipping the copy on empty input returns the parent's collection unchanged.
        if (!chains.isEmpty())
        {
            // remove multi-method chains and push chains
            Collection<LogonChain> culledChains = new ArrayList<LogonChain>(chains);
            Iterator<LogonChain> iterator = culledChains.iterator();
            while (iterator.hasNext())
            {
                LogonChain chain = iterator.next();
                // a chain is acceptable only if it has a single method which is not PUSH.
                if (!(chain.getMethods().size() == 1 &&
                    !NaafSource.isPushMethod(CollectionUtil.getFirst(chain.getMethods()))))
                    iterator.remove();
            }
            chains = culledChains;
        }

        return chains;
    }
}
