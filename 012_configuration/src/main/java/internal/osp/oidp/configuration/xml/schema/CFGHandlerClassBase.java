/*
 * Holds the settings shared by configured handler elements: an enabled flag, a Java class name and
 * an optional named-values child, on top of the ID, display name, tag and namespace kept by
 * ConfigIdBase. An instance is built in one of three ways: from an ID and display name, as a deep
 * copy of another instance, or parsed from a DOM element. createElement writes back the same two
 * attributes and the child that the element constructor reads. getNamedValues creates the child on
 * first use. Validation adds the two attribute definitions to those of the base and validates the
 * child only when one is held.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of a configured handler class (an external handler, a listener): an ID and display
 * name, an enabled flag, the Java class and the named values handed to it.
 */
public abstract class CFGHandlerClassBase
        extends ConfigIdBase
        implements HasIsEnabled, HasNamedValues
{
    /**
     * Attribute names in the null namespace; parsing, writing and the validation items all use
     * these constants, so changing one changes all three.
     */
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_JAVA_CLASS = "class";

    /**
     * The default of true here matches the field's initial value, the parse default and the
     * default passed when writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_JAVA_CLASS));

    /**
     * Starts true so that a new instance behaves like one parsed from an element that has no
     * enabled attribute.
     */
    private boolean m_enabled = true;
    private String m_javaClass;
    private ConfigNamedValues m_namedValuesElement;

    protected CFGHandlerClassBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGHandlerClassBase(CFGHandlerClassBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_javaClass = that.m_javaClass;
        // Copies the named values instead of sharing them, so edits made through the copy do not
        // reach the original; a missing child stays null, so the copy writes no child either.
        m_namedValuesElement = (null != that.m_namedValuesElement) ? new ConfigNamedValues(that.m_namedValuesElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGHandlerClassBase(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_javaClass = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS);
        // Parses the named-values child with the factory for that element in the configuration
        // namespace; the null checks further down treat this child as optional.
        m_namedValuesElement = newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS));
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
     * Retrieves the java class setting.
     */
    public String getJavaClass()
    {
        return m_javaClass;
    }

    /**
     * Sets the java class setting.
     */
    public void setJavaClass(String value)
    {
        m_javaClass = value;
    }

    /**
     * Retrieves the named values element setting.
     */
    public ConfigNamedValues getNamedValuesElement()
    {
        return m_namedValuesElement;
    }

    /**
     * Sets the named values element setting.
     */
    public void setNamedValuesElement(ConfigNamedValues value)
    {
        m_namedValuesElement = value;
    }

    @Override
    public ConfigNamedValues getNamedValues()
    {
        // Creates an empty named-values child in this element's namespace on first call and keeps
        // it. As a side effect, a later createElement appends that child even if nothing was put
        // in it.
        if (null == getNamedValuesElement())
        {
            setNamedValuesElement(new ConfigNamedValues(getNamespace()));
        }
        return getNamedValuesElement();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base may return null; the attribute definitions are added only to a collection it
        // actually returned.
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
        if (null != m_namedValuesElement)
        {
            // A handler without a named-values child has nothing extra to validate.
            validate(messages, Collections.singleton(m_namedValuesElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Writes the flag with the same default of true that the constructor uses when reading it.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS, getJavaClass());
        if (null != m_namedValuesElement)
        {
            // Appended after the attributes are set; the child is written only when one was
            // parsed, set, or created by getNamedValues.
            append(element, m_namedValuesElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Java class", getJavaClass(), indent + 1);
        StringUtil.toString(sb, "Named values element", m_namedValuesElement, indent + 1);
        return sb;
    }
}
