package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2Subject;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 AttributeQuery protocol message.
 */
public final class SAML2AttributeQuery
            extends SAML2Request
{
    /**
     * Get a factory instance to read data into instances of this class.
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param binding
     *            the binding with which this instance was received
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     * @return the factory instance
     */
    public static XMLBaseFactory<SAML2AttributeQuery> getFactory(MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        return new SAML2PFactoryBase<SAML2AttributeQuery>("AttributeQuery", meProvider, service, securityProperties)
        {
            @Override
            public SAML2AttributeQuery newInstance(Element element)
            {
                return new SAML2AttributeQuery(element, getMeProvider(), binding, getService(), getSecurityProperties());
            }
        };
    }

    /**
     * Constructor.
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param destinationSite
     *            the destination site
     * @param providerId
     *            the ID of the destination site
     * @param subject
     *            the identifier of the security principal (end-user) for whom an attribute query is made to their home
     *            Identity Provider
     * @param binding
     *            the binding
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    public SAML2AttributeQuery(MeProvider meProvider, SAML2TrustedProvider destinationSite, String providerId,
                SAML2Subject subject, String binding, NIDPAuthenticationService service,
                Properties securityProperties)
    {
        super("AttributeQuery", meProvider, destinationSite, providerId, binding, service, securityProperties);
        setSubject(subject);
    }

    private SAML2AttributeQuery(Element element, MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        super(element, meProvider, binding, service, securityProperties);
        // Attributes are optional when parsing; an element with none gives an empty collection.
        setAttributes(newCollection(element, SAML2Attribute.getFactory(getService(), getSecurityProperties())));
        // The subject is required, so parsing an AttributeQuery without one fails in
        // newRequiredInstance.
        setSubject(
                    newRequiredInstance(element,
                                SAML2Subject.getFactory(getMeProvider(), getService(), getSecurityProperties())));
    }

    /**
     * Get the &lt;saml:Attribute&gt; elements.
     * <p>
     * This collection is <b>unmodifiable</b>. See {@link #addAttribute(SAML2Attribute)} for the method used to add a
     * &lt;saml:Attribute&gt; element.
     * </p>
     *
     * @return the unmodifiable collection of &lt;saml:Attribute&gt; elements
     */
    public Collection<? extends SAML2Attribute> getAttributes()
    {
        return Collections.unmodifiableCollection(m_attributes);
    }

    /**
     * Set the attributes.
     *
     * @param attributes
     *            the collection of &lt;saml:Attribute&gt; elements to copy
     */
    protected void setAttributes(Collection<? extends SAML2Attribute> attributes)
    {
        CollectionUtil.copy(m_attributes, attributes);
    }

    /**
     * Add an attribute to the end of the list of attributes.
     *
     * @param attribute
     *            the attribute to add
     */
    public void addAttribute(SAML2Attribute attribute)
    {
        // No null check is made here, unlike addAssertion in the response classes, so a null
        // attribute would be stored.
        m_attributes.add(attribute);
    }

    /**
     * Get the collection of attribute names.
     *
     * @return the collection of attribute names
     */
    public Collection<? extends String> getAttributeNames()
    {
        // A new list is built on every call, so callers may modify the result without affecting
        // the query.
        Collection<String> names = new ArrayList<>(getAttributes().size());
        for (SAML2Attribute attribute : getAttributes())
        {
            names.add(attribute.getAttributeName());
        }
        return names;
    }

    /**
     * Get the identifier of the security principal (end-user) for whom an attribute query is made to their home
     * Identity Provider.
     *
     * @return the identifier of the security principal (end-user) for whom an attribute query is made to their home
     *         Identity Provider
     */
    public SAML2Subject getSubject()
    {
        return m_subject;
    }

    /**
     * Set the subject.
     *
     * @param subject
     *            the subject to set
     */
    protected void setSubject(SAML2Subject subject)
    {
        m_subject = subject;
    }

    @Override
    public void validate(ValidationMessages validationMessages)
    {
        try (ValidationMessages messages = validationMessages.pushContext(this))
        {
            super.validate(messages);
            // The subject is validated before the attributes so its errors are reported first.
            validate(messages, getSubject());
            validate(messages, getAttributes());
        }
    }

    @Override
    public Element createElement(Document document)
    {
        final Element parent = super.createElement(document);
        // The subject is written before the attributes, the order an AttributeQuery requires.
        append(parent, getSubject());
        append(parent, getAttributes());
        return parent;
    }

    private final Collection<SAML2Attribute> m_attributes = new ArrayList<>();
    private SAML2Subject m_subject;
}
