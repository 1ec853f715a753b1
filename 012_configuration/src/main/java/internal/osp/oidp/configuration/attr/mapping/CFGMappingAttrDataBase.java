/*
 * Adds to the shared attribute data two ways of locating the principal: a search filter kept as
 * text in an XML attribute and a matching expression stored as child XML. The element constructor
 * parses both and records problems as construction messages instead of throwing, so a faulty
 * element still yields an instance. createElement reverses the process after the base class has
 * written its own content. The copy constructor duplicates the expression with copyOf.
 */
package internal.osp.oidp.configuration.attr.mapping;

import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.oidp.configuration.attr.CFGAttrDataBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the attribute data that finds the principal by a search filter or a matching expression.
 */
public abstract class CFGMappingAttrDataBase
        extends CFGAttrDataBase
{
    /**
     * Name of the XML attribute that holds the search filter text.
     */
    private static final String ATTR_SEARCH_FILTER = "searchFilter";

    private SearchFilter m_searchFilter;
    private MatchingExpression m_expression;

    protected CFGMappingAttrDataBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGMappingAttrDataBase(CFGMappingAttrDataBase that)
    {
        super(that);
        // The search filter object is assigned as is, while the expression below is duplicated
        // through copyOf.
        m_searchFilter = that.m_searchFilter;
        m_expression = (null != that.m_expression) ? (MatchingExpression) that.m_expression.copyOf() : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGMappingAttrDataBase(Element element)
    {
        super(element);
        String searchFilterText = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER);
        // Only text that StringUtil.isDefined accepts becomes a filter; otherwise the field stays
        // null and createElement writes no filter attribute.
        m_searchFilter = StringUtil.isDefined(searchFilterText) ? new SearchFilter(searchFilterText) : null;
        try
        {
            Element source = element;
            // The expression factory for this element's namespace parses the whole element, not a
            // named child, so the expression's XML sits directly inside this element next to the
            // other children.
            SelectExpression expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
            // A null result means no expression is configured and is accepted; any other
            // expression type is rejected below and leaves the field null.
            if (null == expression || expression instanceof MatchingExpression)
            {
                m_expression = (MatchingExpression) expression;
            }
            else
            {
                // Recorded as a construction error rather than thrown, so the rest of the
                // configuration can still be built.
                getConstructionMessages().addConstructionError("Not a matching expression: " + expression);
            }
        }
        catch (ExpressionParseException exception)
        {
            // A parse failure is recorded the same way and also leaves the expression null.
            getConstructionMessages().addConstructionMessage(exception);
        }
    }

    /**
     * Retrieves the search filter setting.
     */
    public SearchFilter getSearchFilter()
    {
        return m_searchFilter;
    }

    /**
     * Sets the search filter setting.
     */
    public void setSearchFilter(SearchFilter value)
    {
        m_searchFilter = value;
    }

    /**
     * Retrieves the expression setting.
     */
    public MatchingExpression getExpression()
    {
        return m_expression;
    }

    /**
     * Sets the expression setting.
     */
    public void setExpression(MatchingExpression value)
    {
        m_expression = value;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        if (null != m_searchFilter)
        {
            // Written as its toString text, which the element constructor turns back into a
            // SearchFilter.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER, m_searchFilter.toString());
        }
        if (null != m_expression)
        {
            try
            {
                // Appended after the children the base class wrote, such as the attribute mapping.
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                // Checked expression failures are wrapped so that createElement keeps its
                // signature, with the original exception kept as the cause.
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Search filter", m_searchFilter, indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        return sb;
    }
}
