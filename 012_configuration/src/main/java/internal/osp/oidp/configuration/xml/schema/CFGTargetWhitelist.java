package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.ui.WhitelistConfigMode;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The targets the service may redirect to after authentication.
 */
public class CFGTargetWhitelist
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "TargetWhitelist";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_CONFIG_MODE = "configMode";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
            new AttrDefEnum(ATTR_CONFIG_MODE, WhitelistConfigMode.AUTO).defaultValue(WhitelistConfigMode.AUTO));

    private static final XMLBaseFactory<CFGTargetWhitelist> FACTORY = new CFGFactoryBase<CFGTargetWhitelist>(TAG_NAME)
    {
        @Override
        public CFGTargetWhitelist newInstance(Element element)
        {
            return new CFGTargetWhitelist(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGTargetWhitelist> getFactory()
    {
        return FACTORY;
    }

    private boolean m_enabled = false;
    private WhitelistConfigMode m_configMode = WhitelistConfigMode.AUTO;
    private CFGUrlList m_urlList = new CFGUrlList();

    public CFGTargetWhitelist()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGTargetWhitelist(CFGTargetWhitelist that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_configMode = that.m_configMode;
        m_urlList = new CFGUrlList(that.m_urlList);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGTargetWhitelist(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
        m_configMode = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONFIG_MODE, WhitelistConfigMode.AUTO);
        CFGUrlList urlList = newInstance(element, CFGUrlList.getFactory());
        m_urlList = (null != urlList) ? urlList : new CFGUrlList();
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
     * Retrieves the config mode setting.
     */
    public WhitelistConfigMode getConfigMode()
    {
        return m_configMode;
    }

    /**
     * Sets the config mode setting; <code>null</code> restores the default.
     */
    public void setConfigMode(WhitelistConfigMode value)
    {
        m_configMode = (null != value) ? value : WhitelistConfigMode.AUTO;
    }

    /**
     * Retrieves the manually configured entries; never <code>null</code>.
     */
    public CFGUrlList getUrlList()
    {
        return m_urlList;
    }

    public void setUrlList(CFGUrlList value)
    {
        m_urlList = (null != value) ? value : new CFGUrlList();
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONFIG_MODE, getConfigMode(), WhitelistConfigMode.AUTO);
        append(element, m_urlList);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Config mode", getConfigMode(), indent + 1);
        StringUtil.toString(sb, "Url list", m_urlList, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;UrlList&gt;: whole URLs (&lt;Url&gt;) and URL patterns
     * (&lt;UrlParts&gt;) accepted as targets.
     */
    public static class CFGUrlList
            extends CFGUrlListBase
    {
        private static final String TAG_NAME = "UrlList";

        private static final XMLBaseFactory<CFGUrlList> FACTORY = new CFGFactoryBase<CFGUrlList>(TAG_NAME)
        {
            @Override
            public CFGUrlList newInstance(Element element)
            {
                return new CFGUrlList(element);
            }
        };

        public static XMLBaseFactory<CFGUrlList> getFactory()
        {
            return FACTORY;
        }

        public CFGUrlList()
        {
            super(TAG_NAME);
        }

        public CFGUrlList(CFGUrlList that)
        {
            super(that);
        }

        private CFGUrlList(Element element)
        {
            super(element);
        }
    }
}
