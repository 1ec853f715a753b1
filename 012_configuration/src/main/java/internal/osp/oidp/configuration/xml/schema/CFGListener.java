/*
 * Represents a <Listener> element by adding an integer order attribute to the handler data kept in
 * CFGHandlerClassBase. The shared factory parses through the private element constructor.
 * createElement, getValidationItems and buildString each call the superclass and then add the
 * order. The default 0 is used in the field initialiser, the parse call, the validation definition
 * and the write call.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;Listener&gt;.
 */
public class CFGListener
        extends CFGHandlerClassBase
{
    private static final String TAG_NAME = "Listener";

    private static final String ATTR_ORDER = "order";

    /**
     * order accepts any int, negative values included, and defaults to 0.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_ORDER, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

    private static final XMLBaseFactory<CFGListener> FACTORY = new CFGFactoryBase<CFGListener>(TAG_NAME)
    {
        @Override
        public CFGListener newInstance(Element element)
        {
            return new CFGListener(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGListener> getFactory()
    {
        return FACTORY;
    }

    /**
     * Must stay equal to the defaults used when reading and writing the attribute.
     */
    private int m_order = 0;

    public CFGListener(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGListener(CFGListener that)
    {
        super(that);
        m_order = that.m_order;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGListener(Element element)
    {
        super(element);
        // A missing order attribute gives 0.
        m_order = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ORDER, 0);
    }

    /**
     * Retrieves the order setting.
     */
    public int getOrder()
    {
        return m_order;
    }

    /**
     * Sets the order setting.
     */
    public void setOrder(int value)
    {
        m_order = value;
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
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // 0 is passed as the default here, matching the value used when parsing.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ORDER, getOrder(), 0);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The int is boxed because StringUtil.toString takes an object.
        StringUtil.toString(sb, "Order", Integer.valueOf(getOrder()), indent + 1);
        return sb;
    }
}
