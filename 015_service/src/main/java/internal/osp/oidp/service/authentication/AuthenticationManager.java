package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.idp.CFGIDPIntroduction;
import internal.osp.oidp.configuration.auth.idp.CFGIDPSelection;
import internal.osp.oidp.configuration.internal.AuthMethodType;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractEquivalency;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractGroup;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractGroupEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.NIDPNoAuthContextException;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProtectedResourceAuthenticationCard;
import internal.osp.oidp.service.authentication.classes.system.CFGNoDefault;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Holder for all ready-to-use authentication cards and contracts
 */
public class AuthenticationManager
implements HasBuildString, ReferenceResolver
{
    /**
     * The authentication cards
     */
    private final Map<CFGOHTTPInterface, Map<String, AuthenticationCard>> m_cards;
    private Collection<Entry<AuthenticationCard, CFGOHTTPInterface>> m_cardList;
    private final Map<AuthClassType, AuthenticationType> m_typeMap = 
        new HashMap<AuthClassType, AuthenticationType>(
            AuthClassType.values().length * 100 / 75);    
    private final Map<String, Integer> m_levelMap = new HashMap<String, Integer>();
    /**
     * Case-insensitive ordering, so a lookup by identifier here ignores case; for example,
     * "Name/Password" and "name/password" find the same contract.
     */
    private final Map<String, AuthenticationContract> m_contracts = 
        new TreeMap<String, AuthenticationContract>(
        StringUtil.CASE_IGNORE_COMPARATOR);
    /**
     * Holds the same contracts as m_contracts, but in the order they were added. getContracts and
     * every URI search walk this map, so the first registered contract wins on a URI tie.
     */
    private final Map<String, AuthenticationContract> m_orderedContracts =
        new LinkedHashMap<String, AuthenticationContract>();
    /**
     * Maps another tenant's identifier to the contract for that tenant. It stays null until a
     * contract that declares inter-tenant identifiers is added.
     */
    private Map<String, AuthenticationContract> m_interTenantContracts;
    private AuthenticationContract m_defaultContract;
    
    /*
     * Default contract group, if configured
     */
    private CFGAuthContractGroup m_defaultAuthContractGroup;
    
    /**
     * Default contract for inter-tenant sessions
     */
    private AuthenticationContract m_defaultInterTenantContract;

    /**
     * The system contracts
     */
    private final AuthenticationContract m_idpSelectContract;
    private final AuthenticationContract m_introContract;
    private final AuthenticationContract m_noDefaultContract;    

    private final NIDPAuthenticationService m_service;
    
    /**
     * MessageFormat pattern; {0} is the protocol identifier and {1} the provider identifier. For
     * example, "saml2" and "sp1" give "saml2-sp1-$default-idp-card$".
     */
    private static final String TEMPLATE_DEFAULT_IDP_CARD_ID = 
        "{0}-{1}-$default-idp-card$";
    private static final String TEMPLATE_DEFAULT_SP_CARD_ID = 
        "{0}-{1}-$default-sp-card$";

    /**
     * Constructor
     * 
     * @param service The authentication service to which this instance belongs
     * @throws Exception if and error occurs
     */
    public AuthenticationManager(NIDPAuthenticationService service)
    throws Exception
    {
        m_service = service;
        for (AuthClassType type: AuthClassType.values()) {
            if (type != AuthClassType.INVALID) {
                m_typeMap.put(type, new AuthenticationType(type));
            }
        }

        Properties props = new Properties();
        props.put("AuthService", getService());
        // The system descriptors are static, so they are fully built before any instance exists.
        // Each system contract gets its own copy of these properties through getSystemContract.
        m_idpSelectContract = getSystemContract(SELECT_CONTRACT, props);
        m_introContract = getSystemContract(INTRO_CONTRACT, props);
        m_noDefaultContract = getSystemContract(DEFAULT_CONTRACT, props);

        // Register the cards of the three system contracts
        m_cards = new HashMap<CFGOHTTPInterface, Map<String, AuthenticationCard>>(
            CollectionUtil.getHashInitialCapacity(
                getService().getTenant().getHttpInterfaces().size() + 1));
        
        // A null interface registers these cards as usable with every HTTP interface.
        this.putCard(m_idpSelectContract.getCard(),   null);
        this.putCard(m_introContract.getCard(),       null);
        this.putCard(m_noDefaultContract.getCard(),   null);
    }

    /**
     * Returns true if any inter-tenant contracts exist
     * 
     * @return true or false
     */
    public boolean anyInterTenantContracts()
    {
        // True when either a default inter-tenant contract exists or at least one contract
        // declared inter-tenant identifiers.
        return null != m_defaultInterTenantContract ||
        !CollectionUtil.isEmpty(m_interTenantContracts);
    }

    /**
     * Returns the default idp card ID for the specified protocol and trusted provider.
     * 
     * @param protocol The protocol
     * @param provider the trusted provider
     * @return The identifier
     */
    public String getDefaultIdpCardId(
        ProtocolDescriptor<?> protocol, TrustedProvider provider)
    {
        return MessageFormat.format(TEMPLATE_DEFAULT_IDP_CARD_ID, 
            protocol.getProtocolID(), provider.getId());
    }

    /**
     * Returns the default sp card ID for the specified protocol and trusted provider.
     * 
     * @param protocol The protocol
     * @param provider the trusted provider
     * @return The identifier
     */
    public String getDefaultSpCardId(
        ProtocolDescriptor<?> protocol, TrustedProvider provider)
    {
        return MessageFormat.format(TEMPLATE_DEFAULT_SP_CARD_ID, 
            protocol.getProtocolID(), provider.getId());
    }

    /**
     * Sets the contract with the given URI as the default for the type
     * 
     * @param uri The contract URI
     * @param type The type
     */
    public void setDefaultContractForType(String uri, AuthClassType type)
    {
        // Looked up by URI. "/uri/anyauthentication" resolves to the current default contract, so
        // that contract becomes the type default.
        AuthenticationContract contract = getContract(uri);
        if (contract != null && 
            type != null && 
            type != AuthClassType.INVALID)
        {
           final AuthenticationType at = this.getType(type);
           if (at != null)
           {
                at.setDefaultContract(contract);
                return;
           }
        }
        getService().getLogging().logTrace(
            "Error: Contract specified by uri '" + uri + 
            "' of type '" + type + "' cannot be set as default.");
    }
    
    /**
     * Sets the contract with the given identifier and the group as the
     * default for the type
     * 
     * @param id The contract identifier
     * @param type The type
     * @param grp The contract group
     */
    public void setDefaultContractForType(String id, AuthClassType type, CFGAuthContractGroup grp)
    {
        // Unlike the URI overload, this looks up by identifier, ignoring case, and it also records
        // the group.
        AuthenticationContract contract = getContractById(id);
        if (contract != null && 
            type != null && 
            type != AuthClassType.INVALID)
        {
           AuthenticationType at = m_typeMap.get(type);
           if (at != null)
           {
               at.setDefaultContract(contract);
               at.setDefaultContractGroup(grp);
               return;
           }
        }
        getService().getLogging().logFinest(
            "Error: contract '" + id + 
            "' of type '" + type + "' cannot be set as default.");
    }

    /**
     * Get the default contract for the type
     * 
     * @param type The type
     * @return The contract
     */
    public AuthenticationContract getContractFromType(
        AuthClassType type)
    {
        // INVALID is never put into m_typeMap, so it is rejected here without a lookup.
        if (type == null || 
            type == AuthClassType.INVALID)
            return null;

        AuthenticationType at = m_typeMap.get(type);
        return (at != null) ? at.getDefaultContract() : null;
    }

    /**
     * Get the specified type
     * 
     * @param type
     * @return The AT summary instance
     */
    public AuthenticationType getType(AuthClassType type)
    {
        return m_typeMap.get(type);
    }

    /**
     * Add an authentication card
     * 
     * @param card The card to add
     * @param httpInterface The HTTP software interface, can be {@code null}
     */
    public void putCard(
        AuthenticationCard card, CFGOHTTPInterface httpInterface)
    {
        // The builder is closed when the block ends, which flushes whatever putCard logged.
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            this.putCard(card, httpInterface, msg, 0);
        }
    }
        
    /**
     * Add an authentication card
     * 
     * @param card The card to add
     * @param httpInterface The HTTP software interface, can be {@code null}
     * @param msg The command context logger
     * @param indent The zero-based indent level
     */
    public void putCard(
        AuthenticationCard card, CFGOHTTPInterface httpInterface,
        LogMessageBuilder msg, int indent)
    {
        // A null card is ignored silently, so callers may pass contract.getCard() without checking
        // it first.
        if (card == null)
            return;
        
        StringUtil.labelTerse(msg,
            "Register authentication card with authentication manager", indent);
        if (msg.isLoggableVerbose())
            StringUtil.toStringVerbose(msg, card, indent + 1);
        else
            StringUtil.toStringAbbreviatedTerse(msg, "Card", card, indent + 1);
        if (httpInterface == null)
            StringUtil.messageTerse(msg,"Usable with all interfaces", indent + 1);
        else
            StringUtil.toStringTerse(msg, "Interface", httpInterface, indent + 1);
        
        String cardId = card.getId();
        
        // A card with an identifier is mapped immediately. Registering another card with the same
        // identifier and interface replaces the earlier one but keeps its original position in the
        // LinkedHashMap.
        if (StringUtil.isDefined(cardId)){ 
            Map<String, AuthenticationCard> idMap = this.getIdMap(httpInterface);
            idMap.put(cardId, card);
        } else {
            // Created lazily. finalizeCards sets it back to null after mapping the deferred cards.
            if (m_cardList == null)
             m_cardList = new ArrayList<Map.Entry<AuthenticationCard,CFGOHTTPInterface>>();
            
            /*
             * Cards without an identifier are mapped later by finalizeCards,
             * so they appear after the cards known from the configuration
             */
            m_cardList.add(CollectionUtil.newEntry(card, httpInterface));
        }
    }
    
    /**
     * Fetches the card identifier accessor map appropriate for the given
     * interface, adding the entry (associated with the given interface) if
     * it does not already exist.
     * 
     * @param httpInterface The HTTP software interface or {@code null}
     * for those cards that are interface-independent
     * @return The identifier-keyed map; never {@code null}
     */
    private Map<String, AuthenticationCard> getIdMap(
        CFGOHTTPInterface httpInterface)
    {
        // The null key is valid in a HashMap and holds the cards shared by all interfaces.
        Map<String, AuthenticationCard> idMap = m_cards.get(httpInterface);
        if (idMap == null) {
            // Insertion order is kept so that getAuthCards lists the cards in registration order.
            idMap = new LinkedHashMap<String, AuthenticationCard>(4);
            m_cards.put(httpInterface, idMap);
        }
        return idMap;
    }
    
    /**
     * Maps the cards registered without an identifier, generating an
     * identifier for each of them.
     */
    public void finalizeCards()
    {
        // Must run after all cards have been put. Until then, getCard and getAuthCards do not see
        // cards registered without an identifier.
        if (!CollectionUtil.isEmpty(m_cardList))
        {
            for (Entry<AuthenticationCard, CFGOHTTPInterface> n : m_cardList)
            {
                Map<String, AuthenticationCard> idMap = this.getIdMap(n.getValue());
                // The identifier is generated only now. A generated identifier that equals an
                // existing one replaces that card in the same interface map.
                idMap.put(n.getKey().getIdWithGenerate(), n.getKey());
            }
            
            // Once cleared, buildString reports only the mapped cards.
            m_cardList.clear();
            m_cardList = null;
        }
    }

    /**
     * Get the cards
     * 
     * @return The list of cards
     */
    public Collection<? extends AuthenticationCard> getAuthCards()
    {
        // m_cards is final and set in the constructor, so this branch is always taken once
        // construction succeeds.
        if (null != m_cards)
        {
            Map<String, AuthenticationCard> cardSet = 
                new LinkedHashMap<String, AuthenticationCard>();
            
            /*
             * Bring in all cards that are not associated with a particular
             * interface
             */
            Map<String, AuthenticationCard> idMap = m_cards.get(null);
            // Cards shared by all interfaces come first. For an identifier used both there and on
            // one interface, the shared card is the one returned.
            if (idMap != null)
            {
                for (AuthenticationCard c: idMap.values())
                {
                    if (!cardSet.containsKey(c.getId()))
                        cardSet.put(c.getId(), c);
                }
            }
            
            /*
             * Adds all cards associated with a particular interface that were
             * not already added
             */
            for (CFGOHTTPInterface httpInterface: 
                getService().getTenant().getHttpInterfaces())
            {
                idMap = m_cards.get(httpInterface);
                if (idMap != null)
                {
                    for (AuthenticationCard c: idMap.values())
                    {
                        if (!cardSet.containsKey(c.getId()))
                            cardSet.put(c.getId(), c);
                    }
                }
            }
            
            // The caller gets a read-only view over a fresh map, so later registrations do not
            // show up in it.
            return Collections.unmodifiableCollection(cardSet.values());
        }
        else
            return Collections.emptyList();
    }

    /**
     * Get the card with the specified identifier, using the interface of
     * the current request, if any, as the interface hint
     * 
     * @param identifier The identifier of the card to find
     * @return The found card
     */
    public AuthenticationCard getCard(String identifier)
    {
        // Outside a request thread there is no context, and only the shared cards are searched
        // under the null key.
        CFGOHTTPInterface httpInterface = null;
        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        if (requestContext != null)
            httpInterface = requestContext.getRequestInterface();
        return getCard(identifier, httpInterface);
    }
    
    /**
     * Get the card specified by the given identifier; the given
     * interface hint identifies the list of cards searched first.
     * If we have no hit, then we search cards not associated with
     * a particular interface. And if we still have no hit, then we
     * interpret the identifier as the contract identifier.
     * 
     * @param identifier The identifier of the card to find
     * @param httpInterface The interface hint; may be {@code null}
     * @return The found card
     */
    public AuthenticationCard getCard(
        String identifier, CFGOHTTPInterface httpInterface)
    {
        // Null and empty identifiers return null without a search or any logging.
        if (!StringUtil.isDefined(identifier))
            return null;
        
        Map<String, AuthenticationCard> idMap = m_cards.get(httpInterface);
        
        AuthenticationCard card = null;
        if (idMap != null)
            card = idMap.get(identifier);

        /*
         * If we had an interface hint, but did not find
         * a corresponding card, then we want to check cards that
         * do not have interface associations as well.
         */
        if (card == null && httpInterface != null)
        {
            // With a null hint the first lookup already used the null key, so this second pass is
            // only needed for a real interface.
            idMap = m_cards.get(null);
            if (idMap != null)
                card = idMap.get(identifier);
        }
        
        /*
         * If we still haven't hit, then we can treat the identifier
         * as a contract identifier.
         */
        if (null == card)
        {
            // The fallback lookup by contract identifier ignores case, because m_contracts uses a
            // case-insensitive comparator.
            AuthenticationContract contract = m_contracts.get(identifier);
            if (contract != null)
            {
                idMap = m_cards.get(httpInterface);
                if (idMap != null)
                {
                    // Assumes a registered contract has a card. addContract does allow a contract
                    // with a null card.
                    card = idMap.get(contract.getCard().getId());
                }

                if (card == null && httpInterface != null)
                {
                    idMap = m_cards.get(null);
                    if (idMap != null)
                        card= idMap.get(contract.getCard().getId());
                }
            }
        }
        
        // The diagnostics below are built only at FINER, so a lookup that misses costs nothing
        // extra at lower log levels.
        if (null == card && this.getService().getLogging().isLoggableFiner())
        {
            try (LogMessageBuilder msg = new LogMessageBuilder(
                Level.FINER, Level.FINEST, this.getService().getLogging()))
            {
                StringUtil.labelTerse(msg, "Authentication card not found", 0);
                
                StringUtil.toStringTerse(msg, 
                    "Requested card or contract identifier", identifier, 1);
                
                if (null == httpInterface) {
                    StringUtil.messageTerse(msg, "No requested interface", 1);
                } else {
                    StringUtil.toStringAbbreviatedTerse(msg, 
                        "Requested interface", httpInterface, 1);
                }
                
                StringUtil.labelTerse(msg, "Existing card identifiers", 1);
                idMap = m_cards.get(null);
                if (idMap != null) {
                    StringUtil.toStringLabeledTerse(msg, "For any interface",
                        idMap.keySet(), 2);
                }
                
                for (Entry<CFGOHTTPInterface, Map<String, AuthenticationCard>> e:
                    m_cards.entrySet())
                {
                    if (null != e.getKey()) {
                        StringUtil.toStringLabeledTerse(msg, 
                            e.getKey().getLoggableName(), e.getValue().keySet(), 2);
                    }
                }
            }
        }
        
        return card;
    }
    
    /**
     * Filters the list of cards such that only the local cards are returned.
     * Optionally, one can filter out those local cards that should not be shown
     * by default.
     * 
     * @param showByDefaultOnly {@code true} to filter out those local cards
     * whose {@link AuthenticationCard#showCardByDefault()
     * showCardByDefault()} return value is {@code false}
     */
    public Collection<? extends LocalAuthenticationCard> getLocalCards(
        boolean showByDefaultOnly)
    {
        // Only the contracts' own cards are considered. Protocol-provided cards and cards
        // registered without a contract are never returned here.
        Collection<LocalAuthenticationCard> cardList =
            new ArrayList<LocalAuthenticationCard>(getContracts().size());
        for (AuthenticationContract c: getContracts())
        {
            if (c.getCard() == null)
                continue;
            // Checked before the type test, so showCardByDefault is called on every non-null card.
            if (showByDefaultOnly && !c.getCard().showCardByDefault())
                continue;
            if (!(c.getCard() instanceof LocalAuthenticationCard))
                continue;
            
            cardList.add((LocalAuthenticationCard)c.getCard());
        }
        
        return cardList;
    }
    
    /**
     * Returns whether the request is proxy-able and any trusted provider
     * protocol offers an IDP authentication card for it.
     * 
     * @param endpointTypes The endpoint types, if any
     * @param userAgentTypes The user agent types, if any
     * @param request The authentication request; may be {@code null}
     * @return {@code true} if at least one such card exists
     */
    protected boolean hasProviderCards(
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes,
        AuthnRequest request)
    {
        // A request that cannot be proxied never offers provider cards, whatever protocols are
        // configured.
        if (!isRequestProxyable(request))
            return false;
        
        Collection<AuthenticationCard> cards = new ArrayList<AuthenticationCard>();
        // A null interface lets each protocol fall back to its own first HTTP interface.
        // NULL_INSTANCE discards the log output of this probe.
        this.getIDPAuthenticationCards(
            null, endpointTypes, userAgentTypes, request, false, cards,
            LogMessageBuilder.NULL_INSTANCE, 0);
        return cards.size() > 0;
    }
    
    /**
     * Proxy-able request detection helper. Returns whether the request has
     * a nonzero proxy count and an associated service provider whose access
     * policy allows proxying.
     * 
     * @param request The request to evaluate; may be {@code null}
     * @return {@code true} if the request is proxy-able, otherwise
     * {@code false}
     */
    private boolean isRequestProxyable(AuthnRequest request)
    {
        // A proxy count of exactly 0 forbids proxying. Any other value, including a negative one,
        // passes this check.
        if (request == null || 
            request.getProxyCount() == 0 ||
            request.getProvider() == null)
            return false;
        
        // The provider's access policy must be an SPAccessPolicy; any other type fails the cast
        // with a ClassCastException.
        SPAccessPolicy accessPolicy = (SPAccessPolicy)request.getProvider().getAccessPolicy();
        return accessPolicy != null && accessPolicy.getAllowProxying();
    }
    
    /**
     * Returns the set of users enabled inbound card for protocols associated with the Service Provider.
     * 
     * @param session previous session for this user. May be null.
     * @param httpInterface The HTTP software interface; may be {@code null}
     * @param endpointTypes Filter quality for endpoint type in card candidate.
     * @param userAgentTypes Filter quality for user agent type in card candidate.
     * @return The list of inbound authentication cards
     */
    public Collection<? extends AuthenticationCard> getSPAuthenticationCards(
        HttpServletRequest request, NIDPSession session, 
        CFGOHTTPInterface httpInterface, Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.getSPAuthenticationCards(
                request, session, httpInterface, endpointTypes, userAgentTypes, msg, 0);
        }
    }
    
    /**
     * Returns the set of users enabled inbound card for protocols associated with the Service Provider.
     * 
     * @param session previous session for this user. May be null.
     * @param httpInterface The HTTP software interface; may be {@code null}
     * @param endpointTypes Filter quality for endpoint type in card candidate.
     * @param userAgentTypes Filter quality for user agent type in card candidate.
     * @param msg The command context logger
     * @param indent The zero-based indent level
     * @return The list of inbound authentication cards
     */
    public Collection<? extends AuthenticationCard> getSPAuthenticationCards(
        HttpServletRequest request, 
        NIDPSession session, 
        CFGOHTTPInterface httpInterface, 
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes,
        LogMessageBuilder msg, int indent)
    {
        StringUtil.labelTerse(msg, "Get SP authentication cards", indent);
        
        Collection<AuthenticationCard> cards = new ArrayList<AuthenticationCard>();
        // Only protocols with trusted providers contribute. Each one appends into the shared list
        // in descriptor order.
        for (ProtocolDescriptor descriptor: getService().getDescriptors())
        {
            if (descriptor instanceof TrustedProviderProtocol) 
            {
                StringUtil.toStringTerse(msg, "Protocol", descriptor.getId(), indent + 1);
                ((TrustedProviderProtocol)descriptor).getSPAuthenticationCards(
                    request, session, httpInterface, endpointTypes, userAgentTypes, cards, 
                    msg, indent + 2);
            }
        }
        
        return cards;
    }
    
    /**
     * Returns the configured cards for protected resources that match the
     * given types and whose authorization policy, if any, admits the session.
     * 
     * @param session previous session for this user.
     * @param endpointTypes Filter quality for endpoint type in card candidate.
     * @param userAgentTypes Filter quality for user agent type in card candidate.
     * @return The list of inbound authentication cards
     */
    public Collection<? extends ProtectedResourceAuthenticationCard> getProtectedResourceSPAuthenticationCards(
        HttpServletRequest request, NIDPSession session,
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.getProtectedResourceSPAuthenticationCards(
                request, session, endpointTypes, userAgentTypes, msg, 0);
        }
    }    
    
    /**
     * Returns the configured cards for protected resources that match the
     * given types and whose authorization policy, if any, admits the session.
     * 
     * @param session previous session for this user.
     * @param endpointTypes Filter quality for endpoint type in card candidate.
     * @param userAgentTypes Filter quality for user agent type in card candidate.
     * @param msg The command log
     * @param indent The zero-based indent level
     * @return The list of inbound authentication cards
     */
    public Collection<? extends ProtectedResourceAuthenticationCard> getProtectedResourceSPAuthenticationCards(
        HttpServletRequest request, NIDPSession session, 
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes,
        LogMessageBuilder msg, int indent)
    {
        Collection<ProtectedResourceAuthenticationCard> cards = new ArrayList<ProtectedResourceAuthenticationCard>();
        StringUtil.labelTerse(msg, "Get SP authentication cards for protected resources", indent);
        // Every configured card is a candidate; each selected one gets a new wrapper instance on
        // every call.
        for (CFGAuthCard card: getService().getConfigurationManager().getAuthCards().getAuthCards())
        {
            StringUtil.toStringAbbreviatedTerse(msg, "Candidate", card, indent + 1);
            
            /*
             * We skip configured cards that do not match the specified
             * endpoint and user agent type.
             */
            if (!CollectionUtil.isEmpty(endpointTypes) &&
                !StringUtil.isStringIn(endpointTypes, card.getEndpointTypes()))
            {
                StringUtil.messageTerse(msg, 
                    "Rejected because endpoint types do not match", indent + 2);
                continue;
            } else if (
                !CollectionUtil.isEmpty(userAgentTypes) &&
                !StringUtil.isStringIn(userAgentTypes, card.getUserAgentTypes()))
            {
                StringUtil.messageTerse(msg, 
                    "Rejected because user agent types do not match", indent + 2);
                continue;
            }
            
            // A missing or disabled policy leaves the card included.
            CFGAuthorizationPolicy policy = 
                 getService().getConfigurationManager().getAuthPolicy(card.getAuthPolicyRefId());
            
            boolean includeCard = true;
            if (null != policy && policy.isEnabled())
            {
                // An enabled policy needs a principal; a session without one never sees the card.
                // The session itself must not be null here.
                if (session.getPrincipal() == null)
                {
                    StringUtil.messageTerse(msg, 
                        "Rejecting because session has no principal", indent + 2);
	                includeCard = false;
                }
                else 
                {
                    StringUtil.toStringTerse(msg, 
                        "Evaluating authorization policy", indent + 2);
                    StringUtil.toStringAbbreviatedTerse(msg, 
                        "Policy", policy, indent + 3);
                    try {
                        AuthzPolicyEvaluator evaluator = 
                            new AuthzPolicyEvaluator(getService(), policy);

                        // The policy result decides inclusion directly, with no caching between
                        // calls.
                        includeCard = evaluator.evaluate(
                            session.getPrincipal(), session, 
                            null,
                            request, msg, indent + 3);

                        StringUtil.toStringTerse(msg, 
                            "Authorization policy evaluation result", 
                            includeCard, indent + 3);
                    } catch (CoreExceptionWithOutcome | ExpressionEvaluationException e) {
                        // A failed evaluation counts as a rejection rather than an error for the
                        // caller.
                        includeCard=false;
                        StackUtil.logThrowable(msg, 
                            "Rejecting due to error evaluating policy", e, indent + 2);
                    }
                }
            }

            if (includeCard)
            {
                StringUtil.messageTerse(msg, "Selected", indent + 2);
                cards.add(
                    new ProtectedResourceAuthenticationCard(getService(),card));
            }
        }
        if (CollectionUtil.isEmpty(cards)) {
            StringUtil.messageTerse(msg, "None", indent + 1);
        }
        return cards;
    }

    /**
     * Fetches cards corresponding to protocols associated with trusted
     * providers, iterating through each protocol of the service.
     * 
     * @param httpInterface The HTTP software interface, if available
     * @param endpointTypes The endpoint types, if any
     * @param userAgentTypes The user agent types, if any
     * @param request The original authentication request, if available
     * @param restricted {@code true} to return restricted cards,
     * otherwise {@code false} to return all cards
     * @param cards The collection in which to accumulate the cards
     * @param msg The diagnostic logger
     * @param indent The diagnostic indent
     */
    protected void getIDPAuthenticationCards(
        CFGOHTTPInterface httpInterface,
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes,
        AuthnRequest request, boolean restricted, 
        Collection<AuthenticationCard> cards,
        LogMessageBuilder msg, int indent)
    {
        for (ProtocolDescriptor descriptor: getService().getDescriptors())
        {
            if (descriptor instanceof TrustedProviderProtocol) 
            {
                // Uses a local copy so that the fallback interface chosen for one protocol does
                // not carry over to the next.
                CFGOHTTPInterface myInterface = httpInterface;
                if (null == myInterface) {
                    // Without a hint, the protocol's first HTTP interface is used; it is null when
                    // the protocol has none.
                    myInterface = 
                        (CFGOHTTPInterface)CollectionUtil.getFirst(descriptor.getHTTPInterfaces());
                }
                ((TrustedProviderProtocol)descriptor).
                    getIDPAuthenticationCards((NIDPSession)null, myInterface, 
                        endpointTypes, userAgentTypes, request, restricted, 
                        cards, msg, indent);
            }
        }
        
    }
    
    /**
     * Retrieve the set of authentication cards that potentially can be used to
     * fulfill the given request. See also
     * {@link #getDefaultContract(HttpServletRequest, NIDPSession, boolean, LoginProfile.ForceAuth)}.
     * 
     * @param httpInterface The HTTP software interface, non-{@code null}
     * @param endpointTypes The endpoint types
     * @param userAgentTypes The user agent types
     * @param request The authentication request, or {@code null} for cards
     * that can be used without an authentication request
     * @param restricted {@code true} to leave out the local and requested
     * contract cards
     * @return The non-{@code null}, but possibly empty, set of authentication
     * cards
     */
    public Collection<? extends AuthenticationCard> getCards(
        CFGOHTTPInterface httpInterface, 
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes,
        AuthnRequest request, boolean restricted)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.getCards(
                httpInterface, endpointTypes, userAgentTypes, request, restricted,
                msg, 0);
        }
    }
    
    /**
     * Retrieve the set of authentication cards that potentially can be used to
     * fulfill the given request. See also
     * {@link #getDefaultContract(HttpServletRequest, NIDPSession, boolean, LoginProfile.ForceAuth)}.
     * 
     * @param httpInterface The HTTP software interface, non-{@code null}
     * @param endpointTypes The endpoint types
     * @param userAgentTypes The user agent types
     * @param request The authentication request, or {@code null} for cards
     * that can be used without an authentication request
     * @param restricted {@code true} to leave out the local and requested
     * contract cards
     * @param msg The command log
     * @param indent The zero-based indent level
     * @return The non-{@code null}, but possibly empty, set of authentication
     * cards
     */
    public Collection<? extends AuthenticationCard> getCards(
        CFGOHTTPInterface httpInterface, 
        Collection<? extends String> endpointTypes,
        Collection<? extends String> userAgentTypes,
        AuthnRequest request, boolean restricted,
        LogMessageBuilder msg, int indent)
    {
        StringUtil.labelTerse(msg, "Get authentication cards", indent);

        // Local or requested cards come first in the result, then the provider cards.
        Collection<AuthenticationCard> cards = new ArrayList<AuthenticationCard>();

        /*
         * Restricted requests do not get the local or requested contract
         * cards.
         */
        if (!restricted)
        {
            Collection<? extends String> references = null;
            if (request != null)
                references = request.getReferences();
            // No references, or "/uri/anyauthentication" as the only reference, means any local
            // card shown by default may be used.
            if (CollectionUtil.isEmpty(references) ||
                (references.size() == 1 && "/uri/anyauthentication".equals(CollectionUtil.getFirst(references))))
            {
                cards.addAll(getLocalCards(true));
            }
            else
            {
                // This overload logs to its own builder, not to msg.
                for (AuthenticationContract contract: 
                    this.getRequestedContracts(request))
                {
                    // A requested contract without a card adds a null entry to the result.
                    cards.add(contract.getCard());
                }
            }
        }

        /*
         * Fetch cards associated with the protocols associated with the
         * trusted providers. Note that we only do this if the original
         * request is, itself, 'proxy-able'.
         */
        if (isRequestProxyable(request)) {
            // Uses false even for a restricted call, so provider cards are never restricted here.
            this.getIDPAuthenticationCards(
                httpInterface, endpointTypes, userAgentTypes, request, 
                false, cards, msg, indent + 1);
        }

        return cards;
    }

    /**
     * Get the authentication service
     * 
     * @return The authentication service
     */
    protected NIDPAuthenticationService getService()
    {
        return m_service;
    }

    /**
     * Returns the registered contracts in registration order.
     */
    public Collection<? extends AuthenticationContract> getContracts()
    {
        // A read-only live view; later additions are visible through it.
        return Collections.unmodifiableCollection(m_orderedContracts.values());
    }

    /**
     * Get the map of class names to configured trust levels
     */
    protected Map<String, Integer> getLevelMap()
    {
        // Filled by setTrustLevels and read first by getTrustLevel.
        return m_levelMap;
    }

    /**
     * Get the IDP Select contract
     * 
     * @return The AC summary instance
     */
    public AuthenticationContract getIDPSelectionContract()
    {
        return m_idpSelectContract;
    }

    /**
     * Get the Introductions contract
     * 
     * @return The AC summary instance
     */
    public AuthenticationContract getIntroductionContract()
    {
        return m_introContract;
    }

    /****************************************************************************
     * HERE THERE BE A SET OF SYSTEM CONTRACTS USED IN DEFAULT/SPECIAL CASES.
     ****************************************************************************/

    /**
     * Represents a system-provided contract.
     */
    private static class SystemContractDescriptor
    {
        private final CFGContractExecutable m_contractExecutableConfig;
        private final String m_name;
        private final String m_id;
        private final String m_uri;

        /**
         * Constructor
         * 
         * @param contractExecutableConfig The CFG of the contract executable involved
         * @param name The contract name
         * @param id The internal identifier to associate with the contract
         * @param uri The contract URI
         */
        SystemContractDescriptor(
            CFGContractExecutable contractExecutableConfig, String name, 
            String id, String uri)
        {
            m_contractExecutableConfig = contractExecutableConfig;
            m_name = name;
            m_id = id;
            m_uri = uri;
        }

        /**
         * Get the ContractExecutable Configuration.
         * @return The contract executable configuration
         */
        public CFGContractExecutable getContractExecutableConfig()
        {
            return m_contractExecutableConfig;
        }

        /**
         * Get the name
         * 
         * @return The name
         */
        public String getName()
        {
            return m_name;
        }

        /**
         * Get the id
         * 
         * @return The id
         */
        public String getId()
        {
            return m_id;
        }

        /**
         * Get the uri
         * 
         * @return The uri
         */
        public String getUri()
        {
            return m_uri;
        }
    }

    /**
     * The system IDP select contract
     */
    private static final SystemContractDescriptor SELECT_CONTRACT =
        new SystemContractDescriptor(
            new CFGIDPSelection("IDPSelect", "IDP Selection Class"), 
            "IDP Select", "sysSelect", "nids/idpselect/uri");

    /**
     * The system Intro Contract
     */
    private static final SystemContractDescriptor INTRO_CONTRACT =
        new SystemContractDescriptor(
            new CFGIDPIntroduction("Intros", "Introduction Class"), 
            "Introductions", "sysIntro", "nids/introduction/uri");

    /**
     * The system No Default Contract
     */
    private static final SystemContractDescriptor DEFAULT_CONTRACT =
        new SystemContractDescriptor(new CFGNoDefault("Default", "No Default Class"), 
            "No Default", "sysDefault", "nids/nodefault/uri");
    
    
    /**
     * The set of contract executables created for our system contracts.
     */
    private static final Collection<? extends CFGContractExecutable> DEFAULT_CONTRACT_EXECUTABLES =
        CollectionUtil.finalCollection(SELECT_CONTRACT.getContractExecutableConfig(),
                                       INTRO_CONTRACT.getContractExecutableConfig(),
                                       DEFAULT_CONTRACT.getContractExecutableConfig());
    
    
    
    /**
     * Get a system contract and load configured properties
     * 
     * @param descriptor The system contract descriptor
     * @param props The property map
     */
    private AuthenticationContract getSystemContract(
        SystemContractDescriptor descriptor, Properties props) 
    throws Exception
    {
        // A copy, so that the executable's named values and references never leak into the shared
        // props or into another system contract.
        Properties localProps = new Properties();
        localProps.putAll(props);
        
        if (descriptor.getContractExecutableConfig() instanceof HasNamedValues) {
            HasNamedValues hs = (HasNamedValues)
                descriptor.getContractExecutableConfig();
            // Named values override the shared entries that have the same key.
            localProps.putAll(hs.getNamedValues().getAsProperties());
        }
       
        for(CFGOReference so : descriptor.getContractExecutableConfig().getReferences())
        {
          // Each decorated reference becomes a property named by its decorator, with the reference
          // identifier as its value. Undecorated references are skipped.
          if(StringUtil.isDefined(so.getDecorator()))
            localProps.setProperty(so.getDecorator(), so.getRefIdString());
        }
        
        // create our localized executable
        ContractExecutable executable = new ContractExecutable(
                getService(), descriptor.getContractExecutableConfig(), 
                null, localProps, null, AuthMethodType.NON_USER);
        
        CFGAuthContract cfgAuthContract = new CFGAuthContract(
            descriptor.getId(),
            descriptor.getName(),
            descriptor.getUri());
        // System contracts always check trust levels.
        cfgAuthContract.setCheckTrustLevels(true);
        
        AuthenticationContract authContract = new AuthenticationContract( 
            getService(),
            cfgAuthContract,
            Collections.singleton(executable),
            Collections.emptyList());      
  
        LocalAuthenticationCard card = new LocalAuthenticationCard(
            getService(), authContract);
        // The card built here is the one the constructor registers for all interfaces.
        card.setLoginCard(true);
        authContract.setCard(card);
        return authContract;
    }

    /*****************************************************************
     * The Default Contract Section has to do with the configuration
     * of the default-contract, and the getDefaultContract calls
     * obtain the contract that's currently set as default. Without a
     * configured default, the IDP selection or no-default system
     * contract is used.
     */

    /**
     * Retrieves the default contract if one is in effect, otherwise
     * will yield the IDP selection or no-default system contract.
     * 
     * @param selectIdp only valid if default configured contract is null
     * @return AuthenticationContract it can not be null.
     */
    public AuthenticationContract getDefaultContract(boolean selectIdp)
    {
        // Returns non-null in every case, because the system contracts are final and set in the
        // constructor.
        if (m_defaultContract != null)
            return m_defaultContract;
        return (selectIdp) ? m_idpSelectContract : m_noDefaultContract;
    }

    /**
     * Determines the default contract. In priority order: an inter-tenant
     * contract for sessions with inter-tenant principals when authentication
     * is not forced, the contract resolved from the configured default
     * contract group, the configured default contract, and finally the IDP
     * selection or no-default system contract.
     * 
     * @param request The HTTP request
     * @param session The session
     * @param selectIdp {@code true} to prefer the IDP selection contract
     * when no default is configured
     * @param forceAuth The forced authentication mode; may be {@code null}
     * @return The contract
     */
    public AuthenticationContract getDefaultContract(
        HttpServletRequest request, NIDPSession session, 
        boolean selectIdp, LoginProfile.ForceAuth forceAuth)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.getDefaultContract(request, session, selectIdp, forceAuth, msg, 0);
        }
    }    
    
    /**
     * Determines the default contract. In priority order: an inter-tenant
     * contract for sessions with inter-tenant principals when authentication
     * is not forced, the contract resolved from the configured default
     * contract group, the configured default contract, and finally the IDP
     * selection or no-default system contract.
     * 
     * @param request The HTTP request
     * @param session The session
     * @param selectIdp {@code true} to prefer the IDP selection contract
     * when no default is configured
     * @param forceAuth The forced authentication mode; may be {@code null}
     * @param msg The command log
     * @param indent The zero-based indent level
     * @return The contract
     */
    public AuthenticationContract getDefaultContract(
        HttpServletRequest request, NIDPSession session, 
        boolean selectIdp, LoginProfile.ForceAuth forceAuth,
        LogMessageBuilder msg, int indent)
    {
        // Avoid nulls down pipe
        if(forceAuth == null) forceAuth = LoginProfile.ForceAuth.NO;
        
        StringUtil.labelVerbose(msg, "Get default contract", indent);
        
        // Sessions with an inter-tenant principal use the inter-tenant
        // contracts unless authentication is forced.
        if (forceAuth == LoginProfile.ForceAuth.NO && 
            !CollectionUtil.isEmpty(session.getInterTenantPrincipals()))
        {
            if (!CollectionUtil.isEmpty(m_interTenantContracts))
            {
                // Only the first inter-tenant principal's tenant is considered, even if the
                // session has several.
                String id = ((InterTenantPrincipal)
                    CollectionUtil.getFirst(session.getInterTenantPrincipals())).
                        getOtherTenantId();
                AuthenticationContract contract = m_interTenantContracts.get(id);
                if (contract != null)
                {
                    StringUtil.toStringTerse(msg, 
                        "Returning inter-tenant contract for tenant", id, indent + 1);
                    return contract;
                }
            }

            // Reached when no contract is mapped for that tenant, or when no per-tenant map
            // exists.
            if (null != m_defaultInterTenantContract)
            {
                StringUtil.messageTerse(msg, "Returning default inter-tenant contract", indent + 1);
                return m_defaultInterTenantContract;
            }
        }

        StringUtil.toStringVerbose(msg, 
            "Select IDP contract when no configuration-specified default", 
            selectIdp, indent + 1);
        StringUtil.toStringVerbose(msg, 
            "Default contract group", 
            m_defaultAuthContractGroup != null ? 
            m_defaultAuthContractGroup.getLoggableName() :
            "none", indent + 1);
        StringUtil.toStringVerbose(msg, 
            "Default contract",
            m_defaultContract != null ? 
            m_defaultContract.getLoggableName() :
            "none", indent + 1);

        // Now if the admin has set a defaultContractGroup then we have to resolve it 
        // to a contract and return it.
        if (null != m_defaultAuthContractGroup)
        {
            return this.getContractById(
                resolveAuthContractGroup(
                    getService(), request, session, 
                    m_defaultAuthContractGroup.getId(),
                    eContractGroupIdentifierType.ID,
                    eContractGroupResponseType.AUTH_CONTRACT_ID,
                    msg, indent + 1));
        }
        // THEN give precedence to an admin configured default contract
        else if (m_defaultContract != null)
            return m_defaultContract;
        
        // IDP selection only makes sense if some contract has an IDP card
        if(selectIdp)
        {
          // Scans every contract. A single IDP card anywhere is enough to keep the IDP selection
          // contract.
          boolean hasIdpCard = false;
          for(AuthenticationContract contract : getContracts())
            if(contract.getCard() instanceof IDPAuthenticationCard)
              hasIdpCard = true;
          
          if( !hasIdpCard )
            selectIdp = false;
        }
        
        // With no IDP cards at all, the no-default contract is returned even if selectIdp was
        // true.
        return (selectIdp) ? m_idpSelectContract : m_noDefaultContract;
    }

    /**
     * Looks up the local contract by URI and makes it the default contract,
     * provided its card is shown by default.
     * 
     * @param uri The contract URI
     * @param msg The command log
     * @param indent The zero-based indent level
     */
    public void setDefaultContract(
        String uri, LogMessageBuilder msg, int indent)
    {
        // Looked up by URI. "/uri/anyauthentication" yields the current default, so setting it
        // again has no effect.
        AuthenticationContract contract = this.getContract(uri);
        // Only a local contract whose card is shown by default may become the default. A contract
        // with a null card fails with a NullPointerException here.
        if (contract != null && contract.isLocalContract() &&
            contract.getCard().showCardByDefault())
        {
            StringUtil.messageTerse(msg, "Setting default contract", indent);
            StringUtil.toStringAbbreviatedTerse(msg, "Contract", contract, indent + 1);
            contract.setIsDefault();
            // Overwrites any earlier default. The previous contract is not told that it is no
            // longer the default.
            m_defaultContract = contract;
        }
        else
        {
            StringUtil.labelTerse(msg, "Contract cannot be specified as default", indent);
            StringUtil.toStringVerbose(msg, "URI", uri, indent + 1);
            StringUtil.toStringVerbose(msg, "Found", contract != null, indent + 1);
            if (contract != null) {
                StringUtil.toStringVerbose(msg, "Local contract", 
                    contract.isLocalContract(), indent + 1);
                StringUtil.toStringVerbose(msg, "Show card by default", 
                    contract.getCard().showCardByDefault(), indent + 1);
            }
        }
    }

    /*****************************
     * Inter-Tenant Section
     */

    /**
     * Given a target uri, if we have a local contract we will designate it
     * as our default inter-tenant contract
     * 
     * @param uri The contract URI
     */
    public void setDefaultInterTenantContract(
        String uri, LogMessageBuilder msg, int indent)
    {
        AuthenticationContract contract = this.getContract(uri);
        // Unlike the regular default, showCardByDefault does not matter here.
        if (null != contract && contract.isLocalContract())
        {
            m_defaultInterTenantContract = contract;
            contract.setInterTenantContract();
        }
        else
        {
            StringUtil.labelTerse(msg, 
                "Contract cannot be specified as cross-tenant default", indent);
            StringUtil.toStringVerbose(msg, "URI", uri, indent + 1);
            StringUtil.toStringVerbose(msg, "Found", contract != null, indent + 1);
            if (contract != null) {
                StringUtil.toStringVerbose(msg, "Local contract", 
                    contract.isLocalContract(), indent + 1);
            }
        }
    }
    
    /**
     * Records the default contract group and makes the contract with the
     * given identifier the default contract, if it is local and its card
     * is shown by default.
     * @return The new default contract, or {@code null} if it cannot be set
     */
    public AuthenticationContract setDefaultContract(CFGAuthContractGroup grp, String defaultContractId, LogMessageBuilder msg, int indent)
    {
        // The group is recorded even when the contract below is rejected, so getDefaultContract
        // still resolves through the group.
        m_defaultAuthContractGroup = grp;
        // Looked up by identifier, ignoring case.
        AuthenticationContract contract = this.getContractById(defaultContractId);
        if (contract != null && 
            contract.isLocalContract() &&
            contract.getCard().showCardByDefault())
        {
            StringUtil.toStringVerbose(msg, "Default contract from group", defaultContractId, indent);
            contract.setIsDefault();
            m_defaultContract = contract;
            return m_defaultContract;
        }

        StringUtil.messageTerse(msg, "Contract from group cannot be specified as default", indent);
        StringUtil.toStringAbbreviatedTerse(msg, "Group", grp, indent + 1);
        StringUtil.toStringTerse(msg, "Contract identifier", defaultContractId, indent + 1);
        return null;
    }

    /**
     * Add a contract to the manager
     * @param contract
     */
    public boolean addContract(AuthenticationContract contract)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.addContract(contract, msg, 0);
        }
    }
    
    /**
     * Add a contract to the manager
     * @param contract
     * @param msg The command log
     * @param indent The zero-based indent level
     */    
    public boolean addContract(AuthenticationContract contract, 
        LogMessageBuilder msg, int indent)
    {
        StringUtil.labelTerse(msg, 
            "Register authentication contract with authentication manager", indent);
        StringUtil.toStringAbbreviatedTerse(msg, "Contract", contract, indent + 1);
        StringUtil.toStringTerse(msg, "URI", contract.getUri(), indent + 1);
        
        // Duplicates are detected by URI, ignoring case. A contract whose URI is
        // "/uri/anyauthentication" always matches the current default and is never added.
        if (null != this.getContract(contract.getUri()))
        {
            StringUtil.messageTerse(msg, 
                "Contract has already been added", indent + 1);
            return false;
        }

        // Both maps are keyed by identifier; the ordered one keeps the position of the first add
        // for a given identifier.
        m_contracts.put(contract.getId(), contract);
        m_orderedContracts.put(contract.getId(), contract);
        
        // Cards of contracts are registered for every interface.
        if (contract.getCard() != null)
            this.putCard(contract.getCard(), null, msg, indent + 1);
        
        if (!CollectionUtil.isEmpty(contract.getInterTenantIds()))
        {
            if (null == m_interTenantContracts) 
                m_interTenantContracts = new HashMap<String, AuthenticationContract>();
            // A later contract that declares the same tenant identifier replaces the earlier
            // mapping.
            for (String key: contract.getInterTenantIds())
                m_interTenantContracts.put(key, contract);
        }
        
        return true;
    }

    /**
     * Get the local contract by the URI
     * 
     * @param uri The URI used to find the desired contract
     * @return The contract, null if desired contract not found
     */
    public AuthenticationContract getLocalContract(String uri)
    {
        // We'll issue a find on the uri using getContract, but we will
        // not return a ref unless it is native to this instance.
        AuthenticationContract contract = this.getContract(uri);
        
        // Non-local contracts are found but never returned, so callers get null for them.
        if (contract != null && contract.isLocalContract())
            return contract;
        return null;
    }

    /**
     * Get the contract by the URI
     * 
     * @param uri The URI used to find the desired contract
     * @return The contract, null if desired contract not found
     */
    public AuthenticationContract getContract(String uri)
    {
        if (null == uri)
            return null;
        
        // The exact string, case-sensitive, stands for "any authentication" and maps to the
        // default; if none is configured, that is the IDP selection contract.
        if (uri.equals("/uri/anyauthentication"))
            return this.getDefaultContract(true);

        for (AuthenticationContract contract: getContracts())
        {
            // Case-insensitive, first match in registration order.
            if (contract.getUri().equalsIgnoreCase(uri))
                return contract;
        }
        return null;
    }
    
    /**
     * Get the contract by URI. If no contract has the URI, it is resolved
     * as a contract group URI in the context of the request.
     * @param request
     * @param session
     * @param uri
     * @return The contract, or {@code null} if none is found
     */
    public AuthenticationContract getContract(
        HttpServletRequest request, NIDPSession session, String uri)
    {
        AuthenticationContract contract = getContract(uri);
        
        // no special processing!!
        if(null != contract) return contract;
             
        // resolve as a contract group
        String contractId = AuthenticationManager.resolveAuthContractGroup(m_service, request, session, 
            uri, eContractGroupIdentifierType.URI, eContractGroupResponseType.AUTH_CONTRACT_ID);
        
        if(null != contractId)
            return this.getContractById(contractId);
        
        return null;
    }


    /**
     * Get the contract by the id
     * 
     * @param id The id used to find the desired contract
     * @return The contract, null if desired contract not found
     */
    public AuthenticationContract getContractById(String id)
    {
        // Blank identifiers are refused with only a trace message. Callers such as
        // getDefaultContract rely on this to pass through a null group result.
        if (!StringUtil.isDefined(id))
        {
            if (m_service.getLogging().isLoggableTrace())
                m_service.getLogging().logTrace("Did not search for \"null\" or \"empty string\" contract id.");
            
            return null;
        }

        AuthenticationContract contract = m_contracts.get(id);
        
        // The list of known identifiers is built only when FINER logging is on.
        if (null == contract && this.getService().getLogging().isLoggableFiner())
        {
            try (LogMessageBuilder msg = new LogMessageBuilder(
                Level.FINER, Level.FINEST, this.getService().getLogging()))
            {
                StringUtil.toStringTerse(msg, "No candidate authentication contract for identifier", id, 0);
                if (msg.isLoggableVerbose()) {
                    StringUtil.labelVerbose(msg, "Existing contract identifiers", 1);
                }
                for (AuthenticationContract c: getContracts()) {
                    StringUtil.messageVerbose(msg, c.getId(), 2);
                }
            }
        }
        
        return contract;
    }
    
    /**
     * Get the contract by the URI
     * 
     * @param uri
     * @return The contract, or {@code null} if none is found
     */
    public AuthenticationContract getContractByURI(String uri)
    {
        // Unlike getContract, "/uri/anyauthentication" is not special-cased here and matches only
        // a contract with that literal URI.
        if (null == uri)
            return null;
        
        for (AuthenticationContract contract: getContracts())
            if (contract.getUri().equalsIgnoreCase(uri))
                return contract;
        
        return null;
    }

    /**
     * If the executable's properties enable class trust levels, records
     * every property whose value is an integer as a class trust level in
     * the level map.
     * 
     * @param executable The contract executable to evaluate and/or record
     */
    public void setTrustLevels(ContractExecutable executable)
    {
        Properties props = executable.getProperties();
        // The value must be exactly "true" and is case-sensitive. "TRUE" or a missing value leaves
        // the map untouched.
        String value = props.getProperty("SetClassTrustLevels");
        if (value == null)
            return;
        if (!value.equals("true"))
            return;
        
        String idString;

        // Every property is scanned, not just class names. Any property with an integer value
        // becomes a level entry; for example "Password"="3" records 3 for "Password".
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements())
        {
            idString = (String) e.nextElement();
            // A value that cannot be parsed gives -1 and is skipped, so a configured -1 can never
            // be stored.
            int level = StringUtil.parseInt(props.getProperty(idString), -1);
            if (level != -1)
                getLevelMap().put(idString, level);
        }
    }

    /**
     * Gets the trust level for the given class.
     * <ol>
     *      <li>First check the level map which contains the class, level
     *      pairs recorded by {@link #setTrustLevels(ContractExecutable)}.</li>
     *      <li>If that fails, and we were provided a request, then check
     *      all native class to trust level mappings specific to the
     *      protocol of the request.</li>
     * </ol>
     * 
     * @param idString
     * @return the trust level or -1 if not found
     */
    protected int getTrustLevel(String idString, AuthnRequest ilbRequest)
    {
        // Our local mapping has precedence.
        if(!CollectionUtil.isEmpty(getLevelMap()))
        {
            // Configured levels win even over higher native protocol levels.
            Integer level = getLevelMap().get(idString);
            if (level != null)
                return level.intValue();
        }
        
        if(null != ilbRequest)
        {
            ProtocolDescriptor protocol = this.getService().getDescriptor(ilbRequest.getProtocolId());
            if (protocol instanceof TrustedProviderProtocol)
            {
                Collection<AuthClassType> types = ((TrustedProviderProtocol)protocol).getNativeClasses(idString);
                // Starts at -1, so a class with no native types reports "not found".
                int maxlevel = -1;
                for (AuthClassType type: types)
                    if (maxlevel < type.getTrustLevel())
                        maxlevel = type.getTrustLevel();
                // Returned even when it is -1. For a trusted provider protocol, no later fallback
                // applies.
                return maxlevel;
            }
        }
        
        return -1;
    }

    /**
     * Get the trust level for a contract; without a configured level, the
     * highest level of its class types is used when a request is given.
     * @param contract
     * @param request
     * @param promote {@code true} to promote the class types
     * for secure transport first
     * @return the highest value discovered
     */
    protected int getTrustLevel(
        AuthenticationContract contract, AuthnRequest request, 
        boolean promote)
    {
        int level = contract.getTrustLevel();
        // A configured level of 0 or below counts as unset, and the class types are consulted only
        // when a request is present.
        if (level <= 0 && request != null)
        {
            for (AuthClassType type: contract.getClassRefs())
            {
                // Optionally promote the type for secure transport
                if(promote)
                    type = promoteType(type);
                
                if (type.getTrustLevel() > level)
                    level = type.getTrustLevel();
            }
            
        }
        return level;
    }
    
    /**
     * Promotes a type based on secure-channel of request.
     * @param type
     * @return The possibly promoted type
     */
    protected AuthClassType promoteType(AuthClassType type)
    {
        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        // Outside a request thread nothing is promoted.
        if (null != requestContext && requestContext.isSecureTransport())
            type = type.promoteForHttps();
        return type;
    }

    /**
     * Given an authentication request, figure out the contract to fulfill its needs.
     * If no local contract can be found but provider cards exist, the IDP
     * selection contract is returned.
     * 
     * @param authnRequest The authentication request
     * @return The resolved contract
     * @throws NIDPNoAuthContextException 
     */
    public AuthenticationContract getContractFromRequest(
        HttpServletRequest request, NIDPSession session, 
        AuthnRequest authnRequest, String identifier)
    throws NIDPNoAuthContextException
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.getContractFromRequest(
                request, session, authnRequest, identifier, msg, 0);
        }
    }
    
    /**
     * Given an authentication request, figure out the contract to fulfill its needs.
     * If no local contract can be found but provider cards exist, the IDP
     * selection contract is returned.
     * 
     * Core logic for resolving a contract given a request is:
     * <ul>
     * <li>without references in the request, use the card or contract
     * identifier, otherwise the inter-tenant default, the trusted provider
     * default or the overall default contract</li>
     * <li>with references, identify the contracts that can satisfy them;
     * for SAML 2 requests, fail if there are none</li>
     * <li>among those contracts, prefer the one whose card has the given
     * identifier, then the trusted provider default, then the first one
     * authorized for the trusted provider; fail if none is authorized</li>
     * <li>if no contracts satisfy the references, fall back to the
     * identifier, the trusted provider default, and the IDP selection
     * contract</li>
     * </ul>
     * 
     * @param authnRequest The authentication request
     * @param msg The command log
     * @param indent The zero-based indent level
     * @return The resolved contract
     * @throws NIDPNoAuthContextException 
     */
    public AuthenticationContract getContractFromRequest(
        HttpServletRequest request, NIDPSession session, 
        AuthnRequest authnRequest, String identifier, 
        LogMessageBuilder msg, int indent)
    throws NIDPNoAuthContextException
    {
        StringUtil.labelTerse(msg,
            "Get contract from request", indent);
        StringUtil.toStringTerse(msg,
            "Card or contract identifier", identifier, indent + 1);
        
        /*
         * If we were not supplied with a contract class reference(s) or
         * contract identifier(s) as part of the request...
         */
        if (CollectionUtil.isEmpty(authnRequest.getReferences()))
        {
            StringUtil.messageTerse(msg,
                "No authentication specifiers in authentication request", 
                indent + 1);
            if (StringUtil.isDefined(identifier))
            {
                // A null hint searches only the shared cards and then the contract identifiers.
                AuthenticationCard matchCard = getCard(identifier, null);
                AuthenticationContract contract = null;
                // A card that is neither local nor null, such as a provider card, leaves the
                // contract null, so the method returns null.
                if (matchCard instanceof LocalAuthenticationCard) {
                    contract = ((LocalAuthenticationCard)matchCard).getContract();
                } else if (null == matchCard) {
                    contract = this.getContractById(identifier);
                }

                // A resolved contract that the provider does not authorize fails the whole request
                // rather than falling back.
                if (null != contract && !isContractAuthorized(authnRequest.getProvider(), contract))
                {
                    StringUtil.toStringTerse(msg, 
                        "Resolved contract not authorized for this trusted provider. Contract identifier", 
                        contract.getId(), indent+1);
                    throw new NIDPNoAuthContextException();
                }
                
                if (msg.isLoggableTerse()) {
                    if (contract != null) {
                        StringUtil.toStringTerse(msg, "Contract identifier", 
                            contract.getId(), indent + 1);
                    }
                    else {
                        StringUtil.messageTerse(msg, "No contract found", 
                            indent + 1);
                    }
                }
                return contract;
            }
            // no identifier: inter-tenant sessions use their default contract
            else if ((!session.getInterTenantPrincipals().isEmpty()) &&
                     (!authnRequest.isForceAuthn()))
            {
                StringUtil.messageTerse(msg, "Use default inter-tenant contract", indent + 1);
                return getDefaultContract(request, session, false,
                    LoginProfile.ForceAuth.NO, msg, indent + 1);
            }
            else
            {
                AuthenticationContract contract = this.getTrustedProviderDefaultContract(authnRequest);

                // Returning the trusted provider default contract when defined,
                // otherwise the overall default contract is used.
                if (null != contract)
                {
                    StringUtil.toStringTerse(msg, 
                        "Use trusted provider default. Contract", contract.getId(), indent + 1);
                    return contract;
                }
                else
                {
                    StringUtil.messageTerse(msg, 
                        "Use default contract because id was not specified or did not match any exisiting cards and " +
                        "no trusted provider default contract was specified", indent + 1);
                    // A forced authentication request turns into ForceAuth.ALL, which skips the
                    // inter-tenant branch in getDefaultContract.
                    return getDefaultContract(request, session, true, 
                        authnRequest.isForceAuthn() ? LoginProfile.ForceAuth.ALL : LoginProfile.ForceAuth.NO, msg, indent + 1);
                }
            }
        }

        /*
         * So, we were supplied with class references and/or contract
         * identifiers; identify the authentication contracts that can
         * satisfy them.
         */
        Collection<?extends AuthenticationContract> requestedContracts =
            this.getRequestedContracts(authnRequest, msg, indent + 1);
        
        if (msg.isLoggableTerse())
        {
            if (CollectionUtil.isEmpty(requestedContracts)) {
                StringUtil.messageTerse(msg, 
                    "No contract can fulfill the requested authentication conditions", 
                    indent + 1);
            } else {
                StringUtil.toStringTerse(msg, 
                    "Number of contracts that can fulfill requested authentication conditions", 
                    requestedContracts.size(), indent + 1);
            }
        }
        
        /*
         * If there are no requested contracts, via request references...
         */
        if (CollectionUtil.isEmpty(requestedContracts))
        {
            // Only SAML 2 fails on an empty match; other protocols fall through to the identifier
            // and default fallbacks below.
            if (SAML2Protocol.getProtocolId().equals(authnRequest.getProtocolId())) {
                throw new NIDPNoAuthContextException();
            }
        }
        else
        {
            if (StringUtil.isDefined(identifier))
            {
                for (AuthenticationContract contract: requestedContracts)
                {
                    // Assumes every requested contract has a card. The identifier is compared
                    // case-sensitively here.
                    if (contract.getCard().getId().equals(identifier) &&
                        isContractAuthorized(authnRequest.getProvider(), contract))
                    {
                        StringUtil.toStringTerse(msg, 
                            "Resolved by requested authentication specifier. Contract", 
                            contract.getId(), indent + 1);
                        return contract;
                    }
                }
            }
                
            /*
             * Use the contract associated with the trusted provider only if
             * it matches one of the set of requested contracts.
             */
            AuthenticationContract spDefaultContract
                = this.getTrustedProviderDefaultContract(authnRequest);
            if (null != spDefaultContract)
            {
                // The provider default is used only if it is among the requested contracts;
                // authorization is not checked again for it.
                AuthenticationContract contract =
                    CollectionUtil.findById(spDefaultContract.getId(), requestedContracts);
                if (contract != null)
                {
                    StringUtil.toStringTerse(msg, 
                        "Resolved by trusted provider default contract matching a requested authentication specifier. Contract", 
                        contract.getId(), indent + 1);
                    return contract;
                }
            }
            
            // Requested contracts are in priority order, so the first authorized one wins.
            for (AuthenticationContract contract: requestedContracts)
            {
                if (isContractAuthorized(authnRequest.getProvider(), contract))
                {
                    StringUtil.toStringTerse(msg, 
                        "First resolved by requested authentication specifier. Contract", 
                        contract.getId(), indent + 1);
                    return contract;
                }
            }

            /*
             * And sadly, none of the requested contracts work...
             */
            StringUtil.messageTerse(msg, "No authorized contract found", indent + 1);
            // Matching contracts existed but none was authorized, and this throws even if provider
            // cards exist.
            throw new NIDPNoAuthContextException();
        }

        /*
         * No contract satisfies the supplied references; fall back to the
         * identifier.
         */
        if (identifier != null)
        {
            // If the contract for this identifier is a local contract, is it a local card as well?
            AuthenticationCard matchCard = getCard(identifier, null);
            // Only a local card can resolve here; a provider card with this identifier falls
            // through.
            if (matchCard != null && matchCard instanceof LocalAuthenticationCard)
            {
                AuthenticationContract contract = ((LocalAuthenticationCard)matchCard).getContract();
                if (isContractAuthorized(authnRequest.getProvider(), contract))
                {
                    StringUtil.toStringTerse(msg, 
                        "Resolved by identifier by trusted provider. Contract", 
                        contract.getId(), indent + 1);
                    return contract;
                }
            }
        }

        AuthenticationContract spDefaultContract
            = this.getTrustedProviderDefaultContract(authnRequest);
        if (null != spDefaultContract) {
            StringUtil.toStringTerse(msg, 
                "Using trusted provider default. Contract", 
                spDefaultContract.getId(), indent + 1);
            // This fallback contract is returned without an authorization check.
            return spDefaultContract;
        }


        // We were unable to resolve any local contracts, so if there
        // are any provider cards, delegate to IDP selection.
        if (!hasProviderCards(null, null, authnRequest)) {
            throw new NIDPNoAuthContextException();
        } else {
            StringUtil.messageTerse(msg, 
                "Unable to resolve contract locally", indent + 1);
            return getIDPSelectionContract();
        }
    }
    
    /**
     * Returns the trusted provider default contract if defined; null otherwise.
     * 
     * @param authnRequest the authenticaton request
     * @return the trusted provider default contract if defined; null otherwise
     */
    private AuthenticationContract getTrustedProviderDefaultContract(AuthnRequest authnRequest)
    {
        TrustedProvider provider = authnRequest.getProvider();
        
        if (null != provider)
        {
            String defaultContractId = provider.getDefaultContractId();
            // The match ignores case and takes the first contract in registration order.
            if (null != defaultContractId)
            {
                for (AuthenticationContract contract : getContracts())
                {
                    if (contract.getId().equalsIgnoreCase(defaultContractId))
                        return contract;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns whether the specified contract is acceptable for use with the
     * specified trusted provider.
     * 
     * @param provider The trusted provider; may be {@code null}
     * @param contract The contract to evaluate; may be {@code null}
     * @return {@code true} if the contract if the contract is acceptable
     * for use with the provider, otherwise {@code false}
     */
    public static boolean isContractAuthorized(
        TrustedProvider provider, AuthenticationContract contract)
    {
        // A null provider or a null contract counts as authorized.
        if (null != provider && null != contract)
        {
            // Checked first, so it overrides any list of authorized contracts.
            if (provider.getAnyContractAllowed()) {
                return true;
            }
            
            Collection<String> references = provider.getAuthorizedContracts();
            // With no list, every contract is authorized; with a list, the identifier must appear
            // in it.
            if (null != references) {
                return StringUtil.isStringIn(
                    contract.getId(), references);
            }
        }
        
        return true;
    }

    /**
     * Create a collection of authentication contracts that meet the
     * criteria for the request, in order.
     * 
     * @param request The authentication request
     * @return A Collection of AuthenticationContract's can be empty
     */
    protected Collection<? extends AuthenticationContract> getRequestedContracts(
        AuthnRequest request)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, this.getService().getLogging()))
        {
            return this.getRequestedContracts(request, msg, 0);
        }
    }

    /**
     * Create a collection of authentication contracts that meet the
     * criteria for the request, in order.
     * 
     * @param request The authentication request
     * @param msg The command log
     * @param indent The zero-based indent level
     * @return A Collection of AuthenticationContract's can be empty
     */
    protected Collection<? extends AuthenticationContract> getRequestedContracts(
        AuthnRequest request, LogMessageBuilder msg, int indent)
    {
        StringUtil.labelTerse(msg, "Get requested contracts", indent);
        
        // Every reference in the request is read the same way, either as a class reference or as a
        // contract reference.
        boolean refersToClass = request.refersToClass();

        // Contracts collected for the caller, keyed by URI
        Map<String, AuthenticationContract> orderedMap = 
            new LinkedHashMap<String, AuthenticationContract>();

        // Lowest positive trust level found among the references; -1 if none
        int level = -1;

        // Non-empty whenever the caller is getContractFromRequest, because it returns earlier on
        // empty references.
        Collection<? extends String> references = request.getReferences();

        Map<String, AuthenticationContract> contractMap = 
            new HashMap<String, AuthenticationContract>();

        int refLevel;
        AuthenticationContract contract;

        StringUtil.toStringTerse(msg, 
            "Request by class", refersToClass, indent + 1);
        StringUtil.toStringTerse(msg, 
            "Request for better", request.isRequestForBetter(), indent + 1);
        StringUtil.toStringTerse(msg, 
            "Request for exact", request.isRequestForExact(), indent + 1);

        for (String ref: references)
        {
            // Cleared per reference, so each reference only adds the contracts it matched itself.
            contractMap.clear();

            boolean bAnyAuthentication = false;
            contract = null;
            refLevel = -1;

            if (refersToClass)
            {
                String classRef = ref;
                StringUtil.toStringTerse(msg, 
                    "Requested protocol class", classRef, indent + 1);
                // A class may map to several native types; each can contribute a provider contract
                // and a type default.
                for (AuthClassType type: 
                    request.getMeDescriptor().getNativeClasses(classRef))
                {
                    StringUtil.toStringTerse(msg, 
                        "Mapped authentication type", type.toXml(), indent + 2);
                    TrustedProvider provider = request.getProvider();
                    if (provider != null)
                    {
                        // The provider's own contract for the type is added before the global type
                        // default.
                        String id = provider.getContractIdFromType(type);
                        if (StringUtil.isDefined(id))
                        {
                            contract = getContractById(id);
                            if (contract != null)
                            {
                                StringUtil.toStringTerse(msg, 
                                    "Default trusted provider contract", contract.getId(), indent + 3);
                                contractMap.put(contract.getId(), contract);
                            }
                        }
                    }
                    contract = getContractFromType(type);
                    if (contract != null)
                    {
                        StringUtil.toStringTerse(msg, 
                            "Default contract", contract.getId(), indent + 3);
                        contractMap.put(contract.getId(), contract);
                    }
                    else {
                        StringUtil.messageTerse(msg, 
                            "No default contract available", indent + 3);
                    }
                }

                // Without a contract from the class types, try a local
                // contract whose URI is the class reference
                if(contractMap.isEmpty())
                {
                    // Reached only when no type produced a contract; the class reference is then
                    // tried as a local contract URI.
                    AuthenticationContract introedContract = getLocalContract(classRef);
                    if (introedContract != null)
                    {
                    	contractMap.put(introedContract.getId(), introedContract);
                     
                        StringUtil.toString(msg, "Explicitly-identified contract", introedContract.getId(), indent + 3);
                    }
                    else {
                        StringUtil.messageTerse(msg, "No explicitly-identified contract available", indent + 3);
                    }
                }
                else
                {
                  // Add the contracts authorized for the trusted provider that are
                  // executable or configured equivalents of the found contracts.
                  for(AuthenticationContract iterContract : new ArrayList<AuthenticationContract>(contractMap.values()))
                  {
                    TrustedProvider provider = request.getProvider();
                    if (null != provider && null != provider.getAuthorizedContracts())
                    {
                      for (String contractId : provider.getAuthorizedContracts())
                      {
                        for(AuthenticationContract tmpContract : this.getContracts())
                        {
                          // The identifier match here is case-sensitive, unlike the map lookups
                          // elsewhere.
                          if (tmpContract.getId().equals(contractId)) // Is there a contract authorize which has this id ?
                          {
                            // Adds an authorized contract whose executables are all contained in
                            // the found contract's executables.
                            if( iterContract.getExecutables().containsAll(tmpContract.getExecutables()))
                            {
                              StringUtil.toStringTerse(msg, 
                                  "From trusted provider adding executable equivalent", tmpContract.getId(), indent + 3);
                              contractMap.put(tmpContract.getId(), tmpContract);
                            }
                            
                            CFGAuthenticationService config = this.getService().getConfigurationManager().getConfiguration();
                            // Expects every authorized local contract identifier to exist in the
                            // configuration.
                            CFGAuthContract cfgAuthContract = config.getAuthentication().getAuthLocalContract(tmpContract.getId());
                            for( CFGAuthContractEquivalency cfgAuthContraceEquiv : cfgAuthContract.getAuthContractEquivalencyList().getAuthContractEquivalencies())
                            {
                              if(iterContract.getId().equals(cfgAuthContraceEquiv.getEquivalentTo()))
                              {
                                StringUtil.toStringTerse(msg, 
                                    "From trusted provider adding contract equivalent", tmpContract.getId(), indent + 3);
                                contractMap.put(tmpContract.getId(), tmpContract);
                              }
                            }                                                     
                          }
                        }
                      }
                    }
                  }
                }
                // For a class reference, the configured or native class level is used before
                // falling back to the contract levels.
                refLevel = getTrustLevel(classRef, request);
            }
            else
            {
                StringUtil.toStringTerse(msg, 
                    "Requested contract reference", ref, indent + 1);
                /*
                 * The reference may name a local contract
                 */
                if (ref.equals("/uri/anyauthentication"))
                    bAnyAuthentication = true;

                contract = getLocalContract(ref);
                StringUtil.toStringTerse(msg, 
                    "Local contract found", contract != null, indent + 2);
                if (contract != null)
                    contractMap.put(contract.getId(), contract);
            }
        
            for (AuthenticationContract installed: contractMap.values())
            {
                StringUtil.toStringTerse(msg, "Adding contract", installed.getId(), indent + 2);
                // Added before the satisfiable ones, so the directly matched contract keeps
                // priority.
                orderedMap.put(installed.getUri(), installed);
            
                StringUtil.labelTerse(msg, 
                    "Examining additional contracts for those that meet allowable trust level", 
                    indent + 2);
                StringUtil.toStringVerbose(msg, "Level", level, indent + 3);
                StringUtil.toStringVerbose(msg, "Protocol trust level", refLevel, indent + 3);
                StringUtil.toStringVerbose(msg, "Any", bAnyAuthentication, indent + 3);

                AuthenticationContract localContract;
                
                // Pull in the other local contracts that this contract
                // considers satisfiable, or all of them for any authentication.
                // This does not verify that the contract is supported by the
                // trusted provider.
                for (Iterator<?extends AuthenticationContract>i = this.getContracts().iterator(); i.hasNext();)
                {
                    localContract = i.next();
                    // Only local contracts other than the installed one are pulled in. Trusted
                    // provider authorization is not checked for them.
                    if (localContract.isLocalContract()
                        && !localContract.getUri().equalsIgnoreCase(installed.getUri())
                        && (installed.isSatisfiable(localContract) || bAnyAuthentication))
                    {
                        orderedMap.put(localContract.getUri(), localContract);
                        StringUtil.toStringTerse(msg, 
                            "Adding additional contract", localContract.getId(), indent + 3);
                    }
                }

                // When the reference gave no level, the first installed contract with a level
                // supplies it, and later ones do not replace it.
                if (refLevel < 0) {
                    refLevel = this.getTrustLevel(installed, request, false);
                }
            }
            
            // keep the lowest positive trust level
            if (refLevel > 0 && (level < 0 || level > refLevel))
            {
                level = refLevel;
                StringUtil.toStringVerbose(msg, "Calculated new level", level, indent + 1);
            }

        }

        // An exact request returns only the direct and satisfiable matches, with no trust-level
        // comparison.
        if (request.isRequestForExact())
        {
            StringUtil.toStringTerse(msg, 
                "Number of exact match contract(s)", orderedMap.size(), indent + 1);
            return orderedMap.values();
        }
        else
        {
            // A request for better drops the contracts found so far;
            // contracts are then added by comparing trust levels
            if (request.isRequestForBetter())
            {
                // For "better", the direct matches are dropped and only contracts strictly above
                // the level remain, plus the dynamic ones.
                orderedMap.clear();             // get rid of all what's there
            }

            for (AuthenticationContract iContract: getComparedContracts(request, level, msg, indent + 1))
            {
                // Contracts already present keep their earlier position.
                if (!orderedMap.containsKey(iContract.getUri()))
                    orderedMap.put(iContract.getUri(), iContract);
            }
        }

        return orderedMap.values();
    }
    
    /**
     * Collects the contracts whose trust level fits the request's
     * comparison against the given level; contracts with a dynamic trust
     * level are always included.
     * 
     * @param request The authentication request
     * @param level The reference trust level, or -1 for none
     * @return The matching contracts; empty if the level is -1
     */
    private Collection<? extends AuthenticationContract> getComparedContracts(
        AuthnRequest request, int level, LogMessageBuilder msg, int indent)
    {
        // With no reference level, no comparison is made, not even for dynamic contracts.
        if(level == -1)
        {
            return Collections.emptyList();
        }
                
        Collection<AuthenticationContract> list = new ArrayList<AuthenticationContract>();

        StringUtil.labelTerse(msg, "Comparing contracts for trust level", indent);
        for (AuthenticationContract iContract: getContracts())
        {
            // Dynamic contracts are added regardless of level and of the comparison type.
            if (iContract.getClassRefs().contains(AuthClassType.DYNAMIC))
            {
                StringUtil.toStringTerse(msg, 
                    "Adding contract with dynamic trust level", iContract.getId(), indent + 1);
                list.add(iContract);
                continue;
            }
            // Here the class types are promoted for a secure transport; the per-reference level
            // above is taken without promotion.
            int refLevel = this.getTrustLevel(iContract, request, true);
            if (refLevel > 0)
            {
                // The comparisons are tried in order maximum, minimum, better. For example, with
                // level 3, maximum keeps levels 1 to 3, minimum keeps 3 and up, and better keeps 4
                // and up.
                if (request.isRequestForMaximum() && refLevel <= level)
                {
                    StringUtil.toStringTerse(msg, 
                        "Adding contract for maximum trust level", iContract.getId(), indent + 1);
                    list.add(iContract);
                }
                else if (request.isRequestForMinimum() && refLevel >= level)
                {
                    StringUtil.toStringTerse(msg, 
                        "Adding contract for minimum trust level", iContract.getId(), indent + 1);
                    list.add(iContract);
                }
                else if (request.isRequestForBetter() && refLevel > level)
                {
                    StringUtil.toStringTerse(msg, 
                        "Adding contract for better trust level", iContract.getId(), indent + 1);
                    list.add(iContract);
                }
            }
        }
        
        if (msg.isLoggableTerse() && CollectionUtil.isEmpty(list)) {
            StringUtil.messageTerse(msg, "No additional contracts added", indent + 1);
        }

        return list;
    }
    
    /**
     * How a contract group is identified
     */
    public static enum eContractGroupIdentifierType
    {
        URI,
        ID
    };
    
    /**
     * Which identifier a contract group resolution returns
     */
    public static enum eContractGroupResponseType
    {
        AUTH_CONTRACT_ID,
        AUTH_CARD_ID
    }
    
    /**
     * Resolves a contract group to the contract or card identifier of the
     * first enabled entry whose policy admits the session, or of the group
     * default.
     * 
     * @param contractOrCardId The group identifier or URI
     * @param identifierType How the group is identified
     * @param responseType Which identifier to return
     * @return The identifier, or {@code null} if no group matches
     */
    public static String resolveAuthContractGroup(
        NIDPAuthenticationService service, HttpServletRequest request, 
        NIDPSession session, String contractOrCardId, 
        eContractGroupIdentifierType identifierType, 
        eContractGroupResponseType responseType)
    {
        try (LogMessageBuilder msg = new LogMessageBuilder(
            Level.FINER, Level.FINEST, service.getLogging()))
        {
            return AuthenticationManager.resolveAuthContractGroup(
                service, request, session, contractOrCardId, identifierType, 
                responseType, msg, 0);
        }
    }
    
    /**
     * Resolves a contract group to the contract or card identifier of the
     * first enabled entry whose policy admits the session, or of the group
     * default.
     * 
     * @param contractOrCardId The group identifier or URI
     * @param identifierType How the group is identified
     * @param responseType Which identifier to return
     * @param msg The command log
     * @param indent The zero-based indent level
     * @return The identifier, or {@code null} if no group matches
     */
    private static String resolveAuthContractGroup(
        NIDPAuthenticationService service, HttpServletRequest request, 
        NIDPSession session, String contractOrCardId, 
        eContractGroupIdentifierType identifierType, 
        eContractGroupResponseType responseType,
        LogMessageBuilder msg, int indent)
    {
        StringUtil.labelTerse(msg, "Resolve contract group", indent);
        if (msg.isLoggableVerbose())
        {
            StringUtil.labelTerse(msg, "Target group", indent + 1);
            StringUtil.toString(msg, "Identifier", contractOrCardId, indent + 2);
            StringUtil.toString(msg, "Identitifer type", identifierType, indent + 2);
            StringUtil.toString(msg, "Response type", responseType, indent + 2);
        }

        CFGAuthenticationService cfg = service.getConfigurationManager().getConfiguration();
        if(null != cfg.getAuthentication())
        {
            Collection<CFGAuthContractGroup> grps = 
                cfg.getAuthentication().getAuthContractGroups();
            
            StringUtil.toStringVerbose(msg, 
                "Group count", grps.size(), indent + 1);
            for(CFGAuthContractGroup g : grps)
            {
                String id = g.getId();
                // The same loop serves both lookups; only the group key that is compared changes.
                if(identifierType == eContractGroupIdentifierType.URI)
                    id = g.getUri();
                
                StringUtil.toStringAbbreviatedTerse(msg, 
                    "Processing group", g, indent + 1);
                // The first group that matches is the only one used; the method returns from
                // inside it.
                if(StringUtil.areReferencesEqual(contractOrCardId, id))
                {
                    // Enabled entries are tried in the order the group returns them; the first one
                    // whose policy passes wins.
                    for(CFGAuthContractGroupEntry entry : g.getEnabledAuthContractGroupEntries())
                    {
                        StringUtil.toStringAbbreviatedVerbose(msg, 
                            "Candidate group", entry, indent + 2);
                        
                        CFGAuthorizationPolicy policy = 
                            service.getConfigurationManager().getAuthPolicy(entry.getAuthPolicyRefId());
                        
                        // An entry without a policy is never selected; it can only win by being
                        // the group default.
                        if(policy != null)
                        {
                            StringUtil.labelVerbose(msg, 
                                "Evaluate selection policy", indent + 3);
                            try 
                            {
                                AuthzPolicyEvaluator evaluator = 
                                    new AuthzPolicyEvaluator(service, policy);
                                
                                // Precondition: the session must be non-null here, although its
                                // principal may be null.
                                boolean included = 
                                    evaluator.evaluate(
                                        session.getPrincipal(), session, 
                                        null, request, msg, indent + 4);
                                
                                if (included)
                                {
                                    StringUtil.messageVerbose(msg, 
                                        "Selected", indent + 4);
                                    if(responseType == eContractGroupResponseType.AUTH_CONTRACT_ID)
                                        return entry.getAuthContractReferenceId();
                                    else
                                        return entry.getAuthCardReferenceId();
                                }
                                else {
                                    StringUtil.messageVerbose(msg, 
                                        "Rejected due to policy", indent + 4);
                                }
                            } catch (CoreExceptionWithOutcome | ExpressionEvaluationException e) {
                                StackUtil.logThrowable(msg, 
                                    "Rejected due to error evaluating policy", e, indent + 4);
                            }
                        }
                    }
                    
                    /**
                     * We had a matching group, but did not have any matching entry that
                     * met our policy requirements's, thus we fallback to the matching groups default.
                     */
                    CFGAuthContractGroupEntry entry = g.getDefault();
                    StringUtil.toStringTerse(msg, 
                        "No match. Group default", entry.getOrder(), indent + 2);
                    if(responseType == eContractGroupResponseType.AUTH_CONTRACT_ID)
                        return entry.getAuthContractReferenceId();
                    else
                        return entry.getAuthCardReferenceId();
                }
            }
        }
        // Also returned when the configuration has no authentication section.
        return null;
    }
    
    public TernaryValue isResolvable(String id, ReferenceType type)
    {
        // Only the system contract executables can be resolved; every other reference type reports
        // FALSE.
        if (type == ReferenceType.CONTRACT_EXECUTABLE)
        {
            return (resolve(id, type, Object.class) != null) 
                ? TernaryValue.TRUE 
                : TernaryValue.FALSE;
        }
        
        return TernaryValue.FALSE;
    }

  /**
   * Numeric identifiers are never resolvable here.
   */
  public TernaryValue isResolvable(int id, ReferenceType type)
  {
    return TernaryValue.FALSE;
  }

  /**
     * Resolves the system contract executables by identifier.
     */
    @SuppressWarnings("unchecked")
    public <T> T resolve(String id, ReferenceType type,
        Class<? extends T> desiredClass)
    {
        // The identifier match is exact and case-sensitive. The unchecked cast can fail later at
        // the caller if desiredClass does not fit.
        if (type == ReferenceType.CONTRACT_EXECUTABLE)
        {
            for(CFGContractExecutable ce : DEFAULT_CONTRACT_EXECUTABLES)
            {
                if(ce.getId().equals(id))
                    return (T) ce;
            }
        }
        
        return null;
    }

    public <T> T resolve(int id, ReferenceType type, Class<? extends T> desiredClass)
    {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(
        StringBuilder builder, int indent)
    {
        StringUtil.toStringSimpleClass(builder, this, indent);
        for (Entry<AuthClassType, AuthenticationType> e: m_typeMap.entrySet())
        {
            StringUtil.toString(builder, "Type Key", (XMLEnum) e.getKey(), indent + 1);
            StringUtil.toString(builder, (HasBuildString) e.getValue(), indent + 2);
        }
        StringUtil.toString(builder, "Default Contract Id", m_defaultContract, indent + 1);
        StringUtil.toString(builder, "IDP Select Contract Id", m_idpSelectContract, indent + 1);
        StringUtil.toString(builder, "Intro Contract Id", m_introContract, indent + 1);
        StringUtil.toString(builder, "No Default Contract Id", m_noDefaultContract, indent + 1);
        StringUtil.toString(builder, getContracts(), indent + 1);
        for (Entry<String, Integer> n: getLevelMap().entrySet())
        {
            StringUtil.toString(builder, "Level Key", n.getKey(), indent + 1);
            StringUtil.toString(builder, "Level", n.getValue(), indent + 2);
        }
        
        if (!m_cards.isEmpty())
        {
            StringUtil.label(builder, "Mapped cards", indent + 1);
            // getIdMap adds an empty entry for the null key if none exists, so building this
            // string can change m_cards.
            Map<String, AuthenticationCard> idMap = this.getIdMap(null);
            if (null != idMap) {
                StringUtil.toStringLabeled(builder, "Any interface", idMap.keySet(), indent + 2);
            }
            
            for (Entry<CFGOHTTPInterface, Map<String, AuthenticationCard>>e:
                m_cards.entrySet())
            {
                if (null != e.getKey()) {
                    StringUtil.toStringLabeled(builder, 
                        e.getKey().getLoggableName(), e.getValue().keySet(), indent + 2);
                }
            }
        }
        else if (!CollectionUtil.isEmpty(m_cardList))
        {
            StringUtil.label(builder, "Unmapped cards", indent + 1);
            for (Entry<AuthenticationCard, CFGOHTTPInterface> n: m_cardList)
            {
                String iDesc = (null == n.getValue()) 
                    ? "Any interface"
                    : n.getValue().getLoggableName();
                StringUtil.toString(builder, n.getKey().getLoggableName(), iDesc, indent + 2);
            }
        }
        
        return builder;
    }
        
    /**
     * Provides a string representation of this instance with the specified
     * indent level.
     * 
     * @param indent The non-negative, zero-based indent level used for
     * controlling indent of resultant string
     * representation
     * @return A multi-line string representation of this
     * instance
     */
    public final String toString(int indent) {
        return this.buildString(new StringBuilder(), indent).toString();
    }
    
    /**
     * Provides a multi-line string representation of this instance.
     */
    @Override
    public final String toString() {
        return this.toString(0);
    }
}
