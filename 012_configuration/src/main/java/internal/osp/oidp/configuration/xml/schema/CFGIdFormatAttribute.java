/*
 * Describes one pairing of a name identifier format with an attribute name, with an enabled flag
 * that CFGIdFormat.getEnabledIdFormatAttributes uses to leave the pairing out. An instance is
 * created empty, copied, or parsed from a DOM element, and createElement writes back the same
 * three attributes the parser reads. getEffectiveFormat uses the unspecified format declared on
 * CFGIdFormat when no format is set.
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
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;IdFormatAttribute&gt;.
 */
public class CFGIdFormatAttribute
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "IdFormatAttribute";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_FORMAT = "format";

    private static final String ATTR_ATTR_NAME = "attrName";

    /**
     * Definitions for the three attributes; enabled defaults to true, in line with the field and
     * with parsing and writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_FORMAT),
            new AttrDefString(ATTR_ATTR_NAME));

    private static final XMLBaseFactory<CFGIdFormatAttribute> FACTORY = new CFGFactoryBase<CFGIdFormatAttribute>(TAG_NAME)
    {
        @Override
        public CFGIdFormatAttribute newInstance(Element element)
        {
            return new CFGIdFormatAttribute(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIdFormatAttribute> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts true so that a new instance counts as enabled, like one parsed without an enabled
     * attribute.
     */
    private boolean m_enabled = true;
    private String m_format;
    private String m_attrName;

    public CFGIdFormatAttribute()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIdFormatAttribute(CFGIdFormatAttribute that)
    {
        // Every field is a boolean or a String, so copying the references is enough to make the
        // copy independent.
        super(that);
        m_enabled = that.m_enabled;
        m_format = that.m_format;
        m_attrName = that.m_attrName;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIdFormatAttribute(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true; a missing format or attribute name is left as
        // whatever getAttributeNS returns for it.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_format = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FORMAT);
        m_attrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME);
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
     * Retrieves the format setting.
     */
    public String getFormat()
    {
        return m_format;
    }

    /**
     * Sets the format setting.
     */
    public void setFormat(String value)
    {
        m_format = value;
    }

    /**
     * Retrieves the attr name setting.
     */
    public String getAttrName()
    {
        return m_attrName;
    }

    /**
     * Sets the attr name setting.
     */
    public void setAttrName(String value)
    {
        m_attrName = value;
    }

    /**
     * Returns the format when StringUtil.isDefined accepts it, and otherwise
     * CFGIdFormat.UNSPECIFIED_FORMAT. For example, a pairing that names only an attribute reports
     * the unspecified format.
     */
    public String getEffectiveFormat()
    {
        return StringUtil.isDefined(getFormat()) ? getFormat() : CFGIdFormat.UNSPECIFIED_FORMAT;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null; the definitions are added only to a collection it actually
        // returned.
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
        // Writes enabled with the default of true that parsing also uses; format and attribute
        // name are written as they are held.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORMAT, getFormat());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME, getAttrName());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Shows the raw format rather than the effective one, so an unset format appears as unset
        // and not as the unspecified format.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Format", getFormat(), indent + 1);
        StringUtil.toString(sb, "Attr name", getAttrName(), indent + 1);
        return sb;
    }
}
