/*
 * Holds one synthetic attribute of a data source as a configuration object that round-trips with
 * its XML element. The private element constructor, reached through the factory, reads the
 * attributes and children, createElement writes them back, and the copy constructor duplicates the
 * nested objects instead of sharing them. The attribute carries enabled, name and type settings,
 * constant Value children, and an optional definition, construction and identity data. validate
 * checks this element and then each nested object that is present. The nested CFGDefinition pairs
 * a select expression with the values used when it holds and when it does not, falling back to
 * "true" and "false" when none are configured.
 */
package internal.osp.oidp.configuration.datasource.synattr;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.datasource.CFGOAuthAttrEntryBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGIdentityData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An attribute a data source adds: constant values, a definition expression or a constructed value.
 */
public class CFGSyntheticAttribute
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "SyntheticAttribute";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_TYPE = "type";


    /**
     * Attribute rules added by getValidationItems; the defaults here (enabled true, type STRING)
     * match those used by the field initialisers, the element constructor and createElement.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_NAME),
            new AttrDefEnum(ATTR_TYPE, CFGOAuthAttrEntryBase.ValueType.STRING).defaultValue(CFGOAuthAttrEntryBase.ValueType.STRING));

    /**
     * The only way to build an instance from an element, since that constructor is private; the
     * tag name ties the factory to SyntheticAttribute elements.
     */
    private static final XMLBaseFactory<CFGSyntheticAttribute> FACTORY = new CFGFactoryBase<CFGSyntheticAttribute>(TAG_NAME)
    {
        @Override
        public CFGSyntheticAttribute newInstance(Element element)
        {
            return new CFGSyntheticAttribute(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSyntheticAttribute> getFactory()
    {
        return FACTORY;
    }

    /**
     * Defaults apply to instances made by the public constructor and stay in place until a setter
     * or the element constructor replaces them.
     */
    private boolean m_enabled = true;
    private String m_name;
    private CFGOAuthAttrEntryBase.ValueType m_type = CFGOAuthAttrEntryBase.ValueType.STRING;
    /**
     * Final and owned by this object: callers only see a read-only view, and setValues replaces
     * the contents instead of the list itself.
     */
    private final List<String> m_values = new ArrayList<>();
    /**
     * Each of these three nested objects may be null, which means the child element is absent;
     * validate and createElement skip null ones.
     */
    private CFGDefinition m_definition;
    private CFGAttrValueConstruction m_construction;
    private CFGIdentityData m_identityData;

    /**
     * Starts with the field defaults, no values and no nested objects, so the name stays null
     * until set.
     */
    public CFGSyntheticAttribute()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSyntheticAttribute(CFGSyntheticAttribute that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_name = that.m_name;
        m_type = that.m_type;
        // The values are copied into this instance's own list, so later changes to either list do
        // not reach the other.
        m_values.addAll(that.m_values);
        // The nested objects are rebuilt through their copy constructors, so editing the copy's
        // definition, construction or identity data leaves the source unchanged.
        m_definition = (null != that.m_definition) ? new CFGDefinition(that.m_definition) : null;
        m_construction = (null != that.m_construction) ? new CFGAttrValueConstruction(that.m_construction) : null;
        m_identityData = (null != that.m_identityData) ? new CFGIdentityData(that.m_identityData) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSyntheticAttribute(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true and a missing type as STRING, the same
        // defaults that createElement passes when writing.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, CFGOAuthAttrEntryBase.ValueType.STRING);
        // Each Value child in the configuration namespace adds one constant value, kept in
        // document order.
        m_values.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "Value"));
        // Each nested object is parsed by its own factory from the children of this element and
        // stays null when no matching child exists.
        m_definition = newInstance(element, CFGDefinition.getFactory());
        m_construction = newInstance(element, CFGAttrValueConstruction.getFactory());
        m_identityData = newInstance(element, CFGIdentityData.getFactory());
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
     * Retrieves the type setting.
     */
    public CFGOAuthAttrEntryBase.ValueType getType()
    {
        return m_type;
    }

    /**
     * Sets the type setting; <code>null</code> restores the default.
     */
    public void setType(CFGOAuthAttrEntryBase.ValueType value)
    {
        // Null is turned into STRING, so getType never returns null after this setter.
        m_type = (null != value) ? value : CFGOAuthAttrEntryBase.ValueType.STRING;
    }

    /**
     * Retrieves the values.
     */
    public Collection<String> getValues()
    {
        // The wrapper is a live read-only view: a later setValues shows through it, while any
        // attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(m_values);
    }

    /**
     * Replaces the values.
     */
    public void setValues(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_values, values);
    }

    /**
     * Retrieves the definition that calculates the values; <code>null</code> when the values are
     * constant or constructed.
     */
    public CFGDefinition getDefinition()
    {
        return m_definition;
    }

    /**
     * Sets the definition setting.
     */
    public void setDefinition(CFGDefinition value)
    {
        m_definition = value;
    }

    /**
     * Retrieves the construction setting.
     */
    public CFGAttrValueConstruction getConstruction()
    {
        return m_construction;
    }

    /**
     * Sets the construction setting.
     */
    public void setConstruction(CFGAttrValueConstruction value)
    {
        m_construction = value;
    }

    /**
     * Retrieves the identity data setting.
     */
    public CFGIdentityData getIdentityData()
    {
        return m_identityData;
    }

    /**
     * Sets the identity data setting.
     */
    public void setIdentityData(CFGIdentityData value)
    {
        m_identityData = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass may return null, in which case no items are added and null is passed on.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // The superclass checks this element first; each nested object is then validated into the
        // same messages, in the order definition, construction, identity data.
        super.validate(messages);
        if (null != m_definition)
        {
            validate(messages, Collections.singleton(m_definition));
        }
        if (null != m_construction)
        {
            validate(messages, Collections.singleton(m_construction));
        }
        if (null != m_identityData)
        {
            validate(messages, Collections.singleton(m_identityData));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each attribute is written together with the default used when parsing, so an element
        // written here parses back to the same settings.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType(), CFGOAuthAttrEntryBase.ValueType.STRING);
        // Children are written in this order: constant values, then definition, construction and
        // identity data.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "Value", m_values);
        if (null != m_definition)
        {
            append(element, m_definition);
        }
        if (null != m_construction)
        {
            append(element, m_construction);
        }
        if (null != m_identityData)
        {
            append(element, m_identityData);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each setting goes one indent level deeper than the header written by the superclass.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Name", getName(), indent + 1);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Values", StringUtil.toSingleString(m_values), indent + 1);
        StringUtil.toString(sb, "Definition", getDefinition(), indent + 1);
        StringUtil.toString(sb, "Construction", m_construction, indent + 1);
        StringUtil.toString(sb, "Identity data", m_identityData, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Definition&gt;: the values of a calculated attribute, the
     * &lt;OnTrue&gt; values when its &lt;Expression&gt; holds for the user and the &lt;OnFalse&gt;
     * values otherwise.
     */
    public static class CFGDefinition
            extends XMLBase
    {
        /**
         * Child tags of Definition; the expression itself is read and written by the expression
         * XML factory, not by name here.
         */
        private static final String TAG_NAME = "Definition";

        private static final String TAG_ON_TRUE = "OnTrue";

        private static final String TAG_ON_FALSE = "OnFalse";

        /** The value when no value is configured for a true expression. */
        private static final String DEFAULT_ON_TRUE = "true";

        /** The value when no value is configured for a false expression. */
        private static final String DEFAULT_ON_FALSE = "false";

        private static final XMLBaseFactory<CFGDefinition> FACTORY = new CFGFactoryBase<CFGDefinition>(TAG_NAME)
        {
            @Override
            public CFGDefinition newInstance(Element element)
            {
                return new CFGDefinition(element);
            }
        };

        public static XMLBaseFactory<CFGDefinition> getFactory()
        {
            return FACTORY;
        }

        /**
         * Null when none was set or when parsing the expression failed; validate then reports an
         * error.
         */
        private SelectExpression m_expression;
        private final List<String> m_onTrueValues = new ArrayList<>();
        private final List<String> m_onFalseValues = new ArrayList<>();

        public CFGDefinition()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGDefinition(CFGDefinition that)
        {
            super(that);
            // The expression is duplicated with copyOf, so the copy can be changed without
            // affecting the source.
            m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
            m_onTrueValues.addAll(that.m_onTrueValues);
            m_onFalseValues.addAll(that.m_onFalseValues);
        }

        private CFGDefinition(Element element)
        {
            super(element);
            try
            {
                // A parse failure does not stop construction: the exception is recorded as a
                // construction message, the expression stays null, and the OnTrue and OnFalse
                // values are still read.
                m_expression = XmlFactory.newGeneralInstance(getNamespace()).fromXml(element);
            }
            catch (ExpressionParseException exception)
            {
                getConstructionMessages().addConstructionMessage(exception);
            }
            m_onTrueValues.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, TAG_ON_TRUE));
            m_onFalseValues.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, TAG_ON_FALSE));
        }

        /**
         * Retrieves the expression evaluated for the user.
         */
        public SelectExpression getExpression()
        {
            return m_expression;
        }

        public void setExpression(SelectExpression value)
        {
            m_expression = value;
        }

        /**
         * Retrieves the values when the expression holds: those configured, or else "true".
         */
        public Collection<String> getEffectiveOnTrueValues()
        {
            // For example, OnTrue children "gold" and "silver" give those two values in order,
            // while no OnTrue child gives the single value "true"; the configured list itself
            // stays empty, so createElement writes no OnTrue element.
            return m_onTrueValues.isEmpty() ? Collections.singletonList(DEFAULT_ON_TRUE) : Collections.unmodifiableList(m_onTrueValues);
        }

        /**
         * Retrieves the values when the expression does not hold: those configured, or else "false".
         */
        public Collection<String> getEffectiveOnFalseValues()
        {
            return m_onFalseValues.isEmpty() ? Collections.singletonList(DEFAULT_ON_FALSE) : Collections.unmodifiableList(m_onFalseValues);
        }

        @Override
        public void validate(ValidationMessages messages)
        {
            super.validate(messages);
            if (null == m_expression)
            {
                // Also reached when the expression failed to parse, because the element
                // constructor leaves the field null in that case.
                messages.addError("The definition of a calculated attribute needs an expression.");
            }
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            if (null != m_expression)
            {
                try
                {
                    element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
                }
                catch (ExpressionException exception)
                {
                    // An expression that cannot be turned into XML aborts element creation with an
                    // unchecked exception instead of writing a Definition without it.
                    throw new XmlCreationException("Error creating expression XML representation", exception);
                }
            }
            // Only configured values are written; the "true" and "false" fallbacks never appear in
            // the output.
            XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, TAG_ON_TRUE, m_onTrueValues);
            XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, TAG_ON_FALSE, m_onFalseValues);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Expression", m_expression, indent + 1);
            // The effective values are shown, so a definition with no configured values displays
            // "true" and "false" here.
            StringUtil.toString(sb, "On true", StringUtil.toSingleString(getEffectiveOnTrueValues()), indent + 1);
            StringUtil.toString(sb, "On false", StringUtil.toSingleString(getEffectiveOnFalseValues()), indent + 1);
            return sb;
        }
    }
}
