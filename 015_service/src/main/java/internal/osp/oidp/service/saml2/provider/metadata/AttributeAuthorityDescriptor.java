/*
 * Models SAML metadata for an attribute authority on top of RoleDescriptor. It holds attribute
 * service endpoints, NameID formats, attribute profiles and SAML attributes. The public
 * constructors pick attribute service factories from the base and SOAP URL factories, then
 * register one SOAP-bound endpoint per factory. The private constructor instead fills every list
 * by parsing a DOM element. createElement writes the lists after the base content in the schema
 * order shown, and validate checks the attributes and endpoints inside a pushed context.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.crypto.OSPKeyDescriptor;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class AttributeAuthorityDescriptor
 *
 * <element name="AttributeAuthorityDescriptor"
 * type="md:AttributeAuthorityDescriptorType"/>
 * <complexType name="AttributeAuthorityDescriptorType">
 *      <complexContent>
 *          <extension base="md:RoleDescriptorType">
 *              <sequence>
 *                  <element ref="md:AttributeService" maxOccurs="unbounded"/>
 *                  <element ref="md:AssertionIDRequestService"
 *                      minOccurs="0" maxOccurs="unbounded"/>
 *                  <element ref="md:NameIDFormat" minOccurs="0"
 *                      maxOccurs="unbounded"/>
 *                  <element ref="md:AttributeProfile" minOccurs="0"
 *                      maxOccurs="unbounded"/>
 *                  <element ref="saml:Attribute" minOccurs="0"
 *                      maxOccurs="unbounded"/>
 *              </sequence>
 *          </extension>
 *      </complexContent>
 * </complexType>
 */

public final class AttributeAuthorityDescriptor extends RoleDescriptor
{
    /**
     * Creates a factory for instances of this type from configuration.
     *
     * @param authService
     * @param secinfo
     *
     * @return factory Factory that can be used to instantiate
     */
    public static XMLBaseFactory<AttributeAuthorityDescriptor> getFactory(
        NIDPAuthenticationService authService,
        Properties secinfo)
    {
        // Elements are parsed with the factory's own service and security properties.
        return new SAML2MDBaseFactory<AttributeAuthorityDescriptor>("AttributeAuthorityDescriptor", authService, secinfo)
        {
            @Override
            public AttributeAuthorityDescriptor newInstance(Element eltRoot)
            {
                return new AttributeAuthorityDescriptor(eltRoot, getService(), getSecurityProperties());
            }
        };
    }

    public AttributeAuthorityDescriptor(
        OSPKeys osKeys,
        String baseUrl,
        String baseSoapUrl,
        Collection<String> supportedProtocolURIs,
        NIDPAuthenticationService authService,
        Properties secinfo,
        boolean oldSigningKey,
        CFGProtocolEncryptableBase.OmitEncryptionMethods omitEncryptionMethods,
        boolean restrictToSoap)
    {
        super(
            osKeys,
            baseUrl,
            baseSoapUrl,
            supportedProtocolURIs,
            "AttributeAuthorityDescriptor",
            authService,
            secinfo,
            oldSigningKey,
            omitEncryptionMethods);
        // Order matters: setAttributeServiceEndpoints reads this field, so calling it first would
        // hit a null and throw NullPointerException.
        this.m_attributeServiceFactories = constructAttributeServiceFactories(restrictToSoap);
        setAttributeServiceEndpoints();
    }

    public AttributeAuthorityDescriptor(
        OSPKeyDescriptor keyDescriptor,
        String baseUrl,
        String baseSoapUrl,
        Collection<String> supportedProtocolURIs,
        NIDPAuthenticationService authService,
        Properties secinfo,
        final CFGProtocolEncryptableBase.OmitEncryptionMethods omitEncryptionMethods,
        boolean restrictToSoap)
    {
        // Unlike the OSPKeys variant, this one passes no old-signing-key flag to the base.
        super(
            keyDescriptor,
            baseUrl,
            baseSoapUrl,
            supportedProtocolURIs,
            "AttributeAuthorityDescriptor",
            authService,
            secinfo,
            omitEncryptionMethods);
        // Must be assigned before setAttributeServiceEndpoints reads it, as in the other
        // constructor.
        this.m_attributeServiceFactories = constructAttributeServiceFactories(
            restrictToSoap);
        setAttributeServiceEndpoints();
    }

