/*
 * Models a single page reachable without authentication, held as one string value. The factory
 * parses an element through the private constructor, while public constructors build an empty
 * page, a page with a given value, or a copy. createElement writes the value as a namespace-less
 * attribute on the base element, getValidationItems adds its one string rule, and buildString
 * prints it.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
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
 * A page reachable without authentication.
 */
public class CFGPublicPage
        extends XMLBase
{
    private static final String TAG_NAME = "PublicPage";

    /**
     * The only attribute; it holds the page itself.
     */
    private static final String ATTR_VALUE = "value";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_VALUE));

    /**
     * Shared by every caller of getFactory; newInstance forwards the element to the private
     * parsing constructor.
     */
    private static final XMLBaseFactory<CFGPublicPage> FACTORY = new CFGFactoryBase<CFGPublicPage>(TAG_NAME)
    {
        @Override
        public CFGPublicPage newInstance(Element element)
        {
            return new CFGPublicPage(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPublicPage> getFactory()
    {
        return FACTORY;
    }

    /**
     * Null until set or parsed.
     */
    private String m_value;

    public CFGPublicPage()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPublicPage(CFGPublicPage that)
    {
        super(that);
        m_value = that.m_value;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPublicPage(Element element)
    {
        super(element);
        // Read without a fallback, so an element without the attribute leaves the value null.
        m_value = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUE);
    }

    /**
     * Retrieves the value setting.
     */
    public String getValue()
    {
        return m_value;
    }

    /**
     * Sets the value setting.
     */
    public void setValue(String value)
    {
        m_value = value;
    }

    /**
     * Calls this() first so the tag name and namespace are set before the value.
     */
    public CFGPublicPage(String value)
    {
        this();
        setValue(value);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends the rule only when the base returned a collection.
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
        // The base builds the element; the value is then added as an attribute.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE, getValue());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Value", getValue(), indent + 1);
        return sb;
    }
}
