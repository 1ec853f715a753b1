/*
 * Represents an <AuthContractGroup> element: an enabled flag, a URI, a default contract reference
 * and an ordered list of <AuthContractGroupEntry> children, each naming one contract. Parsing goes
 * through the factory to the private element constructor, which reads the attributes and builds
 * the entries from child elements with the entry factory; createElement writes them back in the
 * same layout. getDefault picks an entry by matching the default contract reference against the
 * enabled entries, falling back to the first enabled one. validate checks the group through the
 * base class and then each entry.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import java.net.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A group of contracts offered together under one URI.
 */
public class CFGAuthContractGroup
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "AuthContractGroup";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_URI = "uri";

    private static final String ATTR_DEFAULT_CONTRACT_REF_ID = "defaultContractRef";

    /**
     * The enabled default of true agrees with the field initializer and the parse default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_URI),
            new AttrDefString(ATTR_DEFAULT_CONTRACT_REF_ID));

    private static final XMLBaseFactory<CFGAuthContractGroup> FACTORY = new CFGFactoryBase<CFGAuthContractGroup>(TAG_NAME)
    {
        @Override
        public CFGAuthContractGroup newInstance(Element element)
        {
            return new CFGAuthContractGroup(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthContractGroup> getFactory()
    {
        return FACTORY;
    }

    private boolean m_enabled = true;
    private String m_uri;
    private String m_defaultContractRefId;
    /**
     * Final and owned by this group; callers read it through an unmodifiable view and change it
     * only through the setter and the add method.
     */
    private final List<CFGAuthContractGroupEntry> m_authContractGroupEntries = new ArrayList<>();

    /**
     * Creates an enabled group with the given id and display name, no URI, no default reference
     * and no entries.
     */
    public CFGAuthContractGroup(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthContractGroup(CFGAuthContractGroup that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_uri = that.m_uri;
        m_defaultContractRefId = that.m_defaultContractRefId;
        // Entries are copied one by one, so changing an entry of the copy leaves the source
        // group's entries untouched.
        for (CFGAuthContractGroupEntry item : that.m_authContractGroupEntries)
        {
            m_authContractGroupEntries.add(new CFGAuthContractGroupEntry(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthContractGroup(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_uri = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URI);
        m_defaultContractRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_CONTRACT_REF_ID);
        // Entries come from the child elements handled by the entry factory.
        m_authContractGroupEntries.addAll(newCollection(element, CFGAuthContractGroupEntry.getFactory()));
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
     * Retrieves the uri setting.
     */
    public String getUri()
    {
        return m_uri;
    }

    /**
     * Sets the uri setting.
     */
    public void setUri(String value)
    {
        m_uri = value;
    }

    /**
     * Retrieves the default contract ref id setting.
     */
    public String getDefaultContractRefId()
    {
        return m_defaultContractRefId;
    }

    /**
     * Sets the default contract ref id setting.
     */
    public void setDefaultContractRefId(String value)
    {
        m_defaultContractRefId = value;
    }

    /**
     * Retrieves the auth contract group entries.
     */
    public Collection<CFGAuthContractGroupEntry> getAuthContractGroupEntries()
    {
        // A read-only view over the live list, so it reflects later adds and replacements, while
        // trying to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(m_authContractGroupEntries);
    }

    /**
     * Replaces the auth contract group entries.
     */
    public void setAuthContractGroupEntries(Collection<? extends CFGAuthContractGroupEntry> values)
    {
        CollectionUtil.copy(m_authContractGroupEntries, values);
    }

    /**
     * Adds one of the auth contract group entries; <code>null</code> is ignored.
     */
    public void addAuthContractGroupEntry(CFGAuthContractGroupEntry value)
    {
        // Null is dropped here, so this method never puts a null entry in the list that getDefault
        // and validate walk.
        if (null != value)
        {
            m_authContractGroupEntries.add(value);
        }
    }

    /**
     * Keeps only the entries ConfigUtil reports as enabled; getDefault relies on this to skip
     * disabled entries.
     */
    public Collection<CFGAuthContractGroupEntry> getEnabledAuthContractGroupEntries()
    {
        return ConfigUtil.getEnabledInstances(getAuthContractGroupEntries());
    }

    /**
     * Retrieves the default entry: the enabled entry for the configured default contract, else the
     * first enabled entry; <code>null</code> if the group has none.
     */
    public CFGAuthContractGroupEntry getDefault()
    {
        // First pass returns the first enabled entry whose contract reference equals the
        // configured default; example: default b with enabled entries a and b returns entry b,
        // while a disabled or missing b lets the loop end without a match.
        for (CFGAuthContractGroupEntry entry : getEnabledAuthContractGroupEntries())
        {
            if (StringUtil.areReferencesEqual(getDefaultContractRefId(), entry.getAuthContractReferenceId()))
            {
                return entry;
            }
        }
        // Fallback when nothing matched: in the example, a disabled b yields entry a, the first
        // enabled one.
        return CollectionUtil.getFirst(getEnabledAuthContractGroupEntries());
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
        super.validate(messages);
        // Entries are validated after the group's own attributes, each reporting into the same
        // messages object.
        validate(messages, getAuthContractGroupEntries());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URI, getUri());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_CONTRACT_REF_ID, getDefaultContractRefId());
        // Child entries are appended after the attributes, in list order.
        append(element, m_authContractGroupEntries);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Uri", getUri(), indent + 1);
        StringUtil.toString(sb, "Default contract ref id", getDefaultContractRefId(), indent + 1);
        // Entries are rendered as a nested list at the field indent.
        StringUtil.toString(sb, m_authContractGroupEntries, indent + 1);
        return sb;
    }
}
