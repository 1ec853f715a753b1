/*
 * Holds the configuration for an OAuth2 authentication source element: three string attributes for
 * the auth code URLs and the space-separated scopes, on top of what CFGAuthSourceBase carries. The
 * static factory turns a parsed element into an instance through the private element constructor,
 * which reads each attribute by name. createElement writes the stored strings back under the same
 * names, so reading and then writing keeps them as configured. Validation items, string building
 * and element creation each run the superclass step first and then add this class's three
 * attributes.
 */
package internal.osp.oidp.configuration.authsource.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2AuthenticationSource&gt;.
 */
public class CFGOAuth2AuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "OAuth2AuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.oauth2.OAuth2AuthenticationSource";

    private static final String ATTR_GET_AUTH_CODE_URL = "getAuthCodeUrl";

    private static final String ATTR_RESOLVE_AUTH_CODE_URL = "resolveAuthCodeUrl";

    private static final String ATTR_SCOPE_VALUES = "scopeValues";

    /**
     * Declares the three attributes as plain strings for validation; one shared collection is
     * appended by getValidationItems for every instance.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_GET_AUTH_CODE_URL),
            new AttrDefString(ATTR_RESOLVE_AUTH_CODE_URL),
            new AttrDefString(ATTR_SCOPE_VALUES));

    /**
     * Bound to this element's tag name; newInstance is the only route by which the private element
     * constructor is reached.
     */
    private static final XMLBaseFactory<CFGOAuth2AuthenticationSource> FACTORY = new CFGFactoryBase<CFGOAuth2AuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGOAuth2AuthenticationSource newInstance(Element element)
        {
            return new CFGOAuth2AuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2AuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    private String m_getAuthCodeUrl;
    private String m_resolveAuthCodeUrl;
    private String m_scopeValues;

    /**
     * Builds a source from code rather than XML; the three settings stay null until a setter is
     * called.
     */
    public CFGOAuth2AuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOAuth2AuthenticationSource(CFGOAuth2AuthenticationSource that)
    {
        super(that);
        // Strings are immutable, so copying the references gives a copy that cannot be changed
        // through the original.
        m_getAuthCodeUrl = that.m_getAuthCodeUrl;
        m_resolveAuthCodeUrl = that.m_resolveAuthCodeUrl;
        m_scopeValues = that.m_scopeValues;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOAuth2AuthenticationSource(Element element)
    {
        super(element);
        m_getAuthCodeUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_GET_AUTH_CODE_URL);
        m_resolveAuthCodeUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_RESOLVE_AUTH_CODE_URL);
        m_scopeValues = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE_VALUES);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the get auth code url setting.
     */
    public String getGetAuthCodeUrl()
    {
        return m_getAuthCodeUrl;
    }

    /**
     * Sets the get auth code url setting.
     */
    public void setGetAuthCodeUrl(String value)
    {
        m_getAuthCodeUrl = value;
    }

    /**
     * Retrieves the resolve auth code url setting.
     */
    public String getResolveAuthCodeUrl()
    {
        return m_resolveAuthCodeUrl;
    }

    /**
     * Sets the resolve auth code url setting.
     */
    public void setResolveAuthCodeUrl(String value)
    {
        m_resolveAuthCodeUrl = value;
    }

    /**
     * Retrieves the scopes requested, from the space separated scope values setting.
     */
    public Collection<String> getScopeValues()
    {
        List<String> result = new ArrayList<>();
        // An undefined setting, as judged by StringUtil.isDefined, yields an empty list rather
        // than null.
        if (StringUtil.isDefined(m_scopeValues))
        {
            // Trimming first stops split from yielding an empty leading token: " openid  profile "
            // becomes [openid, profile] rather than ["", openid, profile]. Runs of whitespace
            // count as one separator.
            for (String value : m_scopeValues.trim().split("\\s+"))
            {
                // A new list is filled on each call, so callers changing it leave the stored
                // string untouched.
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

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The superclass may hand back null; items are added only to a real collection, and a null
        // result passes straight through.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_GET_AUTH_CODE_URL, getGetAuthCodeUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RESOLVE_AUTH_CODE_URL, getResolveAuthCodeUrl());
        // Writes the raw stored string, not the parsed list, so the spacing is kept exactly as
        // configured.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE_VALUES, m_scopeValues);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Get auth code url", getGetAuthCodeUrl(), indent + 1);
        StringUtil.toString(sb, "Resolve auth code url", getResolveAuthCodeUrl(), indent + 1);
        // Shows the raw string as well, matching what createElement writes.
        StringUtil.toString(sb, "Scope values", m_scopeValues, indent + 1);
        return sb;
    }
}
