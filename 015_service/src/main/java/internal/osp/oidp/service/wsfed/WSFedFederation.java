package internal.osp.oidp.service.wsfed;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.crypto.KeyUse;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.wsfed.provider.WSFedKeyDescriptor;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WS-Federation Metadata Federation Element.
 */
public final class WSFedFederation extends XMLBase {

    /**
     * The federation tag name
     */
    private static final String TAG_NAME = "Federation";

    /**
     * The token signing key info tag name
     */
    private static final String TAG_TOKEN_SIGNING_KEY_INFO = "TokenSigningKeyInfo";

    /**
     * The federation id attribute name
     */
    private static final String ATTR_FEDERATION_ID = "FederationID";

    /**
     * The metadata prefix
     */
    private static final NamespacePrefix FED_NS_PFX = NamespacePrefix.get("fed");

    /**
     * The metadata URI
     */
    private static final NamespaceURI FED_NS_URI = NamespaceURI.get("http://schemas.xmlsoap.org/ws/2006/12/federation");

    /**
     * The metadata namespace
     */
    private static final Namespace FED_NS = Namespace.get(FED_NS_URI, FED_NS_PFX);
    
    private final NIDPAuthenticationService m_service;
    private String m_ID;
    private String m_TokenIssuerEndpoint;
    private String m_PseudonymServiceEndpoint;
    private String m_AttributeServiceEndpoint;
    private String m_SingleSignOutSubscriptionEndpoint;
    private String m_SingleSignOutNotificationEndpoint;

    
    /**
     * Get the factory
     *
     * @param authSvc The auth service
     * @param secProps The security properties
     * @return The factory
     */
    public static final XMLBaseFactory<WSFedFederation> getFactory(
        final NIDPAuthenticationService authSvc,
        final Properties secProps
    )
    {
        // A new factory is built on each call because every instance needs the given service and
        // properties, and the service is used when the element is serialized.
        return new XMLBaseFactoryImpl<WSFedFederation>(FED_NS, TAG_NAME)
        {
            /**
             * Create a new instance
             *
             * @param elem The element
             * @return The new instance
             */
            @Override
            public WSFedFederation newInstance(final Element elem)
            {
                return new WSFedFederation(elem, authSvc, secProps);
            }
        };
    }

    /**
     * Constructor
     *
     * @param strProviderID The provider id
     * @param authSvc The auth service
     * @param secProps The security properties
     *
     */
    public WSFedFederation(
        final String strProviderID,
        final NIDPAuthenticationService authSvc,
        final Properties secProps
    )
    {
        // The provider ID becomes the FederationID attribute when the element is written.
        super(TAG_NAME, FED_NS, secProps);
        m_service = authSvc;
        setId(strProviderID);
    }

    /**
     * Constructor
     *
     * @param elem The fed element
     * @param authSvc The auth service
     * @param secProps The security properties
     */
    private WSFedFederation(
        final Element elem,
        final NIDPAuthenticationService authSvc,
        final Properties secProps
    )
    {
        // A parsed instance does not read FederationID or the endpoints back from the element;
        // they stay null until set.
        super(elem, secProps);
        m_service = authSvc;
    }

    /**
     * Get auth service
     *
     * @return The service
     */
    protected NIDPAuthenticationService getService()
    {
        // Must not be null before createElement runs, because that method reads the tenant key
        // library through it.
        return m_service;
    }
    
    /**
     * Get ID
     */
    @Override
    protected String getId() {
        return m_ID;
    }
    
    /**
     * Set ID
     */
    protected void setId(final String strID) {
        m_ID = strID;
    }
    
    /**
     * @param strTokenIssuerEndpoint set Token Issuer Endpoint.
     */
    public void setTokenIssuerEndpoint(final String strTokenIssuerEndpoint) {
        m_TokenIssuerEndpoint = strTokenIssuerEndpoint;
    }
    
    /**
     * @param strPseudonymServiceEndpoint set Pseudonym Service Endpoint
     */
    public void setPseudonymServiceEndpoint(final String strPseudonymServiceEndpoint) {
        m_PseudonymServiceEndpoint = strPseudonymServiceEndpoint;
    }
    
    /**
     * @param strAttributeServiceEndpoint set Attribute Service Endpoint
     */
    public void setAttributeServiceEndpoint(final String strAttributeServiceEndpoint) {
        m_AttributeServiceEndpoint = strAttributeServiceEndpoint;
    }
    
    /**
     * @param strSubscriptionEndpoint subscription endpoint
     */
    public void setSingleSignOutSubscriptionEndpoint(final String strSubscriptionEndpoint) {
        m_SingleSignOutSubscriptionEndpoint = strSubscriptionEndpoint;
    }
    
    /**
     * @param strNotificationEndpoint notification endpoint
     */
    public void setSingleSignOutNotificationEndpoint(final String strNotificationEndpoint) {
        m_SingleSignOutNotificationEndpoint = strNotificationEndpoint;
    }
    
    /**
     * @return Token Issuer Endpoint.
     */
    public String getTokenIssuerEndpoint() {
        return m_TokenIssuerEndpoint;
    }
    
    /**
     * @return Pseudonym Service Endpoint.
     */
    public String setPseudonymServiceEndpoint() {
        // This getter is named setPseudonymServiceEndpoint; it overloads the setter by arity and
        // returns the field.
        return m_PseudonymServiceEndpoint;
    }
    
    /**
     * @return Attribute Service Endpoint.
     */
    public String getAttributeServiceEndpoint() {
        return m_AttributeServiceEndpoint;
    }
    
    /**
     * @return Single Sign Out Subscription Endpoint.
     */
    public String getSingleSignOutSubscriptionEndpoint() {
        return m_SingleSignOutSubscriptionEndpoint;
    }
    
    /**
     * @return Single Sign Out Notification Endpoint.
     */
    public String getSingleSignOutNotificationEndpoint() {
        return m_SingleSignOutNotificationEndpoint;
    }
    
    /**
     * The endpoint fields are not written here; only FederationID and the signing key info are
     * emitted.
     */
    @Override
    public Element createElement(final Document ownerDoc) {
       final Element elem = super.createElement(ownerDoc);
       XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_FEDERATION_ID, getId());
       
       // The TokenSigningKeyInfo child is always appended, even when no certificate is found, so
       // it can be empty.
       final Element tokenKeyInfoSigningElm = XMLUtil.appendChildNS(elem, getNamespace(), TAG_TOKEN_SIGNING_KEY_INFO);
       final KeyLibrary keyLibrary = getService().getTenant().getKeyLibrary();
       // The signing certificate is looked up by this fixed key-library name; a null result leaves
       // the key info without a key descriptor.
       final java.security.cert.X509Certificate x509Cert = (X509Certificate) keyLibrary.getCertificate("internal.osp.framework.signing-cert");
       WSFedKeyDescriptor wsfedKeyDescriptor = null;

       if (x509Cert != null) {
            // The certificate is described for signing use only.
            wsfedKeyDescriptor = new WSFedKeyDescriptor(x509Cert, KeyUse.SIGNING);
        }       
       
       if (wsfedKeyDescriptor != null) {
            wsfedKeyDescriptor.append( tokenKeyInfoSigningElm);                
       }        
       
       return elem;
     }

}
