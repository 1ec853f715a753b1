package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class corresponds to the AttributeConsumingServiceType type-definition from the saml-schema-metadata-2.0
 * schema.
 * <p>
 * &lt;complexType name="AttributeConsumingServiceType"&gt;
 * &lt;sequence&gt;
 * &lt;element ref="md:ServiceName" maxOccurs="unbounded"/&gt;
 * &lt;element ref="md:ServiceDescription" minOccurs="0" maxOccurs="unbounded"/&gt;
 * &lt;element ref="md:RequestedAttribute" maxOccurs="unbounded"/&gt;
 * &lt;/sequence&gt;
 * &lt;attribute name="index" type="unsignedShort" use="required"/&gt;
 * &lt;attribute name="isDefault" type="boolean" use="optional"/&gt;
 * &lt;/complexType&gt;
 */
public final class AttributeConsumingService extends XMLBase {

    /**
     * The anonymous factory builds each loaded instance with the service and security properties
     * it was created with. Every consuming service parsed through one factory therefore shares
     * those values.
     */
    public static XMLBaseFactory<AttributeConsumingService> getFactory(
            final NIDPAuthenticationService service, final Properties properties) {
        return new SAML2MDBaseFactory<AttributeConsumingService>("AttributeConsumingService", service, properties) {
            @Override
            public AttributeConsumingService newInstance(final Element source) {
                return new AttributeConsumingService(source, getService(), getSecurityProperties());
            }//end newInstance
        };
    }//end getFactory

    private static final String INDEX = "index";
    private static final String IS_DEFAULT_SOURCE_ATTRIBUTE = "isDefault";
    private static final String IS_REQUIRED_SOURCE_ATTRIBUTE = "isRequired";

    private final int m_index;
    private final NIDPAuthenticationService m_service;

    /**
     * A name in each language.
     */
    private final Map<String, String> m_serviceName = new HashMap<>();
    /**
     * A description in each language.
     */
    private final Map<String, String> m_serviceDescription = new HashMap<>();
    private final Collection<SAML2Attribute> m_requiredAttributes = new LinkedList<>();
    private final Collection<SAML2Attribute> m_optionalAttributes = new LinkedList<>();
    private boolean m_isDefault;

    /**
     * Requires: A non-negative index identifying this consuming service within a configuration, a non-null service,
     * and a non-null security properties.
     *
     * @param index      A non-negative index identifying this consuming service within a configuration.
     * @param service    The service.
     * @param properties The security properties.
     */
    public AttributeConsumingService(final int index, final NIDPAuthenticationService service, final Properties properties) {
        super("AttributeConsumingService", SAML2MetadataConstants.SAML2_NS_MD, properties);
        m_service = service;
        m_index = index;
        m_isDefault = false;
    }//end constructor

    /**
     * Requires: A non-null source element, a non-null service, and a non-null security properties.
     *
     * @param source     The source element.
     * @param service    The service.
     * @param properties The security properties.
     */
    private AttributeConsumingService(final Element source, final NIDPAuthenticationService service,
                                      final Properties properties) {
        super(source, properties);
        m_service = service;
        // If the required index attribute is missing, it falls back to 0, so an element with no
        // index reads the same as one with index 0.
        m_index = t_getIntegerAttributeNS(source, Namespace.NULL, INDEX, 0);
        m_isDefault = XMLUtil.getBooleanAttributeNS(source, Namespace.NULL, IS_DEFAULT_SOURCE_ATTRIBUTE, false);
        for (final Element serviceNameElement : XMLUtil.getChildElementsNS(
                source, getNamespace(), "ServiceName")) {
            // A name with no xml:lang attribute is stored under whatever key the lookup returns.
            // Entries that share a language key overwrite each other, so only the last one is
            // kept.
            final String language = XMLUtil.getAttributeNS(serviceNameElement, Namespace.NULL, "xml:lang");

            addServiceName(XMLUtil.getElementTextContent(serviceNameElement), language);
        }//end for
        for (final Element serviceDescriptionElement : XMLUtil.getChildElementsNS(
                source, getNamespace(), "ServiceDescription")) {
            final String language = XMLUtil.getAttributeNS(serviceDescriptionElement, Namespace.NULL, "xml:lang");

            addServiceDescription(XMLUtil.getElementTextContent(serviceDescriptionElement), language);
        }//end for
        for (final Element attributeElement : XMLUtil.getChildElementsNS(
                source, getNamespace(), "RequestedAttribute")) {
            // Each requested attribute is validated on its own, and its problems are copied into
            // the construction messages rather than thrown. Loading then continues with the other
            // attributes.
            final SAML2Attribute attribute = SAML2Attribute.createAttribute(
                    attributeElement, getService(), getSecurityProperties());

            try (final ValidationMessages messages = new ValidationMessages()) {
                attribute.validate(messages);

                // Warnings do not block anything: an attribute that has only warnings is still
                // added below.
                if(messages.anyWarnings()) {
                    getConstructionMessages().addConstructionWarning("Contained SAML2Attribute had warnings");
                    for(final ValidationMessage warning: messages.warnings()) {
                        getConstructionMessages().addConstructionWarning(warning.toString());
                    }//end for
                }//end if

                // An attribute that has errors is dropped, so it lands in neither the required
                // list nor the optional list. If every attribute is dropped, validate later
                // reports "No requested attributes".
                if (messages.anyErrors()) {
                    getConstructionMessages().addConstructionError("Contained SAML2Attribute had errors");
                    for (final ValidationMessage error : messages.errors()) {
                        getConstructionMessages().addConstructionError(error.toString());
                    }//end for
                } else {
                    // A missing isRequired attribute counts as false, so by default an attribute
                    // is optional.
                    if (XMLUtil.getBooleanAttributeNS(attributeElement, Namespace.NULL, IS_REQUIRED_SOURCE_ATTRIBUTE, false)) {
                        addRequiredAttribute(attribute);
                    } else {
                        addOptionalAttribute(attribute);
                    }//end else
                }//end else
            }
        }//end for
    }//end constructor

