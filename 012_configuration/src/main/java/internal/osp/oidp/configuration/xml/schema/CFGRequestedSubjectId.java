/*
 * Holds the requested subject id settings: a format string and two flags, case-ignoring comparison
 * and username parsing, both false by default. The factory parses elements through the private
 * constructor; public constructors create empty, format-only or copied instances. applyTemplate
 * merges a template into this instance, filling in an undefined format and switching on any flag
 * the template has on. createElement, getValidationItems and buildString each handle the same
 * three attributes, and the false default is repeated in the fields, the parse calls, the write
 * calls and the rules, so all must change together.
 */
package internal.osp.oidp.configuration.xml.schema;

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
 * Configuration element &lt;RequestedSubjectId&gt;.
 */
public class CFGRequestedSubjectId
        extends XMLBase
{
    private static final String TAG_NAME = "RequestedSubjectId";

    private static final String ATTR_FORMAT = "format";

    private static final String ATTR_CASE_IGNORE_COMPARISON = "caseIgnoreComparison";

    private static final String ATTR_PARSE_USERNAME = "parseUsername";

    /**
     * Format is a plain string; both flags default to false, matching the fields and the parser.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_FORMAT),
            new AttrDefBoolean(ATTR_CASE_IGNORE_COMPARISON).defaultValue(false),
            new AttrDefBoolean(ATTR_PARSE_USERNAME).defaultValue(false));

    /**
     * Shared by every caller of getFactory; newInstance forwards to the private parsing
     * constructor.
     */
    private static final XMLBaseFactory<CFGRequestedSubjectId> FACTORY = new CFGFactoryBase<CFGRequestedSubjectId>(TAG_NAME)
    {
        @Override
        public CFGRequestedSubjectId newInstance(Element element)
        {
            return new CFGRequestedSubjectId(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRequestedSubjectId> getFactory()
    {
        return FACTORY;
    }

    /**
     * Null until set, parsed or filled from a template.
     */
    private String m_format;
    /**
     * Start at false, so a flag holds only when turned on by the element, a setter or a template.
     */
    private boolean m_caseIgnoreComparison = false;
    private boolean m_parseUsername = false;

    public CFGRequestedSubjectId()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGRequestedSubjectId(CFGRequestedSubjectId that)
    {
        super(that);
        m_format = that.m_format;
        m_caseIgnoreComparison = that.m_caseIgnoreComparison;
        m_parseUsername = that.m_parseUsername;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGRequestedSubjectId(Element element)
    {
        super(element);
        // No fallback for the format; each flag falls back to false when absent.
        m_format = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FORMAT);
        m_caseIgnoreComparison = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CASE_IGNORE_COMPARISON, false);
        m_parseUsername = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PARSE_USERNAME, false);
    }

    /**
     * Retrieves the format setting.
     */
    public String getFormat()
    {
        return m_format;
    }

    /**
     * Sets the format setting.
     */
    public void setFormat(String value)
    {
        m_format = value;
    }

    /**
     * Indicates the case ignore comparison setting.
     */
    public boolean isCaseIgnoreComparison()
    {
        return m_caseIgnoreComparison;
    }

    /**
     * Sets the case ignore comparison setting.
     */
    public void setCaseIgnoreComparison(boolean value)
    {
        m_caseIgnoreComparison = value;
    }

    /**
     * Indicates the parse username setting.
     */
    public boolean isParseUsername()
    {
        return m_parseUsername;
    }

    /**
     * Sets the parse username setting.
     */
    public void setParseUsername(boolean value)
    {
        m_parseUsername = value;
    }

    /**
     * Calls this() so the tag and namespace are set, then stores the format; both flags stay
     * false.
     */
    public CFGRequestedSubjectId(String format)
    {
        this();
        setFormat(format);
    }

    /**
     * Takes the settings of a template for every setting this one leaves undefined.
     */
    public void applyTemplate(CFGRequestedSubjectId template)
    {
        // A null template leaves this instance unchanged.
        if (null != template)
        {
            // The template's format is used only when isDefined rejects the current one, so a
            // defined format is kept; the copied value may itself be undefined.
            if (!StringUtil.isDefined(getFormat()))
            {
                setFormat(template.getFormat());
            }
            // OR-merge: the template can turn a flag on but never off; own false with template
            // true gives true, own true with template false stays true.
            setCaseIgnoreComparison(isCaseIgnoreComparison() || template.isCaseIgnoreComparison());
            setParseUsername(isParseUsername() || template.isParseUsername());
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends the rules only when the base returned a collection.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORMAT, getFormat());
        // Passes false as the default for each flag, the same value the constructor reads with.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CASE_IGNORE_COMPARISON, isCaseIgnoreComparison(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PARSE_USERNAME, isParseUsername(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Field lines follow the base text, one indent level deeper.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Format", getFormat(), indent + 1);
        StringUtil.toString(sb, "Case ignore comparison", Boolean.valueOf(isCaseIgnoreComparison()), indent + 1);
        StringUtil.toString(sb, "Parse username", Boolean.valueOf(isParseUsername()), indent + 1);
        return sb;
    }
}
