/*
 * Shared state of scope definition elements: the name, a numeric ID, enabled, mandatory and
 * owner-permission flags, two resource IDs and a mapping of released client attributes. Subclasses
 * provide the tag through the value constructor, copy through the copy constructor, or parse
 * through the Element constructor. createElement writes the same attributes back and appends the
 * mapping, and contains looks up the mapping by local name. Defaults appear in three places: the
 * field initializers, VALIDATION_ITEMS and the parse/write calls. All three must agree.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the scope definitions: the name and numeric ID of the scope, its consent rules and the attributes it releases.
 */
public abstract class CFGScopeDefinitionBase
        extends XMLBase
        implements HasScopeDefinition, HasIsEnabled
{
    private static final String ATTR_NAME = "name";

    private static final String ATTR_NID = "nid";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_MANDATORY = "mandatory";

    private static final String ATTR_REQUIRE_OWNER_PERMISSION = "requireOwnerPermission";

    private static final String ATTR_NAME_RESOURCE_ID = "nameRef";

    private static final String ATTR_DESC_RESOURCE_ID = "descRef";

    /**
     * These defaults (nid 0, enabled true, mandatory false, requireOwnerPermission true) match the
     * field initializers and the fallbacks used when parsing and writing. The nid range here is
     * the full int range.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_NAME),
            new AttrDefInteger(ATTR_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefBoolean(ATTR_MANDATORY).defaultValue(false),
            new AttrDefBoolean(ATTR_REQUIRE_OWNER_PERMISSION).defaultValue(true),
            new AttrDefString(ATTR_NAME_RESOURCE_ID),
            new AttrDefString(ATTR_DESC_RESOURCE_ID));

    /**
     * Starts as an empty mapping so that objects built from values have a non-null mapping;
     * setClientAttributes preserves this.
     */
    private CFGOAuth2AttributeMapping m_clientAttributes = new CFGOAuth2AttributeMapping();
    private String m_name;
    private int m_NId = 0;
    private boolean m_enabled = true;
    private boolean m_mandatory = false;
    private boolean m_requireOwnerPermission = true;
    private String m_nameResourceId;
    private String m_descResourceId;

    /**
     * Sets only the tag, name and nId. The other fields keep their initializer values, so enabled
     * and requireOwnerPermission are true and mandatory is false.
     */
    protected CFGScopeDefinitionBase(String tagName, String name, int nId)
    {
        super(tagName, CFGOConstants.CFGO_NS);
        m_name = name;
        m_NId = nId;
    }

    protected CFGScopeDefinitionBase(CFGScopeDefinitionBase that)
    {
        super(that);
        m_name = that.m_name;
        m_NId = that.m_NId;
        m_enabled = that.m_enabled;
        m_mandatory = that.m_mandatory;
        m_requireOwnerPermission = that.m_requireOwnerPermission;
        m_nameResourceId = that.m_nameResourceId;
        m_descResourceId = that.m_descResourceId;
        // This is the only field that is not assigned directly; it goes through
        // CFGOAuth2AttributeMapping.copy.
        m_clientAttributes = CFGOAuth2AttributeMapping.copy(that.m_clientAttributes);
    }

    protected CFGScopeDefinitionBase(Element element)
    {
        super(element);
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        // When the attribute is absent, the fallbacks equal the initializer defaults. For example,
        // an element without enabled yields true, and one without nid yields 0.
        m_NId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_NID, 0);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_mandatory = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_MANDATORY, false);
        m_requireOwnerPermission = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_OWNER_PERMISSION, true);
        m_nameResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID);
        m_descResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DESC_RESOURCE_ID);
        // The released attributes are read from the same element through
        // CFGOAuth2AttributeMapping.fromElement.
        m_clientAttributes = CFGOAuth2AttributeMapping.fromElement(element);
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String value)
    {
        m_name = value;
    }

    public int getNId()
    {
        return m_NId;
    }

    public void setNId(int value)
    {
        m_NId = value;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public boolean isMandatory()
    {
        return m_mandatory;
    }

    public void setMandatory(boolean value)
    {
        m_mandatory = value;
    }

    public boolean isRequireOwnerPermission()
    {
        return m_requireOwnerPermission;
    }

    public void setRequireOwnerPermission(boolean value)
    {
        m_requireOwnerPermission = value;
    }

    public String getNameResourceId()
    {
        return m_nameResourceId;
    }

    public void setNameResourceId(String value)
    {
        m_nameResourceId = value;
    }

    public String getDescResourceId()
    {
        return m_descResourceId;
    }

    public void setDescResourceId(String value)
    {
        m_descResourceId = value;
    }

    /**
     * Retrieves the attributes released with the scope; never <code>null</code>.
     */
    @Override
    public CFGOAuth2AttributeMapping getClientAttributes()
    {
        return m_clientAttributes;
    }

    public void setClientAttributes(CFGOAuth2AttributeMapping value)
    {
        // A null argument becomes an empty mapping, so getClientAttributes, addClientAttribute and
        // contains can use the field without null checks.
        m_clientAttributes = (null != value) ? value : new CFGOAuth2AttributeMapping();
    }

    /**
     * Adds an attribute released with the scope.
     */
    public void addClientAttribute(CFGOAuth2AttributeMapEntry entry)
    {
        m_clientAttributes.addValue(entry);
    }

    @Override
    public boolean contains(String localAttrName)
    {
        CFGOAuth2AttributeMapEntry entry = m_clientAttributes.getByLocalName(localAttrName);
        // Returns false both when no entry exists for the local name and when the entry exists but
        // is disabled; only an enabled entry counts.
        return null != entry && entry.isEnabled();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Same chaining as the base class: when the base returns null, this class's items are
        // skipped.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, m_name);
        // The trailing arguments pass the same defaults used when parsing, keeping the write side
        // matched to the read side: nid 0 and, below, enabled true, mandatory false and
        // requireOwnerPermission true.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NID, m_NId, 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MANDATORY, m_mandatory, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_OWNER_PERMISSION, m_requireOwnerPermission, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID, m_nameResourceId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DESC_RESOURCE_ID, m_descResourceId);
        // The mapping is appended to the element after its attributes are set, and it is the
        // source fromElement reads from when the element is parsed.
        m_clientAttributes.appendTo(element);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Name", m_name, indent + 1);
        // Primitives are boxed for StringUtil.toString. The client attribute mapping is not part
        // of this text.
        StringUtil.toString(sb, "Nid", Integer.valueOf(m_NId), indent + 1);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Mandatory", Boolean.valueOf(m_mandatory), indent + 1);
        StringUtil.toString(sb, "Require owner permission", Boolean.valueOf(m_requireOwnerPermission), indent + 1);
        StringUtil.toString(sb, "Name resource id", m_nameResourceId, indent + 1);
        StringUtil.toString(sb, "Desc resource id", m_descResourceId, indent + 1);
        return sb;
    }
}
