/*
 * Models the identity-provider role in SAML 2 metadata: single sign-on endpoints looked up by
 * binding, the WantAuthnRequestsSigned flag, and an optional SAML 1 SourceID carried in
 * Extensions. It can be built in code from keys or a key descriptor plus base URLs, with the
 * setSingleSignOnService* methods adding one endpoint per binding. It can also be parsed from an
 * element through getFactory, which passes in the provider ID. The support and lookup methods all
 * query the same endpoint container by binding string. createElement writes the flag, places
 * Extensions right after a leading Signature (or first), then appends the endpoints.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.osp.common.crypto.OSPKeyDescriptor;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class IDPSSODescriptor extends SSODescriptor
{

    /**
     * The provider ID is captured by the anonymous factory and given to every instance it creates;
     * EntityDescriptor passes its parsed entityID here.
     */
    public static XMLBaseFactory<IDPSSODescriptor> getFactory(final String providerID,
                                                              NIDPAuthenticationService service,
                                                              Properties properties)
    {
        return new SAML2MDBaseFactory<IDPSSODescriptor>("IDPSSODescriptor",
                                                         service,properties) {
            public IDPSSODescriptor newInstance(Element element) {
                return new IDPSSODescriptor(element,providerID,getService(),getSecurityProperties());
            }
        };
    }

    private static final String ATTR_WANT_AUTHENTICATION_REQUESTS_SIGNED="WantAuthnRequestsSigned";

    /**
     * Final, so setSingleSignOnServices adds into this container and never replaces it.
     */
    private final EndpointContainer m_singleSignOnServices=new EndpointContainer(this,"Single Sign-on Service");
    /**
     * Field initializers run after the superclass constructor returns, so getBaseUrlFactory() and
     * getNamespace() are read from a fully built base. The factory cannot be used from inside the
     * super constructor.
     */
    private final EndpointFactory<SSOService> m_ssoServiceFactory=SSOService.getFactory(getBaseUrlFactory(),getNamespace());

    private boolean m_wantAuthnRequestsSigned;
    private String m_saml1HexSourceId;

    /**
     * Both code-built constructors hand keys and URLs to the superclass, then set the provider ID
     * afterwards with setPID.
     */
    public IDPSSODescriptor(OSPKeys keys,
                            String baseUrl,
                            String baseSoapUrl,
                            String providerID,
                            Collection<? extends String> supportedProtocols,
                            NIDPAuthenticationService service,
                            Properties properties,
                            boolean oldSigningKey,
                            CFGProtocolEncryptableBase.OmitEncryptionMethods removeEncryptionMethodsFromKeyInfo,
                            boolean soapEnabled)
    {
        super(keys,baseUrl,baseSoapUrl,supportedProtocols,"IDPSSODescriptor",
              service,properties,oldSigningKey,removeEncryptionMethodsFromKeyInfo,soapEnabled);
        setPID(providerID);
    }

    public IDPSSODescriptor(OSPKeyDescriptor descriptor,
                            String baseUrl,
                            String baseSoapUrl,
                            String providerID,
                            Collection<? extends String> supportedProtocols,
                            NIDPAuthenticationService service,
                            Properties properties,
                            CFGProtocolEncryptableBase.OmitEncryptionMethods removeEncryptionMethodsFromKeyInfo,
                            boolean soapEnabled)
    {
        super(descriptor,baseUrl,baseSoapUrl,supportedProtocols,"IDPSSODescriptor",
              service,properties,removeEncryptionMethodsFromKeyInfo,soapEnabled);
        setPID(providerID);
    }

    /**
     * A missing WantAuthnRequestsSigned attribute reads as false.
     */
    private IDPSSODescriptor(Element element,
                             String providerID,
                             NIDPAuthenticationService service,
                             Properties properties)
    {
       super(element,providerID,service,properties);
       setWantAuthnRequestsSigned(
           XMLUtil.getBooleanAttributeNS(element,Namespace.NULL,ATTR_WANT_AUTHENTICATION_REQUESTS_SIGNED,false));
       setSingleSignOnServices(newEndpoints(element,getSSOServiceFactory()));

       //SAML 1 Extensions
       Element extensions=XMLUtil.getChildElementNS(element,getNamespace(),"Extensions");
       // The Extensions element is looked up in this descriptor's namespace and SourceID in the
       // SAML 1 namespace. Without Extensions the source ID stays null, so getSuccinctID falls
       // back to the inherited value.
       if (extensions!=null)
           setSaml1HexSourceID(XMLUtil.getNS(extensions,SAML2MetadataConstants.SAML1_NS_MD,"SourceID"));
    }
    
    /**
     * Returns the name unchanged, so the mapped SSO endpoints below are named plain "sso".
     */
    @Override
    protected String setEndpointName(String value)
    { return value; }

    protected EndpointFactory<SSOService> getSSOServiceFactory()
    { return m_ssoServiceFactory; }

    public EndpointContainer getSingleSignOnServices()
    { return m_singleSignOnServices; }

    /**
     * Adds to whatever is already present, so a second call accumulates endpoints rather than
     * resetting them.
     */
    protected void setSingleSignOnServices(EndpointContainer endpoints)
    { m_singleSignOnServices.addAll(endpoints); }

    /**
     * These four methods differ only in the binding URN: each adds one mapped "sso" endpoint, with
     * a null second argument, to the shared container.
     */
    public void setSingleSignOnServicePAOS()
    {
        getSingleSignOnServices().add(getSSOServiceFactory().newMappedInstance(setEndpointName("sso"),
                                                                               null,"urn:oasis:names:tc:SAML:2.0:bindings:PAOS"));
    }

    public void setSingleSignOnServiceRedirect()
    {
        getSingleSignOnServices().add(getSSOServiceFactory().newMappedInstance(setEndpointName("sso"),
                                                                               null,"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"));
    }

    public void setSingleSignOnServicePost()
    {
        getSingleSignOnServices().add(getSSOServiceFactory().newMappedInstance(setEndpointName("sso"),
                                                                               null,"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
    }

    public void setSingleSignonServiceArtifact()
    {
       getSingleSignOnServices().add(getSSOServiceFactory().newMappedInstance(setEndpointName("sso"),
                                                                              null, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"));
    }

    /**
     * Unlike the mapped variants, the binding and location are taken directly from the caller
     * rather than derived from an endpoint name.
     */
    public void setCustomSingleSignOnService(String binding,String location)
    {
        getSingleSignOnServices().add(getSSOServiceFactory().newCustomInstance(binding,null,location));
    }

    /**
     * True when the container's lookup for the binding is non-null; the three supports* methods
     * below are this check with fixed URNs.
     */
    public boolean singleSignOnServiceSupports(String binding)
    { return (m_singleSignOnServices.get(binding)!=null); }

    public boolean supportsSingleSignOnServiceArtifact()
    { return (m_singleSignOnServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")!=null); }

     public boolean supportsSingleSignOnServicePost()
     { return (m_singleSignOnServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")!=null); }

     public boolean supportsSingleSignOnServiceRedirect()
     { return (m_singleSignOnServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")!=null); }

     public void setWantAuthnRequestsSigned(boolean value)
     { m_wantAuthnRequestsSigned=value; }

     public boolean getWantAuthnRequestsSigned()
     { return m_wantAuthnRequestsSigned; }

     /**
      * Takes the first of the endpoints the container returns for the pattern, so with two POST
      * endpoints only the first in its order is returned.
      */
     public Endpoint getSingleSignOnServiceEndpoint(String bindingPattern)
     { return CollectionUtil.getFirst(getSingleSignOnServices().get(bindingPattern)); }
     
     /**
      * Duplicates collapse: three endpoints using two bindings give a two-element set. Order is
      * not kept, and the result is read-only.
      */
     public Collection<String> getSupportedSSOBindings()
     {
         Set<String> bindings=new HashSet<String>();
         for (Endpoint endpoint : getSingleSignOnServices()) bindings.add(endpoint.getBinding());
         return Collections.unmodifiableCollection(bindings);
     }

     /**
      * Uses the same container lookup as the binding checks, so the profile name is matched the
      * same way a binding string is.
      */
     public boolean supportsSSOProfile(String profileName)
     {
         return CollectionUtil.getFirst(getSingleSignOnServices().get(profileName))!=null;
     }

     /**
      * Returns the SAML 1 hex source ID when one is set, otherwise the inherited succinct ID.
      */
     @Override
     public String getSuccinctID()
     { return (getSaml1HexSourceID()!=null)?m_saml1HexSourceId:super.getSuccinctID(); }


     public void setSaml1HexSourceID(String value)
     { m_saml1HexSourceId=value; }

     public String getSaml1HexSourceID()
     { return m_saml1HexSourceId; }

     /**
      * Checks the inherited state first and then the SSO endpoints, all under this descriptor's
      * context.
      */
     public void validate(ValidationMessages messages)
     {
        try (ValidationMessages nestedMessages=messages.pushContext(this)) {
            super.validate(nestedMessages);
            validate(nestedMessages,getSingleSignOnServices());
        }
     }

     /**
      * The trailing false is the default value, as IndexedEndpoint uses for isDefault, so the
      * attribute is left off when the flag is false.
      */
     public Element createElement(Document document)
     {
         Element element=super.createElement(document);
         XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_WANT_AUTHENTICATION_REQUESTS_SIGNED,
                                getWantAuthnRequestsSigned(),false);
         //SAML 1 extension
         if (StringUtil.isDefined(getSaml1HexSourceID())) {
             // The Extensions wrapper is in the SAML 2 metadata namespace, while SourceID is in
             // the SAML 1 namespace, declared on the SourceID element itself. All of this is
             // skipped when no source ID is defined.
             Element extension=XMLUtil.createElementNS(document,SAML2MetadataConstants.SAML2_NS_MD,"Extensions");
             XMLUtil.declareNamespace(XMLUtil.setNS(extension,
                     SAML2MetadataConstants.SAML1_NS_MD,"SourceID",getSaml1HexSourceID()),
                     SAML2MetadataConstants.SAML1_NS_MD);
             // Extensions must come right after an optional leading ds:Signature and ahead of the
             // content the superclass wrote. So it goes after a signature first child (or is
             // appended if that child is the only one), otherwise before the first child, or into
             // an empty element.
             Node child=element.getFirstChild();
             if (child!=null && child.getNodeType()==Node.ELEMENT_NODE && XmlDSig.SIGNATURE.matches(child)) {
                 Node sibling=child.getNextSibling();
                 if (sibling==null) element.appendChild(extension);
                 else element.insertBefore(extension,sibling);
             }
            else if (child==null) element.appendChild(extension);
            else element.insertBefore(extension,child);
         }
         // SSO endpoints go last, after everything the superclass and the extension step wrote.
         append(element,getSingleSignOnServices());
         return element;
     }

     /**
      * Adds the source ID, the signing flag and the endpoint container one level deeper than the
      * inherited output.
      */
     public StringBuilder buildString(StringBuilder builder,int tabs)
     {
         StringBuilder sb=super.buildString(builder,tabs);
         StringUtil.toString(sb,"Saml1 Hex Source Id",getSaml1HexSourceID(),tabs+1);
         StringUtil.toString(sb,"Want Authn Requests Signed",getWantAuthnRequestsSigned(),tabs+1);
         StringUtil.toString(sb,(HasBuildString)getSingleSignOnServices(),tabs+1);

         return sb;
     }
}