    private AttributeAuthorityDescriptor(
        Element eltRoot, 
        NIDPAuthenticationService authService,
        java.util.Properties secinfo)
    {
        super(eltRoot, authService, secinfo);
        // Parsed descriptors always keep only the SOAP factory. Their endpoints come from the
        // element itself, not from setAttributeServiceEndpoints.
        this.m_attributeServiceFactories = constructAttributeServiceFactories(true);
        // Endpoints parsed from the element use the non-SOAP base URL factory.
        setAttrServicesMap(newEndpoints(eltRoot, AttributeService.getFactory(getBaseUrlFactory(), getNamespace())));
        // NameIDFormat and AttributeProfile values are read in the descriptor's own namespace.
        setNameIDFormats(XMLUtil.getAllNS(eltRoot, getNamespace(), "NameIDFormat"));
        setAttributeProfiles(XMLUtil.getAllNS(eltRoot, getNamespace(), "AttributeProfile"));
        setAttributes(newCollection(eltRoot, SAML2Attribute.getFactory(getService(), getSecurityProperties())));
    }

    /**
     * With restrictToSoap true, only the SOAP factory is kept. Otherwise the URLs are compared: if
     * base and SOAP both render as the same string, one non-SOAP factory is kept. If they differ,
     * two factories are kept, non-SOAP first.
     */
    private Collection<EndpointFactory<AttributeService>> constructAttributeServiceFactories(boolean restrictToSoap)
    {
        Collection<EndpointFactory<AttributeService>> factories;
        EndpointFactory<AttributeService> nonSoapFactory;
        if (restrictToSoap) {
            nonSoapFactory = null;
            factories = Collections.singleton(
                AttributeService.getFactory(getBaseSoapUrlFactory(), getNamespace()));
        }

        else {
            // The factories are compared by the string of a freshly built URI, not by object
            // identity.
            String nonSoapUrl = getBaseUrlFactory().newInstance().toString();
            nonSoapFactory = AttributeService.getFactory(getBaseUrlFactory(), getNamespace());
            String soapUrl = getBaseSoapUrlFactory().newInstance().toString();
            if (nonSoapUrl.equals(soapUrl)) {
                factories = Collections.singleton(nonSoapFactory);
            }
            else {
                // The list holds at most two factories, with the non-SOAP one first.
                factories = new ArrayList<>(2);
                factories.add(nonSoapFactory);
                factories.add(AttributeService.getFactory(getBaseSoapUrlFactory(), getNamespace()));
            }
        }

        return factories;
    }

    /**
     * @return The collection of attribute service factories.
     */
    protected Collection<? extends EndpointFactory<AttributeService>> getAttributeServiceFactories()
    {
        return m_attributeServiceFactories;
    }


    /* **************************************************************** */
    /* Validate
    /* **************************************************************** */
    @Override
    public void validate(ValidationMessages messageBuffer)
    {
        // try-with-resources closes the pushed context even if a check throws. The base checks run
        // before the attributes and the endpoint container.
        try (ValidationMessages message = messageBuffer.pushContext(this)) {
            super.validate(message);
            validate(message, getAttributes());
            validate(message, getAttrServicesMap());
        }
    }
    
    
    /* **************************************************************** */
    /* Create Element
    /* **************************************************************** */
    @Override
    public Element createElement(Document doc)
    {
        // After the base content, children are added as AttributeService, NameIDFormat,
        // AttributeProfile, then Attribute, following the schema sequence.
        Element e = super.createElement(doc);
        append(e, getAttrServicesMap());
        XMLUtil.setAllNS(e, getNamespace(), "NameIDFormat", getNameIDFormats());
        XMLUtil.setAllNS(e, getNamespace(), "AttributeProfile", getAttributeProfiles());
        append(e, getAttributes());
        return e;
    }
    
    
    /* **************************************************************** */
    /* Protected/ Package private
    /* **************************************************************** */
    // Additional Elements
    private void setAttributeServiceEndpoints()
    {
        // Each factory adds one endpoint with the SOAP binding URN, so two factories give two SOAP
        // endpoints, one per base URL.
        for (EndpointFactory<AttributeService> factory : getAttributeServiceFactories()) {
            getAttrServicesMap()
            .add(factory.newMappedInstance(
                "soap", null,
                "urn:oasis:names:tc:SAML:2.0:bindings:SOAP"));
        }
    }
    /**
     * Returns the live container, so callers can add endpoints directly.
     */
    protected Endpoints<Endpoint> getAttrServicesMap()    { return m_attrServicesMap; }
    protected void setAttrServicesMap(EndpointContainer endpointContainer)
    {
        // Appends to whatever the container already holds; nothing is cleared first.
        m_attrServicesMap.addAll(endpointContainer);
    }

