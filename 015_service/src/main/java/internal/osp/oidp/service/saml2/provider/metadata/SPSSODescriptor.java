/*
 * Represents the service-provider role in SAML 2 metadata. On top of the shared SSO descriptor it
 * holds two signing flags, an indexed container of assertion consumer endpoints and a map of
 * attribute consuming services keyed by index. The public constructors start empty and are filled
 * through the binding setters, while getFactory yields instances that parse an existing element.
 * createElement writes the state back as XML after the parent's children, buildString renders it
 * as indented text, and validate checks it inside a pushed context. The default attribute consumer
 * is tracked apart from the map and is set only through addAttributeConsumingService.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.crypto.OSPKeyDescriptor;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Models the functionality of the <SPSSODesciptor> element.
 */
public final class SPSSODescriptor extends SSODescriptor {
    /**
     * Builds the factory that parses SPSSODescriptor elements. The anonymous subclass captures
     * providerID, so every instance it parses gets that same ID, while the service and security
     * properties come from the factory's own getters.
     */
    public static XMLBaseFactory<SPSSODescriptor> getFactory(String providerID,
                                                             NIDPAuthenticationService service,
                                                             Properties securityProperties) {
        return new SAML2MDBaseFactory<SPSSODescriptor>("SPSSODescriptor", service, securityProperties) {
            @Override
            public SPSSODescriptor newInstance(Element source) {
                return new SPSSODescriptor(source, providerID, getService(), getSecurityProperties());
            }
        };
    }

    /**
     * getAssertionConsumerService and getAssertionConsumerServices both return this same
     * container, and the setters add to it rather than swap it out.
     */
    private final IndexedEndpointContainer m_assertionConsumerService;
    /**
     * Keyed by each service's index, so adding a second service whose index is already present
     * replaces the first one in the map.
     */
    private final Map<Integer, AttributeConsumingService> m_attributeConsumingServices;
    /**
     * Holds the last service added with isDefault true. It is null until such a service is added,
     * and clearing or replacing the map does not reset it.
     */
    private AttributeConsumingService m_defaultAttributeConsumer;

    /**
     * Built once from the base URL factory and namespace; every binding setter below creates its
     * consumer endpoints through it.
     */
    private final IndexedEndpointFactory<AssertionConsumerService> m_assertionConsumerServiceFactory;

    private boolean m_authnRequestsSigned;
    private boolean m_wantAssertionsSigned;

    /**
     * Creates a descriptor from a key store with no consumer endpoints and no attribute services;
     * they are added afterwards through the setters.
     */
    public SPSSODescriptor(final OSPKeys keyStore,
                           final String base,
                           final String baseSoapUrl,
                           final String providerID,
                           final Collection<? extends String> protocols,
                           final NIDPAuthenticationService service,
                           final Properties securityProperties,
                           final boolean oldSigningKey,
                           final CFGProtocolEncryptableBase.OmitEncryptionMethods methods,
                           final boolean soapEnabled) {
        super(keyStore, base, baseSoapUrl, protocols, "SPSSODescriptor", service, securityProperties, oldSigningKey, methods, soapEnabled);

        m_assertionConsumerService = new IndexedEndpointContainer(this, "Assertion Consumer Service");
        m_attributeConsumingServices = new HashMap<Integer, AttributeConsumingService>();
        m_assertionConsumerServiceFactory = AssertionConsumerService.getFactory(getBaseUrlFactory(), getNamespace());
        // Runs after the containers are built, so the provider ID is set on a fully constructed
        // descriptor.
        setPID(providerID);
    }

    /**
     * Works like the key-store constructor but takes a single key descriptor and has no
     * old-signing-key flag.
     */
    public SPSSODescriptor(final OSPKeyDescriptor keyDescriptor,
                           final String base,
                           final String baseSoapUrl,
                           final String providerID,
                           final Collection<? extends String> protocols,
                           final NIDPAuthenticationService service,
                           final Properties securityProperties,
                           final CFGProtocolEncryptableBase.OmitEncryptionMethods methods,
                           final boolean soapEnabled) {
        super(keyDescriptor, base, baseSoapUrl, protocols, "SPSSODescriptor", service, securityProperties, methods, soapEnabled);
        m_assertionConsumerService = new IndexedEndpointContainer(this, "Assertion Consumer Service");
        m_attributeConsumingServices = new HashMap<Integer, AttributeConsumingService>();
        m_assertionConsumerServiceFactory = AssertionConsumerService.getFactory(getBaseUrlFactory(), getNamespace());
        setPID(providerID);
    }

