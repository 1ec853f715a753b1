/*
 * Converts a trusted-provider authentication between live objects and two XML forms: a legacy form
 * with long attribute names and a concise form with short ones. Each form has its own static
 * factory, its own reflective constructor signature and its own writer. The factories read the
 * runtime class name that the writer stored, then rebuild the object through that subclass's
 * public constructor. Provider, session index, federation, affiliation and interface id are fixed
 * at construction. The provider card and the roles can change later. The card can be resolved
 * lazily from the trusted providers of the local MeProvider.
 */
package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class TrustedProviderAuthentication
        extends NIDPAuthentication {

    /**
     * Each concept has a legacy name and a concise name: the LEGACY_ names are read by fromXml and
     * the legacy constructor and written by toXML, and the others are used by the concise
     * factories, the concise constructor and toXmlConcise.
     */
    private static final String LEGACY_TAG_NAME = "ProviderAuthentication";
    private static final String TAG_NAME = "pa";
    
    private static final String LEGACY_ATTR_PROVIDER_ID = "providerID";
    private static final String ATTR_PROVIDER_ID = "pid";
    private static final String LEGACY_ATTR_PROVIDER_INTERFACE_ID = "providerInterfaceID";
    private static final String ATTR_PROVIDER_INTERFACE_ID = "piid";
    private static final String LEGACY_ATTR_SESSION_INDEX = "sessionIndex";
    private static final String ATTR_SESSION_INDEX = "si";
    private static final String LEGACY_ATTR_FEDERATED = "federated";
    private static final String ATTR_FEDERATED = "fd";
    private static final String LEGACY_ATTR_AFFILIATION = "affiliation";
    private static final String ATTR_AFFILIATION = "af";  
    private static final String LEGACY_ATTR_CARD_ID = "CardID";
    private static final String ATTR_CARD_ID = "cid";
    private static final String LEGACY_TAG_ROLES = "rs";
    private static final String TAG_ROLES = "Roles";
    private static final String LEGACY_TAG_ROLE = "Role";
    private static final String TAG_ROLE = "r";

    /**
     * Holds the fully qualified runtime class name, which the factories need to choose the
     * subclass to instantiate.
     */
    private static final String LEGACY_ATTR_CLASS = "class";
    private static final String ATTR_JAVA_CLASS = "jc";
    
    private final String m_providerID;
    private final String m_sessionIndex;
    /**
     * The reference is final but the contents are not: the XML constructors fill it and setRoles
     * copies into it after construction.
     */
    private final Collection<String> m_roles = new ArrayList<String>();
    private final boolean m_federated;
    private final boolean m_affiliation;
    
    private final String m_providerInterfaceId;

    /**
     * Stays null until a constructor finds a matching card or getCard resolves one, and only
     * methods that call getCardNoLookup see this raw value.
     */
    private ProviderAuthenticationCard m_card;

    /**
     * Rebuilds an authentication from its legacy XML form by reflectively
     * instantiating the subclass named in the element's class attribute.
     */
    public static TrustedProviderAuthentication fromXml(NIDPAuthenticationService authnService,
            Node root) throws CoreException {

        Element element;
        
        // A Document is accepted only if its root element is the legacy tag itself; any other node
        // is searched for a direct child with that tag in the node's own namespace.
        if( root.getNodeType() == Node.DOCUMENT_NODE ) {
            element = ( ( Document )root ).getDocumentElement();
            if( element != null ) {
                if( !LEGACY_TAG_NAME.equals( element.getLocalName() ) ) {
                    element = null;
                }
            }
        }
        else {
            element = XMLUtil.getChildElementNS( root, XMLUtil.getNamespace( root ),
                    LEGACY_TAG_NAME );
        }

        // A missing element yields null rather than an exception, so callers must treat null as
        // "nothing stored".
        if (element == null) {
            return null;
        }

        String className = XMLUtil.getAttributeNS(element, Namespace.NULL,
                LEGACY_ATTR_CLASS);
        if (!StringUtil.isDefined(className)) {
            throw new CoreException(new LoggableMessage(
                    "No classname found on " + element.getLocalName() + " element.",
                    Level.SEVERE ));
        }

        // The unchecked cast is not verified here, so a class name that is not a
        // TrustedProviderAuthentication subclass surfaces as a failure later.
        @SuppressWarnings("unchecked")
        Class<? extends TrustedProviderAuthentication> localType = (Class<? extends TrustedProviderAuthentication>) ClassUtil
                .getClassFromName(className, TrustedProviderAuthentication.class);
        
        Constructor<? extends TrustedProviderAuthentication> constructor;
        
        // Class.getConstructor finds only public constructors, so every subclass must declare a
        // public (service, Element, boolean, LogMessageBuilder, int) constructor even though the
        // matching one here is protected.
        try {
            constructor = localType.getConstructor(
                    NIDPAuthenticationService.class,
                    Element.class, boolean.class, LogMessageBuilder.class,
                    int.class );
        } catch (NoSuchMethodException | SecurityException e) {
            throw new CoreException( new LoggableMessage(
                    "No suitable constructor found for " + className
                        + " specified by " + element.getLocalName()
                        + " element.",
                    Level.SEVERE ) );
        }
        
        try {
            // Rebuilt objects always start as not consumed, with a no-op log builder and zero
            // extra indentation.
            return constructor.newInstance( authnService, element, false,
                    LogMessageBuilder.NULL_INSTANCE, 0 );
        } catch( InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e ) {
            throw new CoreException( 
                    new LoggableMessage("Unable to construct instance of "
                        + className + " specified by "
                        + element.getLocalName() + " element.",
                        Level.SEVERE ), e );
        }
    }

    /**
     * Reads every concise child element of root and rebuilds each one in document order; an empty
     * or missing set returns an immutable empty list.
     */
    public static Collection<? extends TrustedProviderAuthentication> fromXmlConciseMultiple(
            NIDPAuthenticationService authnService, Element root )
                    throws CoreException {
        
        Collection<Element> elements = XmlConciseUtil
                .getChildElementsNS( root, Namespace.NULL, TAG_NAME );
        
        if( CollectionUtil.isEmpty( elements ) ) {
            return Collections.emptyList();
        }
        
        Collection<TrustedProviderAuthentication> providerAuthns = new ArrayList<>(
                elements.size() );
        
        // Exceptions are not caught inside the loop, so one element with a bad class name or
        // constructor fails the whole call instead of being skipped.
        for( Element elem : elements ) {
            TrustedProviderAuthentication providerAuthn = fromElementConcise(
                    authnService, elem );
            if( providerAuthn != null ) {
                providerAuthns.add( providerAuthn );
            }
        }
        
        return providerAuthns;
    }

    public static TrustedProviderAuthentication fromXmlConcise( NIDPAuthenticationService authnService, Node root )
            throws CoreException {

        Element element;
        
        // Same root-or-child resolution as fromXml, but it matches the concise tag name and uses
        // the concise helper.
        if( root.getNodeType() == Node.DOCUMENT_NODE ) {
            element = ( ( Document )root ).getDocumentElement();
            if( element != null ) {
                if( !TAG_NAME.equals( element.getLocalName() ) ) {
                    element = null;
                }
            }
        }
        else {
            element = XmlConciseUtil.getChildElementNS( root,
                    XmlConciseUtil.getNamespace( root ), TAG_NAME );
        }

        if (element == null) {
            return null;
        }
        
        return fromElementConcise( authnService, element );
    }
    
    /**
     * Shared by both concise factories, it mirrors fromXml but needs a public constructor with an
     * extra boolean and passes true for the concise flag.
     */
    @SuppressWarnings("unchecked")
    private static TrustedProviderAuthentication fromElementConcise(
            NIDPAuthenticationService authnService, Element elem )
            throws CoreException {
        
        String className = XmlConciseUtil.getAttributeNS( elem, Namespace.NULL,
                ATTR_JAVA_CLASS );
        if (!StringUtil.isDefined(className)) {
            throw new CoreException(new LoggableMessage(
                    "No classname found on " + elem.getLocalName() + " element.",
                    Level.SEVERE ));
        }

        Class<? extends TrustedProviderAuthentication> localType = ( Class<? extends TrustedProviderAuthentication> ) ClassUtil
                .getClassFromName(className, TrustedProviderAuthentication.class);
        
        Constructor<? extends TrustedProviderAuthentication> constructor;
        
        try {
            constructor = localType.getConstructor(
                    NIDPAuthenticationService.class,
                    Element.class, boolean.class, boolean.class,
                    LogMessageBuilder.class, int.class );
        } catch (NoSuchMethodException | SecurityException e) {
            throw new CoreException( new LoggableMessage(
                    "No suitable constructor found for " + className
                        + " specified by " + elem.getLocalName()
                        + " element.",
                    Level.SEVERE ) );
        }
        
        try {
            return constructor.newInstance( authnService, elem, false,
                    true, LogMessageBuilder.NULL_INSTANCE, 0 );
        } catch( InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e ) {
            throw new CoreException( 
                    new LoggableMessage("Unable to construct instance of "
                        + className + " specified by "
                        + elem.getLocalName() + " element.",
                        Level.SEVERE ), e );
        }
    }
    
    /**
     * Supplies the protocol this authentication belongs to; getMeProvider, getTypeName and
     * isValidProvider depend on it, and getTypeName assumes it is non-null.
     */
    protected abstract ProtocolDescriptor<?> getMeDescriptor();
    
    /**
     * Gives the card's display name, or an empty string when there is no card or its name is
     * undefined, so the base class never receives null here.
     */
    private static String getCardDisplayText( ProviderAuthenticationCard card ) {
        if (card != null
                && StringUtil.isDefined(card.getDisplayName())) {
            return card.getDisplayName();
        }
        return "";
    }
    
    /**
     * Looks the card up by id alone (no provider interface) for the display text; an undefined id
     * or a card that is not a ProviderAuthenticationCard yields an empty string.
     */
    private static String
            getCardDisplayText( NIDPAuthenticationService authnService,
                    String providerCardId ) {

        if (StringUtil.isDefined(providerCardId)) {
            AuthenticationCard card = authnService.getAuthenticationManager()
                    .getCard( providerCardId );

            if ((card instanceof ProviderAuthenticationCard)) {
                return getCardDisplayText( (ProviderAuthenticationCard) card );
            }
        }

        return "";
    }    
    
    /**
     * Builds an authentication from a live assertion, so assertion and providerInterface must be
     * non-null because both are dereferenced.
     */
    protected TrustedProviderAuthentication(
            NIDPAuthenticationService authnService, ProviderAuthenticationCard card,
            boolean consumed, NIDPIdentity assertion,
            String providerID, CFGOHTTPInterface providerInterface,
            String sessionIndex ) {
        
        super(authnService, consumed, assertion.getIdentityID(), getCardDisplayText(card));
        m_affiliation = assertion.isAffiliation();
        m_providerID = providerID;
        m_sessionIndex = sessionIndex;
        // Federated is the inverse of the assertion being temporary, so a temporary identity is
        // stored as not federated.
        m_federated = !assertion.isTemporary();
        m_providerInterfaceId = providerInterface.getId();
        setCard(card);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected TrustedProviderAuthentication(
            NIDPAuthenticationService authnService, Element root,
            boolean consumed, LogMessageBuilder logMessageBuilder,
            int extraTabs ) {
        
        // The display text is computed before any field of this class is assigned, which is why it
        // uses the static id-based lookup rather than instance state.
        super(authnService, root, consumed, getCardDisplayText( authnService,
                XMLUtil.getAttributeNS( root, Namespace.NULL,
                        LEGACY_ATTR_CARD_ID ) ), logMessageBuilder, extraTabs);

        m_providerID = XMLUtil.getAttributeNS(root, Namespace.NULL,
                LEGACY_ATTR_PROVIDER_ID);
        m_sessionIndex = XMLUtil.getAttributeNS(root, Namespace.NULL,
                LEGACY_ATTR_SESSION_INDEX);
        m_federated = XMLUtil.getBooleanAttributeNS(root, Namespace.NULL,
                LEGACY_ATTR_FEDERATED, false);
        m_affiliation = XMLUtil.getBooleanAttributeNS(root, Namespace.NULL,
                LEGACY_ATTR_AFFILIATION, false);
        // Must be assigned before the card lookup below, because getMeProvider selects its HTTP
        // interface by this id.
        m_providerInterfaceId = XMLUtil.getAttributeNS(root, Namespace.NULL,
                LEGACY_ATTR_PROVIDER_INTERFACE_ID);

        Element rolesElement = XMLUtil.getChildElementNS( root, Namespace.NULL,
                LEGACY_TAG_ROLES );
        if( rolesElement != null ) {
            // The raw-type double cast adapts the helper's return type to Collection of Element,
            // and each role is stored as the element's text content.
            Collection<Element> roleElements = (Collection<Element>) (Collection) XMLUtil
                    .getChildElements( rolesElement, LEGACY_TAG_ROLE );
            for( Element rolesElement2 : roleElements ) {
                m_roles.add( rolesElement2.getTextContent() );
            }
        }

        // The card id attribute is read a second time here, and the lookup now also passes the
        // MeProvider's interface; getMeProvider runs the abstract getMeDescriptor during
        // construction, before subclass constructor bodies have run.
        String providerCardId = XMLUtil.getAttributeNS( root, Namespace.NULL,
                LEGACY_ATTR_CARD_ID );
        if (providerCardId != null) {
            AuthenticationCard card = authnService.getAuthenticationManager()
                    .getCard( providerCardId, getMeProvider().getProviderInterface() );

            if ((card instanceof ProviderAuthenticationCard)) {
                setCard( (ProviderAuthenticationCard) card );
            }
        }
    }
    
    /**
     * The concise counterpart of the legacy constructor; the concise flag is not read here, and
     * the base class is always told the input is concise.
     */
    protected TrustedProviderAuthentication(
            NIDPAuthenticationService authnService, Element root,
            boolean consumed, boolean concise, LogMessageBuilder logMessageBuilder,
            int extraTabs ) {
        
        super(authnService, root, consumed, true, getCardDisplayText( authnService,
                XmlConciseUtil.getAttributeNS( root, Namespace.NULL,
                        ATTR_CARD_ID ) ), logMessageBuilder, extraTabs);

        m_providerID = XmlConciseUtil.getAttributeNS(root, Namespace.NULL,
                ATTR_PROVIDER_ID);
        m_sessionIndex = XmlConciseUtil.getAttributeNS(root, Namespace.NULL,
                ATTR_SESSION_INDEX);
        m_federated = XmlConciseUtil.getBooleanAttributeNS(root, Namespace.NULL,
                ATTR_FEDERATED, false);
        m_affiliation = XmlConciseUtil.getBooleanAttributeNS(root, Namespace.NULL,
                ATTR_AFFILIATION, false);
        m_providerInterfaceId = XmlConciseUtil.getAttributeNS(root, Namespace.NULL,
                ATTR_PROVIDER_INTERFACE_ID);

        Element rolesElement = XmlConciseUtil.getChildElementNS( root, Namespace.NULL,
                TAG_ROLES );
        if( rolesElement != null ) {
            // The concise form keeps the role values directly under the roles element, so they are
            // added in one call instead of element by element.
            m_roles.addAll( XmlConciseUtil
                    .getAllNS( rolesElement, Namespace.NULL, TAG_ROLE ) );
        }

        String providerCardId = XmlConciseUtil.getAttributeNS( root, Namespace.NULL,
                ATTR_CARD_ID );
        // Same ordering rule as the legacy constructor: m_providerInterfaceId is already set when
        // getMeProvider is called.
        if (providerCardId != null) {
            AuthenticationCard card = authnService.getAuthenticationManager()
                    .getCard( providerCardId, getMeProvider().getProviderInterface() );

            if ((card instanceof ProviderAuthenticationCard)) {
                setCard( (ProviderAuthenticationCard) card );
            }
        }
    }

    protected void setCard( ProviderAuthenticationCard card ) {
        m_card = card;
    }
    
    /**
     * Returns null only when there is no descriptor; otherwise it picks the local service-provider
     * side when consumed and the identity-provider side when not.
     */
    public MeProvider getMeProvider() {
        ProtocolDescriptor<?> protocol = getMeDescriptor();
        
        if (null != protocol) {
            // should already be id=, but be safe in finding it
            CFGOHTTPInterface httpIface = (CFGOHTTPInterface) CollectionUtil.findById(
                    getProviderInterfaceId(), protocol.getHTTPInterfaces());

            // For example, a stored interface id of null or one no longer configured matches
            // nothing, so the protocol's primary interface is used.
            if (null == httpIface) {
                // otherwise, default to the primary http iface
                httpIface = protocol.getPrimaryHTTPInterface();
            }

            return isConsumed()
                ? protocol.getMeSP(httpIface)
                : protocol.getMeIDP(httpIface);
        }

        return null;
    }

    @Override
    public String getTypeName() {
        return getMeDescriptor().getProviderID();
    }

    /**
     * The default performs no logout and returns false; subclasses that report true from
     * canDoSoapLogout are expected to override it.
     */
    public boolean doSoapLogout(HttpServletRequest request, HttpServletResponse response, NIDPSession session) {
        return false;
    }

    public abstract boolean canDoSoapLogout();

    public abstract boolean canDoHttpLogout();

    public void doConfirmationLogout( HttpServletRequest request,
            HttpServletResponse response, NIDPSession session,
            Collection<NameValuePair> followUpParameters) {
        // no confirmation needed by default
    }

    /**
     * Like doSoapLogout, the default does nothing and returns false.
     */
    public boolean doHttpLogout(HttpServletRequest request, HttpServletResponse response,
            NIDPSession session) {
        return false;
    }

    /**
     * The default returns false.
     */
    public boolean removeUnknownIDP() {
        return false;
    }

    // card as currently set, without looking it up from the trusted providers
    protected AuthenticationCard getCardNoLookup() {
        return m_card;
    }

    /**
     * Resolves the card lazily: it scans the MeProvider's trusted providers for one whose id
     * equals this provider id and caches the first card of the first match that has any. Later
     * calls return the cached card, and the result stays null if no match has cards.
     */
    public AuthenticationCard getCard() {
        if (getCardNoLookup() == null) {
            for (TrustedProvider trusted : getMeProvider().getTrustedProviders()) {
                if (!trusted.getProviderID().equals(getProviderID())) {
                    continue;
                }
                Collection<?> cards = trusted.getAuthenticationCards();
                if (!cards.isEmpty()) {
                    // The first card is cast without a type check, so trusted providers are
                    // assumed to hold only ProviderAuthenticationCards.
                    setCard(((ProviderAuthenticationCard) cards.iterator().next()));
                    break;
                }
            }
        }
        return getCardNoLookup();
    }

    /**
     * should be true if the identity used to authenticate came from a federated identity
     * @return true if the identity used is federated
     */
    public boolean getFederated() {
        return m_federated;
    }
    
    /**
     * Compares the argument with the negation of the stored flag.
     */
    public boolean isSameIdentityType(boolean federated) {
        return federated == !m_federated;
    }

    /**
     * Uses only the already-set card, so without a prior lookup it falls back to the identity id.
     */
    @Override
    public String getDisplayName() {
        return getCardNoLookup() != null ? getCardNoLookup().getDisplayName() : getIdentityID();
    }

    public String getDisplayIconPath() {
        return getCardNoLookup() != null ? getCardNoLookup().getImageSetRefId() : null;
    }

    /**
     * Checks against the primary MeSP or MeIDP of the protocol, not the interface-specific one
     * that getMeProvider chooses, and is false when there is no descriptor.
     */
    public boolean isValidProvider() {
        ProtocolDescriptor<?> protocol = getMeDescriptor();
        if (null != protocol) {
            MeProvider meProvider = isConsumed() ? protocol.getPrimaryMeSP() : protocol.getPrimaryMeIDP();
            return meProvider != null && meProvider.getTrustedProvider(m_providerID) != null;
        }
        return false;
    }

    /**
     * Goes through CollectionUtil.copy, so the list stays owned by this object rather than sharing
     * the caller's collection.
     */
    public void setRoles( Collection<? extends String> roles ) {
        CollectionUtil.copy(m_roles, roles);
    }

    /**
     * Callers get an unmodifiable view and must change roles through setRoles.
     */
    public Collection<? extends String> getRoles() {
        return CollectionUtil.unmodifiableCollection(m_roles);
    }

    public boolean isSameSessionIndex(String sessionIndex) {
        return StringUtil.areReferencesEqual(getSessionIndex(), sessionIndex);
    }

    public String getSessionIndex() {
        return m_sessionIndex;
    }

    public boolean isAffiliation() {
        return m_affiliation;
    }

    public String getProviderID() {
        return m_providerID;
    } 

    public String getProviderInterfaceId() {
        return m_providerInterfaceId;
    }

    /**
     * Filters the base class's result. With a null id it is returned unchanged. With a non-null id
     * it is returned only if the currently set card is a SAML2 IdP card that matches at least one
     * class. For example, an id with no card, a non-SAML2 card or an empty class collection
     * returns null even when the base class found a context.
     */
    @Override
    public NIDPAuthnContext getContextByClass(Collection<? extends AuthClassType> classes, String id ) {

        NIDPAuthnContext context = super.getContextByClass( classes, id );
        if (id == null) {
            return context;
        }

        // only SAML2 IdP cards carry class references to match against
        AuthenticationCard authnCard = getCardNoLookup();
        if (authnCard instanceof SAML2IDPAuthenticationCard) {
            SAML2IDPAuthenticationCard saml2Card = (SAML2IDPAuthenticationCard) authnCard;

            for (AuthClassType classType : classes) {
                if( saml2Card.isClassRef( classType ) ) {
                    return context;
                }
            }
        }
        
        return null;
    }

    /**
     * Writes the legacy form into a new document.
     */
    public Element toXML() {
        return toXML(null);
    }
    
    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public Element toXML(Element parent) {
        Element root;
        if (parent == null) {
            Document doc = XMLUtil.newDocument();
            root = XMLUtil
                    .appendChildNS(doc, Namespace.NULL, LEGACY_TAG_NAME);
        } else {
            root = XMLUtil.appendChildNS(parent, Namespace.NULL,
                    LEGACY_TAG_NAME);
        }

        // The runtime subclass name is written so that fromXml can instantiate the same subclass
        // later.
        XMLUtil.setAttributeNS( root, Namespace.NULL, LEGACY_ATTR_CLASS,
                getClass().getName() );
        XMLUtil.setAttributeNS( root, Namespace.NULL, LEGACY_ATTR_PROVIDER_ID,
                getProviderID() );
        XMLUtil.setAttributeNS( root, Namespace.NULL,
                LEGACY_ATTR_PROVIDER_INTERFACE_ID, getProviderInterfaceId() );
        XMLUtil.setAttributeNS( root, Namespace.NULL, LEGACY_ATTR_SESSION_INDEX,
                getSessionIndex() );
        XMLUtil.setAttributeNS( root, Namespace.NULL, LEGACY_ATTR_FEDERATED,
                getFederated() );
        XMLUtil.setAttributeNS( root, Namespace.NULL, LEGACY_ATTR_AFFILIATION,
                isAffiliation() );
        
        // Only a card already set is written, so a card that getCard has never resolved is left
        // out and the reloaded object must look it up again.
        if( null != getCardNoLookup() ) {
            XMLUtil.setAttributeNS( root, Namespace.NULL, LEGACY_ATTR_CARD_ID,
                    getCardNoLookup().getId());
        }
        
        Element rolesElem = null;
        // The roles element is omitted entirely when there are no roles, which the readers treat
        // as an empty list.
        if( !CollectionUtil.isEmpty( getRoles() ) ) {
            rolesElem = XMLUtil.appendChildNS( root, Namespace.NULL,
                    LEGACY_TAG_ROLES );
            for( String role : getRoles() ) {
                XMLUtil.setText( XMLUtil.appendChildNS( rolesElem,
                        Namespace.NULL, LEGACY_TAG_ROLE ), role );
            }
        }

        // The base class appends its own attributes and children after this class's content,
        // inside the same element.
        super.toXML( root );
        return root;
    }
    
    /**
     * Writes the concise form that fromXmlConcise and fromXmlConciseMultiple read, using the short
     * attribute and tag names and the same skip rules for card and roles as toXML.
     */
    @Override
    public Element toXmlConcise(Element parent) throws CoreException, XmlTransformException {
        Element root;
        if( parent == null ) {
            Document doc = XmlConciseUtil.newDocument();
            root = XmlConciseUtil.appendChildNS( doc,
                    Namespace.NULL, TAG_NAME );
        } else {
            root = XMLUtil.appendChildNS( parent, Namespace.NULL,
                    TAG_NAME );
        }

        XmlConciseUtil.setAttributeNS( root, Namespace.NULL, ATTR_JAVA_CLASS,
                getClass().getName() );
        XmlConciseUtil.setAttributeNS( root, Namespace.NULL, ATTR_PROVIDER_ID,
                getProviderID() );
        XmlConciseUtil.setAttributeNS( root, Namespace.NULL,
                ATTR_PROVIDER_INTERFACE_ID, getProviderInterfaceId() );
        XmlConciseUtil.setAttributeNS( root, Namespace.NULL, ATTR_SESSION_INDEX,
                getSessionIndex() );
        XmlConciseUtil.setAttributeNS( root, Namespace.NULL, ATTR_FEDERATED,
                getFederated() );
        XmlConciseUtil.setAttributeNS( root, Namespace.NULL, ATTR_AFFILIATION,
                isAffiliation() );
        
        if( null != getCardNoLookup() ) {
            XmlConciseUtil.setAttributeNS( root, Namespace.NULL, ATTR_CARD_ID,
                    getCardNoLookup().getId());
        }
        
        Element rolesElem = null;
        if( !CollectionUtil.isEmpty( getRoles() ) ) {
            rolesElem = XmlConciseUtil.appendChildNS( root,
                    Namespace.NULL, TAG_ROLES );
            XmlConciseUtil.setAllNS( rolesElem, Namespace.NULL, TAG_ROLE,
                    getRoles() );
        }

        // As in toXML, the base class's content is added last, inside the same element.
        super.toXmlConcise( root );
        return root;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int tabs) {
        sb = super.buildString(sb, tabs);
        StringUtil.toString(sb, "Session index", getSessionIndex(), tabs + 1);
        StringUtil.toString(sb, "Provider identifier", getProviderID(), tabs + 1);
        StringUtil.toString(sb, "Provider interface identifier", getProviderInterfaceId(), tabs + 1);
        StringUtil.toStringLabeled(sb, "Roles", getRoles(), tabs + 1);
        StringUtil.toString(sb, "Federated", Boolean.valueOf(getFederated()), tabs + 1);
        StringUtil.toString(sb, "Affiliation", Boolean.valueOf(isAffiliation()), tabs + 1);
        return sb;
    }
}
