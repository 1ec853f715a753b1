/*
 * Models a principal lookup entry with an id and display name, an enabled flag that defaults to
 * true, an optional search filter held as one attribute, and an optional matching expression held
 * as child XML of the same element. Parsing, writing and copying treat the two lookups separately:
 * the filter travels as text, while the expression goes through the expression XML factory for
 * this element's namespace. Problems with the expression are recorded as construction messages
 * instead of stopping construction, and they leave the expression null.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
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

    /**
     * Only the enabled flag is declared for validation; its default of true matches the field
     * initializer and the parser.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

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
    /**
     * Either lookup may be null; each is read, written and printed independently of the other.
     */
    private SearchFilter m_searchFilter;
    private MatchingExpression m_matchingExpression;

    public CFGUserLookup(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGUserLookup(CFGUserLookup that)
    {
        super(that);
        m_enabled = that.m_enabled;
        // The search filter object is shared with the original, while the matching expression is
        // duplicated through copyOf and cast back to MatchingExpression.
        m_searchFilter = that.m_searchFilter;
        m_matchingExpression = (null != that.m_matchingExpression) ? (MatchingExpression) that.m_matchingExpression.copyOf() : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGUserLookup(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        String searchFilterText = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER);
        // When StringUtil.isDefined rejects the attribute text, the filter field stays null
        // instead of holding a filter built from that text.
        m_searchFilter = StringUtil.isDefined(searchFilterText) ? new SearchFilter(searchFilterText) : null;
        try
        {
            Element source = element;
            // The expression is read from the lookup element itself, with a factory bound to this
            // element's namespace.
            SelectExpression expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
            // A null result is accepted and means no expression; any other expression type is
            // reported as a construction error, and the field stays null.
            if (null == expression || expression instanceof MatchingExpression)
            {
                m_matchingExpression = (MatchingExpression) expression;
            }
            else
            {
                getConstructionMessages().addConstructionError("Not a matching expression: " + expression);
            }
        }
        catch (ExpressionParseException exception)
        {
            // A parse failure is recorded instead of being thrown, so construction finishes with
            // no expression set.
            getConstructionMessages().addConstructionMessage(exception);
        }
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
     * Retrieves the matching expression setting.
     */
    public MatchingExpression getMatchingExpression()
    {
        return m_matchingExpression;
    }

    /**
     * Sets the matching expression setting.
     */
    public void setMatchingExpression(MatchingExpression value)
    {
        m_matchingExpression = value;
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
        // Enabled is written along with the default of true, the same value the parser uses.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        if (null != m_searchFilter)
        {
            // The filter is written as its toString text, which the element constructor turns back
            // into a SearchFilter when reading.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER, m_searchFilter.toString());
        }
        if (null != m_matchingExpression)
        {
            try
            {
                // The expression becomes a child element, the form in which the element
                // constructor parses it back.
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_matchingExpression));
            }
            catch (ExpressionException exception)
            {
                // A conversion failure is rethrown as XmlCreationException, keeping the original
                // exception as its cause.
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
        StringUtil.toString(sb, "Search filter", m_searchFilter, indent + 1);
        StringUtil.toString(sb, "Matching expression", m_matchingExpression, indent + 1);
        return sb;
    }
}
