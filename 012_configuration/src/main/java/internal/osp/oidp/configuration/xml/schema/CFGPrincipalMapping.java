package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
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
    private static final String TAG_NAME = "PrincipalMapping";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.PrincipalMapping";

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

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_SRC_ID),
            new AttrDefString(ATTR_DEST_ID),
            new AttrDefString(ATTR_DEST_ID_ATTR_NAME),
            new AttrDefString(ATTR_DEST_NAME_ATTR_NAME),
            new AttrDefString(ATTR_SEARCH_FILTER),
            new AttrDefString(ATTR_FALLBACK_CONTRACT_ID),
            new AttrDefBoolean(ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED).defaultValue(false),
            new AttrDefBoolean(ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED).defaultValue(false),
            new AttrDefBoolean(ATTR_CHECK_LOGIN_POLICY).defaultValue(false),
            new AttrDefBoolean(ATTR_ERROR_PAGE_ON_FAIL).defaultValue(true),
            new AttrDefBoolean(ATTR_RESTART_CONTRACT_ON_INTER_TENANT_FAILURE).defaultValue(false));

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
    private String m_searchFilter;
    private SelectExpression m_expression;
    private String m_fallbackContractId;
    private boolean m_failIfPrincipalIsNotMapped = false;
    private boolean m_failIfPrincipalSourceIsMisMatched = false;
    private boolean m_checkLoginPolicy = false;
    private boolean m_errorPageOnFail = true;
    private boolean m_restartContractOnInterTenantFailure = false;
    private CFGAttributeMapping m_attributeMap;

    public CFGPrincipalMapping(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    public CFGPrincipalMapping(CFGPrincipalMapping that)
    {
        super(that);
        m_srcId = that.m_srcId;
        m_destId = that.m_destId;
        m_destIdAttrName = that.m_destIdAttrName;
        m_destNameAttrName = that.m_destNameAttrName;
        m_searchFilter = that.m_searchFilter;
        m_expression = (null != that.m_expression) ? that.m_expression.copyOf() : null;
        m_fallbackContractId = that.m_fallbackContractId;
        m_failIfPrincipalIsNotMapped = that.m_failIfPrincipalIsNotMapped;
        m_failIfPrincipalSourceIsMisMatched = that.m_failIfPrincipalSourceIsMisMatched;
        m_checkLoginPolicy = that.m_checkLoginPolicy;
        m_errorPageOnFail = that.m_errorPageOnFail;
        m_restartContractOnInterTenantFailure = that.m_restartContractOnInterTenantFailure;
        m_attributeMap = (null != that.m_attributeMap) ? new CFGAttributeMapping(that.m_attributeMap) : null;
    }

    private CFGPrincipalMapping(Element element)
    {
        super(element, Collections.emptyList());
        m_srcId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SRC_ID);
        m_destId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEST_ID);
        m_destIdAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEST_ID_ATTR_NAME);
        m_destNameAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEST_NAME_ATTR_NAME);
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
        m_fallbackContractId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID);
        m_failIfPrincipalIsNotMapped = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED, false);
        m_failIfPrincipalSourceIsMisMatched = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED, false);
        m_checkLoginPolicy = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CHECK_LOGIN_POLICY, false);
        m_errorPageOnFail = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ERROR_PAGE_ON_FAIL, true);
        m_restartContractOnInterTenantFailure = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_RESTART_CONTRACT_ON_INTER_TENANT_FAILURE, false);
        m_attributeMap = newInstance(element, CFGAttributeMapping.getFactory());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    public String getSrcId()
    {
        return m_srcId;
    }

    public void setSrcId(String value)
    {
        m_srcId = value;
    }

    public String getDestId()
    {
        return m_destId;
    }

    public void setDestId(String value)
    {
        m_destId = value;
    }

    public String getDestIdAttrName()
    {
        return m_destIdAttrName;
    }

    public void setDestIdAttrName(String value)
    {
        m_destIdAttrName = value;
    }

    public String getDestNameAttrName()
    {
        return m_destNameAttrName;
    }

    public void setDestNameAttrName(String value)
    {
        m_destNameAttrName = value;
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

    public String getFallbackContractId()
    {
        return m_fallbackContractId;
    }

    public void setFallbackContractId(String value)
    {
        m_fallbackContractId = value;
    }

    public boolean isFailIfPrincipalIsNotMapped()
    {
        return m_failIfPrincipalIsNotMapped;
    }

    public void setFailIfPrincipalIsNotMapped(boolean value)
    {
        m_failIfPrincipalIsNotMapped = value;
    }

    public boolean isFailIfPrincipalSourceIsMisMatched()
    {
        return m_failIfPrincipalSourceIsMisMatched;
    }

    public void setFailIfPrincipalSourceIsMisMatched(boolean value)
    {
        m_failIfPrincipalSourceIsMisMatched = value;
    }

    public boolean isCheckLoginPolicy()
    {
        return m_checkLoginPolicy;
    }

    public void setCheckLoginPolicy(boolean value)
    {
        m_checkLoginPolicy = value;
    }

    public boolean isErrorPageOnFail()
    {
        return m_errorPageOnFail;
    }

    public void setErrorPageOnFail(boolean value)
    {
        m_errorPageOnFail = value;
    }

    public boolean isRestartContractOnInterTenantFailure()
    {
        return m_restartContractOnInterTenantFailure;
    }

    public void setRestartContractOnInterTenantFailure(boolean value)
    {
        m_restartContractOnInterTenantFailure = value;
    }

    public CFGAttributeMapping getAttributeMap()
    {
        return m_attributeMap;
    }

    public void setAttributeMap(CFGAttributeMapping value)
    {
        m_attributeMap = value;
    }

    public boolean failIfPrincipalIsNotMapped()
    {
        return isFailIfPrincipalIsNotMapped();
    }

    public boolean failIfPrincipalSourceIsMisMatched()
    {
        return isFailIfPrincipalSourceIsMisMatched();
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
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        if (null != m_attributeMap)
        {
            validate(messages, Collections.singleton(m_attributeMap));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SRC_ID, getSrcId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEST_ID, getDestId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEST_ID_ATTR_NAME, getDestIdAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEST_NAME_ATTR_NAME, getDestNameAttrName());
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID, getFallbackContractId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_IS_NOT_MAPPED, isFailIfPrincipalIsNotMapped(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FAIL_IF_PRINCIPAL_SOURCE_IS_MIS_MATCHED, isFailIfPrincipalSourceIsMisMatched(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHECK_LOGIN_POLICY, isCheckLoginPolicy(), false);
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
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Src id", getSrcId(), indent + 1);
        StringUtil.toString(sb, "Dest id", getDestId(), indent + 1);
        StringUtil.toString(sb, "Dest id attr name", getDestIdAttrName(), indent + 1);
        StringUtil.toString(sb, "Dest name attr name", getDestNameAttrName(), indent + 1);
        StringUtil.toString(sb, "Search filter", getSearchFilter(), indent + 1);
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
