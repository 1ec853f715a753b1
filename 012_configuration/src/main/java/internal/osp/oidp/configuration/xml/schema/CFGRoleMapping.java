/*
 * Configures a role mapping: a list of role names plus an optional select expression, attached to
 * a contract executable base, with a fixed implementation class name. Parsing reads the Role
 * children and hands the whole element to an expression factory for the element's namespace; a
 * parse failure is recorded as a construction message instead of being thrown. createElement
 * reverses this by appending the Role children and then the expression's XML, and a failure there
 * is thrown as XmlCreationException.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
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
 * Configuration element &lt;RoleMapping&gt;.
 */
public class CFGRoleMapping
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "RoleMapping";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.RoleMapping";

    private static final XMLBaseFactory<CFGRoleMapping> FACTORY = new CFGFactoryBase<CFGRoleMapping>(TAG_NAME)
    {
        @Override
        public CFGRoleMapping newInstance(Element element)
        {
            return new CFGRoleMapping(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRoleMapping> getFactory()
    {
        return FACTORY;
    }

    private final List<String> m_roleNames = new ArrayList<>();
    /**
     * Null when no expression was set, or when parsing failed.
     */
    private SelectExpression m_expression;

    public CFGRoleMapping(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGRoleMapping(CFGRoleMapping that)
    {
        super(that);
        m_roleNames.addAll(that.m_roleNames);
        // Uses copyOf of the source's expression, and null stays null.
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGRoleMapping(Element element)
    {
        super(element, Collections.emptyList());
        // Roles are collected from the children before the expression is parsed.
        m_roleNames.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "Role"));
        try
        {
            Element source = element;
            // The expression factory reads the whole element, using the namespace this instance
            // reports.
            m_expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
        }
        catch (ExpressionParseException exception)
        {
            // The error is recorded and construction still completes; m_expression keeps its
            // default null because the assignment never ran.
            getConstructionMessages().addConstructionMessage(exception);
        }
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the role names.
     */
    public Collection<String> getRoleNames()
    {
        // A read-only view of the live list; changes go through setRoleNames.
        return Collections.unmodifiableList(m_roleNames);
    }

    /**
     * Replaces the role names.
     */
    public void setRoleNames(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_roleNames, values);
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

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Role children go first, followed by the expression's element.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "Role", m_roleNames);
        // When there is no expression, nothing is written for it.
        if (null != m_expression)
        {
            try
            {
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                // The checked expression error is wrapped, since this method declares no checked
                // exceptions.
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Role names", StringUtil.toSingleString(m_roleNames), indent + 1);
        // Prints the expression object itself, which may be null.
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        return sb;
    }
}
