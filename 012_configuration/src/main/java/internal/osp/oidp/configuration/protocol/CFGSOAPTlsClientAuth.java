/*
 * Holds the TLS client-certificate settings of a SOAP back channel: a certificate header name, a
 * subject value, the certificate field to match and a metadata flag. Every setting can be unset
 * (null), and applyTemplate fills only unset settings from another instance, so an instance can
 * override part of a protocol-wide template. The getters of the field and flag turn unset into
 * NONE or false, while createElement passes the raw fields on. Instances are parsed from a
 * SOAPTlsClientAuth element through FACTORY.
 */
package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.TlsClientAuthCertField;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SOAPTlsClientAuth&gt;: how a peer authenticates with a TLS client certificate on the SOAP back channel.
 */
public class CFGSOAPTlsClientAuth
        extends XMLBase
{
    private static final String TAG_NAME = "SOAPTlsClientAuth";

    private static final String ATTR_SUBJECT_VALUE_FIELD = "subjectValueField";

    private static final String ATTR_MD_OMIT_NON_MUTUAL_AUTH = "mdOmitNonMutualAuth";

    private static final String ATTR_CERT_HEADER_NAME = "certHeaderName";

    private static final String ATTR_SUBJECT_VALUE = "subjectValue";

    /**
     * Definitions appended by getValidationItems; the flag's declared default false is what
     * isMdOmitNonMutualAuth returns while the flag is unset.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CERT_HEADER_NAME),
            new AttrDefString(ATTR_SUBJECT_VALUE),
                new AttrDefEnum(ATTR_SUBJECT_VALUE_FIELD, TlsClientAuthCertField.NONE),
                new AttrDefBoolean(ATTR_MD_OMIT_NON_MUTUAL_AUTH).defaultValue(false));

    private static final XMLBaseFactory<CFGSOAPTlsClientAuth> FACTORY = new CFGFactoryBase<CFGSOAPTlsClientAuth>(TAG_NAME)
    {
        @Override
        public CFGSOAPTlsClientAuth newInstance(Element element)
        {
            return new CFGSOAPTlsClientAuth(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSOAPTlsClientAuth> getFactory()
    {
        return FACTORY;
    }

    /**
     * The enum and flag are object types so that null can mean unset; applyTemplate fills exactly
     * these nulls, while the two strings count as unset whenever StringUtil.isDefined rejects
     * them.
     */
    private TlsClientAuthCertField m_subjectValueField;
    private Boolean m_mdOmitNonMutualAuth;
    private String m_certHeaderName;
    private String m_subjectValue;

    public CFGSOAPTlsClientAuth()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of the given settings; empty settings when <code>null</code>.
     */
    public CFGSOAPTlsClientAuth(CFGSOAPTlsClientAuth that)
    {
        // Java needs the super call first, so a null argument is handled there by copying a fresh
        // empty instance; all four fields then stay null and the result matches new
        // CFGSOAPTlsClientAuth().
        super((null != that) ? that : new CFGSOAPTlsClientAuth());
        if (null != that)
        {
            m_certHeaderName = that.m_certHeaderName;
            m_subjectValue = that.m_subjectValue;
        }
        if (null != that)
        {
            m_subjectValueField = that.m_subjectValueField;
            m_mdOmitNonMutualAuth = that.m_mdOmitNonMutualAuth;
        }
    }

    private CFGSOAPTlsClientAuth(Element element)
    {
        super(element);
        m_certHeaderName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CERT_HEADER_NAME);
        m_subjectValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE);
        String field = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE_FIELD);
        // An absent attribute leaves the field null rather than NONE, so a template can still
        // supply it; a present value is converted by XMLUtil.parseEnum with NONE as its fallback.
        m_subjectValueField = (null != field) ? XMLUtil.parseEnum(field, TlsClientAuthCertField.NONE) : null;
        String omit = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_MD_OMIT_NON_MUTUAL_AUTH);
        // Boolean.valueOf is true only for "true" in any letter case, so " TRUE " gives true after
        // trimming while "yes" or "1" gives false; an absent attribute stays null.
        m_mdOmitNonMutualAuth = (null != omit) ? Boolean.valueOf(omit.trim()) : null;
    }

    public String getCertHeaderName()
    {
        return m_certHeaderName;
    }

    public void setCertHeaderName(String value)
    {
        m_certHeaderName = value;
    }

    public String getSubjectValue()
    {
        return m_subjectValue;
    }

    public void setSubjectValue(String value)
    {
        m_subjectValue = value;
    }

    /**
     * Retrieves the certificate field compared with the subject value; NONE when not set.
     */
    public TlsClientAuthCertField getSubjectValueField()
    {
        return (null != m_subjectValueField) ? m_subjectValueField : TlsClientAuthCertField.NONE;
    }

    public void setSubjectValueField(TlsClientAuthCertField value)
    {
        m_subjectValueField = value;
    }

    /**
     * Takes the settings of the template (the protocol's settings) for those left unset here.
     */
    public void applyTemplate(CFGSOAPTlsClientAuth template)
    {
        // A null template changes nothing. Example: with only the subject value field set here and
        // all three of header name, field and subject value set on the template, this keeps its
        // own field and takes the template's header name and subject value. Values are taken once,
        // so later setter calls on the template do not reach this object.
        if (null != template)
        {
            if (!StringUtil.isDefined(m_certHeaderName))
            {
                m_certHeaderName = template.m_certHeaderName;
            }
            if (null == m_subjectValueField)
            {
                m_subjectValueField = template.m_subjectValueField;
            }
            if (!StringUtil.isDefined(m_subjectValue))
            {
                m_subjectValue = template.m_subjectValue;
            }
            if (null == m_mdOmitNonMutualAuth)
            {
                m_mdOmitNonMutualAuth = template.m_mdOmitNonMutualAuth;
            }
        }
    }

    /**
     * Indicates whether published metadata leaves out the SOAP endpoints that do not use mutual
     * TLS authentication.
     */
    public boolean isMdOmitNonMutualAuth()
    {
        return Boolean.TRUE.equals(m_mdOmitNonMutualAuth);
    }

    public void setMdOmitNonMutualAuth(boolean value)
    {
        // Always stores a non-null Boolean, so after any call, even with false, the flag counts as
        // set and applyTemplate no longer takes the template's value.
        m_mdOmitNonMutualAuth = Boolean.valueOf(value);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends the four definitions after the inherited ones; a null collection from the base
        // is returned unchanged.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CERT_HEADER_NAME, m_certHeaderName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE, m_subjectValue);
        // The cast selects the setAttributeNS overload taking an Object. Like the other three
        // calls it passes the raw field, so an unset value reaches XMLUtil as null rather than as
        // NONE or false.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUBJECT_VALUE_FIELD, (Object) m_subjectValueField);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MD_OMIT_NON_MUTUAL_AUTH, m_mdOmitNonMutualAuth);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Only the header name and subject value are added to the text form.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Cert header name", m_certHeaderName, indent + 1);
        StringUtil.toString(sb, "Subject value", m_subjectValue, indent + 1);
        return sb;
    }
}
