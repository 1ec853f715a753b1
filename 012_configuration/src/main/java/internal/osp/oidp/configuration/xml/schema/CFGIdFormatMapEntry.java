/*
 * Describes one enabled-or-disabled entry with from, to and result formats, which
 * CFGIdFormat.getEnabledIdFormatMapEntries filters by the enabled flag. An instance is created
 * empty, copied, or parsed from a DOM element, and createElement writes back the same four
 * attributes. The effective getters chain their fallbacks. From falls back to the unspecified
 * format, to falls back to the effective from, and result falls back to the effective to. So an
 * entry that sets only from="X" yields X, X, X, and an entry that sets nothing yields the
 * unspecified format three times.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;IdFormatMapEntry&gt;.
 */
public class CFGIdFormatMapEntry
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "IdFormatMapEntry";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_FROM = "from";

    private static final String ATTR_TO = "to";

    private static final String ATTR_RESULT = "result";

    /**
     * Definitions for the four attributes; only enabled has a default, true, which matches the
     * field and the parse and write defaults.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_FROM),
            new AttrDefString(ATTR_TO),
            new AttrDefString(ATTR_RESULT));

    private static final XMLBaseFactory<CFGIdFormatMapEntry> FACTORY = new CFGFactoryBase<CFGIdFormatMapEntry>(TAG_NAME)
    {
        @Override
        public CFGIdFormatMapEntry newInstance(Element element)
        {
            return new CFGIdFormatMapEntry(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIdFormatMapEntry> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts true so that a new entry counts as enabled, like one parsed without an enabled
     * attribute.
     */
    private boolean m_enabled = true;
    private String m_from;
    private String m_to;
    private String m_result;

    public CFGIdFormatMapEntry()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIdFormatMapEntry(CFGIdFormatMapEntry that)
    {
        // All fields are booleans or Strings, so copying the references gives an independent copy.
        super(that);
        m_enabled = that.m_enabled;
        m_from = that.m_from;
        m_to = that.m_to;
        m_result = that.m_result;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIdFormatMapEntry(Element element)
    {
        super(element);
        // A missing enabled attribute reads as true.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_from = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FROM);
        m_to = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TO);
        m_result = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_RESULT);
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
     * Retrieves the from setting.
     */
    public String getFrom()
    {
        return m_from;
    }

    /**
     * Sets the from setting.
     */
    public void setFrom(String value)
    {
        m_from = value;
    }

    /**
     * Retrieves the to setting.
     */
    public String getTo()
    {
        return m_to;
    }

    /**
     * Sets the to setting.
     */
    public void setTo(String value)
    {
        m_to = value;
    }

    /**
     * Retrieves the result setting.
     */
    public String getResult()
    {
        return m_result;
    }

    /**
     * Sets the result setting.
     */
    public void setResult(String value)
    {
        m_result = value;
    }

    /**
     * The start of the fallback chain: when from is not defined by StringUtil.isDefined, the
     * unspecified format is used.
     */
    public String getEffectiveFrom()
    {
        return StringUtil.isDefined(getFrom()) ? getFrom() : CFGIdFormat.UNSPECIFIED_FORMAT;
    }

    /**
     * Falls back to getEffectiveFrom, not to the raw from. With from unset and to unset, this
     * returns the unspecified format; with from="A" and to unset, it returns A.
     */
    public String getEffectiveTo()
    {
        return StringUtil.isDefined(getTo()) ? getTo() : getEffectiveFrom();
    }

    /**
     * Falls back to getEffectiveTo, so result can resolve two steps back. With only from="A" set,
     * the result is A; with from="A" and to="B", the result is B.
     */
    public String getEffectiveResult()
    {
        return StringUtil.isDefined(getResult()) ? getResult() : getEffectiveTo();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null; the definitions are added only to a collection it actually
        // returned.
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
        // Raw values are written, not effective ones, so unset formats stay unset in the output
        // and keep their fallback behaviour when parsed again.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FROM, getFrom());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TO, getTo());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RESULT, getResult());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The text form shows the raw values, so fallbacks are not visible here.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "From", getFrom(), indent + 1);
        StringUtil.toString(sb, "To", getTo(), indent + 1);
        StringUtil.toString(sb, "Result", getResult(), indent + 1);
        return sb;
    }
}
