/*
 * Models a name-identifier format override element that carries one string attribute, format, in
 * the configuration namespace. It follows the same cycle as the other configuration elements: the
 * factory parses an element into an instance, the setter changes the format, and
 * getValidationItems, createElement and buildString report or write that single value.
 */
package internal.osp.oidp.configuration.xml.schema.securitytoken.override;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;NameIdentifierFormat&gt;.
 */
public class CFGNameIdentifierFormat
        extends XMLBase
{
    private static final String TAG_NAME = "NameIdentifierFormat";

    private static final String ATTR_FORMAT = "format";

    /**
     * The only declared attribute, with no default value.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_FORMAT));

    /**
     * The anonymous factory is the only caller of the private element constructor.
     */
    private static final XMLBaseFactory<CFGNameIdentifierFormat> FACTORY = new CFGFactoryBase<CFGNameIdentifierFormat>(TAG_NAME)
    {
        @Override
        public CFGNameIdentifierFormat newInstance(Element element)
        {
            return new CFGNameIdentifierFormat(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGNameIdentifierFormat> getFactory()
    {
        return FACTORY;
    }

    private String m_format;

    public CFGNameIdentifierFormat()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGNameIdentifierFormat(CFGNameIdentifierFormat that)
    {
        super(that);
        // Copying the reference is enough because strings are immutable.
        m_format = that.m_format;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGNameIdentifierFormat(Element element)
    {
        super(element);
        // A missing attribute is stored as whatever getAttributeNS returns for it; no default is
        // supplied.
        m_format = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FORMAT);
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

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Base definitions come first; the format definition is appended only when the base
        // returns a collection.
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
        // Written without a default, matching how the element constructor reads it.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORMAT, getFormat());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The format is printed one indent level below the element.
        StringUtil.toString(sb, "Format", getFormat(), indent + 1);
        return sb;
    }
}
