/*
 * Holds the settings of an AttrTransformation configuration element. These are an enabled flag, an
 * optional splitter string, case-sensitivity and retain-unmatched flags, and an ordered list of
 * nested Rule elements, each with a selector, a result and a flag marking the selector as a
 * pattern. Instances come from the id constructor, the copy constructor, or from XML through
 * FACTORY, which reaches the private element constructor. createElement writes the same attributes
 * and rule children back, and buildString prints them one indent level below the superclass
 * output. No matching or splitting happens in this code; it only stores the values.
 */
package internal.osp.oidp.configuration.attr.transform;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transforms attribute values: by rules matching values (patterns or literal) or by splitting them.
 */
public class CFGAttrTransformation
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "AttrTransformation";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_SPLITTER = "splitter";

    private static final String ATTR_CASE_SENSITIVE = "caseSensitive";

    private static final String ATTR_RETAIN_UNMATCHED = "retainUnmatched";

    /**
     * Attribute definitions handed out by getValidationItems. The defaults here (enabled true,
     * caseSensitive and retainUnmatched false) match the field initializers and the fallbacks used
     * when reading and writing, so a changed default must be changed in all those places. Splitter
     * has no default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_SPLITTER),
            new AttrDefBoolean(ATTR_CASE_SENSITIVE).defaultValue(false),
            new AttrDefBoolean(ATTR_RETAIN_UNMATCHED).defaultValue(false));

    /**
     * The element constructor is private, so this factory is the only way an XML element becomes
     * an instance; it binds the tag name to that constructor.
     */
    private static final XMLBaseFactory<CFGAttrTransformation> FACTORY = new CFGFactoryBase<CFGAttrTransformation>(TAG_NAME)
    {
        @Override
        public CFGAttrTransformation newInstance(Element element)
        {
            return new CFGAttrTransformation(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttrTransformation> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initial values hold for instances built with the id constructor; the element
     * constructor overwrites each of the four settings and appends rules to the empty list.
     */
    private boolean m_enabled = true;
    private String m_splitter;
    private boolean m_caseSensitive = false;
    private boolean m_retainUnmatched = false;
    /**
     * Final and owned by this instance. After construction, outside code can change it only
     * through addRule or setRules, because getRules exposes a read-only view.
     */
    private final List<CFGRule> m_rules = new ArrayList<>();

    /**
     * Creates an unconfigured transformation in the CFGO namespace: enabled, no splitter, both
     * flags false and no rules.
     */
    public CFGAttrTransformation(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttrTransformation(CFGAttrTransformation that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_splitter = that.m_splitter;
        m_caseSensitive = that.m_caseSensitive;
        m_retainUnmatched = that.m_retainUnmatched;
        // Each rule is duplicated with its copy constructor, so editing a rule of the copy leaves
        // the source's rules unchanged.
        for (CFGRule item : that.m_rules)
        {
            m_rules.add(new CFGRule(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttrTransformation(Element element)
    {
        super(element);
        // The fallback passed for each boolean matches its field initializer and its
        // VALIDATION_ITEMS default.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_splitter = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SPLITTER);
        m_caseSensitive = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CASE_SENSITIVE, false);
        m_retainUnmatched = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_RETAIN_UNMATCHED, false);
        // Rules come from the element through the inherited newCollection with the Rule factory.
        // They are added after the scalar settings, to a list that is still empty at this point.
        m_rules.addAll(newCollection(element, CFGRule.getFactory()));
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
     * Retrieves the splitter setting.
     */
    public String getSplitter()
    {
        return m_splitter;
    }

    /**
     * Sets the splitter setting.
     */
    public void setSplitter(String value)
    {
        m_splitter = value;
    }

    /**
     * Indicates the case sensitive setting.
     */
    public boolean isCaseSensitive()
    {
        return m_caseSensitive;
    }

    /**
     * Sets the case sensitive setting.
     */
    public void setCaseSensitive(boolean value)
    {
        m_caseSensitive = value;
    }

    /**
     * Indicates the retain unmatched setting.
     */
    public boolean isRetainUnmatched()
    {
        return m_retainUnmatched;
    }

    /**
     * Sets the retain unmatched setting.
     */
    public void setRetainUnmatched(boolean value)
    {
        m_retainUnmatched = value;
    }

    /**
     * Retrieves the rules.
     */
    public Collection<CFGRule> getRules()
    {
        // Returns a live read-only view. Later addRule or setRules calls show through it, and any
        // attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(m_rules);
    }

    /**
     * Replaces the rules.
     */
    public void setRules(Collection<? extends CFGRule> values)
    {
        // Works on the final list in place, so a view obtained earlier from getRules reflects the
        // new content.
        CollectionUtil.copy(m_rules, values);
    }

    /**
     * Adds one of the rules; <code>null</code> is ignored.
     */
    public void addRule(CFGRule value)
    {
        // A null rule is dropped. The rule object itself is stored, not a copy, so the caller's
        // later changes to it show up in this configuration.
        if (null != value)
        {
            m_rules.add(value);
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass may return null. The four attribute definitions are added only to a
        // non-null result, which is then returned as is.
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
        // The base checks run first; the rules are then passed, as the read-only view, to the
        // inherited two-argument validate.
        validate(messages, getRules());
    }

    @Override
    public Element createElement(Document document)
    {
        // The superclass creates the element. The four settings follow, using the same attribute
        // names and fallback values the element constructor reads with.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SPLITTER, getSplitter());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CASE_SENSITIVE, isCaseSensitive(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RETAIN_UNMATCHED, isRetainUnmatched(), false);
        append(element, m_rules);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each value is printed one indent level deeper than the superclass output, and the rule
        // list comes last at that same level.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Splitter", getSplitter(), indent + 1);
        StringUtil.toString(sb, "Case sensitive", Boolean.valueOf(isCaseSensitive()), indent + 1);
        StringUtil.toString(sb, "Retain unmatched", Boolean.valueOf(isRetainUnmatched()), indent + 1);
        StringUtil.toString(sb, m_rules, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Rule&gt;.
     */
    public static class CFGRule
            extends XMLBase
    {
        /**
         * Child tag name. The factory and both public constructors use it, since the selector
         * constructor chains to the no-argument one.
         */
        private static final String TAG_NAME = "Rule";

        private static final String ATTR_SELECTOR = "selector";

        private static final String ATTR_RESULT = "result";

        private static final String ATTR_PATTERN = "pattern";

        /**
         * Selector and result have no default. Pattern defaults to false, matching the field
         * initializer and the fallback used when reading and writing.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_SELECTOR),
                new AttrDefString(ATTR_RESULT),
                new AttrDefBoolean(ATTR_PATTERN).defaultValue(false));

        /**
         * The only path from a Rule element to an instance, because the element constructor is
         * private.
         */
        private static final XMLBaseFactory<CFGRule> FACTORY = new CFGFactoryBase<CFGRule>(TAG_NAME)
        {
            @Override
            public CFGRule newInstance(Element element)
            {
                return new CFGRule(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGRule> getFactory()
        {
            return FACTORY;
        }

        /**
         * A rule extends XMLBase rather than ConfigIdBase, so it has no id or display name of its
         * own. A new rule starts with no selector, no result and the pattern flag off.
         */
        private String m_selector;
        private String m_result;
        private boolean m_pattern = false;

        /**
         * Creates an empty rule in the CFGO namespace; fill it through the setters or use the
         * selector constructor.
         */
        public CFGRule()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGRule(CFGRule that)
        {
            super(that);
            m_selector = that.m_selector;
            m_result = that.m_result;
            m_pattern = that.m_pattern;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGRule(Element element)
        {
            super(element);
            m_selector = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SELECTOR);
            m_result = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_RESULT);
            m_pattern = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PATTERN, false);
        }

        /**
         * Retrieves the selector setting.
         */
        public String getSelector()
        {
            return m_selector;
        }

        /**
         * Sets the selector setting.
         */
        public void setSelector(String value)
        {
            m_selector = value;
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
         * Indicates the pattern setting.
         */
        public boolean isPattern()
        {
            return m_pattern;
        }

        /**
         * Sets the pattern setting.
         */
        public void setPattern(boolean value)
        {
            m_pattern = value;
        }

        /**
         * Creates a rule.
         *
         * @param selector the value (or pattern) selected
         * @param pattern whether the selector is a regular expression
         * @param result the value the selected one is replaced with
         */
        public CFGRule(String selector, boolean pattern, String result)
        {
            // Chains to the no-argument constructor so the tag name and namespace are set before
            // the setters run. For example, new CFGRule("a.*", true, "x") gives selector a.*,
            // pattern true and result x.
            this();
            setSelector(selector);
            setPattern(pattern);
            setResult(result);
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Uses the same null guard as the parent: the three rule attribute definitions are
            // added only when the superclass returns a collection.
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
            // Attributes are written under the names the element constructor reads, and pattern
            // with the same false fallback.
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SELECTOR, getSelector());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RESULT, getResult());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PATTERN, isPattern(), false);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Selector", getSelector(), indent + 1);
            StringUtil.toString(sb, "Result", getResult(), indent + 1);
            StringUtil.toString(sb, "Pattern", Boolean.valueOf(isPattern()), indent + 1);
            return sb;
        }
    }
}
