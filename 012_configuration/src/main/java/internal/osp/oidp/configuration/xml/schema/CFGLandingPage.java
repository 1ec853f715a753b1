/*
 * Models a <LandingPage> element with three parts: a page attribute, an optional select expression
 * stored in the same element, and an ordered list of display links that may be sign-in help or
 * ordinary links. The private element constructor reads the page, parses the expression from the
 * element itself through XmlFactory, and then collects links with both link factories.
 * createElement writes these back in the same order: attribute, expression child, links. A parse
 * error in the expression is recorded as a construction message rather than thrown, while a
 * failure writing it is raised as XmlCreationException.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The page shown after logout, with its links.
 */
public class CFGLandingPage
        extends XMLBase
{
    private static final String TAG_NAME = "LandingPage";

    private static final String ATTR_PAGE = "page";

    /**
     * page is the only attribute definition here and has no default value.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_PAGE));

    private static final XMLBaseFactory<CFGLandingPage> FACTORY = new CFGFactoryBase<CFGLandingPage>(TAG_NAME)
    {
        @Override
        public CFGLandingPage newInstance(Element element)
        {
            return new CFGLandingPage(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLandingPage> getFactory()
    {
        return FACTORY;
    }

    private String m_page;
    /**
     * Null when no expression was set or when parsing it failed.
     */
    private SelectExpression m_expression;
    /**
     * Mixed CFGSignInHelp and CFGDisplayLink instances, kept in document order.
     */
    private final List<CFGDisplayLinkBase> m_displayLinks = new ArrayList<>();

    public CFGLandingPage()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLandingPage(CFGLandingPage that)
    {
        super(that);
        m_page = that.m_page;
        // copyOf gives the copy its own expression object, and a null expression stays null.
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
        for (CFGDisplayLinkBase item : that.m_displayLinks)
        {
            // duplicate() is called through the base type, so each link is copied whichever
            // subtype it is.
            m_displayLinks.add(item.duplicate());
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLandingPage(Element element)
    {
        super(element);
        m_page = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PAGE);
        try
        {
            Element source = element;
            // The expression is read from the landing page element itself, using this element's
            // namespace to build the XmlFactory.
            m_expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
        }
        catch (ExpressionParseException exception)
        {
            // On a parse failure the error is recorded and construction continues with
            // m_expression left null, so the display links below are still read.
            getConstructionMessages().addConstructionMessage(exception);
        }
        // Both factories are passed together so children of either kind are accepted into the one
        // list.
        m_displayLinks.addAll(newCollection(element, new XMLBaseFactory<?>[] { CFGSignInHelp.getFactory(), CFGDisplayLink.getFactory() }));
    }

    /**
     * Retrieves the page setting.
     */
    public String getPage()
    {
        return m_page;
    }

    /**
     * Sets the page setting.
     */
    public void setPage(String value)
    {
        m_page = value;
    }

    /**
     * Retrieves the expression setting.
     */
    public SelectExpression getExpression()
    {
        return m_expression;
    }

    /**
     * Sets the expression setting.
     */
    public void setExpression(SelectExpression value)
    {
        m_expression = value;
    }

    /**
     * Retrieves the display links.
     */
    public Collection<CFGDisplayLinkBase> getDisplayLinks()
    {
        return Collections.unmodifiableList(m_displayLinks);
    }

    /**
     * Replaces the display links.
     */
    public void setDisplayLinks(Collection<? extends CFGDisplayLinkBase> values)
    {
        CollectionUtil.copy(m_displayLinks, values);
    }

    /**
     * Adds one of the display links; <code>null</code> is ignored.
     */
    public void addDisplayLink(CFGDisplayLinkBase value)
    {
        if (null != value)
        {
            m_displayLinks.add(value);
        }
    }

    public Collection<CFGDisplayLinkBase> getEnabledDisplayLinks()
    {
        // The filtered links are wrapped in a new ArrayList, so the caller may change the result
        // without touching m_displayLinks.
        return new ArrayList<>(ConfigUtil.getEnabledInstances(getDisplayLinks()));
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The page definition is appended only when the superclass returns a non-null collection.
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
        // Each display link is validated into the same message collection after the base checks.
        validate(messages, getDisplayLinks());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PAGE, getPage());
        // The expression child is written only when one is set, so a landing page without an
        // expression writes none.
        if (null != m_expression)
        {
            try
            {
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                // The checked ExpressionException is wrapped so createElement can keep its
                // signature without a throws clause.
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        // Links follow the expression child, mirroring the order the element constructor reads
        // them.
        append(element, m_displayLinks);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Page", getPage(), indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        StringUtil.toString(sb, m_displayLinks, indent + 1);
        return sb;
    }
}
