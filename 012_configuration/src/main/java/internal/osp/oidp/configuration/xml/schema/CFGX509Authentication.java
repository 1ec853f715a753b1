/*
 * Configures X.509 certificate login as an executable contract: it names a fixed implementation
 * class and carries a fallback contract reference, two proxy certificate settings (header name and
 * delimiter) and a flag for requiring the browser to close after logout. Instances are parsed
 * through the shared factory, copied, or built from an id and display name and then set through
 * the setters. Both building paths pass the base class an empty list. The three string settings
 * have no default, while the boolean defaults to false in the field, the parser, the validation
 * definition and createElement.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;X509Authentication&gt;.
 */
public class CFGX509Authentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "X509Authentication";

    /**
     * Returned as-is by getJavaClass, so every instance names the same class whatever its
     * settings.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.x509.X509Class";

    /**
     * The XML attribute is fallbackContractRef, even though the field and accessors call it an id.
     */
    private static final String ATTR_FALLBACK_CONTRACT_ID = "fallbackContractRef";

    private static final String ATTR_PROXY_CERT_HEADER_NAME = "proxyCertHeaderName";

    private static final String ATTR_PROXY_CERT_DELIMITER = "proxyCertDelimiter";

    private static final String ATTR_REQUIRE_BROWSER_CLOSE_AFTER_LOGOUT = "requireBrowserCloseAfterLogout";

    /**
     * Only the boolean carries a default; the three strings are declared without one.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_FALLBACK_CONTRACT_ID),
            new AttrDefString(ATTR_PROXY_CERT_HEADER_NAME),
            new AttrDefString(ATTR_PROXY_CERT_DELIMITER),
            new AttrDefBoolean(ATTR_REQUIRE_BROWSER_CLOSE_AFTER_LOGOUT).defaultValue(false));

    private static final XMLBaseFactory<CFGX509Authentication> FACTORY = new CFGFactoryBase<CFGX509Authentication>(TAG_NAME)
    {
        @Override
        public CFGX509Authentication newInstance(Element element)
        {
            return new CFGX509Authentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGX509Authentication> getFactory()
    {
        return FACTORY;
    }

    private String m_fallbackContractId;
    private String m_proxyCertHeaderName;
    private String m_proxyCertDelimiter;
    private boolean m_requireBrowserCloseAfterLogout = false;

    public CFGX509Authentication(String id, String displayName)
    {
        // An empty list goes to the base class, just as in the element constructor, so both
        // building paths start the base the same way.
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGX509Authentication(CFGX509Authentication that)
    {
        super(that);
        // All four settings are immutable strings or a primitive, so copying the values keeps the
        // two instances fully separate.
        m_fallbackContractId = that.m_fallbackContractId;
        m_proxyCertHeaderName = that.m_proxyCertHeaderName;
        m_proxyCertDelimiter = that.m_proxyCertDelimiter;
        m_requireBrowserCloseAfterLogout = that.m_requireBrowserCloseAfterLogout;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGX509Authentication(Element element)
    {
        super(element, Collections.emptyList());
        // Missing string attributes are stored as whatever getAttributeNS returns for them; only
        // the boolean is given an explicit default of false.
        m_fallbackContractId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID);
        m_proxyCertHeaderName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROXY_CERT_HEADER_NAME);
        m_proxyCertDelimiter = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROXY_CERT_DELIMITER);
        m_requireBrowserCloseAfterLogout = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_BROWSER_CLOSE_AFTER_LOGOUT, false);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the fallback contract id setting.
     */
    public String getFallbackContractId()
    {
        return m_fallbackContractId;
    }

    /**
     * Sets the fallback contract id setting.
     */
    public void setFallbackContractId(String value)
    {
        // Stored unchanged; createElement writes it back under the fallbackContractRef attribute.
        m_fallbackContractId = value;
    }

    /**
     * Retrieves the proxy cert header name setting.
     */
    public String getProxyCertHeaderName()
    {
        return m_proxyCertHeaderName;
    }

    /**
     * Sets the proxy cert header name setting.
     */
    public void setProxyCertHeaderName(String value)
    {
        m_proxyCertHeaderName = value;
    }

    /**
     * Retrieves the proxy cert delimiter setting.
     */
    public String getProxyCertDelimiter()
    {
        return m_proxyCertDelimiter;
    }

    /**
     * Sets the proxy cert delimiter setting.
     */
    public void setProxyCertDelimiter(String value)
    {
        m_proxyCertDelimiter = value;
    }

    /**
     * Indicates the require browser close after logout setting.
     */
    public boolean isRequireBrowserCloseAfterLogout()
    {
        return m_requireBrowserCloseAfterLogout;
    }

    /**
     * Sets the require browser close after logout setting.
     */
    public void setRequireBrowserCloseAfterLogout(boolean value)
    {
        m_requireBrowserCloseAfterLogout = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Own definitions are added only to a non-null collection from the base; a null result is
        // passed back unchanged.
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
        // Strings are written without a default; the boolean is written along with the default of
        // false, the same value used when parsing.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID, getFallbackContractId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_CERT_HEADER_NAME, getProxyCertHeaderName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_CERT_DELIMITER, getProxyCertDelimiter());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_BROWSER_CLOSE_AFTER_LOGOUT, isRequireBrowserCloseAfterLogout(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each setting is printed one indent level below the element, with the boolean boxed for
        // the printer.
        StringUtil.toString(sb, "Fallback contract id", getFallbackContractId(), indent + 1);
        StringUtil.toString(sb, "Proxy cert header name", getProxyCertHeaderName(), indent + 1);
        StringUtil.toString(sb, "Proxy cert delimiter", getProxyCertDelimiter(), indent + 1);
        StringUtil.toString(sb, "Require browser close after logout", Boolean.valueOf(isRequireBrowserCloseAfterLogout()), indent + 1);
        return sb;
    }
}