    protected NIDPAuthenticationService getService() {
        return m_service;
    }//end getService

    /**
     * @return A map of localized/translated names.
     */
    protected Map<String, String> getServiceName() {
        // Callers get a read-only view of the live map, so changes made through addServiceName
        // still show up in it.
        return Collections.unmodifiableMap(m_serviceName);
    }//end getServiceName

    /**
     * This replaces the whole map; null clears it. The entries are copied, so later changes to the
     * argument are not seen here.
     */
    protected void setServiceName(final Map<String, String> serviceName) {
        m_serviceName.clear();
        if (serviceName != null) {
            m_serviceName.putAll(serviceName);
        }//end if
    }//end setServiceName

    /**
     * @return A map of localized/translate descriptions.
     */
    protected Map<String, String> getServiceDescription() {
        return Collections.unmodifiableMap(m_serviceDescription);
    }//end getServiceDescription

    protected void setServiceDescription(final Map<String, String> serviceDescription) {
        m_serviceDescription.clear();
        if (serviceDescription != null) {
            m_serviceDescription.putAll(serviceDescription);
        }//end if
    }//end setServiceDescription

    /**
     * This replaces the whole list; null leaves it empty. validate reports an error when both the
     * required and optional lists are empty.
     */
    protected void setRequiredAttributes(final Collection<SAML2Attribute> requiredAttributes) {
        m_requiredAttributes.clear();
        if (requiredAttributes != null) {
            m_requiredAttributes.addAll(requiredAttributes);
        }//end if
    }//end setRequiredAttributes

    protected void setOptionalAttributes(final Collection<SAML2Attribute> optionalAttributes) {
        m_optionalAttributes.clear();
        if (optionalAttributes != null) {
            m_optionalAttributes.addAll(optionalAttributes);
        }//end if
    }//end setOptionalAttributes

    @Override
    public void validate(final ValidationMessages messages) {
        try (final ValidationMessages pushedMessages = messages.pushContext(this)) {
            super.validate(pushedMessages);

            // At least one service name is required; adding a ServiceDescription does not satisfy
            // this.
            if (getServiceName().isEmpty()) {
                pushedMessages.addError("Missing one or more required service names");
            }//end if

            if (getRequiredAttributes().isEmpty() && getOptionalAttributes().isEmpty()) {
                pushedMessages.addError("No requested attributes");
            }//end if

            // Both the required and the optional attributes go through this collection validation.
            validate(pushedMessages, getRequiredAttributes());
            validate(pushedMessages, getOptionalAttributes());
        }//end try
    }//end validate

    @Override
    public Element createElement(final Document document) {
        final Element retVal = super.createElement(document);

        // index is always written, and isDefault is passed a default of false alongside its value.
        XMLUtil.setAttributeNS(retVal, Namespace.NULL, INDEX, getIndex());
        XMLUtil.setAttributeNS(retVal, Namespace.NULL, IS_DEFAULT_SOURCE_ATTRIBUTE, isDefault(), false);

        String language;
        // The order in which names are written follows HashMap iteration, so it is not stable from
        // one run to the next.
        for (final Map.Entry<String, String> nameIt : getServiceName().entrySet()) {
            language = nameIt.getKey();

            XMLUtil.setAttributeNS(XMLUtil.setNS(retVal, getNamespace(), "ServiceName", nameIt.getValue()),
                    XML_NS, "xml:lang", language);
        }//end for
        for (final Map.Entry<String, String> descriptionIt : getServiceDescription().entrySet()) {
            language = descriptionIt.getKey();

            XMLUtil.setAttributeNS(
                    XMLUtil.setNS(retVal, getNamespace(), "ServiceDescription", descriptionIt.getValue()),
                    XML_NS, "xml:lang", language);
        }//end for

        Element resultElement;
        // Each attribute is wrapped as an md:RequestedAttribute, and the flag is written
        // explicitly as "true" or "false". When the element is read back, the flag sorts each
        // attribute into the same list it came from.
        for (final SAML2Attribute attribute : getRequiredAttributes()) {
            resultElement = (Element) retVal.appendChild(new SAML2Attribute(
                    "RequestedAttribute", SAML2MetadataConstants.SAML2_NS_MD, attribute)
                    .createElement(retVal.getOwnerDocument()));
            XMLUtil.setAttributeNS(resultElement, Namespace.NULL, IS_REQUIRED_SOURCE_ATTRIBUTE, Boolean.toString(true));
        }//end for
        for (final SAML2Attribute attribute : m_optionalAttributes) {
            resultElement = (Element) retVal.appendChild(new SAML2Attribute(
                    "RequestedAttribute", SAML2MetadataConstants.SAML2_NS_MD, attribute)
                    .createElement(retVal.getOwnerDocument()));
            XMLUtil.setAttributeNS(resultElement, Namespace.NULL, IS_REQUIRED_SOURCE_ATTRIBUTE, Boolean.toString(false));
        }//end for

        return retVal;
    }//end createElement

