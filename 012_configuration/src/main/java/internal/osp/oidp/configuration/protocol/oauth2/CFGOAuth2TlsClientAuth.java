/*
 * Extends the shared TLS client certificate settings with one per-client switch, bindTokens, which
 * is kept in a DOM attribute with default false. Each override calls the parent first and then
 * adds this one attribute, so the parent's rules, element and text are extended rather than
 * replaced.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;TlsClientAuth&gt;: how one client authenticates with a TLS client certificate.
 */
public class CFGOAuth2TlsClientAuth
        extends CFGOAuth2TlsClientAuthBase
{
    private static final String TAG_NAME = "TlsClientAuth";

    private static final String ATTR_BIND_TOKENS = "bindTokens";

    /**
     * The false default here matches the field initializer, the XML constructor and createElement;
     * keep all four in step.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_BIND_TOKENS).defaultValue(false));

    /**
     * Bound to the tag name; it only passes a parsed element to the private constructor.
     */
    private static final XMLBaseFactory<CFGOAuth2TlsClientAuth> FACTORY = new CFGFactoryBase<CFGOAuth2TlsClientAuth>(TAG_NAME)
    {
        @Override
        public CFGOAuth2TlsClientAuth newInstance(Element element)
        {
            return new CFGOAuth2TlsClientAuth(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2TlsClientAuth> getFactory()
    {
        return FACTORY;
    }

    private boolean m_bindTokens = false;

    public CFGOAuth2TlsClientAuth()
    {
        super(TAG_NAME);
    }

    public CFGOAuth2TlsClientAuth(CFGOAuth2TlsClientAuth that)
    {
        // The parent copies its own settings; only the switch is copied here.
        super(that);
        m_bindTokens = that.m_bindTokens;
    }

    private CFGOAuth2TlsClientAuth(Element element)
    {
        super(element);
        m_bindTokens = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_BIND_TOKENS, false);
    }

    /**
     * Indicates whether the tokens are bound to the client certificate (RFC 8705, 3).
     */
    public boolean isBindTokens()
    {
        return m_bindTokens;
    }

    public void setBindTokens(boolean value)
    {
        m_bindTokens = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The parent may return null; the rule is appended only when there is a collection to add
        // it to.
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
        // Passes false, the same default used when reading, alongside the value.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_BIND_TOKENS, m_bindTokens, false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Bind tokens", Boolean.valueOf(m_bindTokens), indent + 1);
        return sb;
    }
}
