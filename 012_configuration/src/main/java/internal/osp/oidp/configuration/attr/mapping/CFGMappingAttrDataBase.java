package internal.osp.oidp.configuration.attr.mapping;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.oidp.configuration.attr.CFGAttrDataBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the attribute data that finds the principal by a search filter or a matching expression.
 */
public abstract class CFGMappingAttrDataBase
        extends CFGAttrDataBase
{
    private static final String ATTR_SEARCH_FILTER = "searchFilter";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_SEARCH_FILTER));

    private String m_searchFilter;
    private SelectExpression m_expression;

    protected CFGMappingAttrDataBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    protected CFGMappingAttrDataBase(CFGMappingAttrDataBase that)
    {
        super(that);
        m_searchFilter = that.m_searchFilter;
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
    }

    protected CFGMappingAttrDataBase(Element element)
    {
        super(element);
        m_searchFilter = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER);
        try
        {
            Element source = element;
            m_expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
        }
        catch (ExpressionParseException exception)
        {
            getConstructionMessages().addConstructionMessage(exception);
        }
    }

    public String getSearchFilter()
    {
        return m_searchFilter;
    }

    public void setSearchFilter(String value)
    {
        m_searchFilter = value;
    }

    public SelectExpression getExpression()
    {
        return m_expression;
    }

    public void setExpression(SelectExpression value)
    {
        m_expression = value;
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER, getSearchFilter());
        if (null != m_expression)
        {
            try
            {
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Search filter", getSearchFilter(), indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        return sb;
    }
}
