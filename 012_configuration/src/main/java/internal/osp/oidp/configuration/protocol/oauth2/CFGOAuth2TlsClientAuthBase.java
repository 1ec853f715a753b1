/*
 * Holds the three TLS client authentication attributes that subclasses share: the authentication
 * type, a subject value, and the certificate field that value refers to. An instance starts empty
 * under a tag chosen by the subclass in the CFGO namespace, or is copied from another instance, or
 * is read from a DOM element. The overrides of getValidationItems, createElement and buildString
 * each call the superclass first and then add these three attributes. Subclasses are expected to
 * follow the same pattern and add their own attributes after these.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.TlsClientAuthCertField;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the TLS client authentication settings (RFC 8705) of OAuth 2 clients.
 */
public abstract class CFGOAuth2TlsClientAuthBase
        extends XMLBase
{
    /**
     * Attribute names are read and written in Namespace.NULL, so they appear unqualified on the
     * element.
     */
    private static final String ATTR_TYPE = "type";

    private static final String ATTR_SUBJECT_VALUE = "subjectValue";

    private static final String ATTR_SUBJECT_VALUE_FIELD = "subjectValueField";

    /**
     * The defaults declared here (NONE, SUBJECT_DN) must stay equal to the field initializers
     * below and to the fallbacks used when parsing and writing, or validation and round trips
     * would disagree.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_TYPE, TlsClientAuthType.NONE).defaultValue(TlsClientAuthType.NONE),
            new AttrDefString(ATTR_SUBJECT_VALUE),
            new AttrDefEnum(ATTR_SUBJECT_VALUE_FIELD, TlsClientAuthCertField.SUBJECT_DN).defaultValue(TlsClientAuthCertField.SUBJECT_DN));

    /**
     * The initial values match the parsing fallbacks, so a new instance and one read from an
     * element without attributes hold the same state.
     */
    private TlsClientAuthType m_type = TlsClientAuthType.NONE;
    private String m_subjectValue;
    private TlsClientAuthCertField m_subjectValueField = TlsClientAuthCertField.SUBJECT_DN;

    /**
     * The subclass passes its own tag name; the namespace is always CFGO_NS.
     */
    protected CFGOAuth2TlsClientAuthBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * All three fields are enum constants or Strings, so copying the references gives the copy
     * nothing mutable in common with the source.
     */
    protected CFGOAuth2TlsClientAuthBase(CFGOAuth2TlsClientAuthBase that)
    {
        super(that);
        m_type = that.m_type;
        m_subjectValue = that.m_subjectValue;
        m_subjectValueField = that.m_subjectValueField;
    }

    protected CFGOAuth2TlsClientAuthBase(Element element)
    {
        super(element);
        // A missing type attribute yields NONE, and a missing subjectValueField yields SUBJECT_DN.
        m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, TlsClientAuthType.NONE);
        m_subjectValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE);
        m_subjectValueField = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE_FIELD, TlsClientAuthCertField.SUBJECT_DN);
    }

    public TlsClientAuthType getType()
    {
        return m_type;
    }

    /**
     * Stores the value as given; unlike parsing, there is no fallback to NONE here.
     */
    public void setType(TlsClientAuthType value)
    {
        m_type = value;
    }

    public String getSubjectValue()
    {
        return m_subjectValue;
    }

    public void setSubjectValue(String value)
    {
        m_subjectValue = value;
    }

    public TlsClientAuthCertField getSubjectValueField()
    {
        return m_subjectValueField;
    }

    public void setSubjectValueField(TlsClientAuthCertField value)
    {
        m_subjectValueField = value;
    }

    /**
     * How a client authenticates with a TLS client certificate (RFC 8705).
     */
    public enum TlsClientAuthType
            implements XMLEnum<TlsClientAuthType>
    {
        /** The client does not authenticate with a certificate. */
        NONE("none"),
        /** PKI mutual TLS (RFC 8705, 2.1): the certificate subject is checked. */
        TLS_CLIENT_AUTH("tls_client_auth"),
        /** Self-signed certificate mutual TLS (RFC 8705, 2.2): the certificate is one of the keys of the client. */
        SELF_SIGNED_TLS_CLIENT_AUTH("self_signed_tls_client_auth");

        private final String m_xml;

        TlsClientAuthType(String xml)
        {
            m_xml = xml;
        }

        @Override
        public TlsClientAuthType fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            // The XML form is the lowercase name given to the constructor; for example,
            // TLS_CLIENT_AUTH is written as "tls_client_auth".
            return m_xml;
        }

        @Override
        public TlsClientAuthType[] enumValues()
        {
            return values();
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // A null result from the superclass is passed back unchanged instead of being extended.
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
        // The same defaults used when parsing are passed here, so writing and reading agree on
        // what an unset type or field means.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, m_type, TlsClientAuthType.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE, m_subjectValue);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE_FIELD, m_subjectValueField, TlsClientAuthCertField.SUBJECT_DN);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // indent + 1 nests each field under the header line written by the superclass.
        StringUtil.toString(sb, "Type", m_type, indent + 1);
        StringUtil.toString(sb, "Subject value", m_subjectValue, indent + 1);
        StringUtil.toString(sb, "Subject value field", m_subjectValueField, indent + 1);
        return sb;
    }
}