    /**
     * Associates a human-readable name for the service with a specific locale, with multiple names being possible
     * for different languages. The name of a service may be used in such contexts as consent dialogs seeking
     * approval from users for release of attributes to the service.
     * <p>
     * Requires: A non-null name, a non-null language.
     *
     * @param name     A non-null name for the service.
     * @param language A non-null language qualifier.
     */
    public void addServiceName(final String name, final String language) {
        // The language is the key, so adding a second name for the same language replaces the
        // first.
        m_serviceName.put(language, name);
    }//end addServiceName

    /**
     * Requires: A non-null localization language tag.
     *
     * @param language A non-null localization language tag.
     * @return The name in the language, or null if none was specified.
     */
    public String getServiceName(final String language) {
        return m_serviceName.get(language);
    }//end getServiceName

    /**
     * @return The languages for which names were specified.
     */
    public Collection<? extends String> getServiceNameLanguages() {
        return Collections.unmodifiableCollection(m_serviceName.keySet());
    }//end getServiceNameLanguages

    /**
     * Associates a human-readable description for the service with a specific locale, with multiple descriptions being
     * possible for different languages. The description of a service may be used in such contexts as consent dialogs
     * seeking approval from users for release of attributes to the service.
     * <p>
     * Requires: A non-null description, a non-null language.
     *
     * @param description A non-null description.
     * @param language    A non-null language.
     */
    public void addServiceDescription(final String description, final String language) {
        m_serviceDescription.put(language, description);
    }//end addServiceDescription

    /**
     * Requires: A non-null language.
     *
     * @param language A non-null language.
     * @return The translated description for the language, or null if none was specified.
     */
    public String getServiceDescription(final String language) {
        return m_serviceDescription.get(language);
    }//end getServiceDescription

    /**
     * @return The (possibly distinct from the name languages) languages for which some portion of a service
     * description was localized.
     */
    public Collection<? extends String> getServiceDescriptionLanguages() {
        return Collections.unmodifiableCollection(m_serviceDescription.keySet());
    }//end getServiceDescriptionLanguages

    /**
     * Adds a distinct required attribute to the requested list. The name of the attribute MUST be unique within the
     * set.
     * <p>
     * Requires: A non-null attribute.
     *
     * @param attribute A non-null attribute.
     */
    public void addRequiredAttribute(final SAML2Attribute attribute) {
        // No duplicate check is made here, so uniqueness of names is left to the caller.
        m_requiredAttributes.add(attribute);
    }//end addRequiredAttribute

    /**
     * @return A non-null collection of the attributes that the service requires.
     */
    public Collection<? extends SAML2Attribute> getRequiredAttributes() {
        return Collections.unmodifiableCollection(m_requiredAttributes);
    }//end getRequiredAttributes

    /**
     * Adds a distinct optional attribute to the requested list. The name of the attribute MUST be unique within the
     * set.
     * <p>
     * Requires: A non-null attribute.
     *
     * @param attribute A non-null attribute.
     */
    public void addOptionalAttribute(final SAML2Attribute attribute) {
        m_optionalAttributes.add(attribute);
    }//end addOptionalAttribute

    /**
     * @return A non-null collection of the attributes that the service optionally requires.
     */
    public Collection<? extends SAML2Attribute> getOptionalAttributes() {
        return Collections.unmodifiableCollection(m_optionalAttributes);
    }//end getOptionalAttributes

    /**
     * @return True if this service should be used as the default. False otherwise.
     */
    public boolean isDefault() {
        return m_isDefault;
    }//end isDefault

    /**
     * @param isDefault true if this service should be used as the default. False otherwise.
     */
    public void setDefault(final boolean isDefault) {
        m_isDefault = isDefault;
    }//end setDefault

    /**
     * @return A non-negative index uniquely associated with this consuming service within a configuration.
     */
    public int getIndex() {
        return m_index;
    }//end getIndex

}//end class AttributeConsumingService
