/*
 * Lists the resources a client may ask tokens for. Each resource has a URI, a base flag, an
 * enabled flag, audiences, JWE algorithms and an optional key set. getResourceByRequestUri walks
 * the resources in order, considering only enabled ones whose uriMatches accepts the URI. An exact
 * URI match is returned at once; otherwise the first matching base resource is returned. Parsing,
 * writing and copying handle resources as nested elements, and validation descends into each
 * resource and any key set it has.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.HasJWTConfiguration;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;ResourceIndicators&gt;: the resources (RFC 8707) a client may ask tokens for.
 */
public class CFGResourceIndicators
        extends XMLBase
{
    private static final String TAG_NAME = "ResourceIndicators";

    private static final XMLBaseFactory<CFGResourceIndicators> FACTORY = new CFGFactoryBase<CFGResourceIndicators>(TAG_NAME)
    {
        @Override
        public CFGResourceIndicators newInstance(Element element)
        {
            return new CFGResourceIndicators(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGResourceIndicators> getFactory()
    {
        return FACTORY;
    }

    /**
     * Order matters: when no resource has the exact URI, the earliest matching base resource wins,
     * not the longest one.
     */
    private final List<CFGResource> m_resources = new ArrayList<>();

    public CFGResourceIndicators()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGResourceIndicators(CFGResourceIndicators that)
    {
        super(that);
        for (CFGResource item : that.m_resources)
        {
            // Each resource is copied, including its audiences and key set, so the copy can be
            // changed independently.
            m_resources.add(new CFGResource(item));
        }
    }

    private CFGResourceIndicators(Element element)
    {
        super(element);
        // Every Resource child is added in document order.
        m_resources.addAll(newCollection(element, CFGResource.getFactory()));
    }

    public Collection<CFGResource> getResources()
    {
        // A read-only view of the live list; additions go through addResource.
        return Collections.unmodifiableList(m_resources);
    }

    public void addResource(CFGResource value)
    {
        // A null value is ignored, and URIs are not checked for duplicates.
        if (null != value)
        {
            m_resources.add(value);
        }
    }

    /**
     * Retrieves the enabled resource the URI stands for: the one with that URI, else a base
     * resource the URI lies below; <code>null</code> if none.
     */
    public CFGResource getResourceByRequestUri(String uri)
    {
        CFGResource base = null;
        for (CFGResource resource : m_resources)
        {
            if (resource.isEnabled() && resource.uriMatches(uri))
            {
                if (null != uri && uri.equals(resource.getUri()))
                {
                    return resource;
                }
                if (null == base)
                {
                    base = resource;
                }
            }
        }
        return base;
    }

    /**
     * Indicates whether the URI stands for an enabled resource.
     */
    public boolean uriMatches(String uri)
    {
        // True exactly when getResourceByRequestUri finds an enabled resource, exact or by base.
        return null != getResourceByRequestUri(uri);
    }

    @Override
    public boolean isEmpty()
    {
        // Counts disabled resources too, so a list holding only disabled resources is not empty.
        return m_resources.isEmpty();
    }

    /**
     * Configuration element &lt;Resource&gt;: a resource (RFC 8707) a client may ask tokens for, with the audiences of those tokens.
     */
    public static class CFGResource
            extends XMLBase
            implements HasJWTConfiguration
    {
        private static final String TAG_NAME = "Resource";

        private static final String ATTR_URI = "uri";

        private static final String ATTR_BASE = "base";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_AUDIENCES = "audiences";

        private static final String ATTR_KEY_MANAGEMENT_ALGORITHM = "keyManagementAlgorithm";

        private static final String ATTR_CONTENT_ENCRYPTION_ALGORITHM = "contentEncryptionAlgorithm";

        /**
         * The defaults here match the field initializers and the fallbacks in parsing and
         * createElement.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_URI),
                new AttrDefBoolean(ATTR_BASE).defaultValue(false),
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
                new AttrDefString(ATTR_AUDIENCES),
                new AttrDefEnum(ATTR_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE).defaultValue(KeyManagementAlgorithm.NONE),
                new AttrDefEnum(ATTR_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT).defaultValue(ContentEncryptionAlgorithm.DEFAULT));

        private static final XMLBaseFactory<CFGResource> FACTORY = new CFGFactoryBase<CFGResource>(TAG_NAME)
        {
            @Override
            public CFGResource newInstance(Element element)
            {
                return new CFGResource(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGResource> getFactory()
        {
            return FACTORY;
        }

        private String m_uri;
        private boolean m_base = false;
        private boolean m_enabled = true;
        /**
         * Audiences keep their order and are not de-duplicated.
         */
        private final List<String> m_audiences = new ArrayList<>();
        private KeyManagementAlgorithm m_keyManagementAlgorithm = KeyManagementAlgorithm.NONE;
        private ContentEncryptionAlgorithm m_contentEncryptionAlgorithm = ContentEncryptionAlgorithm.DEFAULT;
        /**
         * Null until it is set, read from a KeySet child, or created by getKeySet.
         */
        private CFGKeySet m_keySet;

        public CFGResource()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGResource(CFGResource that)
        {
            super(that);
            m_uri = that.m_uri;
            m_base = that.m_base;
            m_enabled = that.m_enabled;
            m_audiences.addAll(that.m_audiences);
            m_keyManagementAlgorithm = that.m_keyManagementAlgorithm;
            m_contentEncryptionAlgorithm = that.m_contentEncryptionAlgorithm;
            // The key set is copied only when present; otherwise the copy keeps null.
            m_keySet = (null != that.m_keySet) ? new CFGKeySet(that.m_keySet) : null;
        }

        private CFGResource(Element element)
        {
            super(element);
            m_uri = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URI);
            m_base = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_BASE, false);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            String audiencesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUDIENCES);
            if (StringUtil.isDefined(audiencesValue))
            {
                // The value is trimmed and split on runs of whitespace, so " x  y " becomes [x,
                // y]; when StringUtil.isDefined rejects the value, the list stays empty.
                m_audiences.addAll(Arrays.asList(audiencesValue.trim().split("\\s+")));
            }
            m_keyManagementAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE);
            m_contentEncryptionAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT);
            m_keySet = newInstance(element, CFGKeySet.getFactory());
        }

        public String getUri()
        {
            return m_uri;
        }

        public void setUri(String value)
        {
            m_uri = value;
        }

        /**
         * Indicates whether the URI is a base: it then stands for every URI below it.
         */
        public boolean isBase()
        {
            return m_base;
        }

        public void setBase(boolean value)
        {
            m_base = value;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        public Collection<String> getAudiences()
        {
            return Collections.unmodifiableList(m_audiences);
        }

        public void setAudiences(Collection<? extends String> values)
        {
            m_audiences.clear();
            // A null collection just clears the audiences.
            if (null != values)
            {
                m_audiences.addAll(values);
            }
        }

        public KeyManagementAlgorithm getKeyManagementAlgorithm()
        {
            return m_keyManagementAlgorithm;
        }

        public void setKeyManagementAlgorithm(KeyManagementAlgorithm value)
        {
            // Stored as given; unlike parsing, there is no fallback to NONE.
            m_keyManagementAlgorithm = value;
        }

        public ContentEncryptionAlgorithm getContentEncryptionAlgorithm()
        {
            return m_contentEncryptionAlgorithm;
        }

        public void setContentEncryptionAlgorithm(ContentEncryptionAlgorithm value)
        {
            m_contentEncryptionAlgorithm = value;
        }

        public void setKeySet(CFGKeySet value)
        {
            // Accepts null, after which the next getKeySet call creates a new empty set.
            m_keySet = value;
        }

        /**
         * Indicates whether the URI is the resource's URI, or lies below it when the resource URI
         * is a base.
         */
        public boolean uriMatches(String uri)
        {
            if (null == uri || null == m_uri)
            {
                // A null request URI or a resource without a URI never matches.
                return false;
            }
            if (!m_base || uri.equals(m_uri))
            {
                // A non-base resource, or an exact hit on a base, is decided by plain equality.
                return uri.equals(m_uri);
            }
            return uri.startsWith(m_uri) && (m_uri.endsWith("/") || uri.charAt(m_uri.length()) == '/' || uri.charAt(m_uri.length()) == '?');
        }

        /**
         * Retrieves the keys used to encrypt the tokens for the resource; never <code>null</code>.
         */
        public CFGKeySet getKeySet()
        {
            if (null == m_keySet)
            {
                // The created set is stored, so calling this getter changes state. Afterwards,
                // validate sees a key set and createElement hands it to appendIfNotEmpty.
                m_keySet = new CFGKeySet();
            }
            return m_keySet;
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
            if (null != m_keySet)
            {
                // Only a key set that is already present is validated; reading the field directly
                // avoids creating one as getKeySet would.
                validate(messages, Collections.singleton(m_keySet));
            }
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URI, m_uri);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_BASE, m_base, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
            // Audiences are joined with single spaces, matching the whitespace split used when
            // parsing; an empty list passes null.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUDIENCES, m_audiences.isEmpty() ? null : String.join(" ", m_audiences));
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KEY_MANAGEMENT_ALGORITHM, m_keyManagementAlgorithm, KeyManagementAlgorithm.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, m_contentEncryptionAlgorithm, ContentEncryptionAlgorithm.DEFAULT);
            appendIfNotEmpty(element, m_keySet);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Uri", m_uri, indent + 1);
            StringUtil.toString(sb, "Base", Boolean.valueOf(m_base), indent + 1);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
            StringUtil.toString(sb, "Audiences", m_audiences, indent + 1);
            StringUtil.toString(sb, "Key management algorithm", m_keyManagementAlgorithm, indent + 1);
            StringUtil.toString(sb, "Content encryption algorithm", m_contentEncryptionAlgorithm, indent + 1);
            // Prints the field itself, so a missing key set is shown as such rather than created.
            StringUtil.toString(sb, "Key set", m_keySet, indent + 1);
            return sb;
        }
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Runs after this element's own checks and covers every resource, enabled or not.
        validate(messages, m_resources);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // All resources are written, including disabled ones, so their enabled flag survives a
        // round trip.
        append(element, m_resources);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Resources", m_resources, indent + 1);
        return sb;
    }
}
