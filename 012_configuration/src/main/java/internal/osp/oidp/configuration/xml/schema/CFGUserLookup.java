package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * How a principal is looked up: a search filter or a matching expression.
 */
public class CFGUserLookup
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "UserLookup";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_SEARCH_FILTER = "searchFilter";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_SEARCH_FILTER));

    private static final XMLBaseFactory<CFGUserLookup> FACTORY = new CFGFactoryBase<CFGUserLookup>(TAG_NAME)
    {
        @Override
        public CFGUserLookup newInstance(Element element)
        {
            return new CFGUserLookup(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGUserLookup> getFactory()
    {
        return FACTORY;
    }

    private boolean m_enabled = true;
    private String m_searchFilter;
    private SelectExpression m_expression;

    public CFGUserLookup(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGUserLookup(CFGUserLookup that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_searchFilter = that.m_searchFilter;
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
    }

    private CFGUserLookup(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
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

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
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

    /**
     * Retrieves a new copy of the matching expression on every call; <code>null</code> when a search filter is used.
     */
    public SelectExpression getMatchingExpression()
    {
        return null != getExpression() ? getExpression().copyOf() : null;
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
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
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Search filter", getSearchFilter(), indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        return sb;
    }
}