    /**
     * Parsing constructor, reached only through getFactory. Both signing flags default to false
     * when their attributes are absent from the element.
     */
    private SPSSODescriptor(Element source, String providerID, NIDPAuthenticationService service, Properties securityProperties) {
        super(source, providerID, service, securityProperties);
        m_assertionConsumerService = new IndexedEndpointContainer(this, "Assertion Consumer Service");
        m_attributeConsumingServices = new HashMap<Integer, AttributeConsumingService>();
        m_assertionConsumerServiceFactory = AssertionConsumerService.getFactory(getBaseUrlFactory(), getNamespace());
        setAuthnRequestsSigned(XMLUtil.getBooleanAttributeNS(source, Namespace.NULL, "AuthnRequestsSigned", false));
        setWantAssertionsSigned(XMLUtil.getBooleanAttributeNS(source, Namespace.NULL, "WantAssertionsSigned", false));
        // Parses the AssertionConsumerService children with a fresh factory of the same kind as
        // the field and adds them to the container built just above, so that container must exist
        // before this call.
        setAssertionConsumerService(this.<AssertionConsumerService>newIndexedEndpoints(source, AssertionConsumerService.getFactory(getBaseUrlFactory(), getNamespace())));
        // Uses the collection overload so that each parsed service passes through
        // addAttributeConsumingService and can become the default.
        setAttributeConsumingServices(this.<AttributeConsumingService>newCollection(source, AttributeConsumingService.getFactory(getService(), getSecurityProperties())));
    }

    @Override
    protected String setEndpointName(String base) {
        return "sp" + base;
    }

    protected IndexedEndpointFactory<AssertionConsumerService> getAssertionConsumerServiceFactory() {
        return m_assertionConsumerServiceFactory;
    }

    public IndexedEndpointContainer getAssertionConsumerService() {
        return m_assertionConsumerService;
    }

    /**
     * Despite its name, this appends the given endpoints to the existing container, and nothing
     * already in it is removed here.
     */
    public void setAssertionConsumerService(IndexedEndpointContainer assertionConsumerService) {
        m_assertionConsumerService.addAll(assertionConsumerService);
    }

    /**
     * Replaces the map contents, and null leaves the map empty. The default attribute consumer is
     * left untouched, even when the new map holds a service flagged as default.
     */
    public void setAttributeConsumingServices(Map<Integer, AttributeConsumingService> services) {
        m_attributeConsumingServices.clear();
        if (services != null) {
            m_attributeConsumingServices.putAll(services);
        }
    }

    protected void setAttributeConsumingServices(Collection<? extends AttributeConsumingService> services) {
        // Clears the map through the map overload first. The cast picks that overload, because a
        // bare null would match both signatures.
        setAttributeConsumingServices((Map<Integer, AttributeConsumingService>) null);
        if (services != null) {
            for (AttributeConsumingService service : services) {
                addAttributeConsumingService(service);
            }
        }
    }

    public void setAuthnRequestsSigned(boolean signed) {
        m_authnRequestsSigned = signed;
    }

    public boolean getAuthnRequestsSigned() {
        return m_authnRequestsSigned;
    }

    public void setWantAssertionsSigned(boolean signed) {
        m_wantAssertionsSigned = signed;
    }

    public boolean getWantAssertionsSigned() {
        return m_wantAssertionsSigned;
    }

    /**
     * Adds a consumer endpoint under the mapped name "spassertion_consumer" at the given index.
     * The POST, Artifact and PAOS setters differ only in the binding URN.
     */
    public void setRedirectAssertionConsumerService(int index, boolean isDefault) {
        getAssertionConsumerServices().add(
                getAssertionConsumerServiceFactory().newMappedInstance("spassertion_consumer", null, index, isDefault,
                                                                       "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"));
    }

