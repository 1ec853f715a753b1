/*
 * Models the element that sets how name identifier formats are chosen. It holds two flags that
 * allow transient and persistent identifiers, an optional default format, and three lists of
 * children: format attributes, format map entries and requested subject identifiers. The element
 * constructor reads the attributes and the three child lists, and createElement writes them back
 * in the same order. The copy constructor copies each child, so a copy shares no child objects
 * with its source. The effective and enabled getters are what callers use to apply the settings.
 * They supply the unspecified format when no default is set, and they keep only the attribute and
 * map-entry children whose enabled flag is set.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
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
 * How name identifier formats are chosen and mapped.
 */
public class CFGIdFormat
        extends XMLBase
{
    private static final String TAG_NAME = "IdFormat";

    /**
     * Only the default attribute has a named constant and a validation item; the two flag
     * attributes are named by literal strings in the constructor and in createElement.
     */
    private static final String ATTR_DEFAULT_FORMAT = "default";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_DEFAULT_FORMAT));

    private static final XMLBaseFactory<CFGIdFormat> FACTORY = new CFGFactoryBase<CFGIdFormat>(TAG_NAME)
    {
        @Override
        public CFGIdFormat newInstance(Element element)
        {
            return new CFGIdFormat(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIdFormat> getFactory()
    {
        return FACTORY;
    }

    /**
     * Both flags start false, matching the false defaults used when parsing and when writing.
     */
    private boolean m_useTransient = false;
    private boolean m_usePersistent = false;
    private String m_defaultFormat;
    /**
     * The lists are final: setters and adders change their contents, never the list objects, so
     * views handed out earlier go on showing the current contents.
     */
    private final List<CFGIdFormatAttribute> m_idFormatAttributes = new ArrayList<>();
    private final List<CFGIdFormatMapEntry> m_idFormatMapEntries = new ArrayList<>();
    private final List<CFGRequestedSubjectId> m_requestedSubjectIds = new ArrayList<>();

    public CFGIdFormat()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIdFormat(CFGIdFormat that)
    {
        super(that);
        m_useTransient = that.m_useTransient;
        m_usePersistent = that.m_usePersistent;
        m_defaultFormat = that.m_defaultFormat;
        // Each child is copied through its own copy constructor, so later edits to the copy's
        // children leave the source untouched.
        for (CFGIdFormatAttribute item : that.m_idFormatAttributes)
        {
            m_idFormatAttributes.add(new CFGIdFormatAttribute(item));
        }
        for (CFGIdFormatMapEntry item : that.m_idFormatMapEntries)
        {
            m_idFormatMapEntries.add(new CFGIdFormatMapEntry(item));
        }
        for (CFGRequestedSubjectId item : that.m_requestedSubjectIds)
        {
            m_requestedSubjectIds.add(new CFGRequestedSubjectId(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIdFormat(Element element)
    {
        super(element);
        // A missing flag attribute reads as false.
        m_useTransient = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "useTransient", false);
        m_usePersistent = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "usePersistent", false);
        m_defaultFormat = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_FORMAT);
        // Each list is filled with the child elements that the matching factory recognises.
        m_idFormatAttributes.addAll(newCollection(element, CFGIdFormatAttribute.getFactory()));
        m_idFormatMapEntries.addAll(newCollection(element, CFGIdFormatMapEntry.getFactory()));
        m_requestedSubjectIds.addAll(newCollection(element, CFGRequestedSubjectId.getFactory()));
    }

    /**
     * Retrieves the default format setting.
     */
    public String getDefaultFormat()
    {
        return m_defaultFormat;
    }

    /**
     * Sets the default format setting.
     */
    public void setDefaultFormat(String value)
    {
        m_defaultFormat = value;
    }

    /**
     * Retrieves the id format attributes.
     */
    public Collection<CFGIdFormatAttribute> getIdFormatAttributes()
    {
        // Callers get a read-only view; changes go through setIdFormatAttributes or
        // addIdFormatAttribute.
        return Collections.unmodifiableList(m_idFormatAttributes);
    }

    /**
     * Replaces the id format attributes.
     */
    public void setIdFormatAttributes(Collection<? extends CFGIdFormatAttribute> values)
    {
        // Replaces the contents of the existing list, so views obtained earlier now show the new
        // contents.
        CollectionUtil.copy(m_idFormatAttributes, values);
    }

    /**
     * Adds one of the id format attributes; <code>null</code> is ignored.
     */
    public void addIdFormatAttribute(CFGIdFormatAttribute value)
    {
        // Adding null is a no-op.
        if (null != value)
        {
            m_idFormatAttributes.add(value);
        }
    }

    /**
     * Retrieves the id format map entries.
     */
    public Collection<CFGIdFormatMapEntry> getIdFormatMapEntries()
    {
        return Collections.unmodifiableList(m_idFormatMapEntries);
    }

    /**
     * Replaces the id format map entries.
     */
    public void setIdFormatMapEntries(Collection<? extends CFGIdFormatMapEntry> values)
    {
        CollectionUtil.copy(m_idFormatMapEntries, values);
    }

    /**
     * Adds one of the id format map entries; <code>null</code> is ignored.
     */
    public void addIdFormatMapEntry(CFGIdFormatMapEntry value)
    {
        if (null != value)
        {
            m_idFormatMapEntries.add(value);
        }
    }

    /**
     * The format used when no default is configured.
     */
    public static final String UNSPECIFIED_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

    /**
     * Returns the configured default when StringUtil.isDefined accepts it; otherwise it returns
     * the unspecified SAML 1.1 format. For example, an instance built with the no-argument
     * constructor has a null default, so it yields the unspecified format.
     */
    public String getEffectiveDefault()
    {
        return StringUtil.isDefined(getDefaultFormat()) ? getDefaultFormat() : UNSPECIFIED_FORMAT;
    }

    /**
     * Keeps only the attributes whose isEnabled is true; with three configured and one marked
     * enabled="false", two are returned.
     */
    public Collection<CFGIdFormatAttribute> getEnabledIdFormatAttributes()
    {
        return ConfigUtil.getEnabledInstances(getIdFormatAttributes());
    }

    /**
     * Retrieves the subject identifiers requested from the provider (every one configured is in use).
     */
    public Collection<CFGRequestedSubjectId> getEnabledRequestedSubjectIds()
    {
        // Not filtered: every requested subject identifier is returned, as a read-only view of the
        // live list.
        return Collections.unmodifiableList(m_requestedSubjectIds);
    }

    /**
     * Filters the map entries the same way as the format attributes, through their enabled flags.
     */
    public Collection<CFGIdFormatMapEntry> getEnabledIdFormatMapEntries()
    {
        return ConfigUtil.getEnabledInstances(getIdFormatMapEntries());
    }

    /**
     * Indicates whether persistent name identifiers are allowed.
     */
    public boolean getUsePersistent()
    {
        return m_usePersistent;
    }

    /**
     * Indicates whether transient name identifiers are allowed.
     */
    public boolean getUseTransient()
    {
        return m_useTransient;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null; the default-format definition is added only to a collection it
        // actually returned.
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
        // Validates every child in each of the three lists, whether or not it is enabled.
        validate(messages, getIdFormatAttributes());
        validate(messages, getIdFormatMapEntries());
        validate(messages, m_requestedSubjectIds);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Writes each flag with the same false default that parsing uses.
        XMLUtil.setAttributeNS(element, Namespace.NULL, "useTransient", getUseTransient(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "usePersistent", getUsePersistent(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_FORMAT, getDefaultFormat());
        // Children are appended in a fixed order: attributes first, then map entries, then
        // requested subject identifiers.
        append(element, m_idFormatAttributes);
        append(element, m_idFormatMapEntries);
        append(element, m_requestedSubjectIds);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Default format", getDefaultFormat(), indent + 1);
        // Only the default format and the three child lists go into the text form; the two flags
        // are not included.
        StringUtil.toString(sb, m_idFormatAttributes, indent + 1);
        StringUtil.toString(sb, m_idFormatMapEntries, indent + 1);
        StringUtil.toString(sb, m_requestedSubjectIds, indent + 1);
        return sb;
    }
}
