/*
 * Holds the settings of one OAuth2Authentication configuration element: a scope list, a target and
 * a landing page flag, on top of what the CFGContractExecutableBase parent keeps. An instance is
 * parsed from an element through the static factory, built from an id and display name, or copied
 * from another instance. Setters then change the fields, and createElement writes them back as
 * attributes with the same names. The useLandingPage default of false appears in the validation
 * items, in parsing and in createElement, so those three places must change together.
 */
package internal.osp.oidp.configuration.auth.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2Authentication&gt;.
 */
public class CFGOAuth2Authentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "OAuth2Authentication";

    /**
     * Returned as a plain string by getJavaClass; nothing in this class loads or checks that
     * class.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.oauth2.OAuth2AuthenticationClass";

    private static final String ATTR_SCOPE_VALUES = "scopeValues";

    private static final String ATTR_TARGET = "target";

    private static final String ATTR_USE_LANDING_PAGE = "useLandingPage";

    /**
     * Attribute definitions that getValidationItems appends after the parent's; the false default
     * on useLandingPage matches the parse and write defaults below.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_SCOPE_VALUES),
            new AttrDefString(ATTR_TARGET),
            new AttrDefBoolean(ATTR_USE_LANDING_PAGE).defaultValue(false));

    /**
     * The only caller of the private element constructor; the tag name given to CFGFactoryBase
     * ties this factory to OAuth2Authentication elements.
     */
    private static final XMLBaseFactory<CFGOAuth2Authentication> FACTORY = new CFGFactoryBase<CFGOAuth2Authentication>(TAG_NAME)
    {
        @Override
        public CFGOAuth2Authentication newInstance(Element element)
        {
            return new CFGOAuth2Authentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2Authentication> getFactory()
    {
        return FACTORY;
    }

    /**
     * Kept as the raw space separated text, so createElement writes back exactly what was read or
     * set; getScopeValues splits it again on each call.
     */
    private String m_scopeValues;
    private String m_target;
    private boolean m_useLandingPage = false;

    public CFGOAuth2Authentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOAuth2Authentication(CFGOAuth2Authentication that)
    {
        // Fields in this class are strings and a primitive, so assigning them directly leaves no
        // mutable state shared with the original here.
        super(that);
        m_scopeValues = that.m_scopeValues;
        m_target = that.m_target;
        m_useLandingPage = that.m_useLandingPage;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOAuth2Authentication(Element element)
    {
        super(element, Collections.emptyList());
        m_scopeValues = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE_VALUES);
        m_target = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TARGET);
        // An absent useLandingPage attribute yields false, the same value as the field
        // initializer.
        m_useLandingPage = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_LANDING_PAGE, false);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the scopes requested, from the space separated scope values setting.
     */
    public Collection<String> getScopeValues()
    {
        // A new list is built on each call, so callers may change it without touching the stored
        // setting.
        List<String> result = new ArrayList<>();
        if (StringUtil.isDefined(m_scopeValues))
        {
            // Trimming first stops split from producing an empty leading entry, so " openid
            // profile " becomes [openid, profile]; a setting that StringUtil.isDefined rejects
            // gives an empty list.
            for (String value : m_scopeValues.trim().split("\\s+"))
            {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Sets the scope values setting.
     */
    public void setScopeValues(String value)
    {
        m_scopeValues = value;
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

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The parent may return null, in which case nothing is added and null is passed on.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE_VALUES, m_scopeValues);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TARGET, getTarget());
        // The trailing false is the same default used when reading the attribute.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_LANDING_PAGE, isUseLandingPage(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each field is written one level deeper than the parent's lines, using indent + 1.
        StringUtil.toString(sb, "Scope values", m_scopeValues, indent + 1);
        StringUtil.toString(sb, "Target", getTarget(), indent + 1);
        StringUtil.toString(sb, "Use landing page", Boolean.valueOf(isUseLandingPage()), indent + 1);
        return sb;
    }
}
