/*
 * Describes how one native attribute of a data source maps to a local attribute name. It carries
 * flags for reading through search, caching, privacy and being required, plus an optional nested
 * identity-data element. An instance is built empty, from a name pair, from a parsed element or as
 * a copy. createElement writes the six XML attributes and then appends the identity-data child
 * when one is set, and validate checks that child only when it exists. The identity data can also
 * be set and read as an IdentityDataClassifier, where NOT_IDENTITY_DATA stands for having no
 * child.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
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

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps one native attribute to a local name, with how the attribute is read and cached.
 */
public class CFGAttributeMapEntry
        extends XMLBase
{
    private static final String TAG_NAME = "AttributeMapEntry";

    private static final String ATTR_LOCAL_ATTR_NAME = "localAttrName";

    private static final String ATTR_NATIVE_ATTR_NAME = "nativeAttrName";

    private static final String ATTR_READ_WITH_SEARCH = "readWithSearch";

    private static final String ATTR_CACHABLE = "cacheable";

    private static final String ATTR_PRIVATE = "private";

    private static final String ATTR_REQUIRED = "required";

    /**
     * Validation definitions for the six XML attributes; each boolean default of false matches the
     * field initializers and the defaults passed when reading and writing the element.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_LOCAL_ATTR_NAME),
            new AttrDefString(ATTR_NATIVE_ATTR_NAME),
            new AttrDefBoolean(ATTR_READ_WITH_SEARCH).defaultValue(false),
            new AttrDefBoolean(ATTR_CACHABLE).defaultValue(false),
            new AttrDefBoolean(ATTR_PRIVATE).defaultValue(false),
            new AttrDefBoolean(ATTR_REQUIRED).defaultValue(false));

    /**
     * Parses AttributeMapEntry elements by handing each one to the private element constructor,
     * which is the only way to build an instance from an element.
     */
    private static final XMLBaseFactory<CFGAttributeMapEntry> FACTORY = new CFGFactoryBase<CFGAttributeMapEntry>(TAG_NAME)
    {
        @Override
        public CFGAttributeMapEntry newInstance(Element element)
        {
            return new CFGAttributeMapEntry(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttributeMapEntry> getFactory()
    {
        return FACTORY;
    }

    private String m_localAttrName;
    private String m_nativeAttrName;
    private boolean m_readWithSearch = false;
    private boolean m_cachable = false;
    private boolean m_private = false;
    private boolean m_required = false;
    /**
     * Null when the entry declares no identity data; getIdentityClassifier reports that case as
     * NOT_IDENTITY_DATA.
     */
    private CFGIdentityData m_identityData;

    public CFGAttributeMapEntry()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttributeMapEntry(CFGAttributeMapEntry that)
    {
        super(that);
        m_localAttrName = that.m_localAttrName;
        m_nativeAttrName = that.m_nativeAttrName;
        m_readWithSearch = that.m_readWithSearch;
        m_cachable = that.m_cachable;
        m_private = that.m_private;
        m_required = that.m_required;
        // The identity data is copied into a new object instead of being shared, so changing the
        // copy's child object leaves the original's child unchanged.
        m_identityData = (null != that.m_identityData) ? new CFGIdentityData(that.m_identityData) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttributeMapEntry(Element element)
    {
        super(element);
        m_localAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME);
        m_nativeAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NATIVE_ATTR_NAME);
        m_readWithSearch = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_READ_WITH_SEARCH, false);
        // The XML attribute read here is spelled cacheable, as set in ATTR_CACHABLE, while the
        // Java members use the spelling cachable.
        m_cachable = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CACHABLE, false);
        m_private = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PRIVATE, false);
        m_required = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, false);
        // Builds the nested identity-data child through its own factory; createElement appends it
        // back only when this field is non-null.
        m_identityData = newInstance(element, CFGIdentityData.getFactory());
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
     * Retrieves the native attr name setting.
     */
    public String getNativeAttrName()
    {
        return m_nativeAttrName;
    }

    /**
     * Sets the native attr name setting.
     */
    public void setNativeAttrName(String value)
    {
        m_nativeAttrName = value;
    }

    /**
     * Indicates the read with search setting.
     */
    public boolean isReadWithSearch()
    {
        return m_readWithSearch;
    }

    /**
     * Sets the read with search setting.
     */
    public void setReadWithSearch(boolean value)
    {
        m_readWithSearch = value;
    }

    /**
     * Indicates the cachable setting.
     */
    public boolean isCachable()
    {
        return m_cachable;
    }

    /**
     * Sets the cachable setting.
     */
    public void setCachable(boolean value)
    {
        m_cachable = value;
    }

    /**
     * Indicates the private setting.
     */
    public boolean isPrivate()
    {
        return m_private;
    }

    /**
     * Sets the private setting.
     */
    public void setPrivate(boolean value)
    {
        m_private = value;
    }

    /**
     * Indicates the required setting.
     */
    public boolean isRequired()
    {
        return m_required;
    }

    /**
     * Sets the required setting.
     */
    public void setRequired(boolean value)
    {
        m_required = value;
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

    /**
     * Creates an entry mapping a native attribute to a local one.
     */
    public CFGAttributeMapEntry(String localAttrName, String nativeAttrName)
    {
        // Chains to the no-argument constructor first so the tag name and namespace are set before
        // the two names are assigned; the four flags keep their false defaults and no identity
        // data is attached.
        this();
        setLocalAttrName(localAttrName);
        setNativeAttrName(nativeAttrName);
    }

    /**
     * Same effect as setCachable under the cacheable spelling; both write the same field.
     */
    public void setIsCacheable(boolean cacheable)
    {
        setCachable(cacheable);
    }

    /**
     * Retrieves what identity data the attribute holds; {@link IdentityDataClassifier#NOT_IDENTITY_DATA} when none is declared.
     */
    public IdentityDataClassifier getIdentityClassifier()
    {
        // When no identity-data child is set, callers get NOT_IDENTITY_DATA instead of null.
        return null != getIdentityData() ? getIdentityData().asClassifier() : IdentityDataClassifier.NOT_IDENTITY_DATA;
    }

    public void setIdentityClassifier(IdentityDataClassifier classifier)
    {
        // Null and NOT_IDENTITY_DATA both clear the child. For example,
        // setIdentityClassifier(NOT_IDENTITY_DATA) followed by getIdentityClassifier() gives
        // NOT_IDENTITY_DATA, and createElement then writes no identity-data element. Any other
        // classifier is stored as a new CFGIdentityData built from its type, subtype and priority.
        setIdentityData((null != classifier && IdentityDataClassifier.NOT_IDENTITY_DATA != classifier) ? new CFGIdentityData(classifier.getType(), classifier.getSubtype(), classifier.getPriority()) : null);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null result from the superclass is returned untouched; otherwise this entry's six
        // attribute definitions are added to it.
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
        // The identity data is optional, so it is validated only when present, wrapped as a
        // one-element collection for the shared validate overload.
        if (null != m_identityData)
        {
            validate(messages, Collections.singleton(m_identityData));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        // The attributes are written first and the optional identity-data child is appended after
        // them, matching what the element constructor reads back.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME, getLocalAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NATIVE_ATTR_NAME, getNativeAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_READ_WITH_SEARCH, isReadWithSearch(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CACHABLE, isCachable(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIVATE, isPrivate(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, isRequired(), false);
        if (null != m_identityData)
        {
            append(element, m_identityData);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each flag is boxed so it can go through the same StringUtil.toString call as the names;
        // every field line is indented one level deeper than the element itself.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Local attr name", getLocalAttrName(), indent + 1);
        StringUtil.toString(sb, "Native attr name", getNativeAttrName(), indent + 1);
        StringUtil.toString(sb, "Read with search", Boolean.valueOf(isReadWithSearch()), indent + 1);
        StringUtil.toString(sb, "Cachable", Boolean.valueOf(isCachable()), indent + 1);
        StringUtil.toString(sb, "Private", Boolean.valueOf(isPrivate()), indent + 1);
        StringUtil.toString(sb, "Required", Boolean.valueOf(isRequired()), indent + 1);
        StringUtil.toString(sb, "Identity data", m_identityData, indent + 1);
        return sb;
    }
}
