/*
 * Holds the settings of one XML configuration element and moves them between a DOM Element and
 * typed fields. The static factory turns a parsed element into an instance through the private
 * constructor, which reads each attribute with a fallback value. createElement writes the fields
 * back onto a new element built by the base class. getValidationItems appends this element's
 * attribute definitions to what the base collects, and buildString prints each field one level
 * below the base output. The public constructors and setters let callers build or edit an instance
 * in code before serialising it.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2ClientSupplier&gt;: clients looked up on demand in an identity store: their credentials are checked against an authentication source and their redirect URIs and keys read from attributes (intervals in seconds).
 */
public class CFGOAuth2ClientSupplier
        extends ConfigIdBase
        implements HasIsEnabled
{
    /**
     * Shared by the factory and the (id, displayName) constructor, so parsed and newly created
     * elements carry the same tag name.
     */
    private static final String TAG_NAME = "OAuth2ClientSupplier";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_AUTH_RETRY_INTERVAL = "authRetryInterval";

    private static final String ATTR_CACHE_TTL = "cacheTTL";

    private static final String ATTR_CLIENT_CREDENTIALS_AUTH_SOURCE_REF_ID = "clientCredentialsAuthSourceRef";

    private static final String ATTR_CLIENT_TYPE = "clientType";

    private static final String ATTR_KEY_SET_ATTR_NAME = "keySetAttrName";

    private static final String ATTR_REDIRECT_URI_ATTR_NAME = "redirectUriAttrName";

    private static final String ATTR_SUPPORTS_AUTHORIZATION_CODE = "supportsAuthorizationCode";

    private static final String ATTR_SUPPORTS_IMPLICIT = "supportsImplicit";

    /**
     * Declares each attribute's type and default for validation. The defaults here repeat those in
     * the field initializers, the element constructor and createElement, so a changed default must
     * be changed in all four places. Both integer definitions take the full int range as bounds,
     * so they put no limit on zero or negative values.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefInteger(ATTR_AUTH_RETRY_INTERVAL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(60),
            new AttrDefInteger(ATTR_CACHE_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(300),
            new AttrDefString(ATTR_CLIENT_CREDENTIALS_AUTH_SOURCE_REF_ID),
            new AttrDefEnum(ATTR_CLIENT_TYPE, CFGOAuth2Client.ClientType.CONFIDENTIAL).defaultValue(CFGOAuth2Client.ClientType.CONFIDENTIAL),
            new AttrDefString(ATTR_KEY_SET_ATTR_NAME),
            new AttrDefString(ATTR_REDIRECT_URI_ATTR_NAME),
            new AttrDefBoolean(ATTR_SUPPORTS_AUTHORIZATION_CODE).defaultValue(true),
            new AttrDefBoolean(ATTR_SUPPORTS_IMPLICIT).defaultValue(false));

    /**
     * The only code that reaches the private Element constructor; the tag name passed to the base
     * factory ties it to this element type.
     */
    private static final XMLBaseFactory<CFGOAuth2ClientSupplier> FACTORY = new CFGFactoryBase<CFGOAuth2ClientSupplier>(TAG_NAME)
    {
        @Override
        public CFGOAuth2ClientSupplier newInstance(Element element)
        {
            return new CFGOAuth2ClientSupplier(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2ClientSupplier> getFactory()
    {
        return FACTORY;
    }

    /**
     * Initial values match the parse and write defaults, so an instance built from an id alone
     * already holds them before any setter runs.
     */
    private boolean m_enabled = true;
    private int m_authRetryInterval = 60;
    private int m_cacheTTL = 300;
    /**
     * The reference id and the two attribute names have no default and stay null until parsed or
     * set.
     */
    private String m_clientCredentialsAuthSourceRefId;
    private CFGOAuth2Client.ClientType m_clientType = CFGOAuth2Client.ClientType.CONFIDENTIAL;
    private String m_keySetAttrName;
    private String m_redirectUriAttrName;
    private boolean m_supportsAuthorizationCode = true;
    private boolean m_supportsImplicit = false;

    /**
     * Builds a fresh element in the CFGO namespace. Fields other than those the base class keeps
     * start from their initializers.
     */
    public CFGOAuth2ClientSupplier(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Copies every field one by one. A field added to this class must be copied here too, or
     * copies would quietly hold its initial value instead.
     */
    public CFGOAuth2ClientSupplier(CFGOAuth2ClientSupplier that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_authRetryInterval = that.m_authRetryInterval;
        m_cacheTTL = that.m_cacheTTL;
        m_clientCredentialsAuthSourceRefId = that.m_clientCredentialsAuthSourceRefId;
        m_clientType = that.m_clientType;
        m_keySetAttrName = that.m_keySetAttrName;
        m_redirectUriAttrName = that.m_redirectUriAttrName;
        m_supportsAuthorizationCode = that.m_supportsAuthorizationCode;
        m_supportsImplicit = that.m_supportsImplicit;
    }

    /**
     * Each attribute is read in the null namespace, that is without a prefix. For example, an
     * element with no authRetryInterval attribute gives the fallback 60 passed here, the same
     * value as the initializer. The three string attributes are read with no fallback.
     */
    private CFGOAuth2ClientSupplier(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_authRetryInterval = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_AUTH_RETRY_INTERVAL, 60);
        m_cacheTTL = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CACHE_TTL, 300);
        m_clientCredentialsAuthSourceRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_CREDENTIALS_AUTH_SOURCE_REF_ID);
        // The enum attribute falls back to CONFIDENTIAL, the same value the validation item and
        // createElement use.
        m_clientType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CLIENT_TYPE, CFGOAuth2Client.ClientType.CONFIDENTIAL);
        m_keySetAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEY_SET_ATTR_NAME);
        m_redirectUriAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REDIRECT_URI_ATTR_NAME);
        m_supportsAuthorizationCode = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE, true);
        m_supportsImplicit = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT, false);
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public int getAuthRetryInterval()
    {
        return m_authRetryInterval;
    }

    /**
     * No range check is made here, so any int, including zero or a negative value, is stored and
     * later written out as is.
     */
    public void setAuthRetryInterval(int value)
    {
        m_authRetryInterval = value;
    }

    public int getCacheTTL()
    {
        return m_cacheTTL;
    }

    public void setCacheTTL(int value)
    {
        m_cacheTTL = value;
    }

    public String getClientCredentialsAuthSourceRefId()
    {
        return m_clientCredentialsAuthSourceRefId;
    }

    public void setClientCredentialsAuthSourceRefId(String value)
    {
        m_clientCredentialsAuthSourceRefId = value;
    }

    public CFGOAuth2Client.ClientType getClientType()
    {
        return m_clientType;
    }

    /**
     * No null check is made; whatever value is passed goes unchanged to createElement and
     * buildString.
     */
    public void setClientType(CFGOAuth2Client.ClientType value)
    {
        m_clientType = value;
    }

    public String getKeySetAttrName()
    {
        return m_keySetAttrName;
    }

    public void setKeySetAttrName(String value)
    {
        m_keySetAttrName = value;
    }

    public String getRedirectUriAttrName()
    {
        return m_redirectUriAttrName;
    }

    public void setRedirectUriAttrName(String value)
    {
        m_redirectUriAttrName = value;
    }

    public boolean getSupportsAuthorizationCode()
    {
        return m_supportsAuthorizationCode;
    }

    public void setSupportsAuthorizationCode(boolean value)
    {
        m_supportsAuthorizationCode = value;
    }

    public boolean getSupportsImplicit()
    {
        return m_supportsImplicit;
    }

    public void setSupportsImplicit(boolean value)
    {
        m_supportsImplicit = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class may return null. The guard skips addAll in that case, and null is passed
        // back to the caller.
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
        // The base class creates the element and its own attributes first; this class's attributes
        // are added onto that element afterwards.
        Element element = super.createElement(document);
        // Each flag, number and enum is written with the same default passed to its read in the
        // element constructor; keep the two calls in step when changing a default.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_RETRY_INTERVAL, m_authRetryInterval, 60);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CACHE_TTL, m_cacheTTL, 300);
        // The string attributes are written with no default argument, matching their reads, which
        // also pass none.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_CREDENTIALS_AUTH_SOURCE_REF_ID, m_clientCredentialsAuthSourceRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_TYPE, m_clientType, CFGOAuth2Client.ClientType.CONFIDENTIAL);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KEY_SET_ATTR_NAME, m_keySetAttrName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REDIRECT_URI_ATTR_NAME, m_redirectUriAttrName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE, m_supportsAuthorizationCode, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT, m_supportsImplicit, false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Appends one labelled line per field after the base class's lines, one indent level
        // deeper so they show as children of this element. Primitives are boxed because
        // StringUtil.toString is called with object values here.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Auth retry interval", Integer.valueOf(m_authRetryInterval), indent + 1);
        StringUtil.toString(sb, "Cache ttl", Integer.valueOf(m_cacheTTL), indent + 1);
        StringUtil.toString(sb, "Client credentials auth source ref id", m_clientCredentialsAuthSourceRefId, indent + 1);
        StringUtil.toString(sb, "Client type", m_clientType, indent + 1);
        StringUtil.toString(sb, "Key set attr name", m_keySetAttrName, indent + 1);
        StringUtil.toString(sb, "Redirect uri attr name", m_redirectUriAttrName, indent + 1);
        StringUtil.toString(sb, "Supports authorization code", Boolean.valueOf(m_supportsAuthorizationCode), indent + 1);
        StringUtil.toString(sb, "Supports implicit", Boolean.valueOf(m_supportsImplicit), indent + 1);
        return sb;
    }
}
