package internal.osp.oidp.configuration.datasource.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPHeader;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the data sources that read the user from an OAuth 2 provider: the client credentials, the provider URLs, the attribute schemas read from them and the HTTP headers sent.
 */
public abstract class CFGOAuth2DataSourceBase<C extends CFGOAuth2DataSourceBase<C>>
        extends CFGDataSourceBase
{
    private static final String ATTR_CLIENT_ID = "clientId";

    /**
     * Marked as a password attribute. buildString masks it, while createElement still writes the
     * value.
     */
    @PasswordAttr
    private static final String ATTR_CLIENT_SECRET = "clientSecret";

    /**
     * Client id and secret are declared as plain strings. Subclasses append their own items after
     * these.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CLIENT_ID),
            new AttrDefString(ATTR_CLIENT_SECRET));

    private String m_clientId;
    private String m_clientSecret;
    /**
     * The child lists are final and never null. Setters change their contents, never the list
     * object, so views returned by the getters stay live.
     */
    private final List<CFGOUrl> m_URLs = new ArrayList<>();
    private final List<CFGOAuth2AttributeSchema> m_attributeSchemas = new ArrayList<>();
    private final List<CFGOHTTPHeader> m_HTTPHeaders = new ArrayList<>();

    protected CFGOAuth2DataSourceBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGOAuth2DataSourceBase(CFGOAuth2DataSourceBase<?> that)
    {
        super(that);
        // The setting strings are shared. Each child item is copied through its copy constructor,
        // so edits to the copy's URLs, schemas or headers leave the source untouched.
        m_clientId = that.m_clientId;
        m_clientSecret = that.m_clientSecret;
        for (CFGOUrl item : that.m_URLs)
        {
            m_URLs.add(new CFGOUrl(item));
        }
        for (CFGOAuth2AttributeSchema item : that.m_attributeSchemas)
        {
            m_attributeSchemas.add(new CFGOAuth2AttributeSchema(item));
        }
        for (CFGOHTTPHeader item : that.m_HTTPHeaders)
        {
            m_HTTPHeaders.add(new CFGOHTTPHeader(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGOAuth2DataSourceBase(Element element)
    {
        super(element);
        m_clientId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_ID);
        m_clientSecret = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_SECRET);
        // Children are collected per factory, so each list holds only elements of its own type.
        m_URLs.addAll(newCollection(element, CFGOUrl.getFactory()));
        m_attributeSchemas.addAll(newCollection(element, CFGOAuth2AttributeSchema.getFactory()));
        m_HTTPHeaders.addAll(newCollection(element, CFGOHTTPHeader.getFactory()));
    }

    /**
     * Retrieves the client id setting.
     */
    public String getClientId()
    {
        return m_clientId;
    }

    /**
     * Sets the client id setting.
     */
    public void setClientId(String value)
    {
        m_clientId = value;
    }

    /**
     * Retrieves the client secret setting.
     */
    public String getClientSecret()
    {
        return m_clientSecret;
    }

    /**
     * Sets the client secret setting.
     */
    public void setClientSecret(String value)
    {
        m_clientSecret = value;
    }

    /**
     * Retrieves the urls.
     */
    public Collection<CFGOUrl> getURLs()
    {
        // A read-only view of the live list. It reflects later changes, which must go through
        // setURLs or addURL.
        return Collections.unmodifiableList(m_URLs);
    }

    /**
     * Replaces the urls.
     */
    public void setURLs(Collection<? extends CFGOUrl> values)
    {
        CollectionUtil.copy(m_URLs, values);
    }

    /**
     * Adds one of the urls; <code>null</code> is ignored.
     */
    public void addURL(CFGOUrl value)
    {
        if (null != value)
        {
            // Stores the given object itself, not a copy, so later edits by the caller show up
            // here.
            m_URLs.add(value);
        }
    }

    /**
     * Retrieves the attribute schemas.
     */
    public Collection<CFGOAuth2AttributeSchema> getAttributeSchemas()
    {
        return Collections.unmodifiableList(m_attributeSchemas);
    }

    /**
     * Replaces the attribute schemas.
     */
    public void setAttributeSchemas(Collection<? extends CFGOAuth2AttributeSchema> values)
    {
        CollectionUtil.copy(m_attributeSchemas, values);
    }

    /**
     * Adds one of the attribute schemas; <code>null</code> is ignored.
     */
    public void addAttributeSchema(CFGOAuth2AttributeSchema value)
    {
        if (null != value)
        {
            m_attributeSchemas.add(value);
        }
    }

    /**
     * Retrieves the httpheaders.
     */
    public Collection<CFGOHTTPHeader> getHTTPHeaders()
    {
        return Collections.unmodifiableList(m_HTTPHeaders);
    }

    /**
     * Replaces the httpheaders.
     */
    public void setHTTPHeaders(Collection<? extends CFGOHTTPHeader> values)
    {
        CollectionUtil.copy(m_HTTPHeaders, values);
    }

    /**
     * Adds one of the httpheaders; <code>null</code> is ignored.
     */
    public void addHTTPHeader(CFGOHTTPHeader value)
    {
        if (null != value)
        {
            m_HTTPHeaders.add(value);
        }
    }

    /**
     * Retrieves the URL with the given ID; <code>null</code> if none.
     */
    public CFGOUrl getUrl(String id)
    {
        // Scans in list order and returns the first match. If two URLs share an id, the later one
        // is never found.
        for (CFGOUrl url : m_URLs)
        {
            if (StringUtil.areReferencesEqual(id, url.getId()))
            {
                return url;
            }
        }
        return null;
    }

    /**
     * Removes the schemas read from the given URL with the given scope.
     */
    public void removeAttributeSchemaByUrl(String urlRefId, String scope)
    {
        // A schema is removed only when both the URL reference and the scope match. Schemas
        // matching just one of them are kept.
        m_attributeSchemas.removeIf(schema -> StringUtil.areReferencesEqual(urlRefId, schema.getUrlRefId())
                && StringUtil.areReferencesEqual(scope, schema.getScope()));
    }

    /**
     * Removes the schemas with the given decorator and scope.
     */
    public void removeAttributeSchemaByDecorator(String decorator, String scope)
    {
        // Same both-must-match rule as removeAttributeSchemaByUrl, keyed on the decorator instead.
        m_attributeSchemas.removeIf(schema -> StringUtil.areReferencesEqual(decorator, schema.getDecorator())
                && StringUtil.areReferencesEqual(scope, schema.getScope()));
    }

    public Collection<CFGOHTTPHeader> getEnabledHTTPHeaders()
    {
        // A fresh list in configured order. Changing it does not touch the configuration.
        List<CFGOHTTPHeader> result = new ArrayList<>();
        for (CFGOHTTPHeader header : m_HTTPHeaders)
        {
            if (header.isEnabled())
            {
                result.add(header);
            }
        }
        return result;
    }

    /**
     * Retrieves the headers sent with a request to the given URL: the configured headers apply to every
     * URL of the source, so all of them (those not <code>null</code>) are sent.
     */
    public static Collection<? extends CFGOHTTPHeader> getHTTPHeadersFor(CFGOUrl url, Collection<? extends CFGOHTTPHeader> headers)
    {
        // Empty, never null, when either argument is null. Beyond that null check the URL is not
        // consulted, and null entries in headers are dropped.
        List<CFGOHTTPHeader> result = new ArrayList<>();
        if (null != url && null != headers)
        {
            for (CFGOHTTPHeader header : headers)
            {
                if (null != header)
                {
                    result.add(header);
                }
            }
        }
        return result;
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
        // Child items are validated after the base settings, in the same order they are written.
        validate(messages, getURLs());
        validate(messages, getAttributeSchemas());
        validate(messages, getHTTPHeaders());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_ID, getClientId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_SECRET, getClientSecret());
        // Attributes come first, then children in a fixed order: URLs, attribute schemas, HTTP
        // headers.
        append(element, m_URLs);
        append(element, m_attributeSchemas);
        append(element, m_HTTPHeaders);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Client id", getClientId(), indent + 1);
        // The secret is shown as asterisks. Null stays null, so an unset secret can still be told
        // apart from a set one.
        StringUtil.toString(sb, "Client secret", null == getClientSecret() ? null : "********", indent + 1);
        StringUtil.toString(sb, m_URLs, indent + 1);
        StringUtil.toString(sb, m_attributeSchemas, indent + 1);
        StringUtil.toString(sb, m_HTTPHeaders, indent + 1);
        return sb;
    }
}
