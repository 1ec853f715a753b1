/*
 * Holds the shared settings for exchanges with one provider and moves them between three forms: a
 * DOM element read by the element constructor, an object model edited through getters and setters,
 * and a DOM element written again by createElement. Subclasses fix the tag name and the attribute
 * type T. They supply newAttribute for copies and getAttributeFactory for parsing, and these
 * constructors call both. The copy constructor rebuilds each mutable child, so a copy can be
 * edited without touching its source. validate, createElement and buildString each call the
 * XMLBase version first and then handle this class's own XML attributes and child elements.
 */
package internal.osp.oidp.configuration.xml.schema;


import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.framework.configuration.SoapSecurityMethod;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.protocol.CFGSOAPTlsClientAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the settings that govern exchanges with a trusted provider: authentication cards, signing, SOAP security, name identifier formats and attributes.
 */
public abstract class CFGAccessSettings<A extends CFGAccessSettings<A, T>, T extends CFGAttributeBase<T>>
        extends XMLBase
{
    /**
     * These XML attribute names are read and written in the null namespace. They are also the keys
     * of VALIDATION_ITEMS, so renaming one changes the persisted format and its validation
     * together.
     */
    private static final String ATTR_SOAPSECURITY_METHOD_VALUE = "soapSecurityMethod";

    private static final String ATTR_SIGNATURE_C14N_ALGORITHM = "signatureC14nAlgorithm";

    private static final String ATTR_SIGNATURE_DIGEST_ALGORITHM = "signatureDigestAlgorithm";

    private static final String ATTR_SIGNATURE_KEY_IDENTIFICATION = "signatureKeyIdentification";

    private static final String ATTR_ATTRIBUTE_MAP_REF = "attributeMapRef";

    /**
     * getValidationItems adds these definitions. The digest entry declares SHA_256 as its default,
     * which matches the field initializer, the element constructor, the setter and createElement.
     * The key identification entry uses the first XmlKeyIdentification constant, as the element
     * constructor does.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_SOAPSECURITY_METHOD_VALUE, SoapSecurityMethod.NONE),
            new AttrDefString(ATTR_SIGNATURE_C14N_ALGORITHM),
            new AttrDefEnum(ATTR_SIGNATURE_DIGEST_ALGORITHM, HashAlgorithm.SHA_256).defaultValue(HashAlgorithm.SHA_256),
            new AttrDefEnum(ATTR_SIGNATURE_KEY_IDENTIFICATION, XmlKeyIdentification.values()[0]),
            new AttrDefString(ATTR_ATTRIBUTE_MAP_REF));

    /**
     * Null means that no SOAP security method is configured, which is what isSOAPSecurityMethodSet
     * reports. It is kept apart from an explicit NONE.
     */
    private SoapSecurityMethod m_SOAPSecurityMethod;
    private String m_signatureC14nAlgorithm;
    private HashAlgorithm m_signatureDigestAlgorithm = HashAlgorithm.SHA_256;
    private XmlKeyIdentification m_signatureKeyIdentification;
    /**
     * The initializer, the element constructor and setTlsClientAuth all keep this non-null, which
     * is why validate and createElement use it without a null check.
     */
    private CFGSOAPTlsClientAuth m_tlsClientAuth = new CFGSOAPTlsClientAuth();
    private String m_attributeMapRefId;
    /**
     * These final lists are owned by this instance, and callers only get unmodifiable views of
     * them. Attributes can also be added through addAttribute; transformations come only from the
     * constructors.
     */
    private final List<CFGAttrTransformation> m_attrTransformations = new ArrayList<>();
    /**
     * These optional child elements are null when absent, and then validate and createElement skip
     * them. getAuthCards is the one accessor that fills its field on demand.
     */
    private CFGBasicAuthentication m_basicAuthentication;
    private CFGAuthentication.CFGAuthCardList m_authCardsElement;
    private CFGIdFormat m_idFormat;
    private final List<T> m_attributes = new ArrayList<>();

    /**
     * A new instance starts in the configuration namespace with a SHA_256 digest and a default TLS
     * client authentication from the field initializers; every other setting stays null or empty
     * until set.
     */
    protected CFGAccessSettings(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGAccessSettings(CFGAccessSettings<A, T> that)
    {
        super(that);
        m_SOAPSecurityMethod = that.m_SOAPSecurityMethod;
        m_signatureC14nAlgorithm = that.m_signatureC14nAlgorithm;
        m_signatureDigestAlgorithm = that.m_signatureDigestAlgorithm;
        m_signatureKeyIdentification = that.m_signatureKeyIdentification;
        // Each mutable child is rebuilt with its copy constructor rather than shared. Editing the
        // copy's TLS settings, transformations or optional elements therefore leaves the source
        // untouched, and null optional children stay null.
        m_tlsClientAuth = new CFGSOAPTlsClientAuth(that.m_tlsClientAuth);
        m_attributeMapRefId = that.m_attributeMapRefId;
        for (CFGAttrTransformation transformation : that.m_attrTransformations)
        {
            m_attrTransformations.add(new CFGAttrTransformation(transformation));
        }
        m_basicAuthentication = (null != that.m_basicAuthentication) ? new CFGBasicAuthentication(that.m_basicAuthentication) : null;
        m_authCardsElement = (null != that.m_authCardsElement) ? new CFGAuthentication.CFGAuthCardList(that.m_authCardsElement) : null;
        m_idFormat = (null != that.m_idFormat) ? new CFGIdFormat(that.m_idFormat) : null;
        for (T item : that.m_attributes)
        {
            // Attribute copies go through the subclass's newAttribute. This runs inside the base
            // constructor, so the override runs before the subclass's own field initializers and
            // must not rely on them.
            m_attributes.add(newAttribute(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGAccessSettings(Element element)
    {
        super(element);
        String soapSecurityMethod = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SOAPSECURITY_METHOD_VALUE);
        // The method is parsed only when StringUtil.isDefined accepts the text, and fromXml is
        // called on the NONE constant to map that text to a constant. Otherwise the field stays
        // null rather than NONE, so a missing setting can be told apart from an explicit one.
        m_SOAPSecurityMethod = StringUtil.isDefined(soapSecurityMethod) ? SoapSecurityMethod.NONE.fromXml(soapSecurityMethod) : null;
        m_signatureC14nAlgorithm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_C14N_ALGORITHM);
        // The last argument is the fallback given to XMLUtil for this enum. SHA_256 here and the
        // first XmlKeyIdentification constant on the next line match the defaults in
        // VALIDATION_ITEMS.
        m_signatureDigestAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_DIGEST_ALGORITHM, HashAlgorithm.SHA_256);
        m_signatureKeyIdentification = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_KEY_IDENTIFICATION, XmlKeyIdentification.values()[0]);
        CFGSOAPTlsClientAuth tlsClientAuth = newInstance(element, CFGSOAPTlsClientAuth.getFactory());
        // With no TLS child element a default instance is made, which keeps m_tlsClientAuth
        // non-null.
        m_tlsClientAuth = (null != tlsClientAuth) ? tlsClientAuth : new CFGSOAPTlsClientAuth();
        m_attributeMapRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ATTRIBUTE_MAP_REF);
        m_attrTransformations.addAll(newCollection(element, CFGAttrTransformation.getFactory()));
        m_basicAuthentication = newInstance(element, CFGBasicAuthentication.getFactory());
        m_authCardsElement = newInstance(element, CFGAuthentication.CFGAuthCardList.getFactory());
        m_idFormat = newInstance(element, CFGIdFormat.getFactory());
        // The attribute factory comes from the subclass and is called during base construction, so
        // it must not depend on subclass fields. Attributes are appended in the order the factory
        // collection returns them.
        m_attributes.addAll(newCollection(element, getAttributeFactory()));
    }

    /**
     * Creates a copy of an attribute exchanged with the provider.
     */
    protected abstract T newAttribute(T that);

    /**
     * Retrieves the factory that reads the attributes exchanged with the provider.
     */
    protected abstract XMLBaseFactory<T> getAttributeFactory();

    /**
     * Retrieves the attributes exchanged with the provider.
     */
    public Collection<T> getAttributes()
    {
        // This is a read-only view of the live list: later addAttribute calls show through it, but
        // callers cannot change it.
        return Collections.unmodifiableList(m_attributes);
    }

    /**
     * The attribute is appended at the end, so createElement writes it after the existing ones.
     * Null is ignored and duplicates are kept.
     */
    public void addAttribute(T value)
    {
        if (null != value)
        {
            m_attributes.add(value);
        }
    }

    /**
     * Retrieves the local names of the enabled attributes exchanged with the provider.
     */
    public Collection<String> getAttributeNames()
    {
        // A new list is built on each call, in list order, keeping only the names of enabled
        // attributes that StringUtil.isDefined accepts. For example, [enabled "mail", disabled
        // "cn", enabled with an undefined name] gives ["mail"]. Duplicate names are not removed.
        List<String> names = new ArrayList<>();
        for (T attribute : m_attributes)
        {
            if (attribute.isEnabled() && StringUtil.isDefined(attribute.getLocalAttrName()))
            {
                names.add(attribute.getLocalAttrName());
            }
        }
        return names;
    }

    /**
     * Retrieves the signature c14n algorithm setting.
     */
    public String getSignatureC14nAlgorithm()
    {
        return m_signatureC14nAlgorithm;
    }

    /**
     * Sets the signature c14n algorithm setting.
     */
    public void setSignatureC14nAlgorithm(String value)
    {
        m_signatureC14nAlgorithm = value;
    }

    /**
     * Retrieves the signature digest algorithm setting.
     */
    public HashAlgorithm getSignatureDigestAlgorithm()
    {
        return m_signatureDigestAlgorithm;
    }

    /**
     * Sets the signature digest algorithm setting; <code>null</code> restores the default.
     */
    public void setSignatureDigestAlgorithm(HashAlgorithm value)
    {
        // This keeps the same default as the field initializer and the element constructor.
        m_signatureDigestAlgorithm = (null != value) ? value : HashAlgorithm.SHA_256;
    }

    /**
     * Retrieves the signature key identification setting.
     */
    public XmlKeyIdentification getSignatureKeyIdentification()
    {
        return m_signatureKeyIdentification;
    }

    /**
     * Sets the signature key identification setting.
     */
    public void setSignatureKeyIdentification(XmlKeyIdentification value)
    {
        m_signatureKeyIdentification = value;
    }

    /**
     * Retrieves the TLS client authentication settings of SOAP back channel requests; never
     * <code>null</code>.
     */
    public CFGSOAPTlsClientAuth getTlsClientAuth()
    {
        return m_tlsClientAuth;
    }

    public void setTlsClientAuth(CFGSOAPTlsClientAuth value)
    {
        // A null argument is replaced by a new default instance instead of being stored.
        m_tlsClientAuth = (null != value) ? value : new CFGSOAPTlsClientAuth();
    }

    /**
     * Retrieves the ID of the assertion attribute map used with the provider.
     */
    public String getAttributeMapRefId()
    {
        return m_attributeMapRefId;
    }

    public void setAttributeMapRefId(String value)
    {
        m_attributeMapRefId = value;
    }

    /**
     * Retrieves the attribute transformations; each is identified by the name of the attribute it
     * applies to.
     */
    public Collection<CFGAttrTransformation> getAttrTransformations()
    {
        // The returned view is read-only, and the list can only be filled through the
        // constructors.
        return Collections.unmodifiableList(m_attrTransformations);
    }

    /**
     * Retrieves the enabled transformation of an attribute; <code>null</code> if none.
     */
    public CFGAttrTransformation getAttrTransformation(String attrName)
    {
        // The list is scanned in order, and the first enabled transformation whose id matches
        // under StringUtil.areReferencesEqual is returned. A disabled match is skipped, so for
        // [disabled "mail", enabled "mail"] the second one is returned.
        for (CFGAttrTransformation transformation : m_attrTransformations)
        {
            if (transformation.isEnabled() && StringUtil.areReferencesEqual(attrName, transformation.getId()))
            {
                return transformation;
            }
        }
        return null;
    }

    /**
     * Retrieves the basic authentication setting.
     */
    public CFGBasicAuthentication getBasicAuthentication()
    {
        return m_basicAuthentication;
    }

    /**
     * Sets the basic authentication setting.
     */
    public void setBasicAuthentication(CFGBasicAuthentication value)
    {
        m_basicAuthentication = value;
    }

    /**
     * Retrieves the auth cards element setting.
     */
    public CFGAuthentication.CFGAuthCardList getAuthCardsElement()
    {
        return m_authCardsElement;
    }

    /**
     * Sets the auth cards element setting.
     */
    public void setAuthCardsElement(CFGAuthentication.CFGAuthCardList value)
    {
        m_authCardsElement = value;
    }

    /**
     * Retrieves the id format setting.
     */
    public CFGIdFormat getIdFormat()
    {
        return m_idFormat;
    }

    /**
     * Sets the id format setting.
     */
    public void setIdFormat(CFGIdFormat value)
    {
        m_idFormat = value;
    }

    /**
     * Retrieves the SOAP security method; <code>null</code> when not set.
     */
    public SoapSecurityMethod getSOAPSecurityMethod()
    {
        return m_SOAPSecurityMethod;
    }

    /**
     * Null clears the setting, so isSOAPSecurityMethodSet becomes false.
     */
    public void setSOAPSecurityMethod(SoapSecurityMethod value)
    {
        m_SOAPSecurityMethod = value;
    }

    public boolean isSOAPSecurityMethodSet()
    {
        return null != m_SOAPSecurityMethod;
    }

    /**
     * Retrieves the cards shown for the provider.
     */
    public CFGAuthentication.CFGAuthCardList getAuthCards()
    {
        // An empty card list is created and stored on first use, so this getter never returns
        // null. After such a call createElement also writes an auth cards child even if none was
        // parsed; getAuthCardsElement alone never creates one.
        if (null == getAuthCardsElement())
        {
            setAuthCardsElement(new CFGAuthentication.CFGAuthCardList());
        }
        return getAuthCardsElement();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // super may return null. In that case this level adds nothing and passes the null on.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Optional children are validated only when present. The TLS settings, the transformations
        // and the attributes are always passed, and the lists may be empty.
        super.validate(messages);
        if (null != m_basicAuthentication)
        {
            validate(messages, Collections.singleton(m_basicAuthentication));
        }
        if (null != m_authCardsElement)
        {
            validate(messages, Collections.singleton(m_authCardsElement));
        }
        if (null != m_idFormat)
        {
            validate(messages, Collections.singleton(m_idFormat));
        }
        validate(messages, Collections.singleton(m_tlsClientAuth));
        validate(messages, m_attrTransformations);
        validate(messages, m_attributes);
    }

    @Override
    public Element createElement(Document document)
    {
        // The XML attributes are written first, then the child elements in a fixed order: TLS
        // settings, transformations, basic authentication, auth cards, id format, attributes. Null
        // optional children are left out.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SOAPSECURITY_METHOD_VALUE, getSOAPSecurityMethod());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_C14N_ALGORITHM, getSignatureC14nAlgorithm());
        // SHA_256 is passed as this attribute's default, the same value the element constructor
        // falls back to.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_DIGEST_ALGORITHM, getSignatureDigestAlgorithm(), HashAlgorithm.SHA_256);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_KEY_IDENTIFICATION, getSignatureKeyIdentification());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTRIBUTE_MAP_REF, getAttributeMapRefId());
        append(element, m_tlsClientAuth);
        append(element, m_attrTransformations);
        if (null != m_basicAuthentication)
        {
            append(element, m_basicAuthentication);
        }
        if (null != m_authCardsElement)
        {
            append(element, m_authCardsElement);
        }
        if (null != m_idFormat)
        {
            append(element, m_idFormat);
        }
        append(element, m_attributes);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Every setting is printed, null ones included, one indent level below the header written
        // by super.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "SOAP security method", getSOAPSecurityMethod(), indent + 1);
        StringUtil.toString(sb, "Signature c14n algorithm", getSignatureC14nAlgorithm(), indent + 1);
        StringUtil.toString(sb, "Signature digest algorithm", getSignatureDigestAlgorithm(), indent + 1);
        StringUtil.toString(sb, "Signature key identification", getSignatureKeyIdentification(), indent + 1);
        StringUtil.toString(sb, "Tls client auth", getTlsClientAuth(), indent + 1);
        StringUtil.toString(sb, "Attribute map", getAttributeMapRefId(), indent + 1);
        StringUtil.toString(sb, "Attribute transformations", m_attrTransformations, indent + 1);
        StringUtil.toString(sb, "Basic authentication", m_basicAuthentication, indent + 1);
        StringUtil.toString(sb, "Auth cards element", m_authCardsElement, indent + 1);
        StringUtil.toString(sb, "Id format", m_idFormat, indent + 1);
        StringUtil.toString(sb, "Attributes", m_attributes, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;BasicAuthentication&gt;.
     */
    public static class CFGBasicAuthentication
            extends XMLBase
            implements HasIsEnabled
    {
        private static final String TAG_NAME = "BasicAuthentication";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_SEND_USERNAME = "sendUsername";

        @PasswordAttr
        private static final String ATTR_SEND_PASSWORD = "sendPassword";

        private static final String ATTR_VERIFY_USERNAME = "verifyUsername";

        @PasswordAttr
        private static final String ATTR_VERIFY_PASSWORD = "verifyPassword";

        /**
         * enabled defaults to false here, matching the field initializer, the element constructor
         * and createElement; keep all four in step.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
                new AttrDefString(ATTR_SEND_USERNAME),
                new AttrDefString(ATTR_SEND_PASSWORD),
                new AttrDefString(ATTR_VERIFY_USERNAME),
                new AttrDefString(ATTR_VERIFY_PASSWORD));

        /**
         * This is the only path to the private element constructor, and CFGAccessSettings uses it
         * through getFactory to parse the optional child.
         */
        private static final XMLBaseFactory<CFGBasicAuthentication> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGBasicAuthentication>(TAG_NAME, CFGBasicAuthentication.class)
        {
            @Override
            public CFGBasicAuthentication newInstance(Element element)
            {
                return new CFGBasicAuthentication(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGBasicAuthentication> getFactory()
        {
            return FACTORY;
        }

        private boolean m_enabled = false;
        private String m_sendUsername;
        private String m_sendPassword;
        private String m_verifyUsername;
        private String m_verifyPassword;

        public CFGBasicAuthentication()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGBasicAuthentication(CFGBasicAuthentication that)
        {
            // Every field is a boolean or a String, so copying them leaves the copy with no
            // mutable state shared with the source.
            super(that);
            m_enabled = that.m_enabled;
            m_sendUsername = that.m_sendUsername;
            m_sendPassword = that.m_sendPassword;
            m_verifyUsername = that.m_verifyUsername;
            m_verifyPassword = that.m_verifyPassword;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGBasicAuthentication(Element element)
        {
            super(element);
            // An element without the enabled attribute gives a disabled instance.
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
            m_sendUsername = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SEND_USERNAME);
            m_sendPassword = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SEND_PASSWORD);
            m_verifyUsername = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VERIFY_USERNAME);
            m_verifyPassword = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VERIFY_PASSWORD);
        }

        /**
         * Indicates the enabled setting.
         */
        public boolean isEnabled()
        {
            return m_enabled;
        }

        /**
         * Sets the enabled setting.
         */
        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        /**
         * Retrieves the send username setting.
         */
        public String getSendUsername()
        {
            return m_sendUsername;
        }

        /**
         * Sets the send username setting.
         */
        public void setSendUsername(String value)
        {
            m_sendUsername = value;
        }

        /**
         * Retrieves the send password setting.
         */
        public String getSendPassword()
        {
            return m_sendPassword;
        }

        /**
         * Sets the send password setting.
         */
        public void setSendPassword(String value)
        {
            m_sendPassword = value;
        }

        /**
         * Retrieves the verify username setting.
         */
        public String getVerifyUsername()
        {
            return m_verifyUsername;
        }

        /**
         * Sets the verify username setting.
         */
        public void setVerifyUsername(String value)
        {
            m_verifyUsername = value;
        }

        /**
         * Retrieves the verify password setting.
         */
        public String getVerifyPassword()
        {
            return m_verifyPassword;
        }

        /**
         * Sets the verify password setting.
         */
        public void setVerifyPassword(String value)
        {
            m_verifyPassword = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // false is passed as the default for enabled, the same value the reader falls back to.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SEND_USERNAME, getSendUsername());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SEND_PASSWORD, getSendPassword());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VERIFY_USERNAME, getVerifyUsername());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VERIFY_PASSWORD, getVerifyPassword());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
            StringUtil.toString(sb, "Send username", getSendUsername(), indent + 1);
            // Password values are shown as asterisks, so the text reveals only whether a password
            // is set.
            StringUtil.toString(sb, "Send password", (null != getSendPassword()) ? "********" : null, indent + 1);
            StringUtil.toString(sb, "Verify username", getVerifyUsername(), indent + 1);
            StringUtil.toString(sb, "Verify password", (null != getVerifyPassword()) ? "********" : null, indent + 1);
            return sb;
        }
    }
}
