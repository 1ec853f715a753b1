/*
 * Common state for whitelist elements: an enabled flag that defaults to false and a config mode
 * that defaults to AUTO. Subclasses pass a tag name, a source instance or a parsed element to the
 * matching constructor. They extend createElement and buildString by calling the superclass first,
 * as CFGOriginWhitelist does. The two defaults are repeated in the validation items, the field
 * initializers, the element constructor, setConfigMode and createElement, and must be changed
 * together.
 */
package internal.osp.oidp.configuration.xml.schema.ui;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the whitelists: whether the list is enabled and how its entries are configured.
 */
public abstract class CFGWhitelistBase
        extends XMLBase
        implements HasIsEnabled
{
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_CONFIG_MODE = "configMode";

    /**
     * These defaults match the field initializers and the fallbacks used when reading and writing
     * the element.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
            new AttrDefEnum(ATTR_CONFIG_MODE, WhitelistConfigMode.AUTO).defaultValue(WhitelistConfigMode.AUTO));

    private boolean m_enabled = false;
    private WhitelistConfigMode m_configMode = WhitelistConfigMode.AUTO;

    /**
     * Subclasses choose the tag name, but the namespace is always the CFGO one.
     */
    protected CFGWhitelistBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGWhitelistBase(CFGWhitelistBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_configMode = that.m_configMode;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGWhitelistBase(Element element)
    {
        super(element);
        // A missing enabled attribute reads as false, so a whitelist stays off unless the file
        // turns it on; this is the opposite of the CFGHtmlMeta default.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
        m_configMode = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONFIG_MODE, WhitelistConfigMode.AUTO);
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
        // A null argument becomes AUTO, so this setter never stores null.
        m_configMode = (null != value) ? value : WhitelistConfigMode.AUTO;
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
        // The final arguments repeat the reader's defaults, false and AUTO, keeping writing and
        // reading paired.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONFIG_MODE, getConfigMode(), WhitelistConfigMode.AUTO);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Config mode", getConfigMode(), indent + 1);
        return sb;
    }
}
