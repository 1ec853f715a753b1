/*
 * Keeps the authentications one session has consumed: at most one local authentication, plus
 * authentications from trusted providers held in the inherited provider list. Callers add or merge
 * entries through addAuthentication. They query the entries to decide whether the session is
 * authenticated and which stored context answers an incoming AuthnRequest, and they remove entries
 * through the logout methods, which try SOAP and then HTTP logout for each provider. Several walks
 * over the provider list expect get(i) to return null after dropping an entry, so they read the
 * same slot again instead of moving on. A refresh cursor kept in m_refreshIdx and
 * m_lastRefreshTime lets refresh send one provider refresh per call and pick up from there on the
 * next call. State is saved and read back in two forms: a legacy XML form and a concise form under
 * a child element.
 */
package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractEquivalency;
import internal.osp.oidp.configuration.xml.schema.CFGAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Calls the provider-list operations it inherits (get, add, remove, hasCurrent, getProviders)
 * without qualification, and adds the local entry and the refresh cursor on top of them.
 */
public class NIDPConsumedAuthentications extends NIDPAuthenticationList {
    /**
     * The single local authentication, or null. getCount counts it as one entry, and getAll(true)
     * lists it first.
     */
    private NIDPLocalAuthentication m_localAuthentication;

    /**
     * Refresh cursor. -2 means start a new pass at the last provider index, -1 means the last pass
     * has finished, and 0 or more is the next index refresh will visit, walking downward.
     */
    private int m_refreshIdx;

    /**
     * Time in milliseconds, stamped when a refresh pass reaches index -1. Unless forced, refresh
     * starts a new pass only once more than 15000 ms have passed since this stamp.
     */
    private long m_lastRefreshTime;

    /**
     * Name of the child element that toXmlConcise appends and fromXmlConcise looks up.
     */
    private static final String TAG_NAME = "Cn";

    // Attributes
    private static final String LEGACY_ATTR_REFRESH_IDX = "refreshIdx";
    /**
     * Short attribute names for the concise form. The longer legacy names belong to toXML and the
     * Element constructor.
     */
    private static final String ATTR_REFRESH_INDEX = "ri";
    private static final String LEGACY_ATTR_REFRESH_TIME = "refreshTime";
    private static final String ATTR_REFRESH_TIME = "rt";

    /**
     * Starts empty, with no local authentication and the cursor at -2, so the first refresh call
     * begins at the last provider.
     */
    public NIDPConsumedAuthentications(final NIDPAuthenticationService a_service) {
        super(a_service);

        m_localAuthentication = null;
        m_refreshIdx = -2;
        m_lastRefreshTime = 0;
    }

    /**
     * Reads back the legacy XML form written by toXML. Missing refresh attributes fall back to -2
     * and 0. The superclass constructor reads the provider entries. When a LocalAuthentication
     * child exists, the principal's identity is cached through setLocalIdentifier.
     */
    public NIDPConsumedAuthentications(NIDPAuthenticationService a_service, Element a_element, NIDPPrincipal a_principal, final LogMessageBuilder a_logMessageBuilder, int a_indent) throws CoreReflectionException
    {
        super(a_service, a_element, true, a_logMessageBuilder, a_indent);

        m_refreshIdx = XMLUtil.getIntegerAttributeNS(a_element, Namespace.NULL, LEGACY_ATTR_REFRESH_IDX, -2);
        m_lastRefreshTime = XMLUtil.getLongAttributeNS(a_element, Namespace.NULL, LEGACY_ATTR_REFRESH_TIME, 0L);

        Element localElement = XMLUtil.getChildElementNS(a_element, Namespace.NULL, "LocalAuthentication");

        if (localElement != null) {
            m_localAuthentication = new NIDPLocalAuthentication(a_service, localElement, a_logMessageBuilder, a_indent);
            setLocalIdentifier(a_principal);
        }

    }

    /**
     * Reads back the concise form. Only fromXmlConcise calls it, passing the Cn element it found.
     */
    private NIDPConsumedAuthentications(NIDPAuthenticationService a_service, Element a_element, final LogMessageBuilder a_logMessageBuilder, int a_indent) throws CoreException
    {
        super(a_service, a_element, true, true, a_logMessageBuilder, a_indent);

        m_refreshIdx = XmlConciseUtil.getIntegerAttributeNS(a_element, Namespace.NULL, ATTR_REFRESH_INDEX,
                        -2);
        m_lastRefreshTime = XmlConciseUtil.getTimeAttributeNS(a_element, Namespace.NULL, ATTR_REFRESH_TIME,
                        0L);

        m_localAuthentication = NIDPLocalAuthentication.fromXmlConcise(a_service, a_element, a_logMessageBuilder, a_indent);
    }

    protected int getRefreshIdx() {
        return m_refreshIdx;
    }

    protected void setRefreshIdx(int a_refreshIdx) {
        m_refreshIdx = a_refreshIdx;
    }

    protected long getLastRefreshTime() {
        return m_lastRefreshTime;
    }

    protected void setLastRefreshTime(long a_lastRefreshTime) {
        m_lastRefreshTime = a_lastRefreshTime;
    }