    protected void setAttributes(Collection<? extends SAML2Attribute> attributes)
    {
        CollectionUtil.copy(m_attributes, attributes);
    }

    protected void setNameIDFormats(Collection<? extends String> arStrings)
    {
        CollectionUtil.copy(m_nameIDFormats, arStrings);
    }

    protected void setAttributeProfiles(Collection<? extends String> arStrings)
    {
        CollectionUtil.copy(m_attributeProfiles, arStrings);
    }

    public Collection<? extends Endpoint> getAttributeServiceEndpoints(String binding)
    {
        // The lookup is by binding URN, and what comes back on no match depends on
        // EndpointContainer.
        return m_attrServicesMap.get(binding);
    }
    
    /**
     * Adds to the live list without a duplicate check.
     */
    public void addAttribute(SAML2Attribute attribute)
    {
        m_attributes.add(attribute);
    }
    
    
    /* **************************************************************** */
    /* Access Attributes
    /* **************************************************************** */
    public Collection<? extends SAML2Attribute> getAttributes()
    {
        return Collections.unmodifiableCollection(m_attributes);
    }

    public Collection<String> getNameIDFormats()
    {
        return Collections.unmodifiableCollection(m_nameIDFormats);
    }

    /**
     * @param format
     */
    public void addNameIDFormat(String format)
    {
        // Duplicates are kept; the list is not checked.
        m_nameIDFormats.add(format);
    }
    
    
    /**
     * @param profile
     */
    public void addAttributeProfiles(String profile)
    {
        m_attributeProfiles.add(profile);
    }
    
    /**
     * Get attribute profiles
     *
     * @return Collection of Strings
     */
    public Collection<String> getAttributeProfiles()
    {
        return Collections.unmodifiableCollection(m_attributeProfiles);
    }

    /* **************************************************************** */
    /* Build string
    /* **************************************************************** */
    @Override
    public StringBuilder buildString(StringBuilder sb, int level)
    {
        // The base text is written first, and this class's entries follow one indent level deeper.
        super.buildString(sb, level);

        StringUtil.toString(sb, "NameID formats", getNameIDFormats(), level + 1);
        StringUtil.toString(sb, "Attribute profiles", getAttributeProfiles(), level + 1);
        // The cast requires the container to implement HasBuildString, or a ClassCastException is
        // thrown.
        StringUtil.toString(sb, (HasBuildString) getAttrServicesMap(), level + 1);
        StringUtil.toString(sb, "Attributes", getAttributes(), level + 1);

        return sb;
    }


    /* **************************************************************** */
    /* Private
    /* **************************************************************** */
    private final Collection<SAML2Attribute> m_attributes =
                                        new LinkedList<>();
    /**
     * The container is labeled "Attribute Service" and is given this descriptor as its owner.
     */
    private final EndpointContainer m_attrServicesMap =
                                        new EndpointContainer(this, "Attribute Service");
    private final Collection<String> m_nameIDFormats =
                                        new ArrayList<>();
    private final Collection<String> m_attributeProfiles =
                                        new LinkedList<>();

    /**
     * Final, and set in every constructor before any attribute service endpoint is added.
     */
    private final Collection<EndpointFactory<AttributeService>> m_attributeServiceFactories;
}
