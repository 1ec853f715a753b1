package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of a configuration element that holds a list of child elements of one kind, which
 * it validates, writes and prints in their order.
 *
 * @param <T> the type of the child elements
 */
public abstract class CFGElementListBase<T extends XMLBase>
        extends XMLBase
{
    /**
     * Never replaced, only edited in place. getItemList hands out this same list, so subclass
     * edits show up in validation, writing and printing.
     */
    private final List<T> m_items = new ArrayList<>();

    protected CFGElementListBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     *
     * @param copier copies one child element
     */
    protected CFGElementListBase(CFGElementListBase<T> that, UnaryOperator<T> copier)
    {
        super(that);
        // Each child goes through the copier, so the copy shares a child with the original only if
        // the copier returns its argument unchanged.
        for (T item : that.m_items)
        {
            m_items.add(copier.apply(item));
        }
    }

    /**
     * Creates an instance from its element.
     *
     * @param factory parses the child elements
     */
    protected CFGElementListBase(Element element, XMLBaseFactory<T> factory)
    {
        super(element);
        // Collects only the children the factory recognises.
        m_items.addAll(newCollection(element, factory));
    }

    /**
     * Retrieves the (modifiable) list of the child elements.
     */
    protected List<T> getItemList()
    {
        return m_items;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_items);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Children are written after whatever the base class puts on the element, in list order.
        append(element, m_items);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, m_items, indent + 1);
        return sb;
    }
}
