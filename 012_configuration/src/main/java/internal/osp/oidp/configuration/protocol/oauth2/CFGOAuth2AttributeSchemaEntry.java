/*
 * Models one AttributeSchemaEntry: the attribute name, an enabled flag, a data path, a scope, a
 * Java class name, a value type and optional identity data. The flag defaults to true and the
 * value type to STRING, and these defaults are kept in step in the field initializers, the parse
 * defaults of the element constructor, the defaults passed in createElement and the validation
 * items. The two comparators and isIdentityData serve CFGOAuth2AttributeSchema, which filters
 * enabled entries by identity subtype and sorts them by the priority that getPriority derives.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.datasource.CFGOAuthAttrEntryBase;
import internal.osp.oidp.configuration.datasource.CFGOAuthAttrEntryBase.ValueType;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGIdentityData;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;AttributeSchemaEntry&gt;: an attribute that an OAuth 2 data source reads from the JSON returned by the provider.
 */
public class CFGOAuth2AttributeSchemaEntry
        extends CFGOAuthAttrEntryBase
{
    private static final String TAG_NAME = "AttributeSchemaEntry";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_DATA_PATH = "dataPath";

    private static final String ATTR_SCOPE = "scope";

    private static final String ATTR_JAVA_CLASS = "javaClass";

    private static final String ATTR_VALUE_TYPE = "valueType";

    /**
     * Declares enabled with default true and valueType as an enum of ValueType with default
     * STRING, matching the field initializers below; the other four attributes are plain strings.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_NAME),
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_DATA_PATH),
            new AttrDefString(ATTR_SCOPE),
            new AttrDefString(ATTR_JAVA_CLASS),
            new AttrDefEnum(ATTR_VALUE_TYPE, ValueType.STRING).defaultValue(ValueType.STRING));

    /**
     * The route from a parsed XML element to the private element constructor.
     */
    private static final XMLBaseFactory<CFGOAuth2AttributeSchemaEntry> FACTORY = new CFGFactoryBase<CFGOAuth2AttributeSchemaEntry>(TAG_NAME)
    {
        @Override
        public CFGOAuth2AttributeSchemaEntry newInstance(Element element)
        {
            return new CFGOAuth2AttributeSchemaEntry(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2AttributeSchemaEntry> getFactory()
    {
        return FACTORY;
    }

    private String m_name;
    /**
     * True unless the XML or setEnabled says otherwise; disabled entries are skipped by getEnabled
     * and by the ordered GUID and user name lists of CFGOAuth2AttributeSchema.
     */
    private boolean m_enabled = true;
    private String m_dataPath;
    private String m_scope;
    private String m_javaClass;
    private ValueType m_valueType = ValueType.STRING;
    /**
     * Optional; when null the entry has no identity role and is left out of the GUID and user name
     * lists.
     */
    private CFGIdentityData m_identityData;

    public CFGOAuth2AttributeSchemaEntry(String name)
    {
        super(TAG_NAME);
        // Only the name is set here; enabled stays true, the value type STRING and every other
        // field null.
        m_name = name;
    }

    public CFGOAuth2AttributeSchemaEntry(CFGOAuth2AttributeSchemaEntry that)
    {
        super(that);
        m_name = that.m_name;
        m_enabled = that.m_enabled;
        m_dataPath = that.m_dataPath;
        m_scope = that.m_scope;
        m_javaClass = that.m_javaClass;
        m_valueType = that.m_valueType;
        // Identity data is copied through its own copy constructor, so the copy holds a separate
        // object; null stays null.
        m_identityData = (null != that.m_identityData) ? new CFGIdentityData(that.m_identityData) : null;
    }

    private CFGOAuth2AttributeSchemaEntry(Element element)
    {
        super(element);
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        // An absent enabled attribute reads as true and an absent valueType as STRING, the same as
        // the field initializers.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_dataPath = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DATA_PATH);
        m_scope = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE);
        m_javaClass = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS);
        m_valueType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_VALUE_TYPE, ValueType.STRING);
        // The identity data child is read with its factory; the rest of the class treats a null
        // result as no identity data.
        m_identityData = newInstance(element, CFGIdentityData.getFactory());
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String value)
    {
        m_name = value;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public String getDataPath()
    {
        return m_dataPath;
    }

    public CFGOAuth2AttributeSchemaEntry setDataPath(String value)
    {
        m_dataPath = value;
        return this;
    }

    public String getScope()
    {
        return m_scope;
    }

    public CFGOAuth2AttributeSchemaEntry setScope(String value)
    {
        m_scope = value;
        return this;
    }

    public String getJavaClass()
    {
        return m_javaClass;
    }

    public void setJavaClass(String value)
    {
        m_javaClass = value;
    }

    public ValueType getValueType()
    {
        return m_valueType;
    }

    public CFGOAuth2AttributeSchemaEntry setValueType(ValueType value)
    {
        m_valueType = value;
        return this;
    }

    public CFGIdentityData getIdentityData()
    {
        return m_identityData;
    }

    public CFGOAuth2AttributeSchemaEntry setIdentityData(CFGIdentityData value)
    {
        m_identityData = value;
        return this;
    }

    /**
     * Orders entries by the priority of their identity data (entries without come last).
     */
    public static final Comparator<CFGOAuth2AttributeSchemaEntry> GUID_COMPARATOR = new Comparator<CFGOAuth2AttributeSchemaEntry>()
    {
        @Override
        public int compare(CFGOAuth2AttributeSchemaEntry o1, CFGOAuth2AttributeSchemaEntry o2)
        {
            // Integer.compare avoids the overflow that subtracting priorities would hit with the
            // Integer.MAX_VALUE given to entries without identity data. Ties return 0, so a stable
            // sort keeps their relative order.
            return Integer.compare(o1.getPriority(), o2.getPriority());
        }
    };

    /**
     * Orders the user name entries by the priority of their identity data, then by name.
     */
    public static final Comparator<CFGOAuth2AttributeSchemaEntry> NAME_COMPARATOR = new Comparator<CFGOAuth2AttributeSchemaEntry>()
    {
        @Override
        public int compare(CFGOAuth2AttributeSchemaEntry o1, CFGOAuth2AttributeSchemaEntry o2)
        {
            int result = Integer.compare(o1.getPriority(), o2.getPriority());
            // Names go through String.valueOf, so a null name compares as the text "null" instead
            // of throwing. Example: two entries of priority 1 named "login" and "email" sort as
            // email, then login.
            return (0 != result) ? result : String.valueOf(o1.getName()).compareTo(String.valueOf(o2.getName()));
        }
    };

    /**
     * Entries without identity data get Integer.MAX_VALUE and so sort after all others; in the
     * lists built by CFGOAuth2AttributeSchema this case does not arise, because only entries with
     * identity data are collected there.
     */
    private int getPriority()
    {
        return (null != m_identityData) ? m_identityData.getPriority() : Integer.MAX_VALUE;
    }

    /**
     * Indicates whether the identity data of the entry has the given subtype.
     */
    boolean isIdentityData(IdentityDataSubtype subtype)
    {
        // False when there is no identity data; the enum subtypes are compared by identity with
        // ==.
        return null != m_identityData && subtype == m_identityData.getSubtype();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base may return null; the items are added only to a non-null result.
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
        if (null != m_identityData)
        {
            // Identity data is validated only when present, wrapped in a singleton for the
            // collection-based validate.
            validate(messages, Collections.singleton(m_identityData));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, m_name);
        // The defaults passed here for enabled, and below for the value type, mirror the read
        // defaults of the element constructor.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_PATH, m_dataPath);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE, m_scope);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS, m_javaClass);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE_TYPE, m_valueType, ValueType.STRING);
        // Identity data is written last, after all attributes.
        appendIfNotEmpty(element, m_identityData);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Name", m_name, indent + 1);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Data path", m_dataPath, indent + 1);
        StringUtil.toString(sb, "Scope", m_scope, indent + 1);
        StringUtil.toString(sb, "Java class", m_javaClass, indent + 1);
        StringUtil.toString(sb, "Value type", m_valueType, indent + 1);
        StringUtil.toString(sb, "Identity data", m_identityData, indent + 1);
        return sb;
    }
}
