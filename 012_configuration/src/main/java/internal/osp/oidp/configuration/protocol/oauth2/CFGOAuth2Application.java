/*
 * Holds one OAuth 2 client application's configuration, read from and written back to an XML
 * element. It is built in one of four ways: directly from an ID and optional secret, from a client
 * supplier, by laying a client's settings over a template, or as a runtime copy carrying the
 * protocol and runtime references. The static factory parses elements through the private Element
 * constructor, and createElement and buildString write the state back out, with buildString
 * masking the secret. Once initClientSecretHash has stored a SHA-256 hash, authenticate checks
 * presented secrets against it; with no hash set, it compares them with the configured plain
 * secret instead. getAuthCodeTimeToLive uses the runtime reference to fall back to a protocol-wide
 * lifetime.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.HasProtocolRuntime;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2Application&gt;: an OAuth 2 client application, configured directly or made from a client and its template.
 */
public class CFGOAuth2Application
        extends CFGOAuth2ApplicationBase
{
    private static final String TAG_NAME = "OAuth2Application";

    private static final String ATTR_CLIENT_SECRET = "clientSecret";

    private static final String ATTR_CLIENT_TYPE = "clientType";

    /**
     * The clientSecret attribute is a free string and clientType is an enum defaulting to
     * CONFIDENTIAL, the same default the Element constructor and createElement use;
     * getValidationItems appends these to the base class's items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CLIENT_SECRET),
            new AttrDefEnum(ATTR_CLIENT_TYPE, CFGOAuth2Client.ClientType.CONFIDENTIAL).defaultValue(CFGOAuth2Client.ClientType.CONFIDENTIAL));

    /**
     * The factory is bound to the OAuth2Application tag and builds each instance through the
     * private Element constructor, which is otherwise unreachable from outside.
     */
    private static final XMLBaseFactory<CFGOAuth2Application> FACTORY = new CFGFactoryBase<CFGOAuth2Application>(TAG_NAME)
    {
        @Override
        public CFGOAuth2Application newInstance(Element element)
        {
            return new CFGOAuth2Application(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2Application> getFactory()
    {
        return FACTORY;
    }

    /**
     * Only the client-plus-template constructor sets this flag and m_templateRefId; copies carry
     * them over, and getCommonClientId reads both.
     */
    private boolean m_fromTemplate;
    private String m_templateRefId;
    private boolean m_dynamicRegistration;
    /**
     * Stays null until initClientSecretHash receives a non-empty secret; while it is non-null,
     * authenticate compares against it and ignores m_clientSecret.
     */
    private byte[] m_clientSecretHash;
    private CFGOAuth2Protocol m_protocol;
    /**
     * May be null, for example in applications created by ID; getAuthCodeTimeToLive then cannot
     * fall back to the runtime lifetime.
     */
    private HasProtocolRuntime m_runtime;
    private String m_clientSecret;
    private CFGOAuth2Client.ClientType m_clientType = CFGOAuth2Client.ClientType.CONFIDENTIAL;
    /**
     * The three child elements may be null; their getters create empty ones on demand, and
     * validate and createElement skip any that are null.
     */
    private CFGRedirectUrlList m_redirectUrlList;
    private CFGKeySet m_keySet;
    private CFGOAuth2Client.CFGClientUserInfo m_clientUserInfo;

    /**
     * Deep-copies the redirect URL list, key set and user-info children, but takes the secret hash
     * array, protocol and runtime by reference.
     */
    public CFGOAuth2Application(CFGOAuth2Application that)
    {
        super(that);
        m_clientSecret = that.m_clientSecret;
        m_clientType = that.m_clientType;
        m_redirectUrlList = (null != that.m_redirectUrlList) ? new CFGRedirectUrlList(that.m_redirectUrlList) : null;
        m_keySet = (null != that.m_keySet) ? new CFGKeySet(that.m_keySet) : null;
        m_clientUserInfo = (null != that.m_clientUserInfo) ? new CFGOAuth2Client.CFGClientUserInfo(that.m_clientUserInfo) : null;
        m_fromTemplate = that.m_fromTemplate;
        m_templateRefId = that.m_templateRefId;
        m_dynamicRegistration = that.m_dynamicRegistration;
        // The copy and the source hold the same hash array; getClientSecretHash only ever returns
        // clones, so callers cannot change it through this class.
        m_clientSecretHash = that.m_clientSecretHash;
        m_protocol = that.m_protocol;
        m_runtime = that.m_runtime;
    }

    private CFGOAuth2Application(Element element)
    {
        super(element);
        m_clientSecret = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_SECRET);
        // A missing clientType attribute yields CONFIDENTIAL, matching the field's initial value
        // and the validation default.
        m_clientType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CLIENT_TYPE, CFGOAuth2Client.ClientType.CONFIDENTIAL);
        // Each child element is parsed through the base-class helper with that child's own
        // factory.
        m_redirectUrlList = newInstance(element, CFGRedirectUrlList.getFactory());
        m_keySet = newInstance(element, CFGKeySet.getFactory());
        m_clientUserInfo = newInstance(element, CFGOAuth2Client.CFGClientUserInfo.getFactory());
    }

    public String getClientSecret()
    {
        return m_clientSecret;
    }

    public void setClientSecret(String value)
    {
        m_clientSecret = value;
    }

    public CFGOAuth2Client.ClientType getClientType()
    {
        return m_clientType;
    }

    public void setClientType(CFGOAuth2Client.ClientType value)
    {
        m_clientType = value;
    }

    public void setRedirectUrlList(CFGRedirectUrlList value)
    {
        m_redirectUrlList = value;
    }

    public void setKeySet(CFGKeySet value)
    {
        m_keySet = value;
    }

    public void setClientUserInfo(CFGOAuth2Client.CFGClientUserInfo value)
    {
        m_clientUserInfo = value;
    }

    /**
     * Creates a public application without template, as used internally.
     */
    public CFGOAuth2Application(String clientId, String displayName)
    {
        super(clientId, displayName, TAG_NAME);
        // Without a secret the application can only be public; authenticate rejects every secret
        // unless a hash is set later.
        m_clientType = CFGOAuth2Client.ClientType.PUBLIC;
    }

    /**
     * Creates a confidential application without template, with the given secret.
     */
    public CFGOAuth2Application(String clientId, String displayName, String clientSecret)
    {
        super(clientId, displayName, TAG_NAME);
        m_clientSecret = clientSecret;
        m_clientType = CFGOAuth2Client.ClientType.CONFIDENTIAL;
    }

    /**
     * Creates the application of a client looked up through a client supplier, with the grants
     * and client type the supplier gives.
     */
    public CFGOAuth2Application(String clientId, String clientSecret, CFGOAuth2ClientSupplier supplier)
    {
        // The client ID serves as both ID and display name; the client type from the supplier then
        // replaces the CONFIDENTIAL type the delegated constructor set.
        this(clientId, clientId, clientSecret);
        m_clientType = supplier.getClientType();
        setEnabled(supplier.isEnabled());
        setSupportsAuthorizationCode(supplier.getSupportsAuthorizationCode());
        setSupportsImplicit(supplier.getSupportsImplicit());
    }

    /**
     * Creates the application of a client made from a template, named after the client.
     */
    public CFGOAuth2Application(CFGOAuth2Client client, CFGOAuth2ApplicationTemplate template, CFGOAuth2Protocol protocol, HasProtocolRuntime runtime)
    {
        this(client, template, client.getDisplayName(), protocol, runtime);
    }

    /**
     * Creates the application of a client made from a template: the template's settings, with
     * the client's credentials, redirect URIs, keys, algorithms and grant overrides.
     */
    public CFGOAuth2Application(CFGOAuth2Client client, CFGOAuth2ApplicationTemplate template, String displayName, CFGOAuth2Protocol protocol,
            HasProtocolRuntime runtime)
    {
        // super(template) copies the template's base settings first, so every later step here
        // overrides or merges on top of them.
        super(template);
        setId(client.getClientId());
        // A blank or undefined display name falls back to the client ID.
        setDisplayName(StringUtil.isDefined(displayName) ? displayName : client.getClientId());
        // The application is enabled only when both the template and the client are.
        setEnabled(template.isEnabled() && client.isEnabled());
        m_fromTemplate = true;
        m_templateRefId = template.getId();
        m_protocol = protocol;
        m_runtime = runtime;
        m_clientSecret = client.getClientSecret();
        m_clientType = client.getClientType();
        // A signed request object is required if either the template or the client requires one;
        // the client cannot relax the template's requirement.
        setRequireSignedRequestObject(isRequireSignedRequestObject() || client.isRequireSignedRequestObject());
        // Copies the client's lists so that later edits to the client do not change this
        // application.
        m_redirectUrlList = new CFGRedirectUrlList(client.getRedirectUrlList());
        m_keySet = new CFGKeySet(client.getKeySet());
        m_clientUserInfo = new CFGOAuth2Client.CFGClientUserInfo(client.getClientUserInfo());
        // The client can switch DPoP on but never off; when the client does not require it, the
        // template's setting stays.
        if (client.getDPoP().isRequired())
        {
            getDPoP().setRequired(true);
        }
        applyAlgorithms(client.getOpenIdConnect());
        // Each grant flag is overridden only when the client defines it; for example, a template
        // allowing implicit grants with no implicit override leaves implicit allowed.
        CFGOAuth2Client.CFGTemplateOverride override = client.getTemplateOverride();
        if (override.isSupportsAuthorizationCodeDefined())
        {
            setSupportsAuthorizationCode(override.isSupportsAuthorizationCode());
        }
        if (override.isSupportsImplicitDefined())
        {
            setSupportsImplicit(override.isSupportsImplicit());
        }
        if (override.isSupportsROCredentialsDefined())
        {
            setSupportsROCredentials(override.isSupportsROCredentials());
        }
        if (override.isSupportsClientCredentialsDefined())
        {
            setSupportsClientCredentials(override.isSupportsClientCredentials());
        }
        if (override.isSupportsRefreshTokensDefined())
        {
            setSupportsRefreshTokens(override.isSupportsRefreshTokens());
        }
        if (override.isSupportsJwtBearerDefined())
        {
            setSupportsJwtBearer(override.isSupportsJwtBearer());
        }
    }

    /**
     * Creates the runtime copy of a configured application for the protocol.
     */
    public CFGOAuth2Application(CFGOAuth2Application that, CFGOAuth2Protocol protocol, HasProtocolRuntime runtime)
    {
        this(that);
        m_protocol = protocol;
        m_runtime = runtime;
    }

    /**
     * Replaces a template algorithm only when the client's value differs from DEFAULT (signatures)
     * or NONE (key management). Content encryption is copied together with its key management
     * algorithm, so a client with key management NONE leaves both template values in place.
     */
    private void applyAlgorithms(CFGOpenIdConnect client)
    {
        CFGOpenIdConnect oidc = getOpenIdConnect();
        if (SignatureAlgorithm.DEFAULT != client.getSignatureAlgorithm())
        {
            oidc.setSignatureAlgorithm(client.getSignatureAlgorithm());
        }
        if (KeyManagementAlgorithm.NONE != client.getKeyManagementAlgorithm())
        {
            oidc.setKeyManagementAlgorithm(client.getKeyManagementAlgorithm());
            oidc.setContentEncryptionAlgorithm(client.getContentEncryptionAlgorithm());
        }
        if (SignatureAlgorithm.DEFAULT != client.getUserInfoSignatureAlgorithm())
        {
            oidc.setUserInfoSignatureAlgorithm(client.getUserInfoSignatureAlgorithm());
        }
        if (KeyManagementAlgorithm.NONE != client.getUserInfoKeyManagementAlgorithm())
        {
            oidc.setUserInfoKeyManagementAlgorithm(client.getUserInfoKeyManagementAlgorithm());
            oidc.setUserInfoContentEncryptionAlgorithm(client.getUserInfoContentEncryptionAlgorithm());
        }
        if (SignatureAlgorithm.DEFAULT != client.getRequestObjectSignatureAlgorithm())
        {
            oidc.setRequestObjectSignatureAlgorithm(client.getRequestObjectSignatureAlgorithm());
        }
        if (KeyManagementAlgorithm.NONE != client.getRequestObjectKeyManagementAlgorithm())
        {
            oidc.setRequestObjectKeyManagementAlgorithm(client.getRequestObjectKeyManagementAlgorithm());
            oidc.setRequestObjectContentEncryptionAlgorithm(client.getRequestObjectContentEncryptionAlgorithm());
        }
    }

    /**
     * Retrieves the client ID (the ID of the application).
     */
    public String getClientId()
    {
        return getId();
    }

    /**
     * Retrieves the issuer of JWTs the client signs itself (RFC 7523): its client ID.
     */
    public String getIssuerUri()
    {
        return getClientId();
    }

    /**
     * Retrieves the ID under which the user's consent is kept: the template's ID when the tokens
     * are shared by the clients of the template, else the client ID.
     */
    public String getCommonClientId()
    {
        // For template "t1" and client "c1" with token sharing scope TEMPLATE, this yields "t1",
        // so all clients of t1 share consent; otherwise, or without a template, it yields "c1".
        return (isFromTemplate() && CFGOAuth2TokenSharing.Scope.TEMPLATE == getTokenSharing().getScope()) ? getTemplateRefId() : getClientId();
    }

    /**
     * Indicates whether the application was made from a client and a template.
     */
    public boolean isFromTemplate()
    {
        return m_fromTemplate;
    }

    public String getTemplateRefId()
    {
        return m_templateRefId;
    }

    /**
     * Indicates whether the client registered itself (RFC 7591).
     */
    public boolean isDynamicRegistration()
    {
        return m_dynamicRegistration;
    }

    /**
     * The flag can only be set, never cleared, through this class.
     */
    public void setDynamicRegistration()
    {
        m_dynamicRegistration = true;
    }

    public CFGOAuth2Protocol getProtocol()
    {
        return m_protocol;
    }

    /**
     * Retrieves the lifetime of authorization codes in seconds; without one configured the
     * protocol's single use token lifetime.
     */
    @Override
    public int getAuthCodeTimeToLive()
    {
        // A value of 0 or less counts as not configured; the runtime lifetime is in milliseconds,
        // so 300000 becomes 300 seconds. Without a runtime the configured value, even 0 or
        // negative, is returned.
        int ttl = super.getAuthCodeTimeToLive();
        if (ttl <= 0 && null != m_runtime)
        {
            ttl = (int) (m_runtime.getSingleUseTokenMaxLifetime() / 1000L);
        }
        return ttl;
    }

    public CFGRedirectUrlList getRedirectUrlList()
    {
        // Creates an empty list on first access so callers can add to it; from then on validate
        // and createElement see it.
        if (null == m_redirectUrlList)
        {
            m_redirectUrlList = new CFGRedirectUrlList();
        }
        return m_redirectUrlList;
    }

    public CFGKeySet getKeySet()
    {
        if (null == m_keySet)
        {
            m_keySet = new CFGKeySet();
        }
        return m_keySet;
    }

    public CFGOAuth2Client.CFGClientUserInfo getClientUserInfo()
    {
        if (null == m_clientUserInfo)
        {
            m_clientUserInfo = new CFGOAuth2Client.CFGClientUserInfo();
        }
        return m_clientUserInfo;
    }

    /**
     * Computes and keeps the SHA-256 hash of the client secret, so that the secret itself need
     * not be kept in memory.
     */
    public void initClientSecretHash(PasswordHolder secret)
    {
        // A null or empty secret clears any earlier hash, so authenticate falls back to the plain
        // configured secret.
        m_clientSecretHash = (null != secret && !secret.isEmpty()) ? hash(secret.getPassword()) : null;
    }

    public boolean hasClientSecretHash()
    {
        return null != m_clientSecretHash;
    }

    public byte[] getClientSecretHash()
    {
        // Returns a clone so callers cannot alter the stored hash.
        return (null != m_clientSecretHash) ? m_clientSecretHash.clone() : null;
    }

    /**
     * Checks the secret presented by the client against the hash of its secret, else against the
     * configured secret.
     */
    public boolean authenticate(PasswordHolder secret)
    {
        // An absent or empty presented secret is rejected before any comparison.
        if (null == secret || secret.isEmpty())
        {
            return false;
        }
        if (hasClientSecretHash())
        {
            // MessageDigest.isEqual compares the digests without stopping at the first differing
            // byte.
            return MessageDigest.isEqual(m_clientSecretHash, hash(secret.getPassword()));
        }
        // With neither a hash nor a configured secret, as for applications created by ID only,
        // there is nothing to match.
        if (null == m_clientSecret)
        {
            return false;
        }
        // Both sides are compared as UTF-8 bytes, the same encoding hash uses.
        return MessageDigest.isEqual(m_clientSecret.getBytes(StandardCharsets.UTF_8),
                new String(secret.getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hash(char[] secret)
    {
        // Encodes the char array straight to UTF-8 without building a String, then copies exactly
        // the encoded bytes into octets for digesting.
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        byte[] octets = new byte[bytes.remaining()];
        bytes.get(octets);
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(octets);
        }
        catch (NoSuchAlgorithmException e)
        {
            // The Java platform requires every implementation to provide SHA-256, so this is
            // reported as an unchecked state error.
            throw new IllegalStateException(e);
        }
        finally
        {
            // The encoded secret bytes are zeroed in finally, so they are wiped even when
            // digesting fails.
            Arrays.fill(octets, (byte) 0);
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // If the base class returns null, nothing is added and null is passed on.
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
        // Only child elements that exist are validated; the getters are not called here, so
        // nothing is created as a side effect.
        if (null != m_redirectUrlList)
        {
            validate(messages, Collections.singleton(m_redirectUrlList));
        }
        if (null != m_keySet)
        {
            validate(messages, Collections.singleton(m_keySet));
        }
        if (null != m_clientUserInfo)
        {
            validate(messages, Collections.singleton(m_clientUserInfo));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_SECRET, m_clientSecret);
        // CONFIDENTIAL is passed as the default, the same one the Element constructor applies when
        // reading.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_TYPE, m_clientType, CFGOAuth2Client.ClientType.CONFIDENTIAL);
        appendIfNotEmpty(element, m_redirectUrlList);
        appendIfNotEmpty(element, m_keySet);
        appendIfNotEmpty(element, m_clientUserInfo);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Only the presence of a secret is shown, as asterisks, never its value.
        StringUtil.toString(sb, "Client secret", (null != m_clientSecret) ? "********" : null, indent + 1);
        StringUtil.toString(sb, "Client type", m_clientType, indent + 1);
        StringUtil.toString(sb, "Redirect url list", m_redirectUrlList, indent + 1);
        StringUtil.toString(sb, "Key set", m_keySet, indent + 1);
        StringUtil.toString(sb, "Client user info", m_clientUserInfo, indent + 1);
        return sb;
    }
}
