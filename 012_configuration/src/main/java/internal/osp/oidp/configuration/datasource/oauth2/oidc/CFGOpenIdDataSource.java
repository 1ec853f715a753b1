/*
 * Maps an OpenID data source configuration element to an object and back. The static factory hands
 * each parsed element to the private element constructor. That constructor reads two boolean
 * flags, the issuer, the scope separator and an optional nested login-parameters child.
 * createElement writes the same values back, and the copy constructor duplicates them, including a
 * fresh copy of the nested child. getValidationItems adds definitions for the issuer and scope
 * separator to those of the OAuth2 base. The defaults used when reading match the defaults passed
 * when writing: false for both flags and a single space for the separator.
 */
package internal.osp.oidp.configuration.datasource.oauth2.oidc;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2DataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGLoginParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OpenIdDataSource&gt;.
 */
public class CFGOpenIdDataSource
        extends CFGOAuth2DataSourceBase<CFGOpenIdDataSource>
{
    /**
     * Tag name given both to the base constructor and to the factory, so parsed and newly created
     * instances carry the same element name.
     */
    private static final String TAG_NAME = "OpenIdDataSource";

    /**
     * Returned unchanged by getJavaClass; kept as a string, so this class is not imported here.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.oauth2.oidc.OpenIdDataSource";

    private static final String ATTR_ISSUER = "issuer";

    private static final String ATTR_SCOPE_SEPARATOR = "scopeSeparator";

    /**
     * Appended to the base definitions in getValidationItems; only issuer and scopeSeparator are
     * declared, and the two boolean flags get no definition here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ISSUER),
            new AttrDefString(ATTR_SCOPE_SEPARATOR));

    /**
     * Unlike most sibling factories, this one also receives the class object; newInstance is the
     * only route from an Element to the private element constructor.
     */
    private static final XMLBaseFactory<CFGOpenIdDataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGOpenIdDataSource>(TAG_NAME, CFGOpenIdDataSource.class)
    {
        @Override
        public CFGOpenIdDataSource newInstance(Element element)
        {
            return new CFGOpenIdDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOpenIdDataSource> getFactory()
    {
        return FACTORY;
    }

    private boolean m_useDPoP = false;
    private boolean m_ignoreIdToken = false;
    private String m_issuer;
    /**
     * Nested login-parameters child; may be null, in which case getRequestParameters yields an
     * empty set and createElement appends no child.
     */
    private CFGLoginParameters m_requestParametersElement;
    /**
     * Starts as a single space, the same fallback used when the attribute is absent on parse and
     * the default passed when writing.
     */
    private String m_scopeSeparator = " ";

    public CFGOpenIdDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOpenIdDataSource(CFGOpenIdDataSource that)
    {
        super(that);
        m_useDPoP = that.m_useDPoP;
        m_ignoreIdToken = that.m_ignoreIdToken;
        m_issuer = that.m_issuer;
        // Copies the nested parameters rather than sharing them, so later edits to the copy do not
        // reach the original; a null child stays null.
        m_requestParametersElement = (null != that.m_requestParametersElement) ? new CFGLoginParameters(that.m_requestParametersElement) : null;
        m_scopeSeparator = that.m_scopeSeparator;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOpenIdDataSource(Element element)
    {
        super(element);
        // Both flags fall back to false when the attribute is absent, which matches the field
        // initializers.
        m_useDPoP = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "useDPoP", false);
        m_ignoreIdToken = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "ignoreIdToken", false);
        m_issuer = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ISSUER);
        m_requestParametersElement = newInstance(element, CFGLoginParameters.getFactory());
        // An absent scopeSeparator attribute yields a single space, not null.
        m_scopeSeparator = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE_SEPARATOR, " ");
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the parameters added to the authentication request sent to the provider.
     */
    public Collection<Map.Entry<String, String>> getRequestParameters()
    {
        // Without a nested parameters element, an immutable empty set is returned so callers can
        // iterate without a null check.
        return null != m_requestParametersElement ? m_requestParametersElement.getParameters().entrySet()
                : Collections.<Map.Entry<String, String>>emptySet();
    }

    /**
     * Retrieves the issuer setting.
     */
    public String getIssuer()
    {
        return m_issuer;
    }

    /**
     * Sets the issuer setting.
     */
    public void setIssuer(String value)
    {
        m_issuer = value;
    }

    /**
     * Retrieves the scope separator setting.
     */
    public String getScopeSeparator()
    {
        return m_scopeSeparator;
    }

    /**
     * Sets the scope separator setting.
     */
    public void setScopeSeparator(String value)
    {
        m_scopeSeparator = value;
    }

    /**
     * Indicates whether the ID token the provider returns is ignored (neither checked nor kept).
     */
    public boolean isIgnoreIdToken()
    {
        return m_ignoreIdToken;
    }

    /**
     * Indicates whether tokens are requested bound to a DPoP proof.
     */
    public boolean isUseDPoP()
    {
        return m_useDPoP;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Base definitions are collected first; if the base returns null, nothing is added and
        // null is passed through unchanged.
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
        // The flags are written with default false and the separator with default " ", the same
        // values the element constructor falls back to. A parsed and re-written element therefore
        // yields the same settings.
        XMLUtil.setAttributeNS(element, Namespace.NULL, "useDPoP", isUseDPoP(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "ignoreIdToken", isIgnoreIdToken(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ISSUER, getIssuer());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE_SEPARATOR, getScopeSeparator(), " ");
        if (null != m_requestParametersElement)
        {
            // The nested parameters are appended after the attributes, and only when present.
            append(element, m_requestParametersElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Only issuer and scope separator are added to the text; the flags and the request
        // parameters do not appear.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Issuer", getIssuer(), indent + 1);
        StringUtil.toString(sb, "Scope separator", getScopeSeparator(), indent + 1);
        return sb;
    }
}
