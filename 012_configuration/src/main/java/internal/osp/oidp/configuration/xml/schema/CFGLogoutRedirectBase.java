/*
 * Holds the settings shared by logout redirect elements in the CFGO namespace: a URL, a return
 * parameter name and three flags that start false. The class is abstract, so concrete subclasses
 * supply the tag name and create instances. An instance can be made from a tag name, from a copy
 * of another instance, from a parsed element, or from any HasLogoutRedirect, whose getters are
 * copied through the setters. Reading and writing use the same attribute constants and the same
 * false defaults for the flags. toXml and setFromXml form a second path that also records the
 * concrete class name for HasLogoutRedirect.fromXml.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import org.w3c.dom.Node;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the logout redirects.
 */
public abstract class CFGLogoutRedirectBase
        extends XMLBase
        implements HasLogoutRedirect
{
    /**
     * The attributes are unqualified. The element constructor, setFromXml and createElement all
     * use these same constants, so renaming one changes both reading and writing.
     */
    private static final String ATTR_URL = "url";

    private static final String ATTR_RETURN_PARAM_NAME = "returnParamName";

    private static final String ATTR_CASE_SENSITIVE = "caseSensitive";

    private static final String ATTR_COMPARE_APP_ONLY = "compareAppOnly";

    private static final String ATTR_FINAL = "final";

    /**
     * Validation schema for the five attributes. Its false boolean defaults must match the false
     * passed to getBooleanAttributeNS when reading and to setAttributeNS when writing, or
     * validation and the parsed object would disagree about an omitted flag.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_URL),
            new AttrDefString(ATTR_RETURN_PARAM_NAME),
            new AttrDefBoolean(ATTR_CASE_SENSITIVE).defaultValue(false),
            new AttrDefBoolean(ATTR_COMPARE_APP_ONLY).defaultValue(false),
            new AttrDefBoolean(ATTR_FINAL).defaultValue(false));

    /**
     * Each field mirrors one attribute. The flags start false to match the schema defaults.
     */
    private String m_url;
    private String m_returnParamName;
    private boolean m_caseSensitive = false;
    private boolean m_compareAppOnly = false;
    private boolean m_final = false;

    protected CFGLogoutRedirectBase(String tagName)
    {
        // Fixing the namespace here means every subclass writes into the CFGO namespace, whatever
        // tag name it passes.
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGLogoutRedirectBase(CFGLogoutRedirectBase that)
    {
        // super(that) copies the inherited XML state first, and then each field is copied by hand.
        // A new field must therefore be added here as well as to the other constructors and to
        // createElement.
        super(that);
        m_url = that.m_url;
        m_returnParamName = that.m_returnParamName;
        m_caseSensitive = that.m_caseSensitive;
        m_compareAppOnly = that.m_compareAppOnly;
        m_final = that.m_final;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGLogoutRedirectBase(Element element)
    {
        super(element);
        // Attributes are read with no namespace. A missing boolean falls back to false, which
        // matches VALIDATION_ITEMS.
        m_url = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL);
        m_returnParamName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_RETURN_PARAM_NAME);
        m_caseSensitive = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CASE_SENSITIVE, false);
        m_compareAppOnly = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_COMPARE_APP_ONLY, false);
        m_final = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FINAL, false);
    }

    /**
     * Retrieves the url setting.
     */
    public String getUrl()
    {
        return m_url;
    }

    /**
     * Sets the url setting.
     */
    public void setUrl(String value)
    {
        m_url = value;
    }

    /**
     * Retrieves the return param name setting.
     */
    public String getReturnParamName()
    {
        return m_returnParamName;
    }

    /**
     * Sets the return param name setting.
     */
    public void setReturnParamName(String value)
    {
        m_returnParamName = value;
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
     * Indicates the compare app only setting.
     */
    public boolean isCompareAppOnly()
    {
        return m_compareAppOnly;
    }

    /**
     * Sets the compare app only setting.
     */
    public void setCompareAppOnly(boolean value)
    {
        m_compareAppOnly = value;
    }

    /**
     * Indicates the final setting.
     */
    public boolean isFinal()
    {
        return m_final;
    }

    /**
     * Sets the final setting.
     */
    public void setFinal(boolean value)
    {
        m_final = value;
    }

    /**
     * The attribute naming the class of a redirect written by {@link #toXml(Node)}.
     */
    static final String ATTR_CLASS = "class";

    /**
     * Creates a redirect that copies the settings of another one.
     *
     * @param base the redirect to copy
     * @param tagName the element name
     */
    protected CFGLogoutRedirectBase(HasLogoutRedirect base, String tagName)
    {
        // Chains to the tag-name constructor so the namespace is set, then copies each value
        // through the setters. Because the setters are called on this object, a subclass that
        // overrides a setter runs its own version during construction.
        this(tagName);
        setUrl(base.getUrl());
        setReturnParamName(base.getReturnParamName());
        setCaseSensitive(base.isCaseSensitive());
        setCompareAppOnly(base.isCompareAppOnly());
        setFinal(base.isFinal());
    }

    /**
     * Writes this redirect as a child of the given node, naming its class so that
     * {@link HasLogoutRedirect#fromXml(Element, ClassLoader)} can read it back.
     */
    @Override
    public Element toXml(Node parent)
    {
        Element element = append(parent);
        // getClass() gives the runtime class, so a subclass instance records the subclass name
        // rather than this abstract base.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLASS, getClass().getName());
        return element;
    }

    /**
     * Reads the settings of this redirect from an element written by {@link #toXml(Node)}.
     */
    public void setFromXml(Element element)
    {
        // Unlike the element constructor, this overwrites an existing instance. An absent flag
        // attribute resets that flag to false instead of keeping its current value; for example,
        // an element with only url="x" clears a previously set final flag.
        setUrl(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL));
        setReturnParamName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_RETURN_PARAM_NAME));
        setCaseSensitive(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CASE_SENSITIVE, false));
        setCompareAppOnly(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_COMPARE_APP_ONLY, false));
        setFinal(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FINAL, false));
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass decides what collection comes back. A null result is passed through
        // unchanged; otherwise this class's five attribute definitions are added after the
        // inherited ones.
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
        // The base builds the element, and each attribute is then written from its getter. Each
        // flag's last argument is its false default, the same default that reading uses.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL, getUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RETURN_PARAM_NAME, getReturnParamName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CASE_SENSITIVE, isCaseSensitive(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COMPARE_APP_ONLY, isCompareAppOnly(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FINAL, isFinal(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each setting is printed one indent level below the superclass output. The flags are
        // passed as Boolean objects made with Boolean.valueOf.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Url", getUrl(), indent + 1);
        StringUtil.toString(sb, "Return param name", getReturnParamName(), indent + 1);
        StringUtil.toString(sb, "Case sensitive", Boolean.valueOf(isCaseSensitive()), indent + 1);
        StringUtil.toString(sb, "Compare app only", Boolean.valueOf(isCompareAppOnly()), indent + 1);
        StringUtil.toString(sb, "Final", Boolean.valueOf(isFinal()), indent + 1);
        return sb;
    }
}
