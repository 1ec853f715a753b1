/*
 * Holds the settings of a link shown on a page: an enabled flag (default true), a URL, a target
 * (default BLANK), and resource IDs for the title and the link text. Subclasses supply the element
 * name and duplicate. The element constructor reads each setting from an attribute with no
 * namespace, using those defaults. createElement writes the settings back and buildString prints
 * them. The nested LinkTarget enum maps each choice to its HTML target keyword.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the links shown on login and logout pages.
 */
public abstract class CFGDisplayLinkBase
        extends XMLBase
        implements HasIsEnabled
{
    /**
     * Attribute names. All five are read and written with Namespace.NULL, so they carry no
     * namespace on the element.
     */
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_URL = "url";

    private static final String ATTR_LINK_TARGET = "target";

    private static final String ATTR_TITLE_RESOURCE_ID = "titleResourceId";

    private static final String ATTR_DISPLAY_NAME_RESOURCE_ID = "displayNameResourceId";

    /**
     * Definitions appended by getValidationItems: enabled is a boolean defaulting to true, url and
     * both resource IDs are free strings, and target is a LinkTarget enumeration defaulting to
     * BLANK. These defaults agree with the field initializers and the parse fallbacks.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_URL),
            new AttrDefEnum(ATTR_LINK_TARGET, LinkTarget.BLANK).defaultValue(LinkTarget.BLANK),
            new AttrDefString(ATTR_TITLE_RESOURCE_ID),
            new AttrDefString(ATTR_DISPLAY_NAME_RESOURCE_ID));

    /**
     * Initial values match the validation defaults, so a link built through the tag-name
     * constructor is enabled and has target BLANK.
     */
    private boolean m_enabled = true;
    private String m_url;
    private LinkTarget m_linkTarget = LinkTarget.BLANK;
    private String m_titleResourceId;
    private String m_displayNameResourceId;

    protected CFGDisplayLinkBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGDisplayLinkBase(CFGDisplayLinkBase that)
    {
        // Every field is a String, a boolean or an enum constant, so copying the fields leaves the
        // copy's settings independent of the original.
        super(that);
        m_enabled = that.m_enabled;
        m_url = that.m_url;
        m_linkTarget = that.m_linkTarget;
        m_titleResourceId = that.m_titleResourceId;
        m_displayNameResourceId = that.m_displayNameResourceId;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGDisplayLinkBase(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true and a missing target as BLANK. The url and the
        // resource IDs are taken as XMLUtil returns them.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_url = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL);
        m_linkTarget = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_LINK_TARGET, LinkTarget.BLANK);
        m_titleResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TITLE_RESOURCE_ID);
        m_displayNameResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME_RESOURCE_ID);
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
     * Retrieves the url setting.
     */
    public String getUrl()
    {
        return m_url;
    }

    /**
     * Sets the url setting.
     */
    public void setUrl(String value)
    {
        m_url = value;
    }

    /**
     * Retrieves the link target setting.
     */
    public LinkTarget getLinkTarget()
    {
        return m_linkTarget;
    }

    /**
     * Sets the link target setting; <code>null</code> restores the default.
     */
    public void setLinkTarget(LinkTarget value)
    {
        m_linkTarget = (null != value) ? value : LinkTarget.BLANK;
    }

    /**
     * Retrieves the title resource id setting.
     */
    public String getTitleResourceId()
    {
        return m_titleResourceId;
    }

    /**
     * Sets the title resource id setting.
     */
    public void setTitleResourceId(String value)
    {
        m_titleResourceId = value;
    }

    /**
     * Retrieves the display name resource id setting.
     */
    public String getDisplayNameResourceId()
    {
        return m_displayNameResourceId;
    }

    /**
     * Sets the display name resource id setting.
     */
    public void setDisplayNameResourceId(String value)
    {
        m_displayNameResourceId = value;
    }

    /**
     * Retrieves the value of the link's HTML <code>target</code> attribute.
     */
    public String getLinkTargetValue()
    {
        // Maps the stored enum to its keyword. For example, TOP gives "_top" and the default BLANK
        // gives "_blank".
        return getLinkTarget().getValue();
    }

    /**
     * Creates a copy of this link.
     */
    public abstract CFGDisplayLinkBase duplicate();

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // Items are added only when the superclass returns a collection. A null result is passed
        // through unchanged.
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
        // enabled and target get their defaults (true and BLANK) as extra arguments, the same
        // values the element constructor falls back to.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL, getUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LINK_TARGET, getLinkTarget(), LinkTarget.BLANK);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TITLE_RESOURCE_ID, getTitleResourceId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME_RESOURCE_ID, getDisplayNameResourceId());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Boolean.valueOf boxes the flag for the object-based toString call. Each line is indented
        // one level deeper than the indent passed in.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Url", getUrl(), indent + 1);
        StringUtil.toString(sb, "Link target", getLinkTarget(), indent + 1);
        StringUtil.toString(sb, "Title resource id", getTitleResourceId(), indent + 1);
        StringUtil.toString(sb, "Display name resource id", getDisplayNameResourceId(), indent + 1);
        return sb;
    }

    /**
     * Each constant carries one string that serves as both its XML attribute value and its HTML
     * target keyword. The four keywords are the standard HTML browsing-context names.
     */
    public static enum LinkTarget implements XMLEnum<LinkTarget>
    {
        BLANK("_blank"),
        SELF("_self"),
        PARENT("_parent"),
        TOP("_top");

        private final String m_xml;

        LinkTarget(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public LinkTarget fromXml(String value)
        {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public LinkTarget[] enumValues()
        {
            // values() returns a fresh array on each call, so callers cannot change the constants'
            // order.
            return values();
        }

    /**
     * Retrieves the value of the HTML <code>target</code> attribute.
     */
    public String getValue()
    {
        // Returns the same string as toXml, for example "_parent" for PARENT.
        return m_xml;
    }

    }
}
