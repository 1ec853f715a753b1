/*
 * Holds the settings shared by a single stored value of a data source: an enabled flag, a name, a
 * hash algorithm with a salted flag, and an optional CFGIdentityData child. Subclasses pass their
 * own tag name and add their own attributes; CFGFileDataSource.CFGField is one of them. Each
 * attribute is read with the same default it is written with. The identity data is an optional
 * nested element, parsed through its factory and copied deeply. It is validated and appended only
 * when present, while buildString shows it either way.
 */
package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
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
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGIdentityData;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of a value that a file or JDBC data source stores (a field of the file, a column of
 * a table): its name, enabled flag, how it is hashed and the identity data it holds.
 */
public abstract class CFGStoredValueBase
        extends XMLBase
        implements HasIsEnabled
{
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_HASH_ALGORITHM = "hashAlgorithm";

    private static final String ATTR_SALTED_HASH = "saltedHash";

    /**
     * enabled defaults to true, hashAlgorithm to NONE and saltedHash to false; name is a string
     * with no declared default. The identity data child is not listed here and is checked in
     * validate instead.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_NAME),
            new AttrDefEnum(ATTR_HASH_ALGORITHM, HashAlgorithm.NONE).defaultValue(HashAlgorithm.NONE),
            new AttrDefBoolean(ATTR_SALTED_HASH).defaultValue(false));

    /**
     * These defaults match the validation items and the parser, so a freshly built value is
     * enabled, with hash algorithm NONE and no salt.
     */
    private boolean m_enabled = true;
    private String m_name;
    private HashAlgorithm m_hashAlgorithm = HashAlgorithm.NONE;
    private boolean m_saltedHash = false;
    /**
     * Optional: null means there is no identity data child. Copying, validation and writing each
     * check for null before using it.
     */
    private CFGIdentityData m_identityData;

    protected CFGStoredValueBase(String tagName)
    {
        // Subclasses supply the tag; every stored value goes in the CFGO namespace.
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGStoredValueBase(CFGStoredValueBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_name = that.m_name;
        m_hashAlgorithm = that.m_hashAlgorithm;
        m_saltedHash = that.m_saltedHash;
        // Copied through CFGIdentityData's copy constructor so the two values do not share one
        // child; null stays null.
        m_identityData = (null != that.m_identityData) ? new CFGIdentityData(that.m_identityData) : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGStoredValueBase(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        // The name has no fallback, unlike the three other attributes read here.
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        m_hashAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_HASH_ALGORITHM, HashAlgorithm.NONE);
        m_saltedHash = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SALTED_HASH, false);
        // The child is built by the inherited newInstance using CFGIdentityData's factory, and the
        // result is stored as returned.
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
     * Retrieves the hash algorithm setting.
     */
    public HashAlgorithm getHashAlgorithm()
    {
        return m_hashAlgorithm;
    }

    /**
     * Sets the hash algorithm setting; <code>null</code> restores the default.
     */
    public void setHashAlgorithm(HashAlgorithm value)
    {
        // null maps to NONE, so getHashAlgorithm never returns null.
        m_hashAlgorithm = (null != value) ? value : HashAlgorithm.NONE;
    }

    /**
     * Indicates the salted hash setting.
     */
    public boolean isSaltedHash()
    {
        return m_saltedHash;
    }

    /**
     * Sets the salted hash setting.
     */
    public void setSaltedHash(boolean value)
    {
        m_saltedHash = value;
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
        // Stores the given object itself, not a copy, so later changes to it show through. null
        // takes the child out of validation and out of the written element.
        m_identityData = value;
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
        // The base checks the attributes first; the child is then validated through the collection
        // form of validate.
        super.validate(messages);
        if (null != m_identityData)
        {
            // Wrapped in a singleton so the collection form of validate can check the single
            // child; skipped when there is none.
            validate(messages, Collections.singleton(m_identityData));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        // NONE and false are passed as defaults, mirroring the parser, so the hash settings read
        // back unchanged.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HASH_ALGORITHM, getHashAlgorithm(), HashAlgorithm.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SALTED_HASH, isSaltedHash(), false);
        // Appended after the four attributes are set; with no identity data the element has no
        // such child.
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
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Name", getName(), indent + 1);
        StringUtil.toString(sb, "Hash algorithm", getHashAlgorithm(), indent + 1);
        StringUtil.toString(sb, "Salted hash", Boolean.valueOf(isSaltedHash()), indent + 1);
        // Passed even when null, so StringUtil.toString decides how an absent child is shown.
        StringUtil.toString(sb, "Identity data", m_identityData, indent + 1);
        return sb;
    }
}