    public void setPostAssertionConsumerService(int index, boolean isDefault) {
        getAssertionConsumerServices().add(
                getAssertionConsumerServiceFactory().newMappedInstance("spassertion_consumer", null, index, isDefault,
                                                                       "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
    }

    public void setArtifactAssertionConsumerService(int index, boolean isDefault) {
        getAssertionConsumerServices().add(
                getAssertionConsumerServiceFactory().newMappedInstance("spassertion_consumer", null, index, isDefault,
                                                                       "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"));
    }

    public void setPAOSAssertionConsumerService(int index, boolean isDefault) {
        getAssertionConsumerServices().add(
                getAssertionConsumerServiceFactory().newMappedInstance("spassertion_consumer", null, index, isDefault,
                                                                       "urn:oasis:names:tc:SAML:2.0:bindings:PAOS"));
    }

    /**
     * Same as the two-argument Artifact setter, except that the caller's base replaces the fixed
     * "spassertion_consumer" name.
     */
    public void setArtifactAssertionConsumerService(int index, boolean isDefault, String base) {
        getAssertionConsumerServices().add(
                getAssertionConsumerServiceFactory().newMappedInstance(base, null, index, isDefault,
                                                                       "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"));
    }

    /**
     * Uses newCustomInstance with a base and a binding chosen by the caller, instead of the mapped
     * name and a fixed binding.
     */
    public void setCustomAssertionConsumerService(int index, boolean isDefault, String base, String binding) {
        getAssertionConsumerServices().add(
                getAssertionConsumerServiceFactory().newCustomInstance(base,
                                                                       null, index, isDefault, binding));
    }

    public IndexedEndpointContainer getAssertionConsumerServices() {
        return m_assertionConsumerService;
    }

    /**
     * Looks the binding up at index 0 only, as the three supports methods below also do.
     */
    public boolean assertionConsumerServiceSupports(String binding) {
        return getAssertionConsumerServices().get(binding, 0) != null;
    }

    public boolean supportsAssertionConsumerServicePost() {
        return getAssertionConsumerServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", 0) != null;
    }

    public boolean supportsAssertionConsumerServiceRedirect() {
        return getAssertionConsumerServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", 0) != null;
    }

    public boolean supportsAssertionConsumerServiceArtifact() {
        return getAssertionConsumerServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", 0) != null;
    }

    /**
     * Returns null for an undefined binding. If the requested index has no endpoint and is not 0,
     * the lookup falls back to index 0. For HTTP-POST at index 3, with only index 0 registered,
     * the index 0 endpoint is returned. A request for index 0 gets no second lookup.
     */
    public Endpoint getAssertionConsumerServiceEndpoint(final String binding, final int index) {
        if (!StringUtil.isDefined(binding)) {
            return null;
        }

        final IndexedEndpoint result = m_assertionConsumerService.get(binding, index);

        if ((null == result) && (0 != index)) {
            return m_assertionConsumerService.get(binding, 0);
        }

        return result;
    }

    /**
     * Shorthand for index 0, which never reaches the fallback.
     */
    public Endpoint getAssertionConsumerServiceEndpoint(final String binding) {
        return getAssertionConsumerServiceEndpoint(binding, 0);
    }

    /**
     * Updates the default pointer before storing the service under getIndex. A null service throws
     * on the isDefault call.
     */
    public void addAttributeConsumingService(AttributeConsumingService service) {
        if (service.isDefault()) {
            m_defaultAttributeConsumer = service;
        }
        m_attributeConsumingServices.put(new Integer(service.getIndex()), service);
    }

    /**
     * A read-only view over the live map values, so later additions show through it. Iteration
     * follows the HashMap, which promises no index order.
     */
    public Collection<? extends AttributeConsumingService> getAttributeConsumingServices() {
        return Collections.unmodifiableCollection(m_attributeConsumingServices.values());
    }

    /**
     * The index is autoboxed for the lookup; the result is null when no service has that index.
     */
    public AttributeConsumingService getAttributeConsumingService(int index) {
        return m_attributeConsumingServices.get(index);
    }

    public AttributeConsumingService getDefaultAttributeConsumingService() {
        return m_defaultAttributeConsumer;
    }

    @Override
    public void validate(ValidationMessages messages) {
        // try-with-resources closes the pushed context once the parent's checks and the attribute
        // service checks have run in it.
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            validate(context, getAttributeConsumingServices());
        }
    }

    @Override
    public Element createElement(Document document) {
        // The SP attributes and children are added after the parent's ArtifactResolutionService,
        // SingleLogoutService and NameIDFormat children. This follows the element sequence the
        // SAML metadata schema sets for SPSSODescriptor.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "AuthnRequestsSigned", getAuthnRequestsSigned(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "WantAssertionsSigned", getWantAssertionsSigned(), false);
        append(element, getAssertionConsumerService());
        append(element, getAttributeConsumingServices());
        return element;
    }

    /**
     * Creates a new XML document with the metadata in the passed XML element
     * appended
     *
     * @param parent the parent element
     * @return a new Document with the XML metadata appended
     */
    public Document toDocument(Element parent) throws Exception {
        // The returned document is the owner of whatever element append returns.
        return append(parent).getOwnerDocument();
    }

    @Override
    public StringBuilder buildString(StringBuilder result, int indent) {
        result = super.buildString(result, indent);
        StringUtil.toString(result, "Signed AuthnRequest", Boolean.valueOf(getAuthnRequestsSigned()), indent + 1);
        StringUtil.toString(result, "Want signed assertions", Boolean.valueOf(getWantAssertionsSigned()), indent + 1);
        StringUtil.toString(result, (HasBuildString) getAssertionConsumerService(), indent + 1);

        // An empty map prints a single "empty" line; otherwise each service is printed beneath a
        // label holding its index key.
        if (!m_attributeConsumingServices.isEmpty()) {
            StringUtil.label(result, "Attribute Consuming Service", indent + 1);
            for (Map.Entry<Integer, AttributeConsumingService> service : m_attributeConsumingServices.entrySet()) {
                StringUtil.label(result, service.getKey().toString(), indent + 1);
                StringUtil.toString(result, (HasBuildString) service.getValue(), indent + 2);
            }
        } else {
            StringUtil.toString(result, "Attribute Consuming Service", "empty", indent + 1);
        }

        if (null != getDefaultAttributeConsumingService()) {
            // The service name is looked up with the JVM default locale rendered as a string, for
            // example en_US.
            StringUtil.toString(result, "Default Attribute Consuming Service", getDefaultAttributeConsumingService().getServiceName(Locale.getDefault().toString()), indent + 1);
        }

        return result;
    }
}
