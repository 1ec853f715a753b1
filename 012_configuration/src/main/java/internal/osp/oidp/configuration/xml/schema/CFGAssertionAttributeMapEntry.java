/*
 * Holds one entry of an assertion attribute map: an enabled flag plus four text settings for a
 * local attribute name, a SAML name, a namespace and a name format. The private constructor called
 * by FACTORY reads it from an element, createElement writes it back, VALIDATION_ITEMS describes
 * its attributes, and buildString prints it. Its enabled flag defaults to true everywhere a
 * default is given, unlike CFGBasicAuthentication, which defaults to false.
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
 * Configuration element &lt;AssertionAttributeMapEntry&gt;.
 */
public class CFGAssertionAttributeMapEntry
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "AssertionAttributeMapEntry";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_LOCAL_ATTR_NAME = "localAttrName";

    private static final String ATTR_SAML_NAME = "samlName";

    private static final String ATTR_NAME_SPACE = "nameSpace";

    private static final String ATTR_NAME_FORMAT = "nameFormat";

    /**
     * enabled defaults to true here, matching the field initializer, the element constructor and
     * createElement; keep all four in step when changing it.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_LOCAL_ATTR_NAME),
            new AttrDefString(ATTR_SAML_NAME),
            new AttrDefString(ATTR_NAME_SPACE),
            new AttrDefString(ATTR_NAME_FORMAT));

    /**
     * This is the only way to reach the private element constructor, and CFGAssertionAttributeMap
     * uses it to parse its entry children.
     */
    private static final XMLBaseFactory<CFGAssertionAttributeMapEntry> FACTORY = new CFGFactoryBase<CFGAssertionAttributeMapEntry>(TAG_NAME)
    {
        @Override
        public CFGAssertionAttributeMapEntry newInstance(Element element)
        {
            return new CFGAssertionAttributeMapEntry(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAssertionAttributeMapEntry> getFactory()
    {
        return FACTORY;
    }

    /**
     * This defaults to true, so an entry built with the no-argument constructor is active.
     */
    private boolean m_enabled = true;
    private String m_localAttrName;
    private String m_samlName;
    private String m_nameSpace;
    private String m_nameFormat;

    public CFGAssertionAttributeMapEntry()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAssertionAttributeMapEntry(CFGAssertionAttributeMapEntry that)
    {
        super(that);
        // Every copied value is a boolean or a String, so the copy shares no mutable state with
        // the source.
        m_enabled = that.m_enabled;
        m_localAttrName = that.m_localAttrName;
        m_samlName = that.m_samlName;
        m_nameSpace = that.m_nameSpace;
        m_nameFormat = that.m_nameFormat;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAssertionAttributeMapEntry(Element element)
    {
        super(element);
        // true is the fallback, so an element without the enabled attribute yields an enabled
        // entry.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_localAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME);
        m_samlName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SAML_NAME);
        m_nameSpace = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_SPACE);
        m_nameFormat = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_FORMAT);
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
     * Retrieves the saml name setting.
     */
    public String getSamlName()
    {
        return m_samlName;
    }

    /**
     * Sets the saml name setting.
     */
    public void setSamlName(String value)
    {
        m_samlName = value;
    }

    /**
     * Retrieves the name space setting.
     */
    public String getNameSpace()
    {
        return m_nameSpace;
    }

    /**
     * Sets the name space setting.
     */
    public void setNameSpace(String value)
    {
        m_nameSpace = value;
    }

    /**
     * Retrieves the name format setting.
     */
    public String getNameFormat()
    {
        return m_nameFormat;
    }

    /**
     * Sets the name format setting.
     */
    public void setNameFormat(String value)
    {
        m_nameFormat = value;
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
        // true is passed as the default for enabled, the same value the reader falls back to.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME, getLocalAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SAML_NAME, getSamlName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_SPACE, getNameSpace());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_FORMAT, getNameFormat());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // enabled is boxed so it goes through the same StringUtil.toString call as the text
        // settings.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Local attr name", getLocalAttrName(), indent + 1);
        StringUtil.toString(sb, "Saml name", getSamlName(), indent + 1);
        StringUtil.toString(sb, "Name space", getNameSpace(), indent + 1);
        StringUtil.toString(sb, "Name format", getNameFormat(), indent + 1);
        return sb;
    }
}