    /**
     * Touches only the local authentication's last-used time; provider entries are left as they
     * are.
     */
    public void setLastUsedTime() {
        if (null != m_localAuthentication) {
            m_localAuthentication.setLastUsedTime();
        }
    }

    /**
     * Empty only when the base provider list is empty and no local authentication is held.
     */
    @Override
    public boolean isEmpty() {
        return super.isEmpty() &&
         (getLocalAuthentication() == null);
    }

    /**
     * Throws logging away by passing the no-op builder, which try-with-resources closes
     * afterwards.
     */
    public boolean isAuthenticated() {
        try (LogMessageBuilder bldr = LogMessageBuilder.NULL_INSTANCE) {
            return isAuthenticated(bldr, 0);
        }
    }

    /**
     * Has a side effect: after the realm checks, a local authentication with no first context is
     * dropped from this object, so later calls see it as absent. The remote half comes from
     * hasCurrent on the provider list. The result is true when either half holds.
     */
    public boolean isAuthenticated(final LogMessageBuilder a_logMessageBuilder, int a_indent) {
        StringUtil.labelTerse(a_logMessageBuilder, "Examining consumed authentications' authenticated status", a_indent);

        boolean local = false;

        if (null != getLocalAuthentication()) {
            ActivityRealm.checkRealms(getLocalAuthentication(), a_logMessageBuilder, a_indent + 1);

            if (null != getLocalAuthentication().getFirstContext()) {
                StringUtil.messageTerse(a_logMessageBuilder, "The local authentication has at least one existing AuthnContext", a_indent + 1);
                local = true;
            }

            if (!local) {
                StringUtil.messageTerse(a_logMessageBuilder, "The local authentication was authenticated but has timed out", a_indent + 1);
                m_localAuthentication = null;
            }
        }

        boolean remote = hasCurrent();

        StringUtil.toString(a_logMessageBuilder, "Local", local, a_indent + 1);
        StringUtil.toString(a_logMessageBuilder, "Remote", remote, a_indent + 1);

        return (local || remote);
    }

    /**
     * a_authentication must be a NIDPLocalAuthentication or a TrustedProviderAuthentication, or
     * the cast fails. Emptiness is sampled before the add, so the principal identity is cached
     * only when the first entry arrives.
     */
    public void addAuthentication(final String a_identityId, final NIDPPrincipal a_principal, final NIDPAuthentication a_authentication, final LogMessageBuilder a_logMessageBuilder, int a_indent) {
        boolean empty = getCount() == 0;

        if (a_authentication instanceof NIDPLocalAuthentication)
        {
            // An existing local authentication is merged through update rather than replaced, so
            // the stored object stays the same instance.
            if (null != m_localAuthentication) {
                StringUtil.toStringTerse(a_logMessageBuilder, "Update existing local authentication", true, a_indent);
                m_localAuthentication.update(a_authentication, a_logMessageBuilder, a_indent + 1);
            }
            else {
                StringUtil.toStringTerse(a_logMessageBuilder, "Add new local authentication", true, a_indent);
                m_localAuthentication = (NIDPLocalAuthentication) a_authentication;
            }
        }
        else
        {
            // Provider entries are keyed by provider ID. A second authentication from the same
            // provider updates the stored entry instead of adding a duplicate.
            TrustedProviderAuthentication existing =
            get(((TrustedProviderAuthentication)a_authentication).getProviderID());

            if (null != existing) {
                StringUtil.toStringTerse(a_logMessageBuilder, "Update existing trusted provider authentication", true, a_indent);
                existing.update(a_authentication, a_logMessageBuilder, a_indent);
            }
            else {
                StringUtil.toStringTerse(a_logMessageBuilder, "Add new trusted provider authentication", true, a_indent);
                add((TrustedProviderAuthentication)a_authentication);
            }
        }

        if (empty) {
            setLocalIdentifier(a_principal);
        }
    }

