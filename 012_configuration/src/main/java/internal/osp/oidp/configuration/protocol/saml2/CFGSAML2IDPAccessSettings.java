/*
 * Holds the settings for one trusted SAML 2 identity provider, kept as an XML configuration
 * element that can be read, edited, written back and printed. The factory passes an element to the
 * private constructor, which reads each attribute and falls back to a default when the attribute
 * is absent. The setters change the fields in place, createElement writes them out again, and
 * buildString lists them for display. Each default appears in four places that must stay in step:
 * the field initializers, the reads in the element constructor, the writes in createElement and
 * the VALIDATION_ITEMS definitions. The two reference lists are held as lists but stored in XML as
 * one whitespace-separated attribute each.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2IDPAccessSettings&gt;: how the identity service uses a trusted SAML 2 identity provider.
 */
public class CFGSAML2IDPAccessSettings
        extends CFGSAML2AccessSettings<CFGSAML2IDPAccessSettings, CFGAttribute>
{
    /**
     * The single element name, passed to the base class by the no-argument constructor and to the
     * factory, which uses it to match elements.
     */
    private static final String TAG_NAME = "SAML2IDPAccessSettings";

    private static final String ATTR_ALLOW_IDPPROXY_INDIRECTS = "allowIDPProxyIndirects";

    private static final String ATTR_AUTO_INTRO = "autoIntro";

    private static final String ATTR_CONSENT_TYPE = "consentType";

    private static final String ATTR_CONTEXT_COMPARISON_TYPE = "contextComparisonType";

    private static final String ATTR_CREATE_FEDS_AT_LOGIN = "createFedsAtLogin";

    private static final String ATTR_FORCE_AUTH_AT_IDP = "forceAuthAtIDP";

    private static final String ATTR_IDENTIFIER_FORMAT = "identifierFormat";

    private static final String ATTR_REQUEST_CONTEXT_TYPE = "requestContextType";

    private static final String ATTR_REQUEST_CLASS_REFERENCES = "requestClassReferences";

    private static final String ATTR_REQUEST_DECL_REFERENCES = "requestDeclReferences";

    private static final String ATTR_REQUESTED_SUBJECT_IDENTIFIER_FORMAT = "requestedSubjectIdentifierFormat";

    private static final String ATTR_OMIT_REQUESTED_SUBJECT = "omitRequestedSubject";

    /**
     * Attribute definitions for validation; each declared default (-1, false, UNSPECIFIED, NONE)
     * must match the field initializer and the default used when reading and writing. The integer
     * definition is given the whole int range as its bounds, and the two reference lists are
     * declared as plain strings because XML holds them as one space-separated string each.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_ALLOW_IDPPROXY_INDIRECTS, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1),
            new AttrDefBoolean(ATTR_AUTO_INTRO).defaultValue(false),
            new AttrDefString(ATTR_CONSENT_TYPE),
            new AttrDefEnum(ATTR_CONTEXT_COMPARISON_TYPE, AuthnContextComparisonType.UNSPECIFIED).defaultValue(AuthnContextComparisonType.UNSPECIFIED),
            new AttrDefBoolean(ATTR_CREATE_FEDS_AT_LOGIN).defaultValue(false),
            new AttrDefBoolean(ATTR_FORCE_AUTH_AT_IDP).defaultValue(false),
            new AttrDefString(ATTR_IDENTIFIER_FORMAT),
            new AttrDefEnum(ATTR_REQUEST_CONTEXT_TYPE, RequestContextType.NONE).defaultValue(RequestContextType.NONE),
            new AttrDefString(ATTR_REQUEST_CLASS_REFERENCES),
            new AttrDefString(ATTR_REQUEST_DECL_REFERENCES),
            new AttrDefString(ATTR_REQUESTED_SUBJECT_IDENTIFIER_FORMAT),
            new AttrDefBoolean(ATTR_OMIT_REQUESTED_SUBJECT).defaultValue(false));

    /**
     * The factory's newInstance is the only route to the private element constructor, so parsing
     * code outside this class builds instances through getFactory.
     */
    private static final XMLBaseFactory<CFGSAML2IDPAccessSettings> FACTORY = new CFGFactoryBase<CFGSAML2IDPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGSAML2IDPAccessSettings newInstance(Element element)
        {
            return new CFGSAML2IDPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2IDPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    /**
     * -1 is the value used when the attribute is missing, both here and in the element
     * constructor; the same -1 is passed as the default to the write in createElement.
     */
    private int m_allowIDPProxyIndirects = -1;
    private boolean m_autoIntro = false;
    private String m_consentType;
    private AuthnContextComparisonType m_contextComparisonType = AuthnContextComparisonType.UNSPECIFIED;
    private boolean m_createFedsAtLogin = false;
    private boolean m_forceAuthAtIDP = false;
    private String m_identifierFormat;
    private RequestContextType m_requestContextType = RequestContextType.NONE;
    /**
     * Both lists are final and belong to this instance: the setters clear and refill them instead
     * of replacing them, so the unmodifiable views returned by the getters stay attached to the
     * live data.
     */
    private final List<String> m_requestClassReferences = new ArrayList<>();
    private final List<String> m_requestDeclReferences = new ArrayList<>();
    private String m_requestedSubjectIdentifierFormat;
    private boolean m_omitRequestedSubject = false;

    public CFGSAML2IDPAccessSettings()
    {
        super(TAG_NAME);
    }

    /**
     * The two lists are copied element by element into this instance's own lists, so later changes
     * to either object's lists do not affect the other; strings and enum constants are immutable
     * and can be shared.
     */
    public CFGSAML2IDPAccessSettings(CFGSAML2IDPAccessSettings that)
    {
        super(that);
        m_allowIDPProxyIndirects = that.m_allowIDPProxyIndirects;
        m_autoIntro = that.m_autoIntro;
        m_consentType = that.m_consentType;
        m_contextComparisonType = that.m_contextComparisonType;
        m_createFedsAtLogin = that.m_createFedsAtLogin;
        m_forceAuthAtIDP = that.m_forceAuthAtIDP;
        m_identifierFormat = that.m_identifierFormat;
        m_requestContextType = that.m_requestContextType;
        m_requestClassReferences.addAll(that.m_requestClassReferences);
        m_requestDeclReferences.addAll(that.m_requestDeclReferences);
        m_requestedSubjectIdentifierFormat = that.m_requestedSubjectIdentifierFormat;
        m_omitRequestedSubject = that.m_omitRequestedSubject;
    }

    private CFGSAML2IDPAccessSettings(Element element)
    {
        super(element);
        // Every attribute is read with Namespace.NULL, meaning unqualified attribute names on the
        // element; the defaults match the field initializers.
        m_allowIDPProxyIndirects = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ALLOW_IDPPROXY_INDIRECTS, -1);
        m_autoIntro = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_AUTO_INTRO, false);
        m_consentType = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONSENT_TYPE);
        m_contextComparisonType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONTEXT_COMPARISON_TYPE, AuthnContextComparisonType.UNSPECIFIED);
        m_createFedsAtLogin = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CREATE_FEDS_AT_LOGIN, false);
        m_forceAuthAtIDP = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FORCE_AUTH_AT_IDP, false);
        m_identifierFormat = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_IDENTIFIER_FORMAT);
        m_requestContextType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REQUEST_CONTEXT_TYPE, RequestContextType.NONE);
        // The list text is split only when StringUtil.isDefined accepts it; otherwise the list
        // stays empty.
        String requestClassReferencesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REQUEST_CLASS_REFERENCES);
        if (StringUtil.isDefined(requestClassReferencesValue))
        {
            // The value is trimmed before the split on runs of whitespace because String.split
            // would give an empty first token for leading blanks; for example " a  b\tc " becomes
            // ["a", "b", "c"]. Trailing empty tokens are dropped by split anyway.
            m_requestClassReferences.addAll(Arrays.asList(requestClassReferencesValue.trim().split("\\s+")));
        }
        String requestDeclReferencesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REQUEST_DECL_REFERENCES);
        if (StringUtil.isDefined(requestDeclReferencesValue))
        {
            m_requestDeclReferences.addAll(Arrays.asList(requestDeclReferencesValue.trim().split("\\s+")));
        }
        m_requestedSubjectIdentifierFormat = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REQUESTED_SUBJECT_IDENTIFIER_FORMAT);
        m_omitRequestedSubject = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_OMIT_REQUESTED_SUBJECT, false);
    }

    /**
     * These two hooks bind the base class's attribute type to CFGAttribute: newAttribute copies
     * one through its copy constructor and getAttributeFactory supplies its parser.
     */
    @Override
    protected CFGAttribute newAttribute(CFGAttribute that)
    {
        return new CFGAttribute(that);
    }

    @Override
    protected XMLBaseFactory<CFGAttribute> getAttributeFactory()
    {
        return CFGAttribute.getFactory();
    }

    public int getAllowIDPProxyIndirects()
    {
        return m_allowIDPProxyIndirects;
    }

    public void setAllowIDPProxyIndirects(int value)
    {
        m_allowIDPProxyIndirects = value;
    }

    public boolean getAutoIntro()
    {
        return m_autoIntro;
    }

    public void setAutoIntro(boolean value)
    {
        m_autoIntro = value;
    }

    public String getConsentType()
    {
        return m_consentType;
    }

    public void setConsentType(String value)
    {
        m_consentType = value;
    }

    public AuthnContextComparisonType getContextComparisonType()
    {
        return m_contextComparisonType;
    }

    public void setContextComparisonType(AuthnContextComparisonType value)
    {
        m_contextComparisonType = value;
    }

    public boolean getCreateFedsAtLogin()
    {
        return m_createFedsAtLogin;
    }

    public void setCreateFedsAtLogin(boolean value)
    {
        m_createFedsAtLogin = value;
    }

    public boolean getForceAuthAtIDP()
    {
        return m_forceAuthAtIDP;
    }

    public void setForceAuthAtIDP(boolean value)
    {
        m_forceAuthAtIDP = value;
    }

    public String getIdentifierFormat()
    {
        return m_identifierFormat;
    }

    public void setIdentifierFormat(String value)
    {
        m_identifierFormat = value;
    }

    public RequestContextType getRequestContextType()
    {
        return m_requestContextType;
    }

    public void setRequestContextType(RequestContextType value)
    {
        m_requestContextType = value;
    }

    /**
     * Returns a read-only view backed by the live list, so later setter calls show through in a
     * view taken earlier, and any attempt to modify the view throws UnsupportedOperationException.
     */
    public Collection<String> getRequestClassReferences()
    {
        return Collections.unmodifiableList(m_requestClassReferences);
    }

    /**
     * A null argument just empties the list. Otherwise the values are copied in order, duplicates
     * included, so the caller's collection is not kept.
     */
    public void setRequestClassReferences(Collection<? extends String> values)
    {
        m_requestClassReferences.clear();
        if (null != values)
        {
            m_requestClassReferences.addAll(values);
        }
    }

    public Collection<String> getRequestDeclReferences()
    {
        return Collections.unmodifiableList(m_requestDeclReferences);
    }

    /**
     * Same contract as setRequestClassReferences: null empties the list, and the values are copied
     * in order, duplicates included.
     */
    public void setRequestDeclReferences(Collection<? extends String> values)
    {
        m_requestDeclReferences.clear();
        if (null != values)
        {
            m_requestDeclReferences.addAll(values);
        }
    }

    public String getRequestedSubjectIdentifierFormat()
    {
        return m_requestedSubjectIdentifierFormat;
    }

    public void setRequestedSubjectIdentifierFormat(String value)
    {
        m_requestedSubjectIdentifierFormat = value;
    }

    public boolean isOmitRequestedSubject()
    {
        return m_omitRequestedSubject;
    }

    public void setOmitRequestedSubject(boolean value)
    {
        m_omitRequestedSubject = value;
    }

    /**
     * The kind of authentication context requested from the identity provider.
     */
    public enum RequestContextType
            implements XMLEnum<RequestContextType>
    {
        /** No authentication context is requested. */
        NONE("none"),
        /** Authentication context classes are requested. */
        CLASS_REF("classRef"),
        /** Authentication context declarations are requested. */
        DECL_REF("declRef");

        /**
         * The token written by toXml for this constant, for example "classRef" for CLASS_REF; it
         * differs from the Java constant name, so do not use name() in its place.
         */
        private final String m_xml;

        RequestContextType(String xml)
        {
            m_xml = xml;
        }

        /**
         * Parsing is delegated to XMLUtil.parseEnum with this constant as the receiver; the
         * matching logic lives there.
         */
        @Override
        public RequestContextType fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        /**
         * Returns values(), which in Java gives a new array on each call, so callers may change
         * the array without affecting the enum.
         */
        @Override
        public RequestContextType[] enumValues()
        {
            return values();
        }
    }

    /**
     * The element's items are appended after those the superclass returns. If the superclass
     * returns null, the null is passed on and nothing is added.
     */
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
        // The superclass creates the element and writes its own content first; this class then
        // adds its attributes to the same element.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_IDPPROXY_INDIRECTS, m_allowIDPProxyIndirects, -1);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTO_INTRO, m_autoIntro, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONSENT_TYPE, m_consentType);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTEXT_COMPARISON_TYPE, m_contextComparisonType, AuthnContextComparisonType.UNSPECIFIED);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CREATE_FEDS_AT_LOGIN, m_createFedsAtLogin, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORCE_AUTH_AT_IDP, m_forceAuthAtIDP, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IDENTIFIER_FORMAT, m_identifierFormat);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_CONTEXT_TYPE, m_requestContextType, RequestContextType.NONE);
        // An empty list is passed as null; a non-empty list is joined with single spaces, so ["a",
        // "b"] is written as "a b" and read back as ["a", "b"]. A reference that contains
        // whitespace would be split into several entries on the next read, so entries must be
        // single tokens to round-trip.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_CLASS_REFERENCES, m_requestClassReferences.isEmpty() ? null : String.join(" ", m_requestClassReferences));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_DECL_REFERENCES, m_requestDeclReferences.isEmpty() ? null : String.join(" ", m_requestDeclReferences));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUESTED_SUBJECT_IDENTIFIER_FORMAT, m_requestedSubjectIdentifierFormat);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_OMIT_REQUESTED_SUBJECT, m_omitRequestedSubject, false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each field is written one level deeper than the indent given, beneath the superclass's
        // output in the same builder. Primitive fields are boxed before being passed.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Allow idpproxy indirects", Integer.valueOf(m_allowIDPProxyIndirects), indent + 1);
        StringUtil.toString(sb, "Auto intro", Boolean.valueOf(m_autoIntro), indent + 1);
        StringUtil.toString(sb, "Consent type", m_consentType, indent + 1);
        StringUtil.toString(sb, "Context comparison type", m_contextComparisonType, indent + 1);
        StringUtil.toString(sb, "Create feds at login", Boolean.valueOf(m_createFedsAtLogin), indent + 1);
        StringUtil.toString(sb, "Force auth at idp", Boolean.valueOf(m_forceAuthAtIDP), indent + 1);
        StringUtil.toString(sb, "Identifier format", m_identifierFormat, indent + 1);
        StringUtil.toString(sb, "Request context type", m_requestContextType, indent + 1);
        StringUtil.toString(sb, "Request class references", m_requestClassReferences, indent + 1);
        StringUtil.toString(sb, "Request decl references", m_requestDeclReferences, indent + 1);
        StringUtil.toString(sb, "Requested subject identifier format", m_requestedSubjectIdentifierFormat, indent + 1);
        StringUtil.toString(sb, "Omit requested subject", Boolean.valueOf(m_omitRequestedSubject), indent + 1);
        return sb;
    }
}
