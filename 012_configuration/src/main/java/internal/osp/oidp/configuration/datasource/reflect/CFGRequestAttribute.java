/*
 * Holds one RequestAttribute entry of a reflection data source: an enabled flag and two strings,
 * name and valueName. An instance comes from the factory when parsing, from the copy constructor,
 * or from the no-argument constructor followed by setters. createElement writes the three values
 * back as attributes. Implementing HasIsEnabled lets the owning data source filter its list down
 * to enabled entries.
 */
package internal.osp.oidp.configuration.datasource.reflect;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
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
 * Configuration element &lt;RequestAttribute&gt;.
 */
public class CFGRequestAttribute
        extends XMLBase
        implements HasIsEnabled
{
    /**
     * Shared by the no-argument constructor and the factory, so new and parsed instances carry the
     * same element name.
     */
    private static final String TAG_NAME = "RequestAttribute";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_VALUE_NAME = "valueName";

    /**
     * Declares enabled as a boolean with default true and both names as strings; the same true
     * default is used on parse and on write.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_NAME),
            new AttrDefString(ATTR_VALUE_NAME));

    /**
     * The factory's newInstance is the only route from an Element to the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGRequestAttribute> FACTORY = new CFGFactoryBase<CFGRequestAttribute>(TAG_NAME)
    {
        @Override
        public CFGRequestAttribute newInstance(Element element)
        {
            return new CFGRequestAttribute(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRequestAttribute> getFactory()
    {
        return FACTORY;
    }

    /**
     * New instances start enabled, matching the parse fallback when the enabled attribute is
     * absent.
     */
    private boolean m_enabled = true;
    private String m_name;
    private String m_valueName;

    public CFGRequestAttribute()
    {
        // New instances are placed in the CFGO namespace, the same one the owning data source uses
        // for its children.
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGRequestAttribute(CFGRequestAttribute that)
    {
        super(that);
        m_enabled = that.m_enabled;
        // All three fields are immutable values, so field-by-field assignment gives an independent
        // copy.
        m_name = that.m_name;
        m_valueName = that.m_valueName;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGRequestAttribute(Element element)
    {
        super(element);
        // An absent enabled attribute means true, so an entry is switched off only by an explicit
        // false.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        m_valueName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUE_NAME);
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
     * Retrieves the value name setting.
     */
    public String getValueName()
    {
        return m_valueName;
    }

    /**
     * Sets the value name setting.
     */
    public void setValueName(String value)
    {
        m_valueName = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Base definitions are collected first; a null result from the base is passed through
        // without adding anything.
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
        // Written with default true, the value the element constructor falls back to, so the flag
        // survives a parse and write round trip.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE_NAME, getValueName());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The flag is printed as a Boolean object, next to the two name strings, one level deeper
        // than the element itself.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Name", getName(), indent + 1);
        StringUtil.toString(sb, "Value name", getValueName(), indent + 1);
        return sb;
    }
}