    /**
     * Attempt to map the trusted provider authentications in this consumed authentications that match the given AuthClassType
     * @param a_nativeAuthClassType the auth class type to match
     * @return a Collection of matched TrustedProviderAuthentication instances
     */
    public Collection<? extends TrustedProviderAuthentication> mapEquivalentTrustedProviderAuthentications(AuthClassType a_nativeAuthClassType) {
        // The trace text is built only when trace logging is on, and it is logged once at the end.
        StringBuilder builder = new StringBuilder();
        Collection<TrustedProviderAuthentication> equivalents = new ArrayList<TrustedProviderAuthentication>();
        if(getService().getLogging().isLoggableTrace()) {
            builder.append("Native type: ")
            .append(a_nativeAuthClassType).append(", ").append("Trusted Provider Authentication Count: ")
            .append(getProviders().size()).append("\n");;
        }
        // index counts every slot, null ones included, so the trace numbers match list positions.
        int index = 0;
        for (Iterator<? extends TrustedProviderAuthentication> it = getProviders().iterator(); it.hasNext(); ) {
            TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)it.next();
            if (null != authentication) {
                List<? extends NIDPAuthnContext> authContexts = authentication.getAuthnContexts();
                if(getService().getLogging().isLoggableTrace()) {
                    builder.append("Trusted Provider Authentication #").append(index).append(", ")
                    .append("Type: ").append(authentication.getClass().getSimpleName()).append(", ")
                    .append("AuthnContext Count: ").append(authContexts.size()).append("\n");
                }
                for (Iterator<? extends NIDPAuthnContext> it2 = authContexts.iterator(); it2.hasNext(); ) {
                    NIDPAuthnContext authContext = (NIDPAuthnContext)it2.next();
                    // Contexts whose AuthnContext is null never match.
                    AuthnContext context = authContext.getContext();
                    if (null != context && context.isAuthClassType(a_nativeAuthClassType)) {
                        if(getService().getLogging().isLoggableTrace()) {
                            builder.append("Successfully mapped Trusted Provider Authentication #").append(index).append(", ")
                            .append("Provider Id: ").append(authentication.getProviderID()).append("\n");
                        }
                        equivalents.add(authentication);
                        break; //just one match please - prevents duplicates
                    }
                }
            }
            index++;
        }
        if(getService().getLogging().isLoggableTrace()) {
            getService().getLogging().logTrace(builder.toString());
        }
        return equivalents;
    }

    /**
     * Caches an identity built from the principal's GUID. Any exception is ignored, and a null
     * principal does nothing.
     */
    public void setLocalIdentifier(NIDPPrincipal a_principal) {
        if (null != a_principal) {
            NIDPIdentity identity = new NIDPIdentity(a_principal.getGuid());
            try {
                a_principal.cacheIdentity(identity, true);
            }
            catch(Exception e) {
                //quiet
            }
        }
    }
    public NIDPLocalAuthentication getLocalAuthentication() {
        return m_localAuthentication;
    }

    /**
     * Detaches the local authentication and returns it, or null. No logout is sent for it.
     */
    public NIDPAuthentication removeLocalAuthentication() {
        NIDPLocalAuthentication local = getLocalAuthentication();
        m_localAuthentication = null;
        return local;
    }

    /**
     * Returns only the first authentication contract of the local authentication, or null if there is none.
     */
    public AuthenticationContract getAnyAuthenticatedLocalAuthenticationContract() {
        // Contexts whose AuthnContext is not an AuthenticationContract are skipped, so the order
        // of the local authentication's context list decides which contract is returned.
        NIDPLocalAuthentication local = getLocalAuthentication();
        if (null != local) {
            List<? extends NIDPAuthnContext> authnContexts = local.getAuthnContexts();
            if (null != authnContexts) {
                for (Iterator<? extends NIDPAuthnContext> it = authnContexts.iterator(); it.hasNext(); ) {
                    NIDPAuthnContext authContext = (NIDPAuthnContext)it.next();
                    AuthnContext context = authContext.getContext();
                    if (context instanceof AuthenticationContract) {
                        return (AuthenticationContract)context;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: one local authentication plus two provider entries gives 3.
     */
    public int getCount() {
        return (getLocalAuthentication() != null ? 1 : 0) + super.getProviderAuthenticationCount();
    }

    /**
     * With a_includeLocal set and a local authentication present, the local entry comes first,
     * then the base collection, wrapped as unmodifiable. When there are no provider entries, a
     * singleton is returned instead. In all other cases the base collection is returned as is.
     */
    public Collection<? extends NIDPAuthentication> getAll(boolean a_includeLocal) {
        Collection<? extends NIDPAuthentication> all = super.getAll();

        if ((a_includeLocal) && (getLocalAuthentication() != null)) {
            if (CollectionUtil.isEmpty(all)) {
                return Collections.singleton(getLocalAuthentication());
            }

            Collection<NIDPAuthentication> authentications =
                            new ArrayList<NIDPAuthentication>(all.size() + 1);

            authentications.add(getLocalAuthentication());

            authentications.addAll(all);

            return Collections.unmodifiableCollection(authentications);
        }

        return all;
    }

    /**
     * Checks whether the executable's method is authenticated by the local authentication.
     * @param a_executable the contract executable
     */
    public boolean isMethodAuthenticated(ContractExecutable a_executable) {
        return isMethodAuthenticated(a_executable.getId());
    }

    /**
     * Only the local authentication is consulted; provider authentications never count as having
     * authenticated a method.
     */
    public boolean isMethodAuthenticated(String a_executableId) {
        if (null != getLocalAuthentication()) {
            return getLocalAuthentication().isAuthenticatedMethod(a_executableId);
        }

        return false;
    }

    /**
     * Like isMethodAuthenticated, answered by the local authentication alone, and false without
     * one.
     */
    public boolean isAuthMethodFulfilled(AuthClassType a_eqType, boolean a_considerMethodDependencies)
    {
        if (null != getLocalAuthentication()) {
            return getLocalAuthentication().isAuthMethodFulfilled(a_eqType, a_considerMethodDependencies);
        }
        return false;
    }

    /**
     * True if the local authentication or any non-null provider entry reports the URI as
     * authenticated. The local one is checked first, so providers are scanned only when it does
     * not match.
     */
    public boolean isAuthenticatedContract(String a_uri)
    {
        TrustedProviderAuthentication authentication;

        if ((null != getLocalAuthentication()) && (getLocalAuthentication().isAuthenticatedUri(a_uri))) {
            return true;
        }

        for (Iterator<? extends TrustedProviderAuthentication> it = getProviders().iterator(); it.hasNext(); ) {
            authentication = (TrustedProviderAuthentication) it.next();

            if ((null != authentication) && (authentication.isAuthenticatedUri(a_uri))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns contract IDs taken from the local authentication only. A local contract's ID is
     * included when a_authorizedContracts allows it. Its equivalent, set up for the principal's
     * auth source, is also included when exactly one equivalency exists and that equivalent is
     * allowed. Example: local contract A, authorized set {B}, auth source S, and A has one
     * equivalency for S pointing to B; then A is not added but B is. a_logMessageBuilder must be
     * non-null, and session is read only when local contexts exist.
     */
    public Collection<String> isAuthenticatedContract(final NIDPSession session, final Collection<? extends String> a_authorizedContracts, final LogMessageBuilder a_logMessageBuilder, int a_indent)
    {
        StringUtil.labelTerse(a_logMessageBuilder, "Determine if any currently-authenticated contracts are authorized by policy for this request", a_indent);
        if (a_logMessageBuilder.isLoggableTerse()) {
            if (CollectionUtil.isEmpty(a_authorizedContracts)) {
                StringUtil.toStringTerse(a_logMessageBuilder, "Authorized contracts", "none", a_indent + 1);
            } else {
                StringUtil.toStringTerse(a_logMessageBuilder, "Authorized contracts count", a_authorizedContracts.size(), a_indent + 1);
                if (a_logMessageBuilder.isLoggableVerbose()) {
                    StringUtil.toStringLabeledVerbose(a_logMessageBuilder, "Identifiers of authorized contracts", a_authorizedContracts, a_indent + 1);
                }
            }
        }

        Collection<String> authorizedAuthentications = new ArrayList<String>();

        // An empty authorized set gives an empty result without examining any authentication.
        boolean empty = CollectionUtil.isEmpty(a_authorizedContracts);

        if (!empty) {
            Collection<? extends NIDPAuthnContext> authnContexts;
            CFGAuthContract contract;
            AuthenticationContract authLocal;
            AuthnContext context;
            String id;
            CFGAuthentication authConfig = getService().getConfigurationManager().getConfiguration().getAuthentication();

            if (null != getLocalAuthentication()) {
                authnContexts = getLocalAuthentication().getAuthnContexts();

                // The auth source stays null when the session has no principal, which turns off
                // the equivalency search below.
                String principalAuthSource = null;
                if (!CollectionUtil.isEmpty(authnContexts)) {
                    StringUtil.toStringTerse(a_logMessageBuilder, "Local authentication context count", authnContexts.size(), a_indent + 1);
                    if (session.getPrincipal() != null) {
                        principalAuthSource = session.getPrincipal().getAuthId();
                        StringUtil.toStringVerbose(a_logMessageBuilder, "Authenticated principal's auth source", principalAuthSource, a_indent + 1);
                    }

                    for (Iterator<? extends NIDPAuthnContext> it = authnContexts.iterator(); it.hasNext(); ) {
                        NIDPAuthnContext authContext = (NIDPAuthnContext) it.next();

                        context = authContext.getContext();

                        if (context instanceof AuthenticationContract) {
                            authLocal = (AuthenticationContract)context;
                            id = authLocal.getId();

                            StringUtil.toStringVerbose(a_logMessageBuilder, "Testing candidate", id, a_indent + 2);

                            if (StringUtil.isStringIn(id, a_authorizedContracts)) {
                                StringUtil.messageVerbose(a_logMessageBuilder, "Match found", a_indent + 2);
                                authorizedAuthentications.add(id);
                            }

                            if (StringUtil.isDefined(principalAuthSource) ) {
                                StringUtil.labelVerbose(a_logMessageBuilder, "Searching for equivalent contract policies", a_indent + 2);

                                // Equivalencies come from the configured local contract with this
                                // ID; an ID with no configuration yields none.
                                contract = authConfig.getAuthLocalContract(id);
                                if (null != contract) {
                                    Collection<? extends CFGAuthContractEquivalency> policies = contract.getAuthContractEquivalencies(principalAuthSource);

                                    // Zero equivalencies, or several, for the auth source count as
                                    // no mapping; only a unique one is used.
                                    if (1 == policies.size()) {
                                        CFGAuthContractEquivalency equivalency = CollectionUtil.getFirst(policies);
                                        if (null != equivalency) {
                                            String equivalentContract = equivalency.getEquivalentTo();

                                            StringUtil.messageVerbose(a_logMessageBuilder,
                                                            "There exists exactly one equivalent contract policy for the authentication source", a_indent + 2);

                                            if (StringUtil.isStringIn(equivalentContract, a_authorizedContracts)) {
                                                StringUtil.messageVerbose(a_logMessageBuilder, "Equivalent contract found", a_indent + 2);
                                                authorizedAuthentications.add(equivalentContract);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (a_logMessageBuilder.isLoggableTerse()) {
            if (CollectionUtil.isEmpty(authorizedAuthentications)) {
                StringUtil.messageTerse(a_logMessageBuilder, "No already-authenticated contract is in the authorized set", a_indent + 1);
            } else {
                StringUtil.toStringTerse(a_logMessageBuilder, "Already-authorized contracts in the authorized set",
                    StringUtil.toSingleString(authorizedAuthentications, ", "), a_indent + 1);
            }
        }

        return authorizedAuthentications;
    }

    /**
     * Builds a new list of the non-null provider entries, in index order or in reverse.
     */
    public Collection<? extends TrustedProviderAuthentication> getOrderedRemoteProviders(boolean a_isAscending) {
        int idpAuthnCount = getProviderAuthenticationCount();
        Collection <TrustedProviderAuthentication> providers = new ArrayList<TrustedProviderAuthentication>(idpAuthnCount);

        // get drops an invalid entry and returns null; the next entry then sits at the same index.
        if (a_isAscending) {
            // The bound is read again each time because dropping entries shrinks the count, and i
            // advances only when an entry is found.
            for(int i = 0; i < getProviderAuthenticationCount(); ) {
                TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)get(i);
                if (authentication != null) {
                    providers.add(authentication);
                    i++;
                }
            }
        }
        else {
            // Descending starts from the count taken at entry and always moves down. A drop at i
            // only shifts entries above i, and those have already been read.
            for(int i = idpAuthnCount - 1 ; i >= 0 ; i--) {
                TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)get(i);
                if (authentication != null) {
                    providers.add(authentication);
                }
            }
        }

        return providers;
    }

    public NIDPAuthnContext getFirstLocalContext() {
        if (null != getLocalAuthentication()) {
            return getLocalAuthentication().getFirstContext();
        }
        return null;
    }

    /**
     * count is sampled once and ends the scan after the last entry tried; the null branch compares
     * against the live count instead. Example with three entries and no statements: indexes 0, 1
     * and 2 are read, i reaches 3, and 3 >= 3 returns null. With no entries, get(0) is null and 1
     * > 0 returns null.
     */
    public NIDPAuthnContext getFirstIDPContextWithStatement() {
        int i = 0;
        int count = getProviderAuthenticationCount();

        while (true) {
            NIDPAuthentication authentication = get(i++);

            if (authentication == null) {
                // Past the end, or get dropped an invalid entry and the next one moved into its
                // index, which is then read again.
                if (i-- > getProviderAuthenticationCount()) {
                    return null;
                }
                continue;
            }

            NIDPAuthnContext context = authentication.getFirstContextStatement();
            if (null != context) {
                return context;
            }

            if (i >= count) {
                return null;
            }
        }
    }

    /**
     * Same walk as getFirstIDPContextWithStatement, except that any first context qualifies, with
     * or without a statement.
     */
    public NIDPAuthnContext getFirstIDPContext() {
        int i = 0;
        int count = getProviderAuthenticationCount();

        while (true) {
            NIDPAuthentication authentication = get(i++);

            if (authentication == null) {
                // Past the end, or get dropped an invalid entry and the next one moved into its
                // index, which is then read again.
                if (i-- > getProviderAuthenticationCount()) {
                    return null;
                }
                continue;
            }

            NIDPAuthnContext context = authentication.getFirstContext();
            if (null != context) {
                return context;
            }

            if (i >= count) {
                return null;
            }
        }
    }

    /**
     * The local first context always wins. Provider contexts with a statement are consulted only
     * when a_useTheForce is true.
     */
    public NIDPAuthnContext getUnsolicitedContext(boolean a_useTheForce) {
        NIDPAuthnContext context = getFirstLocalContext();

        if ((null == context) && (true == a_useTheForce)) {
            context = getFirstIDPContextWithStatement();
        }

        return context;
    }

    public NIDPAuthnContext getAuthenticatedContext(AuthnRequest a_request) {
        // Proxying to provider contexts is allowed only when the request names a provider whose
        // access policy is absent or allows proxying. That policy must be an SPAccessPolicy for
        // the cast to succeed.
        boolean a_useTheForce = true;

        if (null != a_request.getProvider()) {
            SPAccessPolicy policy = (SPAccessPolicy)a_request.getProvider().getAccessPolicy();
            if ((null != policy) && (!policy.getAllowProxying())) {
                a_useTheForce = false;
            }
        }
        else {
            a_useTheForce = false;
        }

        NIDPAuthnContext context = null;

        Collection<? extends String> references = a_request.getReferences();

        // With no references, the first local context wins; if there is none and proxying is
        // allowed, the first provider context in index order is used.
        if ((null == references) || (0 == references.size())) {
            context = getFirstLocalContext();
            if ((null == context) && (true == a_useTheForce)) {
                context = getFirstIDPContext();
            }
        }
        else {
            boolean isClass = a_request.refersToClass();

            // First pass: a null proxy list makes getAuthnContext look only at the local
            // authentication.
            context = getAuthnContext(a_request.getMeDescriptor(), references, null, isClass);
            if (null != context) {
                return context;
            }

            // A second pass runs only when proxying is allowed and the request lists proxy IDPs.
            // It searches provider entries, preferred ones first, and does not look at the local
            // authentication.
            Collection<? extends String> proxyIDPs = a_request.getProxyIDPs();
            if ((null == proxyIDPs) || (true != a_useTheForce)) {
                return null;
            }

            return getAuthnContext(a_request.getMeDescriptor(), references, proxyIDPs, isClass);
        }

        return context;
    }

    /**
     * @param a_meProtocol me provider protocol
     * @param a_references contract references
     * @param a_proxyIDPs collection of providers
     * @param a_isClassBased if true filter on provider by auth class type. if false filter on provider by auth class uri
     * @return the first matching context, or null
     */
    private NIDPAuthnContext getAuthnContext(TrustedProviderProtocol<?, ?, ?, ?, ?> a_meProtocol, final Collection<? extends String> a_references, final Collection<? extends String> a_proxyIDPs, boolean a_isClassBased)
    {
        // The two lists stay empty when a_proxyIDPs is null, because that mode searches only the
        // local authentication.
        Collection<TrustedProviderAuthentication> preferredAuthentications = new ArrayList<TrustedProviderAuthentication>();
        Collection<TrustedProviderAuthentication> otherAuthentications = new ArrayList<TrustedProviderAuthentication>();

        // If proxy IDPs are given, split our proxied authentications into Preferred and Other
        if (a_proxyIDPs != null) {
            fillPreferredLists(a_proxyIDPs, preferredAuthentications, otherAuthentications);
        }

        NIDPAuthnContext context = null;
        // References are tried in order, and the first reference with any match returns, so the
        // order of a_references ranks above the order of providers.
        for (Iterator<? extends String> it = a_references.iterator(); it.hasNext(); ) {
            String reference = (String)it.next();

            if (a_isClassBased) {
                // Class-based references are first turned into native auth class types by this
                // provider's protocol.
                Collection<? extends AuthClassType> classes = a_meProtocol.getNativeClasses(reference);

                if (a_proxyIDPs == null) {
                    if (getLocalAuthentication() != null)
                        context = getLocalAuthentication().getContextByClass(classes, reference);
                }
                else
                {
                    // For each reference, preferred providers are searched before the rest. An
                    // earlier reference matched only by a non-preferred provider therefore still
                    // beats a later reference matched by a preferred one.
                    context = getProxiedContextByClass(classes, reference, preferredAuthentications);
                    if (null == context) {
                        context = getProxiedContextByClass(classes, reference, otherAuthentications);
                    }
                }
            }
            else {
                if (a_proxyIDPs == null) {
                    if (getLocalAuthentication() != null)
                        context = getLocalAuthentication().getContextByStatement(reference);
                }
                else {
                    context = getProxiedContextStatement(reference, preferredAuthentications, otherAuthentications);
                }
            }

            if (null != context) {
                return context;
            }
        }

        return null;
    }

    /**
     * Searches preferred authentications before the others, returning null if neither list has a
     * context for the URI.
     */
    public NIDPAuthnContext getProxiedContextStatement(String a_uri, Collection<? extends TrustedProviderAuthentication> a_preferredAuthentications,
                    Collection<? extends TrustedProviderAuthentication> a_otherAuthentications)
    {
        NIDPAuthnContext context = getProxiedContextByURI(a_uri, a_preferredAuthentications);

        if (context != null) {
            return context;
        }

        return getProxiedContextByURI(a_uri, a_otherAuthentications);
    }

    /**
     * Returns the first context, in the collection's iteration order, that matches any of the
     * classes.
     */
    private NIDPAuthnContext getProxiedContextByClass(Collection<? extends AuthClassType> a_classes, String a_initialURI, Collection<? extends TrustedProviderAuthentication> a_authentications) {
        for (Iterator<? extends TrustedProviderAuthentication> it = a_authentications.iterator(); it.hasNext(); ) {
            TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)it.next();

            NIDPAuthnContext context = authentication.getContextByClass(a_classes, a_initialURI);

            if (context != null) {
                return context;
            }
        }

        return null;
    }

    private NIDPAuthnContext getProxiedContextByURI(String a_uri, Collection<? extends TrustedProviderAuthentication> a_authentications) {
        for (Iterator<? extends TrustedProviderAuthentication> it = a_authentications.iterator(); it.hasNext(); ) {
            TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)it.next();

            NIDPAuthnContext context = authentication.getContextByStatement(a_uri);

            if (context != null) {
                return context;
            }
        }

        return null;
    }
    /**
     * Puts every non-null provider entry into exactly one list: preferred when its provider ID
     * equals one of a_proxyIDPs exactly, otherwise other. Each list keeps index order, and an
     * empty a_proxyIDPs sends every entry to other. Provider IDs must be non-null for the equals
     * call.
     */
    public void fillPreferredLists(Collection<? extends String> a_proxyIDPs, Collection<TrustedProviderAuthentication> a_preferredAuthentications,
                    Collection<TrustedProviderAuthentication> a_otherAuthentications)
    {



        for (int i = 0; i < getProviderAuthenticationCount(); i++) {
            boolean isPreferred = false;
            TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)get(i);
            if (authentication == null) {
                // get dropped an invalid entry and the next one moved into index i.
                i--;
                continue;
            }

            String providerID = authentication.getProviderID();

            for (Iterator<? extends String> it = a_proxyIDPs.iterator(); it.hasNext(); ) {
                String preferred = (String)it.next();

                if (providerID.equals(preferred)) {
                    a_preferredAuthentications.add(authentication);
                    isPreferred = true;
                    break;
                }
            }

            if (!isPreferred)
                a_otherAuthentications.add(authentication);
        }
    }

    /**
     * Sends at most one provider refresh per call and records where it stopped. Returns true as
     * soon as a due entry's sendRefresh reports true. Example with three providers and cursor -2:
     * the cursor becomes 2; index 2 is not due, so the cursor moves to 1; index 1 sends and true
     * is returned with the cursor at 0. On the next call, index 0 is read, the cursor becomes -1,
     * the time is stamped, and false is returned.
     */
    public boolean refresh(NIDPSession a_session, String a_returnUrl, boolean a_force) {
        long now = System.currentTimeMillis();

        // A finished pass restarts only when forced or when more than 15000 ms have passed since
        // the stamp; otherwise the loop below does not run.
        if ((getRefreshIdx() == -1) && (a_force || (getLastRefreshTime() + 15000L < now))) {
            setRefreshIdx(-2);
        }

        if (getRefreshIdx() == -2) {
            // With no providers the cursor becomes -1 without a new stamp, so the earlier stamp
            // decides when the next pass may start.
            setRefreshIdx(getProviderAuthenticationCount() - 1);
        }

        while (getRefreshIdx() >= 0) {
            RefreshableTrustedProviderAuthentication refreshableAuthentication;

            TrustedProviderAuthentication trustedProviderAuthentication = (TrustedProviderAuthentication)get(getRefreshIdx());

            // The cursor moves before the entry is handled, so a return below resumes at the next
            // lower index rather than repeating this one.
            setRefreshIdx(getRefreshIdx() - 1);

            if (getRefreshIdx() == -1) {
                setLastRefreshTime(now);
            }

            // Null entries and providers that cannot be refreshed fail the instanceof test and are
            // skipped.
            if (!(trustedProviderAuthentication instanceof RefreshableTrustedProviderAuthentication)) {
                continue;
            }
            refreshableAuthentication = (RefreshableTrustedProviderAuthentication)trustedProviderAuthentication;

            if (refreshableAuthentication.isTimeToRefresh(now) && refreshableAuthentication.sendRefresh(a_session, a_returnUrl))
                return true;
        }
        return false;
    }

    /**
     * Returns null unless the stored entry for the provider ID belongs to the same identity.
     * a_identityID must be non-null.
     */
    public TrustedProviderAuthentication getRefreshedAuthentication(String a_identityID, String a_providerID) {
        TrustedProviderAuthentication trustedProviderAuthentication =
                        get(a_providerID);

        if (null == trustedProviderAuthentication) {
            return null;
        }

        if (!a_identityID.equals(trustedProviderAuthentication.getIdentityID())) {
            return null;
        }

        return trustedProviderAuthentication;
    }

    /**
     * The entry is removed before any logout is tried, so it is gone even if both logouts fail.
     * Returns true only when SOAP logout did not report success and HTTP logout was run on the
     * response. Returns false when SOAP succeeded or no entry existed.
     */
    public boolean logoutSingle(HttpServletRequest request, HttpServletResponse response, NIDPSession session,
                    String a_providerID) {
        TrustedProviderAuthentication authentication = remove(a_providerID);
        if (null == authentication) {
            return false;
        }

        boolean doHTTP = !authentication.doSoapLogout(request, response, session);

        if (doHTTP) {
            authentication.doHttpLogout(request, response, session);
        }

        return doHTTP;
    }

    /**
     * The local authentication is simply dropped, with no logout message; the base class then logs
     * out the provider entries.
     */
    @Override
    public boolean logoutAll(HttpServletRequest request, HttpServletResponse response, NIDPSession a_session) throws Exception {
        removeLocalAuthentication();

        return super.logoutAll(request, response, a_session);
    }


    /**
     * Tries SOAP logout on each provider entry, removing and returning the ones that succeed,
     * while failures stay in the list. For each success, a pair of OK-icon path and provider
     * display name is appended when both request and a_nameValuePairs are given.
     */
    @Override
    public Collection<? extends TrustedProviderAuthentication> logoutSOAPBasedAuthentications(final HttpServletRequest request,
    		final HttpServletResponse response, final NIDPSession a_session, final Collection<NameValuePair> a_nameValuePairs) {
        if (getService().getLogging().isLoggableTrace()) {
            getService().getLogging().logTrace("Logging out consumed SOAP based authentications. Total authentications: "
                            + getProviderAuthenticationCount());
        }

        int i = 0;

        List<TrustedProviderAuthentication> soapAuthnToRemove = new ArrayList<TrustedProviderAuthentication>();

        // i advances only when an entry stays in the list, because remove(i) shifts the next entry
        // into slot i.
        while (getProviderAuthenticationCount() > i) {
            TrustedProviderAuthentication authentication = (TrustedProviderAuthentication)get(i);
            if (authentication == null) {
                // get dropped an invalid entry, so the next one now sits at i.
                continue;
            }

            if (authentication.doSoapLogout(request, response, a_session)) {
                if (getService().getLogging().isLoggableTrace()) {
                    getService().getLogging().logTrace("SOAP Logout of consumed authentication succeeded to "
                                    + authentication.getProviderID());
                }

                TrustedProviderAuthentication removedAuth = (TrustedProviderAuthentication)remove(i);
                soapAuthnToRemove.add(removedAuth);

                //Add logout result
            	TrustedProvider trustedProvider = removedAuth.getMeProvider().getTrustedProvider(removedAuth.getProviderID());
            	// The display pair is built only when there is a request to supply the context
            	// path and a list to fill. The locale comes from the thread's request context.
            	if(null != request && null != a_nameValuePairs) {
	        		a_nameValuePairs.add(new NameValuePair(request.getContextPath() + UIResponder.getImageHref("icon_ok_16.png"), trustedProvider.getDisplayName(getService(), OSPRequestContext.getThreadLocal().getLocale())));
            	}

        		//audit SOAP logout
        		Properties properties = NIDPSession.gatherAuditInformation(getService(), a_session, removedAuth, a_session.getPrincipal(), false);

        		// Audit properties are gathered for every success, but the record is written only
        		// when terminate-session auditing is enabled at info level.
        		if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
        			a_session.auditLogout(getService(), properties, false);
        		}
            }
            else {
                if (getService().getLogging().isLoggableTrace()) {
                    getService().getLogging().logTrace("SOAP Logout of consumed authentication skipped or failed to "
                                    + authentication.getProviderID());
                }

                i++;
            }
        }

        return soapAuthnToRemove;
    }

    /**
     * Walks from the end so that a removal at i - 1 cannot shift any entry still to be visited.
     * Entries whose removeUnknownIDP returns true are removed.
     */
    public void removeUnknownIDP() {
        int i = getProviderAuthenticationCount();

        while (i > 0) {
            TrustedProviderAuthentication trustedProviderAuthentication = (TrustedProviderAuthentication)get(i - 1);

            if ((null != trustedProviderAuthentication) && (trustedProviderAuthentication.removeUnknownIDP())) {
                remove(i - 1);
            }

            i--;
        }
    }

    /**
     * Writes the legacy form straight onto the given element, with attribute names and defaults -2
     * and 0 matching what the Element constructor reads. The local authentication is written
     * before the superclass adds the providers.
     */
    @Deprecated
    @Override
    public Element toXML(Element a_consumedAuthnsElement) {
        XMLUtil.setAttributeNS(a_consumedAuthnsElement, Namespace.NULL, LEGACY_ATTR_REFRESH_IDX, getRefreshIdx(), -2);
        XMLUtil.setAttributeNS(a_consumedAuthnsElement, Namespace.NULL, LEGACY_ATTR_REFRESH_TIME, getLastRefreshTime(), 0L);

        if (getLocalAuthentication() != null) {
            getLocalAuthentication().toXML(a_consumedAuthnsElement);
        }
        super.toXML(a_consumedAuthnsElement);

        return a_consumedAuthnsElement;
    }

    /**
     * Unlike toXML, appends a new Cn child, writes everything into it and returns that child,
     * which fromXmlConcise reads back.
     */
    @Override
    public Element toXmlConcise(final Element a_element) throws CoreException, XmlTransformException {
        Element element = XmlConciseUtil.appendChildNS(a_element, Namespace.NULL, TAG_NAME);
        XmlConciseUtil.setAttributeNS(element, Namespace.NULL, ATTR_REFRESH_INDEX, getRefreshIdx(), -2);
        XmlConciseUtil.setTimeAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TIME, getLastRefreshTime(), 0L);

        if (getLocalAuthentication() != null) {
            getLocalAuthentication().toXmlConcise(element);
        }
        super.toXmlConcise(element);

        return element;
    }

    /**
     * Returns null when the parent has no Cn child.
     */
    public static NIDPConsumedAuthentications fromXmlConcise(final NIDPAuthenticationService a_service, final Element a_parent, final LogMessageBuilder a_logMessageBuilder, int a_indent) throws CoreException {
        Element element = XMLUtil.getChildElementNS(a_parent,  Namespace.NULL, TAG_NAME);

        if (null == element) {
            return null;
        }

        return new NIDPConsumedAuthentications(a_service, element, a_logMessageBuilder, a_indent);
    }

    /**
     * Appends the base text, then the refresh cursor and time, then the local and provider
     * sections only when they have content.
     */
    @Override
    public StringBuilder buildString(StringBuilder a_sb, int a_indent)
    {
       a_sb = super.buildString(a_sb, a_indent);

       StringUtil.toString(a_sb, "Refresh index", getRefreshIdx(), a_indent + 1);
       StringUtil.toStringLogDate(a_sb, "Last refresh time", getLastRefreshTime(), a_indent + 1);

       if ((getLocalAuthentication() != null) || (!CollectionUtil.isEmpty(getProviders()))) {
           StringUtil.label(a_sb, "Consumed authentications", a_indent + 1);

           if (getLocalAuthentication() != null) {
               StringUtil.label(a_sb, "Local", a_indent + 2);
               StringUtil.toString(a_sb, getLocalAuthentication(), a_indent + 3);
           }

           if (!CollectionUtil.isEmpty(getProviders())) {
               StringUtil.label(a_sb, "Provided", a_indent + 2);
               for (TrustedProviderAuthentication au : getProviders()) {
                   StringUtil.toString(a_sb, au, a_indent + 3);
               }
           }
       }

       return a_sb;
    }
}
