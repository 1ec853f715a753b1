/*
 * Holds the enabled flag and the local and remote names of one attribute exchanged with a
 * provider, for subclasses that pass themselves as T. Values come from a parsed element, from a
 * copy, or from the setters after the tag-name constructor. createElement writes the same three
 * XML attributes back under the same names and defaults. getValidationItems adds their definitions
 * to what the superclass supplies, so parsing, writing and validation all work from one attribute
 * set.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the attributes sent to or accepted from a trusted provider.
 */
public abstract class CFGAttributeBase<T extends CFGAttributeBase<T>>
        extends XMLBase
        implements HasIsEnabled
{
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_LOCAL_ATTR_NAME = "localName";

    private static final String ATTR_REMOTE_ATTR_NAME = "remoteName";

    /**
     * Declares the three attributes for validation; the enabled default of true must stay equal to
     * the field initializer and to the defaults used when reading and writing the element.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_LOCAL_ATTR_NAME),
            new AttrDefString(ATTR_REMOTE_ATTR_NAME));

    /**
     * Starts true so that an instance built with the tag-name constructor is enabled, just like an
     * element that omits the enabled attribute.
     */
    private boolean m_enabled = true;
    private String m_localAttrName;
    private String m_remoteAttrName;

    protected CFGAttributeBase(String tagName)
    {
        // The namespace is fixed here, so subclasses choose only the tag name.
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGAttributeBase(CFGAttributeBase<?> that)
    {
        super(that);
        // Only a boolean and immutable strings are copied, so a later setter on either instance
        // leaves the other unchanged.
        m_enabled = that.m_enabled;
        m_localAttrName = that.m_localAttrName;
        m_remoteAttrName = that.m_remoteAttrName;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGAttributeBase(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true; the two name attributes get no default here
        // and keep whatever XMLUtil returns when they are absent.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_localAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME);
        m_remoteAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REMOTE_ATTR_NAME);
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
     * Retrieves the local attr name setting.
     */
    public String getLocalAttrName()
    {
        return m_localAttrName;
    }

    /**
     * Sets the local attr name setting.
     */
    public void setLocalAttrName(String value)
    {
        m_localAttrName = value;
    }

    /**
     * Retrieves the remote attr name setting.
     */
    public String getRemoteAttrName()
    {
        return m_remoteAttrName;
    }

    /**
     * Sets the remote attr name setting.
     */
    public void setRemoteAttrName(String value)
    {
        m_remoteAttrName = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The superclass may return null; in that case nothing is added and null is passed on to
        // the caller.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME, getLocalAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REMOTE_ATTR_NAME, getRemoteAttrName());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Local attr name", getLocalAttrName(), indent + 1);
        StringUtil.toString(sb, "Remote attr name", getRemoteAttrName(), indent + 1);
        return sb;
    }
}
