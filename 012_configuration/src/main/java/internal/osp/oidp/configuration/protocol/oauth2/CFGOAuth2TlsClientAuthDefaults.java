/*
 * Adds one attribute to the shared TLS client authentication settings: the name of the header that
 * carries the client certificate. Elements tagged TlsClientAuthDefaults are parsed through the
 * static factory, which is the only caller of the private element constructor. Each override first
 * lets the base class handle type, subject value and field, then adds certHeaderName. As a result,
 * the base attributes always come first in the validation items, in the written element and in the
 * string form.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;TlsClientAuthDefaults&gt;: the protocol-wide TLS client authentication settings, including the header that carries the client certificate when TLS ends at a proxy.
 */
public class CFGOAuth2TlsClientAuthDefaults
        extends CFGOAuth2TlsClientAuthBase
{
    private static final String TAG_NAME = "TlsClientAuthDefaults";

    private static final String ATTR_CERT_HEADER_NAME = "certHeaderName";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CERT_HEADER_NAME));

    /**
     * The anonymous factory binds the tag name to the private element constructor, so parsing code
     * never needs to see that constructor.
     */
    private static final XMLBaseFactory<CFGOAuth2TlsClientAuthDefaults> FACTORY = new CFGFactoryBase<CFGOAuth2TlsClientAuthDefaults>(TAG_NAME)
    {
        @Override
        public CFGOAuth2TlsClientAuthDefaults newInstance(Element element)
        {
            return new CFGOAuth2TlsClientAuthDefaults(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2TlsClientAuthDefaults> getFactory()
    {
        return FACTORY;
    }

    /**
     * Has no default value; it holds whatever was set, copied or read from the attribute.
     */
    private String m_certHeaderName;

    public CFGOAuth2TlsClientAuthDefaults()
    {
        super(TAG_NAME);
    }

    public CFGOAuth2TlsClientAuthDefaults(CFGOAuth2TlsClientAuthDefaults that)
    {
        super(that);
        m_certHeaderName = that.m_certHeaderName;
    }

    private CFGOAuth2TlsClientAuthDefaults(Element element)
    {
        super(element);
        // Read after super(element) has already filled the three base attributes from the same
        // element.
        m_certHeaderName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CERT_HEADER_NAME);
    }

    public String getCertHeaderName()
    {
        return m_certHeaderName;
    }

    public void setCertHeaderName(String value)
    {
        m_certHeaderName = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends the certHeaderName definition after the three base items, keeping the base-first
        // order.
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
        // Written without a default argument, unlike the base enum attributes.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CERT_HEADER_NAME, m_certHeaderName);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Printed after the base fields at the same nesting depth.
        StringUtil.toString(sb, "Cert header name", m_certHeaderName, indent + 1);
        return sb;
    }
}
