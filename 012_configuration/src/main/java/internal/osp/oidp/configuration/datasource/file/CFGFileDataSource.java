/*
 * Configures a file-backed data source: where the file is (path and file name), how it is read
 * (charset, field separator, user type name), and an ordered list of CFGField entries that each
 * tie a column index to a stored value. The fields sit alongside the attribute info and synthetic
 * attributes of CFGDataSourceBase: they are parsed as child elements, deep-copied, validated and
 * appended when writing. Every query method starts from getEnabledFields and picks fields by value
 * use, uniqueness and index type. The nested CFGField adds column, typing, use, indexing and
 * date-format settings to CFGStoredValueBase.
 */
package internal.osp.oidp.configuration.datasource.file;

import internal.atlaslite.jcce.configuration.ConfigUtil;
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
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.datasource.CFGStoredValueBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;FileDataSource&gt;.
 */
public class CFGFileDataSource
        extends CFGDataSourceBase
{
    private static final String TAG_NAME = "FileDataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.file.FileSource";

    private static final String ATTR_PATH = "path";

    private static final String ATTR_FILE_NAME = "fileName";

    private static final String ATTR_CHARSET = "charset";

    private static final String ATTR_FIELD_SEPARATOR = "fieldSeparator";

    private static final String ATTR_USER_TYPE_NAME = "userTypeName";

    /**
     * Every attribute here is a plain string. The defaults for charset and fieldSeparator live in
     * the field initializers, the parser and createElement instead.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_PATH),
            new AttrDefString(ATTR_FILE_NAME),
            new AttrDefString(ATTR_CHARSET),
            new AttrDefString(ATTR_FIELD_SEPARATOR),
            new AttrDefString(ATTR_USER_TYPE_NAME));

    /**
     * The shared factory sends each parsed element to the private element constructor.
     */
    private static final XMLBaseFactory<CFGFileDataSource> FACTORY = new CFGFactoryBase<CFGFileDataSource>(TAG_NAME)
    {
        @Override
        public CFGFileDataSource newInstance(Element element)
        {
            return new CFGFileDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGFileDataSource> getFactory()
    {
        return FACTORY;
    }

    private String m_path;
    private String m_fileName;
    /**
     * "UTF-8" and "," are also the parse fallbacks and the defaults passed when writing.
     */
    private String m_charset = "UTF-8";
    private String m_fieldSeparator = ",";
    private String m_userTypeName;
    /**
     * A final list kept in document order. The order decides which field getFieldWithUse returns
     * when several share a use.
     */
    private final List<CFGField> m_fields = new ArrayList<>();

    public CFGFileDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGFileDataSource(CFGFileDataSource that)
    {
        super(that);
        m_path = that.m_path;
        m_fileName = that.m_fileName;
        m_charset = that.m_charset;
        m_fieldSeparator = that.m_fieldSeparator;
        m_userTypeName = that.m_userTypeName;
        // Each field goes through its copy constructor, which also deep-copies its identity data,
        // so editing the copy's fields leaves the source untouched.
        for (CFGField item : that.m_fields)
        {
            m_fields.add(new CFGField(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGFileDataSource(Element element)
    {
        super(element);
        m_path = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PATH);
        m_fileName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FILE_NAME);
        // charset and fieldSeparator fall back to "UTF-8" and ","; path, file name and user type
        // name are read without a fallback.
        m_charset = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CHARSET, "UTF-8");
        m_fieldSeparator = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FIELD_SEPARATOR, ",");
        m_userTypeName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USER_TYPE_NAME);
        // Fields are gathered after super(element) has taken the attribute info and synthetic
        // attributes from the same element.
        m_fields.addAll(newCollection(element, CFGField.getFactory()));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // The same constant for every instance, returned as the implementing class the data source
        // interface asks for.
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the path setting.
     */
    public String getPath()
    {
        return m_path;
    }

    /**
     * Sets the path setting.
     */
    public void setPath(String value)
    {
        m_path = value;
    }

    /**
     * Retrieves the file name setting.
     */
    public String getFileName()
    {
        return m_fileName;
    }

    /**
     * Sets the file name setting.
     */
    public void setFileName(String value)
    {
        m_fileName = value;
    }

    /**
     * Retrieves the charset setting.
     */
    public String getCharset()
    {
        return m_charset;
    }

    /**
     * Sets the charset setting.
     */
    public void setCharset(String value)
    {
        m_charset = value;
    }

    /**
     * Retrieves the field separator setting.
     */
    public String getFieldSeparator()
    {
        return m_fieldSeparator;
    }

    /**
     * Sets the field separator setting.
     */
    public void setFieldSeparator(String value)
    {
        m_fieldSeparator = value;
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
     * Retrieves the fields.
     */
    public Collection<CFGField> getFields()
    {
        // A read-only view backed by the live list, so later addField or setFields calls show
        // through it. Changes go through those two methods.
        return Collections.unmodifiableList(m_fields);
    }

    /**
     * Replaces the fields.
     */
    public void setFields(Collection<? extends CFGField> values)
    {
        // m_fields is final, so this refills the same list object, and views handed out earlier by
        // getFields keep reflecting it.
        CollectionUtil.copy(m_fields, values);
    }

    /**
     * Adds one of the fields; <code>null</code> is ignored.
     */
    public void addField(CFGField value)
    {
        if (null != value)
        {
            // Adds the object itself, not a copy, at the end of the list, so it comes after every
            // existing field in getFieldWithUse's search.
            m_fields.add(value);
        }
    }

    public Collection<CFGField> getEnabledFields()
    {
        // Every query below goes through this method, so any field it leaves out is invisible to
        // all of them.
        return ConfigUtil.getEnabledInstances(getFields());
    }

    public CFGField getFieldWithUse(CFGField.ValueUse use)
    {
        // Returns the first match in list order, or null when none has that use. For example, with
        // two PASSWORD fields listed at indexes 2 and then 0, the one at index 2 wins because it
        // comes first in the list.
        for (CFGField field : getEnabledFields())
        {
            if (field.getValueUse() == use)
            {
                return field;
            }
        }
        return null;
    }

    public Collection<CFGField> getNamingFields()
    {
        // Unlike getPasswordField, this keeps every NAMING field in list order; the result is a
        // new list and may be empty.
        return getFieldsWhere(field -> field.getValueUse() == CFGField.ValueUse.NAMING);
    }

    public CFGField getPasswordField()
    {
        // getFieldWithUse with PASSWORD: the first such field, or null.
        return getFieldWithUse(CFGField.ValueUse.PASSWORD);
    }

    public CFGField getObjectTypeField()
    {
        // getFieldWithUse with OBJECT_TYPE: the first such field, or null.
        return getFieldWithUse(CFGField.ValueUse.OBJECT_TYPE);
    }

    public Collection<CFGField> getUniqueFields()
    {
        // Unique fields with an EQUALITY index land here, and unique fields with NONE or
        // COMPARATIVE land in getUniquePartFields. The two lists therefore split the unique fields
        // with no overlap. Example: a unique field with index type NONE appears only in the second
        // list, and a field that is not unique appears in neither.
        return getFieldsWhere(field -> field.isUnique() && field.getIndexType() == CFGField.IndexType.EQUALITY);
    }

    public Collection<CFGField> getUniquePartFields()
    {
        return getFieldsWhere(field -> field.isUnique() && field.getIndexType() != CFGField.IndexType.EQUALITY);
    }

    /**
     * Retrieves the highest column index used by an enabled field; -1 when there is none.
     */
    public int getMaxFieldIndex()
    {
        // Starts at -1, so an empty result from getEnabledFields yields -1. Example: indexes 0, 3
        // and 2 give 3. Because an index may be negative, fields whose indexes are all below -1
        // still yield -1.
        int max = -1;
        for (CFGField field : getEnabledFields())
        {
            max = Math.max(max, field.getIndex());
        }
        return max;
    }

    private Collection<CFGField> getFieldsWhere(java.util.function.Predicate<CFGField> test)
    {
        // Builds a fresh mutable list on each call, so callers may change it without touching
        // m_fields.
        List<CFGField> result = new ArrayList<>();
        for (CFGField field : getEnabledFields())
        {
            if (test.test(field))
            {
                result.add(field);
            }
        }
        return result;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            // super may return null; the guard then skips this class's items and returns the null.
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // The base validate already covers attribute info and synthetic attributes; this adds
        // every field, whether enabled or not.
        validate(messages, getFields());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PATH, getPath());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FILE_NAME, getFileName());
        // "UTF-8" and "," are passed as defaults, the same values the parser falls back to.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHARSET, getCharset(), "UTF-8");
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FIELD_SEPARATOR, getFieldSeparator(), ",");
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_TYPE_NAME, getUserTypeName());
        // Fields are appended after the children the base has written, so written elements list
        // attribute info and synthetic attributes before the fields.
        append(element, m_fields);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Path", getPath(), indent + 1);
        StringUtil.toString(sb, "File name", getFileName(), indent + 1);
        StringUtil.toString(sb, "Charset", getCharset(), indent + 1);
        StringUtil.toString(sb, "Field separator", getFieldSeparator(), indent + 1);
        StringUtil.toString(sb, "User type name", getUserTypeName(), indent + 1);
        // The fields use the collection overload of StringUtil.toString, one indent below this
        // source's own lines.
        StringUtil.toString(sb, m_fields, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Field&gt;.
     */
    public static class CFGField
            extends CFGStoredValueBase
    {
        private static final String TAG_NAME = "Field";

        private static final String ATTR_INDEX = "index";

        private static final String ATTR_VALUE_TYPE = "valueType";

        private static final String ATTR_VALUE_USE = "valueUse";

        private static final String ATTR_INDEX_TYPE = "indexType";

        private static final String ATTR_UNIQUE = "unique";

        private static final String ATTR_SENSITIVE = "sensitive";

        private static final String ATTR_DATE_FORMAT = "dateFormat";

        /**
         * index accepts any int and defaults to 0. valueType, valueUse and indexType are enums
         * defaulting to STRING, NONE and NONE. unique and sensitive default to false, and
         * dateFormat is a string with no declared default.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefInteger(ATTR_INDEX, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
                new AttrDefEnum(ATTR_VALUE_TYPE, ValueType.STRING).defaultValue(ValueType.STRING),
                new AttrDefEnum(ATTR_VALUE_USE, ValueUse.NONE).defaultValue(ValueUse.NONE),
                new AttrDefEnum(ATTR_INDEX_TYPE, IndexType.NONE).defaultValue(IndexType.NONE),
                new AttrDefBoolean(ATTR_UNIQUE).defaultValue(false),
                new AttrDefBoolean(ATTR_SENSITIVE).defaultValue(false),
                new AttrDefString(ATTR_DATE_FORMAT));

        private static final XMLBaseFactory<CFGField> FACTORY = new CFGFactoryBase<CFGField>(TAG_NAME)
        {
            @Override
            public CFGField newInstance(Element element)
            {
                return new CFGField(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGField> getFactory()
        {
            return FACTORY;
        }

        /**
         * These defaults agree with the parser and createElement; "yyyyMMddHHmmss" is also their
         * fallback for the date format.
         */
        private int m_index = 0;
        private ValueType m_valueType = ValueType.STRING;
        private ValueUse m_valueUse = ValueUse.NONE;
        private IndexType m_indexType = IndexType.NONE;
        private boolean m_unique = false;
        private boolean m_sensitive = false;
        private String m_dateFormat = "yyyyMMddHHmmss";

        public CFGField()
        {
            super(TAG_NAME);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGField(CFGField that)
        {
            // The base copy constructor copies the shared settings and deep-copies identity data
            // first; the seven field settings are then assigned.
            super(that);
            m_index = that.m_index;
            m_valueType = that.m_valueType;
            m_valueUse = that.m_valueUse;
            m_indexType = that.m_indexType;
            m_unique = that.m_unique;
            m_sensitive = that.m_sensitive;
            m_dateFormat = that.m_dateFormat;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGField(Element element)
        {
            super(element);
            // The index falls back to 0, so two fields that both lack the attribute both claim
            // column 0.
            m_index = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_INDEX, 0);
            m_valueType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_VALUE_TYPE, ValueType.STRING);
            m_valueUse = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_VALUE_USE, ValueUse.NONE);
            m_indexType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_INDEX_TYPE, IndexType.NONE);
            m_unique = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_UNIQUE, false);
            m_sensitive = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SENSITIVE, false);
            m_dateFormat = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DATE_FORMAT, "yyyyMMddHHmmss");
        }

        /**
         * Retrieves the index setting.
         */
        public int getIndex()
        {
            return m_index;
        }

        /**
         * Sets the index setting.
         */
        public void setIndex(int value)
        {
            m_index = value;
        }

        /**
         * Retrieves the value type setting.
         */
        public ValueType getValueType()
        {
            return m_valueType;
        }

        /**
         * Sets the value type setting; <code>null</code> restores the default.
         */
        public void setValueType(ValueType value)
        {
            // null maps to STRING, so getValueType never returns null.
            m_valueType = (null != value) ? value : ValueType.STRING;
        }

        /**
         * Retrieves the value use setting.
         */
        public ValueUse getValueUse()
        {
            return m_valueUse;
        }

        /**
         * Sets the value use setting; <code>null</code> restores the default.
         */
        public void setValueUse(ValueUse value)
        {
            // null maps to NONE, so getValueUse never returns null and the == tests in the
            // enclosing source always compare constants.
            m_valueUse = (null != value) ? value : ValueUse.NONE;
        }

        /**
         * Retrieves the index type setting.
         */
        public IndexType getIndexType()
        {
            return m_indexType;
        }

        /**
         * Sets the index type setting; <code>null</code> restores the default.
         */
        public void setIndexType(IndexType value)
        {
            // null maps to NONE; a unique field with NONE counts as a unique part field in the
            // enclosing source.
            m_indexType = (null != value) ? value : IndexType.NONE;
        }

        /**
         * Indicates the unique setting.
         */
        public boolean isUnique()
        {
            return m_unique;
        }

        /**
         * Sets the unique setting.
         */
        public void setUnique(boolean value)
        {
            m_unique = value;
        }

        /**
         * Indicates the sensitive setting.
         */
        public boolean isSensitive()
        {
            return m_sensitive;
        }

        /**
         * Sets the sensitive setting.
         */
        public void setSensitive(boolean value)
        {
            m_sensitive = value;
        }

        /**
         * Retrieves the date format setting.
         */
        public String getDateFormat()
        {
            return m_dateFormat;
        }

        /**
         * Sets the date format setting.
         */
        public void setDateFormat(String value)
        {
            m_dateFormat = value;
        }

        /**
         * Creates a field for the given column index.
         */
        public CFGField(int index)
        {
            // Chains to the no-arg constructor for the tag and the defaults, then sets only the
            // index.
            this();
            setIndex(index);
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
            // Each attribute passes the same default the parser uses, so a written field reads
            // back with the same settings.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INDEX, getIndex(), 0);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE_TYPE, getValueType(), ValueType.STRING);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE_USE, getValueUse(), ValueUse.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INDEX_TYPE, getIndexType(), IndexType.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_UNIQUE, isUnique(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SENSITIVE, isSensitive(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATE_FORMAT, getDateFormat(), "yyyyMMddHHmmss");
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Primitives are boxed for the formatter; the seven settings follow the base's lines,
            // one indent deeper.
            StringUtil.toString(sb, "Index", Integer.valueOf(getIndex()), indent + 1);
            StringUtil.toString(sb, "Value type", getValueType(), indent + 1);
            StringUtil.toString(sb, "Value use", getValueUse(), indent + 1);
            StringUtil.toString(sb, "Index type", getIndexType(), indent + 1);
            StringUtil.toString(sb, "Unique", Boolean.valueOf(isUnique()), indent + 1);
            StringUtil.toString(sb, "Sensitive", Boolean.valueOf(isSensitive()), indent + 1);
            StringUtil.toString(sb, "Date format", getDateFormat(), indent + 1);
            return sb;
        }

        /**
         * Each constant's XML text is fixed by its string argument, not by its Java name, so files
         * keep reading as long as those strings stay the same.
         */
        public static enum ValueType implements XMLEnum<ValueType>
        {
            STRING("STRING"),
            NUMBER("NUMBER"),
            INTEGER("INTEGER"),
            BIG_INTEGER("BIG_INTEGER"),
            REAL("REAL"),
            DATE("DATE"),
            BOOLEAN("BOOLEAN");

            private final String m_xml;

            ValueType(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public ValueType fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public ValueType[] enumValues()
            {
                return values();
            }
        }

        /**
         * The enclosing source has dedicated queries for NAMING, PASSWORD and OBJECT_TYPE; any
         * constant can be looked up through getFieldWithUse.
         */
        public static enum ValueUse implements XMLEnum<ValueUse>
        {
            NONE("NONE"),
            NAMING("NAMING"),
            PASSWORD("PASSWORD"),
            OBJECT_TYPE("OBJECT_TYPE"),
            ACCOUNT_ENABLED("ACCOUNT_ENABLED"),
            ACCOUNT_DISABLED("ACCOUNT_DISABLED"),
            ACCOUNT_NOT_BEFORE("ACCOUNT_NOT_BEFORE"),
            ACCOUNT_NOT_AFTER("ACCOUNT_NOT_AFTER");

            private final String m_xml;

            ValueUse(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public ValueUse fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public ValueUse[] enumValues()
            {
                return values();
            }
        }

        /**
         * EQUALITY decides whether a unique field is reported by getUniqueFields or by
         * getUniquePartFields; NONE and COMPARATIVE both send it to the latter.
         */
        public static enum IndexType implements XMLEnum<IndexType>
        {
            NONE("NONE"),
            EQUALITY("EQUALITY"),
            COMPARATIVE("COMPARATIVE");

            private final String m_xml;

            IndexType(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public IndexType fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public IndexType[] enumValues()
            {
                return values();
            }
        }
    }
}
