/*
 * Holds an identified configuration map made of a list of entries, each with a local attribute
 * name, SAML name, namespace and name format, plus the name of an auth tracking ID attribute. The
 * element constructor reads that attribute and collects the entry children through the entry
 * factory. createElement writes them back, in list order, after ConfigIdBase's own output. The
 * entries live in one owned list that callers see only read-only; it changes through setMapEntries
 * or addMapEntry.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;AssertionAttributeMap&gt;.
 */
public class CFGAssertionAttributeMap
        extends ConfigIdBase
{
    private static final String TAG_NAME = "AssertionAttributeMap";

    private static final String ATTR_AUTH_TRACKING_ID_ATTR_NAME = "authTrackingIdAttrName";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUTH_TRACKING_ID_ATTR_NAME));

    /**
     * This is the only way to reach the private element constructor, and CFGFactoryBase is given
     * TAG_NAME for it.
     */
    private static final XMLBaseFactory<CFGAssertionAttributeMap> FACTORY = new CFGFactoryBase<CFGAssertionAttributeMap>(TAG_NAME)
    {
        @Override
        public CFGAssertionAttributeMap newInstance(Element element)
        {
            return new CFGAssertionAttributeMap(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAssertionAttributeMap> getFactory()
    {
        return FACTORY;
    }

    private String m_authTrackingIdAttrName;
    private final List<CFGAssertionAttributeMapEntry> m_mapEntries = new ArrayList<>();

    /**
     * ConfigIdBase handles id and displayName. The new map has no entries and no tracking
     * attribute name.
     */
    public CFGAssertionAttributeMap(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAssertionAttributeMap(CFGAssertionAttributeMap that)
    {
        super(that);
        m_authTrackingIdAttrName = that.m_authTrackingIdAttrName;
        // Entries are copied one by one, so the copy's list and its entries are independent of the
        // source.
        for (CFGAssertionAttributeMapEntry item : that.m_mapEntries)
        {
            m_mapEntries.add(new CFGAssertionAttributeMapEntry(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAssertionAttributeMap(Element element)
    {
        super(element);
        m_authTrackingIdAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_TRACKING_ID_ATTR_NAME);
        // Entry children are appended in the order the entry factory collection returns them.
        m_mapEntries.addAll(newCollection(element, CFGAssertionAttributeMapEntry.getFactory()));
    }

    /**
     * Retrieves the auth tracking id attr name setting.
     */
    public String getAuthTrackingIdAttrName()
    {
        return m_authTrackingIdAttrName;
    }

    /**
     * Sets the auth tracking id attr name setting.
     */
    public void setAuthTrackingIdAttrName(String value)
    {
        m_authTrackingIdAttrName = value;
    }

    /**
     * Retrieves the map entries.
     */
    public Collection<CFGAssertionAttributeMapEntry> getMapEntries()
    {
        // The view reflects later changes to the list but rejects changes made through it.
        return Collections.unmodifiableList(m_mapEntries);
    }

    /**
     * Replaces the map entries.
     */
    public void setMapEntries(Collection<? extends CFGAssertionAttributeMapEntry> values)
    {
        // The owned final list is updated in place with CollectionUtil.copy, so views got earlier
        // from getMapEntries show the new entries.
        CollectionUtil.copy(m_mapEntries, values);
    }

    /**
     * Adds one of the map entries; <code>null</code> is ignored.
     */
    public void addMapEntry(CFGAssertionAttributeMapEntry value)
    {
        // The entry is appended at the end, so createElement writes it last. Duplicates are kept.
        if (null != value)
        {
            m_mapEntries.add(value);
        }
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
        // Each entry is validated after the map's own attributes.
        validate(messages, getMapEntries());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_TRACKING_ID_ATTR_NAME, getAuthTrackingIdAttrName());
        append(element, m_mapEntries);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Auth tracking id attr name", getAuthTrackingIdAttrName(), indent + 1);
        // Entries are printed without a label, one indent level deeper.
        StringUtil.toString(sb, m_mapEntries, indent + 1);
        return sb;
    }
}
