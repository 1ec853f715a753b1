/*
 * Describes how one attribute of a provisioned principal is filled: an enabled flag, the local
 * attribute name, the target attribute name, a decorator string and an optional nested attribute
 * transformation. Instances come from the no-argument constructor plus setters, from a parsed
 * element through the factory, or as a copy. createElement writes the four XML attributes and then
 * appends the transformation child when one is set. getValidationItems adds the four attribute
 * definitions to the superclass list, and validate extends the superclass check to the
 * transformation only when it exists.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * How one attribute of a provisioned principal is filled.
 */
public class CFGAttributeProvisioning
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "AttributeProvisioning";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_ATTR_LOCAL_NAME = "attrLocalName";

    private static final String ATTR_TARGET_ATTR_NAME = "targetAttrName";

    private static final String ATTR_DECORATOR = "decorator";

    /**
     * Validation definitions for the four XML attributes; the enabled default of true agrees with
     * the field initializer and with the defaults used when reading and writing the element.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_ATTR_LOCAL_NAME),
            new AttrDefString(ATTR_TARGET_ATTR_NAME),
            new AttrDefString(ATTR_DECORATOR));

    /**
     * Parses AttributeProvisioning elements by handing each one to the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGAttributeProvisioning> FACTORY = new CFGFactoryBase<CFGAttributeProvisioning>(TAG_NAME)
    {
        @Override
        public CFGAttributeProvisioning newInstance(Element element)
        {
            return new CFGAttributeProvisioning(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttributeProvisioning> getFactory()
    {
        return FACTORY;
    }

    /**
     * True by default, so a newly constructed instance and an element without an enabled attribute
     * both count as enabled.
     */
    private boolean m_enabled = true;
    private String m_attrLocalName;
    private String m_targetAttrName;
    private String m_decorator;
    /**
     * Null when no transformation child is configured; createElement and validate both skip it in
     * that case.
     */
    private CFGAttrTransformation m_attrTransformation;

    public CFGAttributeProvisioning()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttributeProvisioning(CFGAttributeProvisioning that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_attrLocalName = that.m_attrLocalName;
        m_targetAttrName = that.m_targetAttrName;
        m_decorator = that.m_decorator;
        // The transformation is copied into a new object so the copy and the original do not share
        // it; the four simple values are copied as they are.
        m_attrTransformation = (null != that.m_attrTransformation) ? new CFGAttrTransformation(that.m_attrTransformation) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttributeProvisioning(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true; the three string attributes carry no default
        // here.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_attrLocalName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ATTR_LOCAL_NAME);
        m_targetAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TARGET_ATTR_NAME);
        m_decorator = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DECORATOR);
        // The nested transformation is built by its own factory from a child of this element, and
        // is written back by createElement only when non-null.
        m_attrTransformation = newInstance(element, CFGAttrTransformation.getFactory());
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
     * Retrieves the attr local name setting.
     */
    public String getAttrLocalName()
    {
        return m_attrLocalName;
    }

    /**
     * Sets the attr local name setting.
     */
    public void setAttrLocalName(String value)
    {
        m_attrLocalName = value;
    }

    /**
     * Retrieves the target attr name setting.
     */
    public String getTargetAttrName()
    {
        return m_targetAttrName;
    }

    /**
     * Sets the target attr name setting.
     */
    public void setTargetAttrName(String value)
    {
        m_targetAttrName = value;
    }

    /**
     * Retrieves the decorator setting.
     */
    public String getDecorator()
    {
        return m_decorator;
    }

    /**
     * Sets the decorator setting.
     */
    public void setDecorator(String value)
    {
        m_decorator = value;
    }

    /**
     * Retrieves the attr transformation setting.
     */
    public CFGAttrTransformation getAttrTransformation()
    {
        return m_attrTransformation;
    }

    /**
     * Sets the attr transformation setting.
     */
    public void setAttrTransformation(CFGAttrTransformation value)
    {
        m_attrTransformation = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // When the superclass returns null, nothing is added and null is returned.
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
        // The transformation is optional, so it is validated only when set, passed as a
        // one-element collection to the shared validate overload.
        if (null != m_attrTransformation)
        {
            validate(messages, Collections.singleton(m_attrTransformation));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        // The enabled flag is written with the same default, true, used when parsing, and the
        // transformation child goes after the attributes.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTR_LOCAL_NAME, getAttrLocalName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TARGET_ATTR_NAME, getTargetAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DECORATOR, getDecorator());
        if (null != m_attrTransformation)
        {
            append(element, m_attrTransformation);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Every field is reported one indent level below the element; the flag is boxed so it fits
        // the shared StringUtil.toString call.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Attr local name", getAttrLocalName(), indent + 1);
        StringUtil.toString(sb, "Target attr name", getTargetAttrName(), indent + 1);
        StringUtil.toString(sb, "Decorator", getDecorator(), indent + 1);
        StringUtil.toString(sb, "Attr transformation", m_attrTransformation, indent + 1);
        return sb;
    }
}
