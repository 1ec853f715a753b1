/*
 * Models the user-interface settings element: a no-default-public-pages flag, a three-state
 * HttpOnly cookie setting, an X-Frame option with its allowed-from value, and ordered lists of
 * public pages and HTML meta tags. Instances come from parsing through the shared factory, from
 * copying, or from the public no-argument constructor followed by setters. Each of the three
 * non-string settings has one default (false, UNDEFINED, NONE), used alike by the field
 * initializer, the parser, the validation definitions and createElement; the enum setters also map
 * null to it. Changing a default means changing it in every one of these places.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.net.XFrameOption;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.ui.CFGHtmlMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;UserInterface&gt;.
 */
public class CFGUserInterface
        extends XMLBase
{
    private static final String TAG_NAME = "UserInterface";

    private static final String ATTR_NO_DEFAULT_PUBLIC_PAGES = "noDefaultPublicPages";

    private static final String ATTR_COOKIES_HTTP_ONLY = "cookiesHttpOnly";

    private static final String ATTR_XFRAME_OPTION = "xFrameOption";

    private static final String ATTR_XFRAME_ALLOWED_FROM = "xFrameAllowedFrom";

    /**
     * Attribute definitions appended to whatever the base class reports; their defaults must stay
     * equal to those used when parsing and writing. The allowed-from string is declared without a
     * default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_NO_DEFAULT_PUBLIC_PAGES).defaultValue(false),
            new AttrDefEnum(ATTR_COOKIES_HTTP_ONLY, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
            new AttrDefEnum(ATTR_XFRAME_OPTION, XFrameOption.NONE).defaultValue(XFrameOption.NONE),
            new AttrDefString(ATTR_XFRAME_ALLOWED_FROM));

    /**
     * The anonymous factory is the only caller of the private element constructor.
     */
    private static final XMLBaseFactory<CFGUserInterface> FACTORY = new CFGFactoryBase<CFGUserInterface>(TAG_NAME)
    {
        @Override
        public CFGUserInterface newInstance(Element element)
        {
            return new CFGUserInterface(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGUserInterface> getFactory()
    {
        return FACTORY;
    }

    private boolean m_noDefaultPublicPages = false;
    private TernaryValue m_cookiesHttpOnly = TernaryValue.UNDEFINED;
    private XFrameOption m_XFrameOption = XFrameOption.NONE;
    private String m_XFrameAllowedFrom;
    /**
     * Child lists keep document order; the add methods never insert null.
     */
    private final List<CFGPublicPage> m_publicPages = new ArrayList<>();
    private final List<CFGHtmlMeta> m_metaTags = new ArrayList<>();

    public CFGUserInterface()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGUserInterface(CFGUserInterface that)
    {
        // Scalar settings are enums, a primitive and a string, so copying the values is enough,
        // while pages and meta tags are rebuilt through their copy constructors so the lists are
        // not shared.
        super(that);
        m_noDefaultPublicPages = that.m_noDefaultPublicPages;
        m_cookiesHttpOnly = that.m_cookiesHttpOnly;
        m_XFrameOption = that.m_XFrameOption;
        m_XFrameAllowedFrom = that.m_XFrameAllowedFrom;
        for (CFGPublicPage item : that.m_publicPages)
        {
            m_publicPages.add(new CFGPublicPage(item));
        }
        for (CFGHtmlMeta item : that.m_metaTags)
        {
            m_metaTags.add(new CFGHtmlMeta(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGUserInterface(Element element)
    {
        super(element);
        // Missing attributes fall back to the same defaults as the field initializers; for
        // example, an element without cookiesHttpOnly gives UNDEFINED.
        m_noDefaultPublicPages = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_NO_DEFAULT_PUBLIC_PAGES, false);
        m_cookiesHttpOnly = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_COOKIES_HTTP_ONLY, TernaryValue.UNDEFINED);
        m_XFrameOption = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_XFRAME_OPTION, XFrameOption.NONE);
        m_XFrameAllowedFrom = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_XFRAME_ALLOWED_FROM);
        // Public pages and meta tags are gathered from child elements through their own factories.
        m_publicPages.addAll(newCollection(element, CFGPublicPage.getFactory()));
        m_metaTags.addAll(newCollection(element, CFGHtmlMeta.getFactory()));
    }

    /**
     * Indicates the no default public pages setting.
     */
    public boolean isNoDefaultPublicPages()
    {
        return m_noDefaultPublicPages;
    }

    /**
     * Sets the no default public pages setting.
     */
    public void setNoDefaultPublicPages(boolean value)
    {
        m_noDefaultPublicPages = value;
    }

    /**
     * Retrieves the cookies http only setting.
     */
    public TernaryValue getCookiesHttpOnly()
    {
        return m_cookiesHttpOnly;
    }

    /**
     * Sets the cookies http only setting; <code>null</code> restores the default.
     */
    public void setCookiesHttpOnly(TernaryValue value)
    {
        // A null argument is stored as UNDEFINED: setCookiesHttpOnly(null) followed by
        // getCookiesHttpOnly() yields UNDEFINED, the same value used for parsing and writing.
        m_cookiesHttpOnly = (null != value) ? value : TernaryValue.UNDEFINED;
    }

    /**
     * Retrieves the xframe option setting.
     */
    public XFrameOption getXFrameOption()
    {
        return m_XFrameOption;
    }

    /**
     * Sets the xframe option setting; <code>null</code> restores the default.
     */
    public void setXFrameOption(XFrameOption value)
    {
        // A null argument is stored as NONE, matching the default used for parsing and writing.
        m_XFrameOption = (null != value) ? value : XFrameOption.NONE;
    }

    /**
     * Retrieves the xframe allowed from setting.
     */
    public String getXFrameAllowedFrom()
    {
        return m_XFrameAllowedFrom;
    }

    /**
     * Sets the xframe allowed from setting.
     */
    public void setXFrameAllowedFrom(String value)
    {
        m_XFrameAllowedFrom = value;
    }

    /**
     * Retrieves the public pages.
     */
    public Collection<CFGPublicPage> getPublicPages()
    {
        // Read-only view over the live list; changes go through setPublicPages or addPublicPage.
        return Collections.unmodifiableList(m_publicPages);
    }

    /**
     * Replaces the public pages.
     */
    public void setPublicPages(Collection<? extends CFGPublicPage> values)
    {
        // CollectionUtil.copy is given the internal list as its target, and that field is final,
        // so views returned earlier by getPublicPages wrap the same list object and show any
        // change made to it.
        CollectionUtil.copy(m_publicPages, values);
    }

    /**
     * Adds one of the public pages; <code>null</code> is ignored.
     */
    public void addPublicPage(CFGPublicPage value)
    {
        if (null != value)
        {
            m_publicPages.add(value);
        }
    }

    /**
     * Retrieves the meta tags.
     */
    public Collection<CFGHtmlMeta> getMetaTags()
    {
        return Collections.unmodifiableList(m_metaTags);
    }

    /**
     * Replaces the meta tags.
     */
    public void setMetaTags(Collection<? extends CFGHtmlMeta> values)
    {
        // The meta-tag list is handled the same way as the public-page list: the same final list
        // object is passed to CollectionUtil.copy.
        CollectionUtil.copy(m_metaTags, values);
    }

    /**
     * Adds one of the meta tags; <code>null</code> is ignored.
     */
    public void addMetaTag(CFGHtmlMeta value)
    {
        if (null != value)
        {
            m_metaTags.add(value);
        }
    }

    public Collection<CFGHtmlMeta> getEnabledMetaTags()
    {
        // Filters through the read-only view rather than the raw list; the filtering itself is
        // done by ConfigUtil.
        return ConfigUtil.getEnabledInstances(getMetaTags());
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Own definitions are appended only when the base returns a collection; a null result is
        // passed back unchanged.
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
        super.validate(messages);
        // Public pages are validated before meta tags, both after the element's own attributes.
        validate(messages, getPublicPages());
        validate(messages, getMetaTags());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each non-string setting is written along with the same default used when parsing; the
        // allowed-from string is passed without one.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NO_DEFAULT_PUBLIC_PAGES, isNoDefaultPublicPages(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COOKIES_HTTP_ONLY, getCookiesHttpOnly(), TernaryValue.UNDEFINED);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_XFRAME_OPTION, getXFrameOption(), XFrameOption.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_XFRAME_ALLOWED_FROM, getXFrameAllowedFrom());
        // Child order in the output is all public pages, then all meta tags.
        append(element, m_publicPages);
        append(element, m_metaTags);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "No default public pages", Boolean.valueOf(isNoDefaultPublicPages()), indent + 1);
        StringUtil.toString(sb, "Cookies http only", getCookiesHttpOnly(), indent + 1);
        StringUtil.toString(sb, "Xframe option", getXFrameOption(), indent + 1);
        StringUtil.toString(sb, "Xframe allowed from", getXFrameAllowedFrom(), indent + 1);
        // Both lists are printed without a label, unlike the scalar settings above.
        StringUtil.toString(sb, m_publicPages, indent + 1);
        StringUtil.toString(sb, m_metaTags, indent + 1);
        return sb;
    }
}
