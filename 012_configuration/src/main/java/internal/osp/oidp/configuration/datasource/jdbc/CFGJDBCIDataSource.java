/*
 * Models one JDBC data source configuration element as mutable Java objects that read from and
 * write back to a DOM tree. The element holds connection, JNDI and admin settings, an optional
 * BuildRules child, and a list of Table children; each table holds Column children, and each
 * column holds ForeignKey children. Each type's static factory calls a private constructor, which
 * reads that element's attributes and then builds its children through their own factories.
 * createElement walks the same tree the other way, and validate and getValidationItems pass down
 * through the children too. Copy constructors make deep copies of every child list, and helpers
 * pick the primary table and columns by flag or use.
 */
package internal.osp.oidp.configuration.datasource.jdbc;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.db.JdbcType;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.datasource.CFGStoredValueBase;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import java.util.Map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;JDBCIDataSource&gt;.
 */
public class CFGJDBCIDataSource
        extends CFGDataSourceBase
{
    /**
     * Element name of the top-level configuration element, passed to both the base class and the
     * factory so that parsing and writing use the same tag.
     */
    private static final String TAG_NAME = "JDBCIDataSource";

    /**
     * Fixed class name returned by getJavaClass; it does not change with any attribute.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.jdbci.JDBCISource";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_URL = "url";

    private static final String ATTR_DBCLASS = "dbClass";

    private static final String ATTR_USING_JNDI_SOURCE = "useJndi";

    private static final String ATTR_JNDI_ENV_NAME = "jndiEnvName";

    private static final String ATTR_JNDI_DATA_SOURCE_NAME = "jndiDataSourceName";

    private static final String ATTR_ADMIN_USER_NAME = "adminUserName";

    @PasswordAttr
    private static final String ATTR_ADMIN_PASSWORD = "adminPassword";

    private static final String ATTR_ADMIN_PASSWORD_ENCODING = "adminPasswordEncoding";

    private static final String ATTR_USER_TYPE_NAME = "userTypeName";

    private static final String ATTR_INSTANCE_DATA_STORE_SYMMETRIC_KEY_REF_NID = "instanceDataStoreKeyRefNId";

    private static final String ATTR_PRIMARY_TABLE_NAME = "primaryTable";

    /**
     * Attribute schema for validation. Its defaults must match the parse defaults in the element
     * constructor and the write defaults in createElement: false for useJndi and -1 for the key
     * reference. The integer range allows any int, so -1 is a legal value and does not count as
     * out of range.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_TYPE),
            new AttrDefString(ATTR_URL),
            new AttrDefString(ATTR_DBCLASS),
            new AttrDefBoolean(ATTR_USING_JNDI_SOURCE).defaultValue(false),
            new AttrDefString(ATTR_JNDI_ENV_NAME),
            new AttrDefString(ATTR_JNDI_DATA_SOURCE_NAME),
            new AttrDefString(ATTR_ADMIN_USER_NAME),
            new AttrDefString(ATTR_ADMIN_PASSWORD),
            new AttrDefString(ATTR_ADMIN_PASSWORD_ENCODING),
            new AttrDefString(ATTR_USER_TYPE_NAME),
            new AttrDefInteger(ATTR_INSTANCE_DATA_STORE_SYMMETRIC_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1),
            new AttrDefString(ATTR_PRIMARY_TABLE_NAME));

    /**
     * Uses the annotated-attributes factory base, unlike the plain factory base used by the nested
     * elements. newInstance is the only route from a parsed Element to the private constructor.
     */
    private static final XMLBaseFactory<CFGJDBCIDataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGJDBCIDataSource>(TAG_NAME, CFGJDBCIDataSource.class)
    {
        @Override
        public CFGJDBCIDataSource newInstance(Element element)
        {
            // Each call builds a fresh instance from the element, so parsing the same element
            // twice gives two separate object trees.
            return new CFGJDBCIDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJDBCIDataSource> getFactory()
    {
        return FACTORY;
    }

    private String m_type;
    private String m_url;
    private String m_DBClass;
    /**
     * Defaults to false, matching the parse default and the validation default for useJndi.
     */
    private boolean m_usingJndiSource = false;
    private String m_jndiEnvName;
    private String m_jndiDataSourceName;
    private String m_adminUserName;
    private String m_adminPassword;
    private String m_adminPasswordEncoding;
    private String m_userTypeName;
    /**
     * -1 is the default in the field, the parser, the writer and the validation schema alike;
     * changing one without the others would break round trips.
     */
    private int m_instanceDataStoreSymmetricKeyRefNId = -1;
    private String m_primaryTableName;
    /**
     * Null when the element had no BuildRules child; getBuildRules creates an empty one on demand.
     */
    private CFGBuildRules m_buildRulesElement;
    /**
     * Owned list; callers only see it through an unmodifiable view, so changes go through
     * setTables or addTable.
     */
    private final List<CFGTable> m_tables = new ArrayList<>();

    /**
     * Builds an instance in code: the id and display name go to the base class, the string
     * settings stay null, and the table list starts empty.
     */
    public CFGJDBCIDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGJDBCIDataSource(CFGJDBCIDataSource that)
    {
        // The base class copies its own state first; then every setting of this class is copied
        // field by field.
        super(that);
        m_type = that.m_type;
        m_url = that.m_url;
        m_DBClass = that.m_DBClass;
        m_usingJndiSource = that.m_usingJndiSource;
        m_jndiEnvName = that.m_jndiEnvName;
        m_jndiDataSourceName = that.m_jndiDataSourceName;
        m_adminUserName = that.m_adminUserName;
        m_adminPassword = that.m_adminPassword;
        m_adminPasswordEncoding = that.m_adminPasswordEncoding;
        m_userTypeName = that.m_userTypeName;
        m_instanceDataStoreSymmetricKeyRefNId = that.m_instanceDataStoreSymmetricKeyRefNId;
        m_primaryTableName = that.m_primaryTableName;
        // Deep copy, so editing the copy's rules leaves the original's map untouched; a missing
        // BuildRules stays missing.
        m_buildRulesElement = (null != that.m_buildRulesElement) ? new CFGBuildRules(that.m_buildRulesElement) : null;
        // Each table is copied with its copy constructor, which in turn copies its columns and
        // their foreign keys, so no child object is shared with the source.
        for (CFGTable item : that.m_tables)
        {
            m_tables.add(new CFGTable(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGJDBCIDataSource(Element element)
    {
        super(element);
        // All attributes are read without a namespace; an attribute that is absent leaves its
        // string field as whatever getAttributeNS returns.
        m_type = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE);
        m_url = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL);
        m_DBClass = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DBCLASS);
        // The default false here pairs with the write default false in createElement, so an absent
        // attribute and a false value read back the same way.
        m_usingJndiSource = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USING_JNDI_SOURCE, false);
        m_jndiEnvName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JNDI_ENV_NAME);
        m_jndiDataSourceName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JNDI_DATA_SOURCE_NAME);
        m_adminUserName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_USER_NAME);
        m_adminPassword = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PASSWORD);
        m_adminPasswordEncoding = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PASSWORD_ENCODING);
        m_userTypeName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USER_TYPE_NAME);
        // A missing key reference attribute becomes -1, the same value the writer treats as the
        // default.
        m_instanceDataStoreSymmetricKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_DATA_STORE_SYMMETRIC_KEY_REF_NID, -1);
        m_primaryTableName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PRIMARY_TABLE_NAME);
        // Reads a single BuildRules child through its factory, while tables come back as a
        // collection in document order.
        m_buildRulesElement = newInstance(element, CFGBuildRules.getFactory());
        m_tables.addAll(newCollection(element, CFGTable.getFactory()));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the type setting.
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Sets the type setting.
     */
    public void setType(String value)
    {
        m_type = value;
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
     * Retrieves the dbclass setting.
     */
    public String getDBClass()
    {
        return m_DBClass;
    }

    /**
     * Sets the dbclass setting.
     */
    public void setDBClass(String value)
    {
        m_DBClass = value;
    }

    /**
     * Indicates the using jndi source setting.
     */
    public boolean isUsingJndiSource()
    {
        return m_usingJndiSource;
    }

    /**
     * Sets the using jndi source setting.
     */
    public void setUsingJndiSource(boolean value)
    {
        m_usingJndiSource = value;
    }

    /**
     * Retrieves the jndi env name setting.
     */
    public String getJndiEnvName()
    {
        return m_jndiEnvName;
    }

    /**
     * Sets the jndi env name setting.
     */
    public void setJndiEnvName(String value)
    {
        m_jndiEnvName = value;
    }

    /**
     * Retrieves the jndi data source name setting.
     */
    public String getJndiDataSourceName()
    {
        return m_jndiDataSourceName;
    }

    /**
     * Sets the jndi data source name setting.
     */
    public void setJndiDataSourceName(String value)
    {
        m_jndiDataSourceName = value;
    }

    /**
     * Retrieves the admin user name setting.
     */
    public String getAdminUserName()
    {
        return m_adminUserName;
    }

    /**
     * Sets the admin user name setting.
     */
    public void setAdminUserName(String value)
    {
        m_adminUserName = value;
    }

    /**
     * Retrieves the admin password setting.
     */
    public String getAdminPassword()
    {
        return m_adminPassword;
    }

    /**
     * Sets the admin password setting.
     */
    public void setAdminPassword(String value)
    {
        m_adminPassword = value;
    }

    /**
     * Retrieves the admin password encoding setting.
     */
    public String getAdminPasswordEncoding()
    {
        return m_adminPasswordEncoding;
    }

    /**
     * Sets the admin password encoding setting.
     */
    public void setAdminPasswordEncoding(String value)
    {
        m_adminPasswordEncoding = value;
    }

    /**
     * Retrieves the user type name setting.
     */
    public String getUserTypeName()
    {
        return m_userTypeName;
    }

    /**
     * Sets the user type name setting.
     */
    public void setUserTypeName(String value)
    {
        m_userTypeName = value;
    }

    /**
     * Retrieves the instance data store symmetric key ref nid setting.
     */
    public int getInstanceDataStoreSymmetricKeyRefNId()
    {
        return m_instanceDataStoreSymmetricKeyRefNId;
    }

    /**
     * Sets the instance data store symmetric key ref nid setting.
     */
    public void setInstanceDataStoreSymmetricKeyRefNId(int value)
    {
        m_instanceDataStoreSymmetricKeyRefNId = value;
    }

    /**
     * Retrieves the primary table name setting.
     */
    public String getPrimaryTableName()
    {
        return m_primaryTableName;
    }

    /**
     * Sets the primary table name setting.
     */
    public void setPrimaryTableName(String value)
    {
        m_primaryTableName = value;
    }

    /**
     * Retrieves the build rules element setting.
     */
    public CFGBuildRules getBuildRulesElement()
    {
        return m_buildRulesElement;
    }

    /**
     * Sets the build rules element setting.
     */
    public void setBuildRulesElement(CFGBuildRules value)
    {
        m_buildRulesElement = value;
    }

    /**
     * Retrieves the tables.
     */
    public Collection<CFGTable> getTables()
    {
        // Read-only view backed by the live list: later calls to addTable or setTables show
        // through any view handed out before.
        return Collections.unmodifiableList(m_tables);
    }

    /**
     * Replaces the tables.
     */
    public void setTables(Collection<? extends CFGTable> values)
    {
        CollectionUtil.copy(m_tables, values);
    }

    /**
     * Adds one of the tables; <code>null</code> is ignored.
     */
    public void addTable(CFGTable value)
    {
        // Null tables are dropped, so the list never holds null and the table lookups need no null
        // checks.
        if (null != value)
        {
            m_tables.add(value);
        }
    }

    /**
     * Retrieves the SQL build rules; created empty on first use so that rules can be added.
     */
    public CFGBuildRules getBuildRules()
    {
        // Lazy creation through the setter has a side effect: once this runs, createElement writes
        // a BuildRules child even if no rule was ever added.
        if (null == getBuildRulesElement())
        {
            setBuildRulesElement(new CFGBuildRules());
        }
        return getBuildRulesElement();
    }

    /**
     * Delegates to ConfigUtil.getEnabledInstances over the read-only table view; CFGTable
     * implements HasIsEnabled.
     */
    public Collection<CFGTable> getEnabledTables()
    {
        return ConfigUtil.getEnabledInstances(getTables());
    }

    /**
     * Retrieves the primary (principal) table: the enabled table named as primary, else the first enabled table.
     */
    public CFGTable getPrimaryTable()
    {
        // Walks enabled tables in list order and compares names without case. For example, with
        // enabled tables A and B and primaryTable "b", B is returned. This does not consult each
        // table's own primary flag.
        for (CFGTable table : getEnabledTables())
        {
            if (StringUtil.areReferencesEqualIgnoreCase(table.getName(), getPrimaryTableName()))
            {
                return table;
            }
        }
        // No name matched. A defined primaryTable such as "C" gives null rather than a fallback;
        // an undefined one gives the first enabled table, here A, or whatever getFirst yields for
        // no enabled tables.
        return StringUtil.isDefined(getPrimaryTableName()) ? null : CollectionUtil.getFirst(getEnabledTables());
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class may return null; the attribute definitions are added only to a real
        // collection, and the same collection is returned.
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
        // Base checks run first, then BuildRules is checked (when present, wrapped as a one-item
        // set so the same collection overload serves it), then every table, enabled or not.
        super.validate(messages);
        if (null != m_buildRulesElement)
        {
            validate(messages, Collections.singleton(m_buildRulesElement));
        }
        validate(messages, getTables());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL, getUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DBCLASS, getDBClass());
        // Write default false mirrors the parse default, keeping the written form consistent with
        // what the constructor reads.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USING_JNDI_SOURCE, isUsingJndiSource(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JNDI_ENV_NAME, getJndiEnvName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JNDI_DATA_SOURCE_NAME, getJndiDataSourceName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADMIN_USER_NAME, getAdminUserName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PASSWORD, getAdminPassword());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PASSWORD_ENCODING, getAdminPasswordEncoding());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_TYPE_NAME, getUserTypeName());
        // Default -1 mirrors the parse default of the key reference attribute.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_DATA_STORE_SYMMETRIC_KEY_REF_NID, getInstanceDataStoreSymmetricKeyRefNId(), -1);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIMARY_TABLE_NAME, getPrimaryTableName());
        // BuildRules is written only when present, before the tables, so child order in the output
        // is BuildRules then each Table in list order.
        if (null != m_buildRulesElement)
        {
            append(element, m_buildRulesElement);
        }
        append(element, m_tables);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Url", getUrl(), indent + 1);
        StringUtil.toString(sb, "Dbclass", getDBClass(), indent + 1);
        StringUtil.toString(sb, "Using jndi source", Boolean.valueOf(isUsingJndiSource()), indent + 1);
        StringUtil.toString(sb, "Jndi env name", getJndiEnvName(), indent + 1);
        StringUtil.toString(sb, "Jndi data source name", getJndiDataSourceName(), indent + 1);
        StringUtil.toString(sb, "Admin user name", getAdminUserName(), indent + 1);
        // The password is masked as asterisks when set; a null password is passed on as null, so
        // the text shows whether one is set without its value.
        StringUtil.toString(sb, "Admin password", (null != getAdminPassword()) ? "********" : null, indent + 1);
        StringUtil.toString(sb, "Admin password encoding", getAdminPasswordEncoding(), indent + 1);
        StringUtil.toString(sb, "User type name", getUserTypeName(), indent + 1);
        StringUtil.toString(sb, "Instance data store symmetric key ref nid", Integer.valueOf(getInstanceDataStoreSymmetricKeyRefNId()), indent + 1);
        StringUtil.toString(sb, "Primary table name", getPrimaryTableName(), indent + 1);
        StringUtil.toString(sb, "Build rules element", m_buildRulesElement, indent + 1);
        // Lists every table, disabled ones included, one indent level deeper.
        StringUtil.toString(sb, m_tables, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;BuildRules&gt;.
     */
    public static class CFGBuildRules
            extends XMLBase
    {
        /**
         * Tag for the optional child holding SQL build rule flags, stored as one attribute per
         * rule.
         */
        private static final String TAG_NAME = "BuildRules";

        private static final XMLBaseFactory<CFGBuildRules> FACTORY = new CFGFactoryBase<CFGBuildRules>(TAG_NAME)
        {
            @Override
            public CFGBuildRules newInstance(Element element)
            {
                return new CFGBuildRules(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGBuildRules> getFactory()
        {
            return FACTORY;
        }

        /**
         * Empty rule set in the framework namespace; getBooleanRule then returns each caller's
         * default.
         */
        public CFGBuildRules()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGBuildRules(CFGBuildRules that)
        {
            super(that);
            // Copies entries into this copy's own map; keys are enum constants and values are
            // Boolean, so sharing the entries is harmless.
            m_rules.putAll(that.m_rules);
        }

        /**
         * Creates an instance from its element.
         */
        private CFGBuildRules(Element element)
        {
            // Field initializers such as m_rules run right after super returns and before this
            // loop, so the map already exists when addRule is called.
            super(element);
            // Each rule is an attribute named by its XML spelling; an absent rule stays unset.
            for (JDBCBuildRules rule : JDBCBuildRules.values())
            {
                addRule(rule, XMLUtil.parseBoolean(XMLUtil.getAttributeNS(element, Namespace.NULL, rule.toXml())));
            }
        }

        /**
         * EnumMap keeps keys in declaration order and rejects null keys; addRule filters nulls so
         * no put fails. Only rules that were set have entries.
         */
        private final Map<JDBCBuildRules, Boolean> m_rules = new java.util.EnumMap<>(JDBCBuildRules.class);

        /**
         * True when no rule has been set, whether parsed or added; a rule set to false still
         * counts as present.
         */
        public boolean isEmpty()
        {
            return m_rules.isEmpty();
        }

        public void addRule(JDBCBuildRules rule, Boolean value)
        {
            // A null rule or a null value is ignored instead of stored, so setting a rule to null
            // cannot clear it.
            if (null != rule && null != value)
            {
                m_rules.put(rule, value);
            }
        }

        /**
         * Retrieves the value of a rule, or the given default when the rule is not set.
         */
        public boolean getBooleanRule(JDBCBuildRules rule, boolean defaultValue)
        {
            // Missing entries come back as null from the map and fall through to the default. For
            // example, a rule set to false with default true gives false, while an unset rule with
            // default true gives true.
            Boolean value = m_rules.get(rule);
            return null != value ? value.booleanValue() : defaultValue;
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // EnumMap iterates in enum declaration order, so attributes are written in a stable
            // order, and only rules that were set are written.
            for (Map.Entry<JDBCBuildRules, Boolean> rule : m_rules.entrySet())
            {
                XMLUtil.setAttributeNS(element, Namespace.NULL, rule.getKey().toXml(), rule.getValue());
            }
            return element;
        }

        /**
         * Each rule's XML attribute name is spelled exactly like its constant; renaming a constant
         * without changing its string keeps existing XML readable.
         */
        public static enum JDBCBuildRules implements XMLEnum<JDBCBuildRules>
        {
            CALLS_RETURN_BOOLEAN("CALLS_RETURN_BOOLEAN"),
            TABLE_ALIAS_USING_AS("TABLE_ALIAS_USING_AS"),
            STATEMENT_WITH_SEMICOLON("STATEMENT_WITH_SEMICOLON"),
            UPDATE_TABLE_ALIAS_USING_FROM("UPDATE_TABLE_ALIAS_USING_FROM"),
            UPDATE_OMIT_PARENTHESES("UPDATE_OMIT_PARENTHESES");

            private final String m_xml;

            JDBCBuildRules(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public JDBCBuildRules fromXml(String value)
            {
                // Lookup is left to XMLEnumImpl, with this constant supplying the set of values to
                // search.
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public JDBCBuildRules[] enumValues()
            {
                // values() returns a new array on each call, so callers may change it without
                // affecting the enum.
                return values();
            }
        }
    }

    /**
     * Configuration element &lt;Table&gt;.
     */
    public static class CFGTable
            extends XMLBase
            implements HasIsEnabled
    {
        /**
         * Tag for one table definition, carrying an enabled flag, a name, an alias, a primary flag
         * and a list of columns.
         */
        private static final String TAG_NAME = "Table";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_NAME = "name";

        private static final String ATTR_ALIAS = "alias";

        /**
         * Enabled defaults to true here, in the field and in the parser; the primary attribute is
         * not listed here.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
                new AttrDefString(ATTR_NAME),
                new AttrDefString(ATTR_ALIAS));

        private static final XMLBaseFactory<CFGTable> FACTORY = new CFGFactoryBase<CFGTable>(TAG_NAME)
        {
            @Override
            public CFGTable newInstance(Element element)
            {
                return new CFGTable(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGTable> getFactory()
        {
            return FACTORY;
        }

        /**
         * Read from and written to the literal "primary" attribute with default false, and carried
         * over by the copy constructor.
         */
        private boolean m_primary = false;
        private boolean m_enabled = true;
        private String m_name;
        private String m_alias;
        private final List<CFGColumn> m_columns = new ArrayList<>();

        /**
         * New tables start enabled, not primary, with no name, alias or columns.
         */
        public CFGTable()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGTable(CFGTable that)
        {
            super(that);
            m_primary = that.m_primary;
            m_enabled = that.m_enabled;
            m_name = that.m_name;
            m_alias = that.m_alias;
            // Each column is copied with its own copy constructor, so the new table shares no
            // column objects with the source.
            for (CFGColumn item : that.m_columns)
            {
                m_columns.add(new CFGColumn(item));
            }
        }

        /**
         * Creates an instance from its element.
         */
        private CFGTable(Element element)
        {
            super(element);
            // The default false pairs with the write default in createElement.
            m_primary = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "primary", false);
            // An absent enabled attribute means enabled, matching the field default and the write
            // default true.
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
            m_alias = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ALIAS);
            m_columns.addAll(newCollection(element, CFGColumn.getFactory()));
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
         * Retrieves the alias setting.
         */
        public String getAlias()
        {
            return m_alias;
        }

        /**
         * Sets the alias setting.
         */
        public void setAlias(String value)
        {
            m_alias = value;
        }

        /**
         * Retrieves the columns.
         */
        public Collection<CFGColumn> getColumns()
        {
            // Read-only view over the live column list, in the same way as the data source's
            // tables.
            return Collections.unmodifiableList(m_columns);
        }

        /**
         * Replaces the columns.
         */
        public void setColumns(Collection<? extends CFGColumn> values)
        {
            CollectionUtil.copy(m_columns, values);
        }

        /**
         * Adds one of the columns; <code>null</code> is ignored.
         */
        public void addColumn(CFGColumn value)
        {
            // Null columns are skipped, keeping the list free of nulls for the lookup loops.
            if (null != value)
            {
                m_columns.add(value);
            }
        }

        /**
         * Same enabled filter as the data source's getEnabledTables, applied to this table's
         * columns.
         */
        public Collection<CFGColumn> getEnabledColumns()
        {
            return ConfigUtil.getEnabledInstances(getColumns());
        }

        /**
         * Retrieves the enabled column with the given name (compared without case); <code>null</code> if none.
         */
        public CFGColumn getEnabledColumn(String name)
        {
            // Returns the first enabled column whose name matches without case; a later duplicate
            // name is never reached, and disabled columns are never matched.
            for (CFGColumn column : getEnabledColumns())
            {
                if (StringUtil.areReferencesEqualIgnoreCase(name, column.getName()))
                {
                    return column;
                }
            }
            return null;
        }

        /**
         * Compares enum constants by identity and returns the first enabled match in list order,
         * or null. Only one column per use is found this way, which suits single-column uses such
         * as PASSWORD.
         */
        public CFGColumn getColumnWithUse(CFGColumn.ColumnUse use)
        {
            for (CFGColumn column : getEnabledColumns())
            {
                if (column.getUse() == use)
                {
                    return column;
                }
            }
            return null;
        }

        /**
         * Unlike getColumnWithUse, collects every enabled NAMING column in list order into a new
         * list that the caller may change; the list is empty when there are none.
         */
        public Collection<CFGColumn> getNamingColumns()
        {
            List<CFGColumn> result = new ArrayList<>();
            for (CFGColumn column : getEnabledColumns())
            {
                if (column.getUse() == CFGColumn.ColumnUse.NAMING)
                {
                    result.add(column);
                }
            }
            return result;
        }

        /**
         * Collects every enabled column flagged as a primary key, in list order, into a new list,
         * so a composite key keeps its column order.
         */
        public Collection<CFGColumn> getPrimaryKeyColumns()
        {
            List<CFGColumn> result = new ArrayList<>();
            for (CFGColumn column : getEnabledColumns())
            {
                if (column.isPrimaryKey())
                {
                    result.add(column);
                }
            }
            return result;
        }

        /**
         * First enabled column with use PASSWORD, or null.
         */
        public CFGColumn getPasswordColumn()
        {
            return getColumnWithUse(CFGColumn.ColumnUse.PASSWORD);
        }

        /**
         * First enabled column with use OBJECT_CLASS, or null.
         */
        public CFGColumn getObjectClassColumn()
        {
            return getColumnWithUse(CFGColumn.ColumnUse.OBJECT_CLASS);
        }

        /**
         * Indicates whether this is the primary table (one row per principal), which is created first.
         */
        public boolean isPrimary()
        {
            return m_primary;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Adds this table's attribute definitions to whatever collection the base class
            // returns, unless that is null.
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
            // Base checks first, then each column, enabled or not, and through them each foreign
            // key.
            super.validate(messages);
            validate(messages, getColumns());
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Written with default false, the same default the parser uses for this attribute.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "primary", isPrimary(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALIAS, getAlias());
            // Columns are written after the table's own attributes, in list order.
            append(element, m_columns);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            // The primary flag is not included in this text; only enabled, name, alias and columns
            // are listed.
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
            StringUtil.toString(sb, "Name", getName(), indent + 1);
            StringUtil.toString(sb, "Alias", getAlias(), indent + 1);
            StringUtil.toString(sb, m_columns, indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;Column&gt;.
     */
    public static class CFGColumn
            extends CFGStoredValueBase
    {
        /**
         * Tag for one column definition; the name and stored-value handling come from
         * CFGStoredValueBase.
         */
        private static final String TAG_NAME = "Column";

        private static final String ATTR_USE = "use";

        private static final String ATTR_PRIMARY_KEY = "primaryKey";

        private static final String ATTR_ATTRIBUTE = "attribute";

        private static final String ATTR_TYPE_NAME = "type";

        /**
         * Defaults here must stay in step with the field initializers, the parser and
         * createElement: use NONE, primaryKey false, attribute true.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefEnum(ATTR_USE, ColumnUse.NONE).defaultValue(ColumnUse.NONE),
                new AttrDefBoolean(ATTR_PRIMARY_KEY).defaultValue(false),
                new AttrDefBoolean(ATTR_ATTRIBUTE).defaultValue(true),
                new AttrDefString(ATTR_TYPE_NAME));

        private static final XMLBaseFactory<CFGColumn> FACTORY = new CFGFactoryBase<CFGColumn>(TAG_NAME)
        {
            @Override
            public CFGColumn newInstance(Element element)
            {
                return new CFGColumn(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGColumn> getFactory()
        {
            return FACTORY;
        }

        /**
         * Starts as NONE, and setUse maps null back to NONE, so the setter never stores null.
         */
        private ColumnUse m_use = ColumnUse.NONE;
        private boolean m_primaryKey = false;
        /**
         * Defaults to true, so a column counts as exposable unless the attribute is set false or
         * its use is PASSWORD.
         */
        private boolean m_attribute = true;
        private String m_typeName;
        private final List<CFGForeignKey> m_foreignKeys = new ArrayList<>();

        public CFGColumn()
        {
            super(TAG_NAME);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGColumn(CFGColumn that)
        {
            super(that);
            m_use = that.m_use;
            m_primaryKey = that.m_primaryKey;
            m_attribute = that.m_attribute;
            m_typeName = that.m_typeName;
            // Foreign keys are copied one by one, so the copy can be edited without touching the
            // source column.
            for (CFGForeignKey item : that.m_foreignKeys)
            {
                m_foreignKeys.add(new CFGForeignKey(item));
            }
        }

        /**
         * Creates an instance from its element.
         */
        private CFGColumn(Element element)
        {
            super(element);
            // An absent use attribute falls back to NONE, the same default written by
            // createElement.
            m_use = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_USE, ColumnUse.NONE);
            m_primaryKey = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PRIMARY_KEY, false);
            m_attribute = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ATTRIBUTE, true);
            m_typeName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE_NAME);
            m_foreignKeys.addAll(newCollection(element, CFGForeignKey.getFactory()));
        }

        /**
         * Retrieves the use setting.
         */
        public ColumnUse getUse()
        {
            return m_use;
        }

        /**
         * Sets the use setting; <code>null</code> restores the default.
         */
        public void setUse(ColumnUse value)
        {
            m_use = (null != value) ? value : ColumnUse.NONE;
        }

        /**
         * Indicates the primary key setting.
         */
        public boolean isPrimaryKey()
        {
            return m_primaryKey;
        }

        /**
         * Sets the primary key setting.
         */
        public void setPrimaryKey(boolean value)
        {
            m_primaryKey = value;
        }

        /**
         * Indicates the attribute setting.
         */
        public boolean isAttribute()
        {
            return m_attribute;
        }

        /**
         * Sets the attribute setting.
         */
        public void setAttribute(boolean value)
        {
            m_attribute = value;
        }

        /**
         * Retrieves the type name setting.
         */
        public String getTypeName()
        {
            return m_typeName;
        }

        /**
         * Sets the type name setting.
         */
        public void setTypeName(String value)
        {
            m_typeName = value;
        }

        /**
         * Retrieves the foreign keys.
         */
        public Collection<CFGForeignKey> getForeignKeys()
        {
            return Collections.unmodifiableList(m_foreignKeys);
        }

        /**
         * Replaces the foreign keys.
         */
        public void setForeignKeys(Collection<? extends CFGForeignKey> values)
        {
            // Replaces the foreign keys through CollectionUtil.copy into the owned list, in the
            // same way as setColumns and setTables.
            CollectionUtil.copy(m_foreignKeys, values);
        }

        /**
         * Adds one of the foreign keys; <code>null</code> is ignored.
         */
        public void addForeignKey(CFGForeignKey value)
        {
            if (null != value)
            {
                m_foreignKeys.add(value);
            }
        }

        /**
         * Indicates whether the column may be exposed as an attribute (passwords never are).
         */
        public boolean allowAsAttribute()
        {
            // Both conditions must hold. For example, attribute=true with use PASSWORD gives
            // false, and attribute=true with use NAMING gives true.
            return isAttribute() && getUse() != ColumnUse.PASSWORD;
        }

        /**
         * Retrieves the configured JDBC type; <code>null</code> when none (or an unknown one) is configured.
         */
        public JdbcType getType()
        {
            // An undefined type name skips the search and returns null.
            if (StringUtil.isDefined(getTypeName()))
            {
                // Linear, case-insensitive scan of the enum constants' names. For example,
                // "varchar" matches VARCHAR; a name that matches no constant gives null instead of
                // an exception.
                for (JdbcType type : JdbcType.values())
                {
                    if (type.name().equalsIgnoreCase(getTypeName()))
                    {
                        return type;
                    }
                }
            }
            return null;
        }

        /**
         * Retrieves the column's type: the configured one, else {@link JdbcType#VARCHAR}.
         */
        public JdbcType getEffectiveType()
        {
            // Falls back to VARCHAR whenever getType gives null, so callers always get a type.
            // getType is evaluated twice, each time with a fresh scan.
            return null != getType() ? getType() : JdbcType.VARCHAR;
        }

        @Override
        public String getValidationName()
        {
            // Labels this column's messages by name; string concatenation turns a null name into
            // the text "null" instead of failing.
            return "Column " + getName();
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
        public void validate(ValidationMessages messages)
        {
            // Base checks first, then each foreign key of this column.
            super.validate(messages);
            validate(messages, getForeignKeys());
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Each default passed here equals the parse default in the element constructor, so a
            // value left at its default is read back unchanged.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE, getUse(), ColumnUse.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIMARY_KEY, isPrimaryKey(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTRIBUTE, isAttribute(), true);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE_NAME, getTypeName());
            // Foreign key children come after the column's attributes, in list order.
            append(element, m_foreignKeys);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Use", getUse(), indent + 1);
            StringUtil.toString(sb, "Primary key", Boolean.valueOf(isPrimaryKey()), indent + 1);
            StringUtil.toString(sb, "Attribute", Boolean.valueOf(isAttribute()), indent + 1);
            StringUtil.toString(sb, "Type name", getTypeName(), indent + 1);
            StringUtil.toString(sb, m_foreignKeys, indent + 1);
            return sb;
        }

        /**
         * As with the build rules, each constant's XML spelling equals its name; NONE is the
         * default everywhere a use is read or written.
         */
        public static enum ColumnUse implements XMLEnum<ColumnUse>
        {
            NONE("NONE"),
            NAMING("NAMING"),
            PASSWORD("PASSWORD"),
            OBJECT_CLASS("OBJECT_CLASS"),
            AUTHENTICATION_STATE("AUTHENTICATION_STATE"),
            ACCOUNT_ENABLED("ACCOUNT_ENABLED"),
            ACCOUNT_DISABLED("ACCOUNT_DISABLED"),
            ACCOUNT_NOT_BEFORE("ACCOUNT_NOT_BEFORE"),
            ACCOUNT_NOT_AFTER("ACCOUNT_NOT_AFTER");

            private final String m_xml;

            ColumnUse(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public ColumnUse fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public ColumnUse[] enumValues()
            {
                return values();
            }
        }
    }

    /**
     * Configuration element &lt;ForeignKey&gt;.
     */
    public static class CFGForeignKey
            extends XMLBase
    {
        /**
         * Tag for a reference from a column to another table's column, held as two plain names;
         * nothing here resolves them against the configured tables.
         */
        private static final String TAG_NAME = "ForeignKey";

        private static final String ATTR_TABLE_NAME = "table";

        private static final String ATTR_COLUMN_NAME = "column";

        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_TABLE_NAME),
                new AttrDefString(ATTR_COLUMN_NAME));

        private static final XMLBaseFactory<CFGForeignKey> FACTORY = new CFGFactoryBase<CFGForeignKey>(TAG_NAME)
        {
            @Override
            public CFGForeignKey newInstance(Element element)
            {
                return new CFGForeignKey(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGForeignKey> getFactory()
        {
            return FACTORY;
        }

        private String m_tableName;
        private String m_columnName;

        /**
         * Both names start null until set or parsed.
         */
        public CFGForeignKey()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGForeignKey(CFGForeignKey that)
        {
            // Both fields are strings, so copying the references is a full copy.
            super(that);
            m_tableName = that.m_tableName;
            m_columnName = that.m_columnName;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGForeignKey(Element element)
        {
            super(element);
            // Both attributes are read without a namespace, matching the writer.
            m_tableName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TABLE_NAME);
            m_columnName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_COLUMN_NAME);
        }

        /**
         * Retrieves the table name setting.
         */
        public String getTableName()
        {
            return m_tableName;
        }

        /**
         * Sets the table name setting.
         */
        public void setTableName(String value)
        {
            m_tableName = value;
        }

        /**
         * Retrieves the column name setting.
         */
        public String getColumnName()
        {
            return m_columnName;
        }

        /**
         * Sets the column name setting.
         */
        public void setColumnName(String value)
        {
            m_columnName = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Adds the table and column attribute definitions to the base class's collection
            // unless it is null.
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
            // Both names are written as plain attributes without defaults, mirroring how the
            // constructor reads them.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TABLE_NAME, getTableName());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COLUMN_NAME, getColumnName());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Both names are listed one indent level deeper than the element's own heading.
            StringUtil.toString(sb, "Table name", getTableName(), indent + 1);
            StringUtil.toString(sb, "Column name", getColumnName(), indent + 1);
            return sb;
        }
    }
}
