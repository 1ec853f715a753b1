/*
 * Holds one HtmlMeta element describing a meta tag: an enabled flag, a kind (charset, http-equiv
 * or named), a name, content and a target user-agent kind. The defaults are enabled true, type
 * NAMED and target ALL. They are repeated in the validation items, the field initializers, the
 * element constructor's fallbacks, the null handling of two setters and the default arguments of
 * createElement, so a changed default must be changed in all of them or new, parsed and validated
 * instances will disagree. Name and content have no default anywhere.
 */
package internal.osp.oidp.configuration.xml.schema.ui;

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
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A meta tag added to the pages.
 */
public class CFGHtmlMeta
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "HtmlMeta";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_CONTENT = "content";

    private static final String ATTR_TARGET = "target";

    /**
     * Each default declared here matches the field initializers and the reading and writing
     * fallbacks; the enum entries name NAMED and ALL both as the sample constant and as the
     * default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefEnum(ATTR_TYPE, Type.NAMED).defaultValue(Type.NAMED),
            new AttrDefString(ATTR_NAME),
            new AttrDefString(ATTR_CONTENT),
            new AttrDefEnum(ATTR_TARGET, CFGUITarget.ALL).defaultValue(CFGUITarget.ALL));

    private static final XMLBaseFactory<CFGHtmlMeta> FACTORY = new CFGFactoryBase<CFGHtmlMeta>(TAG_NAME)
    {
        @Override
        public CFGHtmlMeta newInstance(Element element)
        {
            return new CFGHtmlMeta(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGHtmlMeta> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initial values apply to instances made with the public no-argument constructor; the
     * element constructor overwrites every field with the same fallbacks.
     */
    private boolean m_enabled = true;
    private Type m_type = Type.NAMED;
    private String m_name;
    private String m_content;
    private CFGUITarget m_target = CFGUITarget.ALL;

    public CFGHtmlMeta()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGHtmlMeta(CFGHtmlMeta that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_type = that.m_type;
        m_name = that.m_name;
        m_content = that.m_content;
        m_target = that.m_target;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGHtmlMeta(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true, so a meta tag is on unless the file turns it
        // off.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, Type.NAMED);
        // Name and content get no fallback, unlike the other three attributes.
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        m_content = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONTENT);
        m_target = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TARGET, CFGUITarget.ALL);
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
     * Retrieves the type setting.
     */
    public Type getType()
    {
        return m_type;
    }

    /**
     * Sets the type setting; <code>null</code> restores the default.
     */
    public void setType(Type value)
    {
        // A null argument becomes NAMED, so this setter never stores null.
        m_type = (null != value) ? value : Type.NAMED;
    }

    /**
     * Retrieves the name setting.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets the name setting.
     */
    public void setName(String value)
    {
        m_name = value;
    }

    /**
     * Retrieves the content setting.
     */
    public String getContent()
    {
        return m_content;
    }

    /**
     * Sets the content setting.
     */
    public void setContent(String value)
    {
        m_content = value;
    }

    /**
     * Retrieves the target setting.
     */
    public CFGUITarget getTarget()
    {
        return m_target;
    }

    /**
     * Sets the target setting; <code>null</code> restores the default.
     */
    public void setTarget(CFGUITarget value)
    {
        // As with the type, null is turned into the default ALL rather than stored.
        m_target = (null != value) ? value : CFGUITarget.ALL;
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
        // The last argument is the same default the constructor falls back to when reading,
        // keeping the writer and reader paired.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType(), Type.NAMED);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTENT, getContent());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TARGET, getTarget(), CFGUITarget.ALL);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The primitive flag is boxed with Boolean.valueOf because it is passed as an object
        // value.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Name", getName(), indent + 1);
        StringUtil.toString(sb, "Content", getContent(), indent + 1);
        StringUtil.toString(sb, "Target", getTarget(), indent + 1);
        return sb;
    }

    /**
     * The three kinds of meta tag; each constant's XML text is its own name, and NAMED is the
     * default used by the enclosing class.
     */
    public static enum Type implements XMLEnum<Type>
    {
        CHARSET("CHARSET"),
        HTTP_EQUIV("HTTP_EQUIV"),
        NAMED("NAMED");

        private final String m_xml;

        Type(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public Type fromXml(String value)
        {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public Type[] enumValues()
        {
            return values();
        }
    }
}
