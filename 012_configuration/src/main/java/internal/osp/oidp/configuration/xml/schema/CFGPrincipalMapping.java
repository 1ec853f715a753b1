/*
 * Holds the configuration of a principal mapping whose runtime class is named by getJavaClass. It
 * covers source and destination references, the destination attribute names, an optional search
 * filter, an optional matching expression, a fallback contract reference, five flags and an
 * optional nested attribute mapping. Instances are built from an id and display name, copied from
 * another instance, or parsed from an element by the static factory, which is the only caller of
 * the private element constructor. Parsing and createElement share the attribute constants and
 * defaults; errorPageOnFail is the one flag that defaults to true. A bad expression is recorded as
 * a construction message while parsing, but a failure to write one is thrown.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;PrincipalMapping&gt;.
 */
public class CFGPrincipalMapping
        extends CFGContractExecutableBase
{
    /**
     * The element name used by the factory to recognise the element and by the public constructors
     * when building a new one.
     */
    private static final String TAG_NAME = "PrincipalMapping";

    /**
     * getJavaClass returns this as a plain string. Nothing here loads the class or checks that it
     * exists.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.PrincipalMapping";

    /**
     * The Java members end in Id, but the XML attributes end in Ref, as in srcRef, destRef and
     * fallbackContractRef. Match documents against these constants, not against the field names.
     */
    private static final String ATTR_SRC_ID = "srcRef";

    private static final String ATTR_DEST_ID = "destRef";

    private static final String ATTR_DEST_ID_ATTR_NAME = "destIdAttrName";

    private static final String ATTR_DEST_NAME_ATTR_NAME = "destNameAttrName";

    private static final String ATTR_SEARCH_FILTER = "searchFilter";

    private static final String ATTR_FALLBACK_CONTRACT_ID = "fallbackContractRef";

    private static final String ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED = "failIfPrincipalIsNotMapped";

    private static final String ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED = "failIfPrincipalSourceIsMisMatched";

    private static final String ATTR_CHECK_LOGIN_POLICY = "checkLoginPolicy";

    private static final String ATTR_ERROR_PAGE_ON_FAIL = "errorPageOnFail";

    private static final String ATTR_RESTART_CONTRACT_ON_INTER_TENANT_FAILURE = "restartContractOnInterTenantFailure";

    /**
     * Schema for the plain attributes. errorPageOnFail is the only boolean that defaults to true,
     * and that default must stay in line with the true used in the element constructor and in
     * createElement.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_SRC_ID),
            new AttrDefString(ATTR_DEST_ID),
            new AttrDefString(ATTR_DEST_ID_ATTR_NAME),
            new AttrDefString(ATTR_DEST_NAME_ATTR_NAME),
            new AttrDefString(ATTR_FALLBACK_CONTRACT_ID),
            new AttrDefBoolean(ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED).defaultValue(false),
            new AttrDefBoolean(ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED).defaultValue(false),
            new AttrDefBoolean(ATTR_CHECK_LOGIN_POLICY).defaultValue(false),
            new AttrDefBoolean(ATTR_ERROR_PAGE_ON_FAIL).defaultValue(true),
            new AttrDefBoolean(ATTR_RESTART_CONTRACT_ON_INTER_TENANT_FAILURE).defaultValue(false));

    /**
     * An anonymous factory bound to TAG_NAME. Its newInstance is how code outside this class
     * reaches the private element constructor.
     */
    private static final XMLBaseFactory<CFGPrincipalMapping> FACTORY = new CFGFactoryBase<CFGPrincipalMapping>(TAG_NAME)
    {
        @Override
        public CFGPrincipalMapping newInstance(Element element)
        {
            return new CFGPrincipalMapping(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPrincipalMapping> getFactory()
    {
        return FACTORY;
    }

    private String m_srcId;
    private String m_destId;
    private String m_destIdAttrName;
    private String m_destNameAttrName;
    /**
     * Null when the searchFilter attribute was not defined or no filter was set; createElement
     * then writes no attribute.
     */
    private SearchFilter m_searchFilter;
    /**
     * Null when no expression was parsed or set. Only a MatchingExpression is kept from parsing.
     */
    private MatchingExpression m_expression;
    private String m_fallbackContractId;
    private boolean m_failIfPrincipalIsNotMapped = false;
    private boolean m_failIfPrincipalSourceIsMisMatched = false;
    private boolean m_checkLoginPolicy = false;
    /**
     * Starts true, unlike the other flags, to match the schema default.
     */
    private boolean m_errorPageOnFail = true;
    private boolean m_restartContractOnInterTenantFailure = false;
    /**
     * An optional nested child element; when it is null, no child is written and nothing extra is
     * validated.
     */
    private CFGAttributeMapping m_attributeMap;

    public CFGPrincipalMapping(String id, String displayName)
    {
        // The strings, filter, expression and attribute map start null and the flags keep their
        // field defaults, so a new mapping has errorPageOnFail true.
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPrincipalMapping(CFGPrincipalMapping that)
    {
        // The strings and the search filter are assigned directly, so the copy refers to the same
        // SearchFilter object as the original. The expression is duplicated with copyOf and cast
        // back to MatchingExpression, and the attribute map goes through its copy constructor.
        super(that);
        m_srcId = that.m_srcId;
        m_destId = that.m_destId;
        m_destIdAttrName = that.m_destIdAttrName;
        m_destNameAttrName = that.m_destNameAttrName;
        m_searchFilter = that.m_searchFilter;
        m_expression = (null != that.m_expression) ? (MatchingExpression) that.m_expression.copyOf() : null;
        m_fallbackContractId = that.m_fallbackContractId;
        m_failIfPrincipalIsNotMapped = that.m_failIfPrincipalIsNotMapped;
        m_failIfPrincipalSourceIsMisMatched = that.m_failIfPrincipalSourceIsMisMatched;
        m_checkLoginPolicy = that.m_checkLoginPolicy;
        m_errorPageOnFail = that.m_errorPageOnFail;
        m_restartContractOnInterTenantFailure = that.m_restartContractOnInterTenantFailure;
        m_attributeMap = (null != that.m_attributeMap) ? new CFGAttributeMapping(that.m_attributeMap) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPrincipalMapping(Element element)
    {
        super(element, Collections.emptyList());
        // Attributes are read with no namespace.
        m_srcId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SRC_ID);
        m_destId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEST_ID);
        m_destIdAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEST_ID_ATTR_NAME);
        m_destNameAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEST_NAME_ATTR_NAME);
        String searchFilterText = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER);
        // A filter is built only when StringUtil.isDefined accepts the text. Otherwise the field
        // is left null, which is also what createElement checks before writing the attribute.
        m_searchFilter = StringUtil.isDefined(searchFilterText) ? new SearchFilter(searchFilterText) : null;
        try
        {
            // The expression parser is given this element itself, using this element's namespace.
            Element source = element;
            SelectExpression expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
            // A null result is accepted and leaves the field null. Any other kind of
            // SelectExpression is rejected with a construction error, which also leaves the field
            // null, and construction carries on.
            if (null == expression || expression instanceof MatchingExpression)
            {
                m_expression = (MatchingExpression) expression;
            }
            else
            {
                getConstructionMessages().addConstructionError("Not a matching expression: " + expression);
            }
        }
        catch (ExpressionParseException exception)
        {
            // A parse failure is recorded instead of thrown. The remaining attributes and the
            // attribute map are still read, and the errors stay available through
            // getConstructionMessages.
            getConstructionMessages().addConstructionMessage(exception);
        }
        m_fallbackContractId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID);
        m_failIfPrincipalIsNotMapped = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED, false);
        m_failIfPrincipalSourceIsMisMatched = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED, false);
        m_checkLoginPolicy = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CHECK_LOGIN_POLICY, false);
        // Here the default is true, matching VALIDATION_ITEMS and createElement; the other four
        // flags default to false.
        m_errorPageOnFail = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ERROR_PAGE_ON_FAIL, true);
        m_restartContractOnInterTenantFailure = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_RESTART_CONTRACT_ON_INTER_TENANT_FAILURE, false);
        // The nested attribute mapping is read through its own factory. validate, createElement
        // and the copy constructor all treat a null result as having no mapping.
        m_attributeMap = newInstance(element, CFGAttributeMapping.getFactory());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the src id setting.
     */
    public String getSrcId()
    {
        return m_srcId;
    }

    /**
     * Sets the src id setting.
     */
    public void setSrcId(String value)
    {
        m_srcId = value;
    }

    /**
     * Retrieves the dest id setting.
     */
    public String getDestId()
    {
        return m_destId;
    }

    /**
     * Sets the dest id setting.
     */
    public void setDestId(String value)
    {
        m_destId = value;
    }

    /**
     * Retrieves the dest id attr name setting.
     */
    public String getDestIdAttrName()
    {
        return m_destIdAttrName;
    }

    /**
     * Sets the dest id attr name setting.
     */
    public void setDestIdAttrName(String value)
    {
        m_destIdAttrName = value;
    }

    /**
     * Retrieves the dest name attr name setting.
     */
    public String getDestNameAttrName()
    {
        return m_destNameAttrName;
    }

    /**
     * Sets the dest name attr name setting.
     */
    public void setDestNameAttrName(String value)
    {
        m_destNameAttrName = value;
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

    /**
     * Retrieves the fallback contract id setting.
     */
    public String getFallbackContractId()
    {
        return m_fallbackContractId;
    }

    /**
     * Sets the fallback contract id setting.
     */
    public void setFallbackContractId(String value)
    {
        m_fallbackContractId = value;
    }

    /**
     * Indicates the fail if principal is not mapped setting.
     */
    public boolean isFailIfPrincipalIsNotMapped()
    {
        return m_failIfPrincipalIsNotMapped;
    }

    /**
     * Sets the fail if principal is not mapped setting.
     */
    public void setFailIfPrincipalIsNotMapped(boolean value)
    {
        m_failIfPrincipalIsNotMapped = value;
    }

    /**
     * Indicates the fail if principal source is mis matched setting.
     */
    public boolean isFailIfPrincipalSourceIsMisMatched()
    {
        return m_failIfPrincipalSourceIsMisMatched;
    }

    /**
     * Sets the fail if principal source is mis matched setting.
     */
    public void setFailIfPrincipalSourceIsMisMatched(boolean value)
    {
        m_failIfPrincipalSourceIsMisMatched = value;
    }

    /**
     * Indicates the check login policy setting.
     */
    public boolean isCheckLoginPolicy()
    {
        return m_checkLoginPolicy;
    }

    /**
     * Sets the check login policy setting.
     */
    public void setCheckLoginPolicy(boolean value)
    {
        m_checkLoginPolicy = value;
    }

    /**
     * Indicates the error page on fail setting.
     */
    public boolean isErrorPageOnFail()
    {
        return m_errorPageOnFail;
    }

    /**
     * Sets the error page on fail setting.
     */
    public void setErrorPageOnFail(boolean value)
    {
        m_errorPageOnFail = value;
    }

    /**
     * Indicates the restart contract on inter tenant failure setting.
     */
    public boolean isRestartContractOnInterTenantFailure()
    {
        return m_restartContractOnInterTenantFailure;
    }

    /**
     * Sets the restart contract on inter tenant failure setting.
     */
    public void setRestartContractOnInterTenantFailure(boolean value)
    {
        m_restartContractOnInterTenantFailure = value;
    }

    /**
     * Retrieves the attribute map setting.
     */
    public CFGAttributeMapping getAttributeMap()
    {
        return m_attributeMap;
    }

    /**
     * Sets the attribute map setting.
     */
    public void setAttributeMap(CFGAttributeMapping value)
    {
        m_attributeMap = value;
    }

    /**
     * An alias that reads the same field as isFailIfPrincipalIsNotMapped and gives the same
     * result.
     */
    public boolean failIfPrincipalIsNotMapped()
    {
        return isFailIfPrincipalIsNotMapped();
    }

    /**
     * An alias that reads the same field as isFailIfPrincipalSourceIsMisMatched and gives the same
     * result.
     */
    public boolean failIfPrincipalSourceIsMisMatched()
    {
        return isFailIfPrincipalSourceIsMisMatched();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // A null result from the superclass is returned as is. Otherwise the ten attribute
        // definitions above are appended to the inherited items.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Runs the inherited checks first. The nested attribute mapping is then validated only
        // when it is present, wrapped in a one-element set for the inherited validate overload.
        super.validate(messages);
        if (null != m_attributeMap)
        {
            validate(messages, Collections.singleton(m_attributeMap));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        // Child elements are appended in a fixed order: the expression child first, then the
        // attribute mapping, so a written element lists them in that order after anything the
        // superclass added.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SRC_ID, getSrcId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEST_ID, getDestId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEST_ID_ATTR_NAME, getDestIdAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEST_NAME_ATTR_NAME, getDestNameAttrName());
        // The filter is written through its toString, and the element constructor passes that text
        // back to new SearchFilter. A null filter writes no attribute.
        if (null != m_searchFilter)
        {
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SEARCH_FILTER, m_searchFilter.toString());
        }
        if (null != m_expression)
        {
            try
            {
                // If the expression cannot be turned into XML, the whole write stops with an
                // XmlCreationException that wraps the cause. Parsing, by contrast, only records
                // messages.
                element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_expression));
            }
            catch (ExpressionException exception)
            {
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID, getFallbackContractId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED, isFailIfPrincipalIsNotMapped(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED, isFailIfPrincipalSourceIsMisMatched(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHECK_LOGIN_POLICY, isCheckLoginPolicy(), false);
        // The last argument is the default, which is true for this flag only.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ERROR_PAGE_ON_FAIL, isErrorPageOnFail(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RESTART_CONTRACT_ON_INTER_TENANT_FAILURE, isRestartContractOnInterTenantFailure(), false);
        if (null != m_attributeMap)
        {
            append(element, m_attributeMap);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each setting is printed one indent level below the superclass output. The filter, the
        // expression and the attribute map are handed over as objects, null included.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Src id", getSrcId(), indent + 1);
        StringUtil.toString(sb, "Dest id", getDestId(), indent + 1);
        StringUtil.toString(sb, "Dest id attr name", getDestIdAttrName(), indent + 1);
        StringUtil.toString(sb, "Dest name attr name", getDestNameAttrName(), indent + 1);
        StringUtil.toString(sb, "Search filter", m_searchFilter, indent + 1);
        StringUtil.toString(sb, "Expression", m_expression, indent + 1);
        StringUtil.toString(sb, "Fallback contract id", getFallbackContractId(), indent + 1);
        StringUtil.toString(sb, "Fail if principal is not mapped", Boolean.valueOf(isFailIfPrincipalIsNotMapped()), indent + 1);
        StringUtil.toString(sb, "Fail if principal source is mis matched", Boolean.valueOf(isFailIfPrincipalSourceIsMisMatched()), indent + 1);
        StringUtil.toString(sb, "Check login policy", Boolean.valueOf(isCheckLoginPolicy()), indent + 1);
        StringUtil.toString(sb, "Error page on fail", Boolean.valueOf(isErrorPageOnFail()), indent + 1);
        StringUtil.toString(sb, "Restart contract on inter tenant failure", Boolean.valueOf(isRestartContractOnInterTenantFailure()), indent + 1);
        StringUtil.toString(sb, "Attribute map", m_attributeMap, indent + 1);
        return sb;
    }
}
