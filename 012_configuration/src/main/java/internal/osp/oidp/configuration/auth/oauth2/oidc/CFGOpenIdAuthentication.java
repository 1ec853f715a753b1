/*
 * Holds the settings of one OpenIdAuthentication configuration element: a target, landing page and
 * login hint options, and an optional nested CFGLoginParameters child that carries extra request
 * parameters. The static factory parses an element into an instance, reading the attributes first
 * and then the child through its own factory. createElement reverses this by writing the
 * attributes and appending the child when one is set. The child is the only nested object, so
 * copying, validation, writing and getRequestParameters each check it for null and treat null as
 * no parameters.
 */
package internal.osp.oidp.configuration.auth.oauth2.oidc;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGLoginParameters;
import java.util.Map;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OpenIdAuthentication&gt;.
 */
public class CFGOpenIdAuthentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "OpenIdAuthentication";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.oauth2.oidc.OpenIdAuthenticationClass";

    private static final String ATTR_TARGET = "target";

    private static final String ATTR_USE_LANDING_PAGE = "useLandingPage";

    private static final String ATTR_PASS_THROUGH_LOGIN_HINT = "passThroughLoginHint";

    /**
     * Names the attribute read into m_loginHintAttrName; its value is stored as a plain string
     * with no default.
     */
    private static final String ATTR_LOGIN_HINT_ATTR_NAME = "loginHintAttrName";

    /**
     * Covers only this element's attributes; the nested parameters child is checked separately in
     * validate.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_TARGET),
            new AttrDefBoolean(ATTR_USE_LANDING_PAGE).defaultValue(false),
            new AttrDefBoolean(ATTR_PASS_THROUGH_LOGIN_HINT).defaultValue(false),
            new AttrDefString(ATTR_LOGIN_HINT_ATTR_NAME));

    /**
     * The only caller of the private element constructor, registered under the
     * OpenIdAuthentication tag name.
     */
    private static final XMLBaseFactory<CFGOpenIdAuthentication> FACTORY = new CFGFactoryBase<CFGOpenIdAuthentication>(TAG_NAME)
    {
        @Override
        public CFGOpenIdAuthentication newInstance(Element element)
        {
            return new CFGOpenIdAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOpenIdAuthentication> getFactory()
    {
        return FACTORY;
    }

    private String m_target;
    private boolean m_useLandingPage = false;
    /**
     * Both boolean settings default to false here, in parsing, in the validation items and when
     * written, and those four places need to agree.
     */
    private boolean m_passThroughLoginHint = false;
    private String m_loginHintAttrName;
    /**
     * Null means no parameters child; copying, validation, writing and getRequestParameters all
     * check for it first.
     */
    private CFGLoginParameters m_requestParametersElement;

    public CFGOpenIdAuthentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOpenIdAuthentication(CFGOpenIdAuthentication that)
    {
        super(that);
        m_target = that.m_target;
        m_useLandingPage = that.m_useLandingPage;
        m_passThroughLoginHint = that.m_passThroughLoginHint;
        m_loginHintAttrName = that.m_loginHintAttrName;
        // Builds a new CFGLoginParameters from the original's child rather than sharing the
        // reference, so the two instances hold separate child objects; a null child stays null.
        m_requestParametersElement = (null != that.m_requestParametersElement) ? new CFGLoginParameters(that.m_requestParametersElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOpenIdAuthentication(Element element)
    {
        super(element, Collections.emptyList());
        m_target = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TARGET);
        m_useLandingPage = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_LANDING_PAGE, false);
        m_passThroughLoginHint = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PASS_THROUGH_LOGIN_HINT, false);
        m_loginHintAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOGIN_HINT_ATTR_NAME);
        // Builds the child from this element through the CFGLoginParameters factory and the
        // parent's newInstance helper.
        m_requestParametersElement = newInstance(element, CFGLoginParameters.getFactory());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the target setting.
     */
    public String getTarget()
    {
        return m_target;
    }

    /**
     * Sets the target setting.
     */
    public void setTarget(String value)
    {
        m_target = value;
    }

    /**
     * Indicates the use landing page setting.
     */
    public boolean isUseLandingPage()
    {
        return m_useLandingPage;
    }

    /**
     * Sets the use landing page setting.
     */
    public void setUseLandingPage(boolean value)
    {
        m_useLandingPage = value;
    }

    /**
     * Indicates the pass through login hint setting.
     */
    public boolean isPassThroughLoginHint()
    {
        return m_passThroughLoginHint;
    }

    /**
     * Sets the pass through login hint setting.
     */
    public void setPassThroughLoginHint(boolean value)
    {
        m_passThroughLoginHint = value;
    }

    /**
     * Retrieves the login hint attr name setting.
     */
    public String getLoginHintAttrName()
    {
        return m_loginHintAttrName;
    }

    /**
     * Sets the login hint attr name setting.
     */
    public void setLoginHintAttrName(String value)
    {
        m_loginHintAttrName = value;
    }

    /**
     * Retrieves the request parameters element setting.
     */
    public CFGLoginParameters getRequestParametersElement()
    {
        return m_requestParametersElement;
    }

    /**
     * Sets the request parameters element setting.
     */
    public void setRequestParametersElement(CFGLoginParameters value)
    {
        // Stores the given object itself, not a copy, and accepts null to drop the child.
        m_requestParametersElement = value;
    }

    /**
     * Retrieves the parameters added to the authentication request.
     */
    public Collection<Map.Entry<String, String>> getRequestParameters()
    {
        // With no child it returns the immutable empty set from Collections, so callers can
        // iterate without a null check; otherwise it returns the entry set of the child's
        // parameter map.
        return null != getRequestParametersElement() ? getRequestParametersElement().getParameters().entrySet()
                : Collections.<Map.Entry<String, String>>emptySet();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // A null result from the parent is passed on unchanged with nothing added.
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
        // The parent's checks run first; the child is then validated through the parent's
        // collection form, wrapped in a one element set, and skipped entirely when absent.
        super.validate(messages);
        if (null != m_requestParametersElement)
        {
            validate(messages, Collections.singleton(m_requestParametersElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TARGET, getTarget());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_LANDING_PAGE, isUseLandingPage(), false);
        // The false default matches the one used when reading passThroughLoginHint.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PASS_THROUGH_LOGIN_HINT, isPassThroughLoginHint(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOGIN_HINT_ATTR_NAME, getLoginHintAttrName());
        if (null != m_requestParametersElement)
        {
            // Added as a child element only when present, so an instance without parameters is
            // written with no child.
            append(element, m_requestParametersElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Target", getTarget(), indent + 1);
        StringUtil.toString(sb, "Use landing page", Boolean.valueOf(isUseLandingPage()), indent + 1);
        StringUtil.toString(sb, "Pass through login hint", Boolean.valueOf(isPassThroughLoginHint()), indent + 1);
        StringUtil.toString(sb, "Login hint attr name", getLoginHintAttrName(), indent + 1);
        // Lists the nested child one level below the parent's lines.
        StringUtil.toString(sb, "Request parameters element", m_requestParametersElement, indent + 1);
        return sb;
    }
}
