/*
 * Maps an OAuth 2 application element to a mutable settings object and back. The element
 * constructor reads each attribute and child element, the setters change the fields, and
 * createElement writes them out again with the same defaults, while getValidationItems and
 * validate feed the validation framework. Optional child settings stay null until they are parsed,
 * set or first requested; at that point the getters create and keep a default, so reading one
 * changes what later validation and output include. The outer class's scope queries start from
 * getScopeDefinitions, which lists authorization grants before any OpenID Connect scopes, and then
 * filter by enabled state, name, numeric ID, mandatory flag or owner permission.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.protocol.oauth2.HasClientDefinition.DisplayClientLinks;
import internal.osp.oidp.configuration.protocol.oauth2.HasClientDefinition.DisplayClientLogo;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.HasJWTConfiguration;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.oic.CFGScope;
import internal.osp.oidp.configuration.xml.schema.CFGAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGLoginParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the OAuth 2 application settings shared by templates and applications: the grants supported, token lifetimes and formats, scopes and the client policies.
 */
public abstract class CFGOAuth2ApplicationBase
        extends ConfigIdBase
        implements HasClientDefinition, HasIsEnabled, HasL10NName
{
    /**
     * Attribute names of the application element, all read and written in the null namespace. Each
     * appears in four places that must stay in step: an entry in VALIDATION_ITEMS, a field
     * initializer holding its default, a read in the element constructor and a write in
     * createElement. Renaming a constant changes the stored format, so existing documents that
     * carry the old name would no longer match it.
     */
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_SUPPORTS_AUTHORIZATION_CODE = "supportsAuthorizationCode";

    private static final String ATTR_SUPPORTS_IMPLICIT = "supportsImplicit";

    private static final String ATTR_SUPPORTS_ROCREDENTIALS = "supportsROCredentials";

    private static final String ATTR_SUPPORTS_CLIENT_CREDENTIALS = "supportsClientCredentials";

    private static final String ATTR_SUPPORTS_REFRESH_TOKENS = "supportsRefreshTokens";

    private static final String ATTR_SUPPORTS_JWT_BEARER = "supportsJwtBearer";

    private static final String ATTR_USE_TOKEN_REVOCATION = "useTokenRevocation";

    private static final String ATTR_USE_SESSION_TOKEN_REVOCATION = "useSessionTokenRevocation";

    /**
     * accessTokenTTL, refreshTokenTTL and sessionRevocationTokenTTL are handled as long, and
     * authCodeTTL and refreshTokenTTLPercentage as int. The same type is used in the validation
     * item, the field, the getter and setter, the parser call and the writer call, so changing the
     * type of one value means changing all six places together.
     */
    private static final String ATTR_ACCESS_TOKEN_TIME_TO_LIVE = "accessTokenTTL";

    private static final String ATTR_AUTH_CODE_TIME_TO_LIVE = "authCodeTTL";

    private static final String ATTR_REFRESH_TOKEN_TIME_TO_LIVE = "refreshTokenTTL";

    private static final String ATTR_REFRESH_TOKEN_TIME_TO_LIVE_PERCENTAGE = "refreshTokenTTLPercentage";

    private static final String ATTR_SESSION_REVOCATION_TOKEN_TIME_TO_LIVE = "sessionRevocationTokenTTL";

    private static final String ATTR_ROTATE_REFRESH_TOKENS = "rotateRefreshTokens";

    private static final String ATTR_AUTH_POLICY_REF_ID = "authPolicyRef";

    private static final String ATTR_NAME_RESOURCE_ID = "nameRef";

    private static final String ATTR_AUTHENTICATION_SOURCE_REF_IDS = "authSourceRefs";

    private static final String ATTR_ROGRANT_CONTRACT_REF_ID = "roGrantContractRef";

    private static final String ATTR_CCGRANT_CONTRACT_REF_ID = "ccGrantContractRef";

    private static final String ATTR_AUTO_ROGRANT_REF_ID = "autoROGrantRef";

    private static final String ATTR_SECONDARY_NAMING_ATTR = "secondaryNamingAttr";

    private static final String ATTR_DISPLAY_CLIENT_LINKS = "displayClientLinks";

    private static final String ATTR_DISPLAY_CLIENT_LOGO = "displayClientLogo";

    private static final String ATTR_DISPLAY_CLIENT_NAME = "displayClientName";

    private static final String ATTR_RFC6750_RESPONSE = "rfc6750Response";

    private static final String ATTR_SUPPRESS_NON_STANDARD_OUTPUT = "suppressNonStandardOutput";

    private static final String ATTR_USE_ISSUER_RESPONSE_PARAM = "useIssuerResponseParam";

    private static final String ATTR_ALLOW_NO_USER_INTERACTION = "allowNoUserInteraction";

    private static final String ATTR_REQUIRE_SIGNED_REQUEST_OBJECT = "requireSignedRequestObject";

    private static final String ATTR_SCRIPTED_MODE = "scriptedMode";

    private static final String ATTR_HMAC_ALGORITHM = "hmacAlgorithm";

    /**
     * The two key reference attributes hold integer numeric IDs rather than string references.
     * Their default is -1 in the validation item, the field, the parser and the writer alike.
     */
    private static final String ATTR_ENC_SYMMETRIC_KEY_REF_NID = "encKeyRef";

    private static final String ATTR_MAC_SYMMETRIC_KEY_REF_NID = "macKeyRef";

    private static final String ATTR_REQUEST_URI_ORIGIN = "requestUriOrigin";

    /**
     * Attribute definitions that getValidationItems adds to the validation list. Each default here
     * repeats the field initializer and the parser default, so a change to one default has to be
     * made in all of them. The integer and long items take the full range of their type as bounds,
     * so no representable value falls outside them. The reference attributes are plain strings
     * with no default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefBoolean(ATTR_SUPPORTS_AUTHORIZATION_CODE).defaultValue(true),
            new AttrDefBoolean(ATTR_SUPPORTS_IMPLICIT).defaultValue(false),
            new AttrDefBoolean(ATTR_SUPPORTS_ROCREDENTIALS).defaultValue(false),
            new AttrDefBoolean(ATTR_SUPPORTS_CLIENT_CREDENTIALS).defaultValue(false),
            new AttrDefBoolean(ATTR_SUPPORTS_REFRESH_TOKENS).defaultValue(true),
            new AttrDefBoolean(ATTR_SUPPORTS_JWT_BEARER).defaultValue(false),
            new AttrDefBoolean(ATTR_USE_TOKEN_REVOCATION).defaultValue(false),
            new AttrDefBoolean(ATTR_USE_SESSION_TOKEN_REVOCATION).defaultValue(false),
            new AttrDefLong(ATTR_ACCESS_TOKEN_TIME_TO_LIVE, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(3600L),
            new AttrDefInteger(ATTR_AUTH_CODE_TIME_TO_LIVE, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(120),
            new AttrDefLong(ATTR_REFRESH_TOKEN_TIME_TO_LIVE, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(2592000L),
            new AttrDefInteger(ATTR_REFRESH_TOKEN_TIME_TO_LIVE_PERCENTAGE, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefLong(ATTR_SESSION_REVOCATION_TOKEN_TIME_TO_LIVE, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
            new AttrDefBoolean(ATTR_ROTATE_REFRESH_TOKENS).defaultValue(false),
            new AttrDefString(ATTR_AUTH_POLICY_REF_ID),
            new AttrDefString(ATTR_NAME_RESOURCE_ID),
            new AttrDefString(ATTR_AUTHENTICATION_SOURCE_REF_IDS),
            new AttrDefString(ATTR_ROGRANT_CONTRACT_REF_ID),
            new AttrDefString(ATTR_CCGRANT_CONTRACT_REF_ID),
            new AttrDefString(ATTR_AUTO_ROGRANT_REF_ID),
            new AttrDefString(ATTR_SECONDARY_NAMING_ATTR),
            new AttrDefEnum(ATTR_DISPLAY_CLIENT_LINKS, DisplayClientLinks.TRUE).defaultValue(DisplayClientLinks.TRUE),
            new AttrDefEnum(ATTR_DISPLAY_CLIENT_LOGO, DisplayClientLogo.TRUE).defaultValue(DisplayClientLogo.TRUE),
            new AttrDefBoolean(ATTR_DISPLAY_CLIENT_NAME).defaultValue(true),
            new AttrDefBoolean(ATTR_RFC6750_RESPONSE).defaultValue(false),
            new AttrDefBoolean(ATTR_SUPPRESS_NON_STANDARD_OUTPUT).defaultValue(false),
            new AttrDefBoolean(ATTR_USE_ISSUER_RESPONSE_PARAM).defaultValue(false),
            new AttrDefBoolean(ATTR_ALLOW_NO_USER_INTERACTION).defaultValue(false),
            new AttrDefBoolean(ATTR_REQUIRE_SIGNED_REQUEST_OBJECT).defaultValue(false),
            new AttrDefBoolean(ATTR_SCRIPTED_MODE).defaultValue(false),
            new AttrDefEnum(ATTR_HMAC_ALGORITHM, HmacAlgorithm.HMAC_SHA_256).defaultValue(HmacAlgorithm.HMAC_SHA_256),
            new AttrDefInteger(ATTR_ENC_SYMMETRIC_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1),
            new AttrDefInteger(ATTR_MAC_SYMMETRIC_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1),
            new AttrDefString(ATTR_REQUEST_URI_ORIGIN));

    /**
     * Attributes released to the client whatever the scope. It starts as an empty mapping, and
     * setClientAttributeMapping swaps null for a new one; createElement calls appendTo on it
     * without a null check, so it must stay non-null.
     */
    private CFGOAuth2AttributeMapping m_clientAttributeMapping = new CFGOAuth2AttributeMapping();
    private boolean m_enabled = true;
    private boolean m_supportsAuthorizationCode = true;
    private boolean m_supportsImplicit = false;
    private boolean m_supportsROCredentials = false;
    private boolean m_supportsClientCredentials = false;
    private boolean m_supportsRefreshTokens = true;
    private boolean m_supportsJwtBearer = false;
    private boolean m_useTokenRevocation = false;
    private boolean m_useSessionTokenRevocation = false;
    /**
     * Each initializer matches the parser default in the element constructor. An object made with
     * the plain constructor therefore holds the same values as one parsed from an element that
     * carries none of these attributes.
     */
    private long m_accessTokenTimeToLive = 3600L;
    private int m_authCodeTimeToLive = 120;
    private long m_refreshTokenTimeToLive = 2592000L;
    private int m_refreshTokenTimeToLivePercentage = 0;
    private long m_sessionRevocationTokenTimeToLive = 0L;
    private boolean m_rotateRefreshTokens = false;
    /**
     * String reference IDs are stored as read or as set, with no check here that the referenced
     * item exists.
     */
    private String m_authPolicyRefId;
    private String m_nameResourceId;
    /**
     * Source reference IDs in configured order. The list is final, so the parser, the copy
     * constructor and setAuthenticationSourceRefIds fill it in place rather than replacing it, and
     * the getter hands out a read-only view of this same list.
     */
    private final List<String> m_authenticationSourceRefIds = new ArrayList<>();
    private String m_ROGrantContractRefId;
    private String m_CCGrantContractRefId;
    private String m_autoROGrantRefId;
    private String m_secondaryNamingAttr;
    /**
     * Both display enums default to TRUE in every place they are handled.
     */
    private DisplayClientLinks m_displayClientLinks = DisplayClientLinks.TRUE;
    private DisplayClientLogo m_displayClientLogo = DisplayClientLogo.TRUE;
    private boolean m_displayClientName = true;
    private boolean m_RFC6750Response = false;
    private boolean m_suppressNonStandardOutput = false;
    private boolean m_useIssuerResponseParam = false;
    private boolean m_allowNoUserInteraction = false;
    private boolean m_requireSignedRequestObject = false;
    private boolean m_scriptedMode = false;
    private HmacAlgorithm m_HMacAlgorithm = HmacAlgorithm.HMAC_SHA_256;
    /**
     * Numeric key reference IDs; both stay -1 unless an attribute or a setter gives another value.
     */
    private int m_encSymmetricKeyRefNId = -1;
    private int m_macSymmetricKeyRefNId = -1;
    private String m_requestUriOrigin;
    /**
     * Child element collections. They are final and filled in place by the parser, the copy
     * constructor and the add methods, and each add method drops null arguments.
     */
    private final List<CFGAuthGrant> m_authGrants = new ArrayList<>();
    private final List<CFGResourceUri> m_resourceUris = new ArrayList<>();
    /**
     * The parser puts each child reference into one of these two lists according to whether its
     * decorator is defined. createElement writes the authorized list before the extension grant
     * list.
     */
    private final List<CFGOReference> m_authorizedContractReferences = new ArrayList<>();
    private final List<CFGOReference> m_extGrantContractReferences = new ArrayList<>();
    /**
     * Optional child settings. Each is null until it is parsed, set, or first requested through
     * its getter, which then creates and keeps a default instance. validate skips the null ones,
     * and buildString prints the fields as stored.
     */
    private CFGOpenIdConnect m_openIdConnect;
    private CFGPKCE m_PKCE;
    private CFGOAuth2TokenSharing m_tokenSharing;
    private CFGResourceIndicators m_resourceIndicators;
    private CFGJwtProfile m_jwtProfile;
    private CFGMayAct m_mayAct;
    private CFGOAuth2AccessTokenFormat m_accessTokenFormat;
    private CFGDPoP m_DPoP;
    private CFGOAuth2TlsClientAuth m_tlsClientAuth;
    private CFGUiSettings m_uiSettings;
    private CFGLoginParameters m_loginParameters;
    private CFGAuthentication.CFGAuthCardList m_authCards;

    /**
     * Creates an application with every attribute at its default, empty child collections and no
     * optional child settings, in the configuration namespace.
     */
    protected CFGOAuth2ApplicationBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Deep copy. Primitive, enum and string fields are assigned, and the source reference ID
     * strings are added to this object's own list. Each child collection entry and each optional
     * child setting is rebuilt through its own copy constructor rather than shared, so the two
     * objects keep separate lists and separate child objects.
     */
    protected CFGOAuth2ApplicationBase(CFGOAuth2ApplicationBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_supportsAuthorizationCode = that.m_supportsAuthorizationCode;
        m_supportsImplicit = that.m_supportsImplicit;
        m_supportsROCredentials = that.m_supportsROCredentials;
        m_supportsClientCredentials = that.m_supportsClientCredentials;
        m_supportsRefreshTokens = that.m_supportsRefreshTokens;
        m_supportsJwtBearer = that.m_supportsJwtBearer;
        m_useTokenRevocation = that.m_useTokenRevocation;
        m_useSessionTokenRevocation = that.m_useSessionTokenRevocation;
        m_accessTokenTimeToLive = that.m_accessTokenTimeToLive;
        m_authCodeTimeToLive = that.m_authCodeTimeToLive;
        m_refreshTokenTimeToLive = that.m_refreshTokenTimeToLive;
        m_refreshTokenTimeToLivePercentage = that.m_refreshTokenTimeToLivePercentage;
        m_sessionRevocationTokenTimeToLive = that.m_sessionRevocationTokenTimeToLive;
        m_rotateRefreshTokens = that.m_rotateRefreshTokens;
        m_authPolicyRefId = that.m_authPolicyRefId;
        m_nameResourceId = that.m_nameResourceId;
        // The list itself stays this object's own; only the string elements are shared, and
        // strings cannot be changed.
        m_authenticationSourceRefIds.addAll(that.m_authenticationSourceRefIds);
        m_ROGrantContractRefId = that.m_ROGrantContractRefId;
        m_CCGrantContractRefId = that.m_CCGrantContractRefId;
        m_autoROGrantRefId = that.m_autoROGrantRefId;
        m_secondaryNamingAttr = that.m_secondaryNamingAttr;
        m_displayClientLinks = that.m_displayClientLinks;
        m_displayClientLogo = that.m_displayClientLogo;
        m_displayClientName = that.m_displayClientName;
        m_RFC6750Response = that.m_RFC6750Response;
        m_suppressNonStandardOutput = that.m_suppressNonStandardOutput;
        m_useIssuerResponseParam = that.m_useIssuerResponseParam;
        m_allowNoUserInteraction = that.m_allowNoUserInteraction;
        m_requireSignedRequestObject = that.m_requireSignedRequestObject;
        m_scriptedMode = that.m_scriptedMode;
        m_HMacAlgorithm = that.m_HMacAlgorithm;
        m_encSymmetricKeyRefNId = that.m_encSymmetricKeyRefNId;
        m_macSymmetricKeyRefNId = that.m_macSymmetricKeyRefNId;
        m_requestUriOrigin = that.m_requestUriOrigin;
        // The grant list is new, and each grant is rebuilt as well. Later edits to the copy's
        // grants, or retainSpecifiedAuthGrants on the copy, therefore leave the source's list and
        // grant objects as they were.
        for (CFGAuthGrant item : that.m_authGrants)
        {
            m_authGrants.add(new CFGAuthGrant(item));
        }
        for (CFGResourceUri item : that.m_resourceUris)
        {
            m_resourceUris.add(new CFGResourceUri(item));
        }
        for (CFGOReference item : that.m_authorizedContractReferences)
        {
            m_authorizedContractReferences.add(new CFGOReference(item));
        }
        for (CFGOReference item : that.m_extGrantContractReferences)
        {
            m_extGrantContractReferences.add(new CFGOReference(item));
        }
        // The null check keeps an absent setting absent. Reading through the lazy getter on the
        // source would instead create a default there, which would change what the source later
        // validates and writes.
        m_openIdConnect = (null != that.m_openIdConnect) ? new CFGOpenIdConnect(that.m_openIdConnect) : null;
        m_PKCE = (null != that.m_PKCE) ? new CFGPKCE(that.m_PKCE) : null;
        m_tokenSharing = (null != that.m_tokenSharing) ? new CFGOAuth2TokenSharing(that.m_tokenSharing) : null;
        m_resourceIndicators = (null != that.m_resourceIndicators) ? new CFGResourceIndicators(that.m_resourceIndicators) : null;
        m_jwtProfile = (null != that.m_jwtProfile) ? new CFGJwtProfile(that.m_jwtProfile) : null;
        m_mayAct = (null != that.m_mayAct) ? new CFGMayAct(that.m_mayAct) : null;
        m_accessTokenFormat = (null != that.m_accessTokenFormat) ? new CFGOAuth2AccessTokenFormat(that.m_accessTokenFormat) : null;
        m_DPoP = (null != that.m_DPoP) ? new CFGDPoP(that.m_DPoP) : null;
        m_tlsClientAuth = (null != that.m_tlsClientAuth) ? new CFGOAuth2TlsClientAuth(that.m_tlsClientAuth) : null;
        m_uiSettings = (null != that.m_uiSettings) ? new CFGUiSettings(that.m_uiSettings) : null;
        m_loginParameters = (null != that.m_loginParameters) ? new CFGLoginParameters(that.m_loginParameters) : null;
        m_authCards = (null != that.m_authCards) ? new CFGAuthentication.CFGAuthCardList(that.m_authCards) : null;
        // The client attribute mapping is copied through the mapping's own copy helper, after
        // every other field.
        m_clientAttributeMapping = CFGOAuth2AttributeMapping.copy(that.m_clientAttributeMapping);
    }

    /**
     * Builds the application from its element. Attributes are read with the same defaults as the
     * field initializers. Child collections come from newCollection with each factory, and each
     * optional child setting from newInstance with its factory.
     */
    protected CFGOAuth2ApplicationBase(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_supportsAuthorizationCode = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE, true);
        m_supportsImplicit = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT, false);
        m_supportsROCredentials = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_ROCREDENTIALS, false);
        m_supportsClientCredentials = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_CLIENT_CREDENTIALS, false);
        m_supportsRefreshTokens = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_REFRESH_TOKENS, true);
        m_supportsJwtBearer = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_JWT_BEARER, false);
        m_useTokenRevocation = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_TOKEN_REVOCATION, false);
        m_useSessionTokenRevocation = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_SESSION_TOKEN_REVOCATION, false);
        // The time-to-live values are read as plain numbers with no bounds check, so the field
        // holds whatever the element carries.
        m_accessTokenTimeToLive = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN_TIME_TO_LIVE, 3600L);
        m_authCodeTimeToLive = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_AUTH_CODE_TIME_TO_LIVE, 120);
        m_refreshTokenTimeToLive = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN_TIME_TO_LIVE, 2592000L);
        m_refreshTokenTimeToLivePercentage = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN_TIME_TO_LIVE_PERCENTAGE, 0);
        m_sessionRevocationTokenTimeToLive = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_SESSION_REVOCATION_TOKEN_TIME_TO_LIVE, 0L);
        m_rotateRefreshTokens = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ROTATE_REFRESH_TOKENS, false);
        m_authPolicyRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID);
        m_nameResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID);
        // The source references come as one whitespace-separated attribute. For example "  a1  b2"
        // is trimmed to "a1  b2" and split on runs of whitespace into [a1, b2]. The trim matters
        // because splitting a string with leading whitespace yields an empty first entry. An
        // attribute that StringUtil.isDefined rejects leaves the list empty.
        String authenticationSourceRefIdsValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTHENTICATION_SOURCE_REF_IDS);
        if (StringUtil.isDefined(authenticationSourceRefIdsValue))
        {
            m_authenticationSourceRefIds.addAll(Arrays.asList(authenticationSourceRefIdsValue.trim().split("\\s+")));
        }
        m_ROGrantContractRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ROGRANT_CONTRACT_REF_ID);
        m_CCGrantContractRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CCGRANT_CONTRACT_REF_ID);
        m_autoROGrantRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTO_ROGRANT_REF_ID);
        m_secondaryNamingAttr = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SECONDARY_NAMING_ATTR);
        m_displayClientLinks = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_CLIENT_LINKS, DisplayClientLinks.TRUE);
        m_displayClientLogo = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_CLIENT_LOGO, DisplayClientLogo.TRUE);
        m_displayClientName = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_CLIENT_NAME, true);
        m_RFC6750Response = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_RFC6750_RESPONSE, false);
        m_suppressNonStandardOutput = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SUPPRESS_NON_STANDARD_OUTPUT, false);
        m_useIssuerResponseParam = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_ISSUER_RESPONSE_PARAM, false);
        m_allowNoUserInteraction = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_NO_USER_INTERACTION, false);
        m_requireSignedRequestObject = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_REQUEST_OBJECT, false);
        m_scriptedMode = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SCRIPTED_MODE, false);
        m_HMacAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_HMAC_ALGORITHM, HmacAlgorithm.HMAC_SHA_256);
        m_encSymmetricKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ENC_SYMMETRIC_KEY_REF_NID, -1);
        m_macSymmetricKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAC_SYMMETRIC_KEY_REF_NID, -1);
        m_requestUriOrigin = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REQUEST_URI_ORIGIN);
        // Child grants and resource URIs are kept in document order. That order later decides
        // which definition wins in the scope lookups.
        m_authGrants.addAll(newCollection(element, CFGAuthGrant.getFactory()));
        m_resourceUris.addAll(newCollection(element, CFGResourceUri.getFactory()));
        // A reference decorated with its grant type names an extension grant's contract; the others
        // name contracts authorized for the client.
        for (CFGOReference reference : newCollection(element, CFGOReference.getFactory()))
        {
            // Only whether a decorator is defined is tested, not its value, so a reference with
            // any defined decorator goes to the extension grant list.
            if (StringUtil.isDefined(reference.getDecorator()))
            {
                m_extGrantContractReferences.add(reference);
            }
            else
            {
                m_authorizedContractReferences.add(reference);
            }
        }
        // Each optional setting takes whatever newInstance returns. If a setting is left null, its
        // lazy getter later stands in a default instance.
        m_openIdConnect = newInstance(element, CFGOpenIdConnect.getFactory());
        m_PKCE = newInstance(element, CFGPKCE.getFactory());
        m_tokenSharing = newInstance(element, CFGOAuth2TokenSharing.getFactory());
        m_resourceIndicators = newInstance(element, CFGResourceIndicators.getFactory());
        m_jwtProfile = newInstance(element, CFGJwtProfile.getFactory());
        m_mayAct = newInstance(element, CFGMayAct.getFactory());
        m_accessTokenFormat = newInstance(element, CFGOAuth2AccessTokenFormat.getFactory());
        m_DPoP = newInstance(element, CFGDPoP.getFactory());
        m_tlsClientAuth = newInstance(element, CFGOAuth2TlsClientAuth.getFactory());
        m_uiSettings = newInstance(element, CFGUiSettings.getFactory());
        m_loginParameters = newInstance(element, CFGLoginParameters.getFactory());
        m_authCards = newInstance(element, CFGAuthentication.CFGAuthCardList.getFactory());
        // The client attribute mapping is read last, by the mapping's own fromElement helper.
        m_clientAttributeMapping = CFGOAuth2AttributeMapping.fromElement(element);
    }

    /**
     * Implements HasIsEnabled. None of the grant type flags or scope queries consults this
     * application-level flag.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Each supports flag adds exactly one grant type to getSupportedGrantTypes. The flags are
     * independent: no getter or setter checks one against another.
     */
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

    public boolean getSupportsROCredentials()
    {
        return m_supportsROCredentials;
    }

    public void setSupportsROCredentials(boolean value)
    {
        m_supportsROCredentials = value;
    }

    public boolean getSupportsClientCredentials()
    {
        return m_supportsClientCredentials;
    }

    public void setSupportsClientCredentials(boolean value)
    {
        m_supportsClientCredentials = value;
    }

    public boolean getSupportsRefreshTokens()
    {
        return m_supportsRefreshTokens;
    }

    public void setSupportsRefreshTokens(boolean value)
    {
        m_supportsRefreshTokens = value;
    }

    public boolean isSupportsJwtBearer()
    {
        return m_supportsJwtBearer;
    }

    public void setSupportsJwtBearer(boolean value)
    {
        m_supportsJwtBearer = value;
    }

    public boolean getUseTokenRevocation()
    {
        return m_useTokenRevocation;
    }

    public void setUseTokenRevocation(boolean value)
    {
        m_useTokenRevocation = value;
    }

    public boolean getUseSessionTokenRevocation()
    {
        return m_useSessionTokenRevocation;
    }

    public void setUseSessionTokenRevocation(boolean value)
    {
        m_useSessionTokenRevocation = value;
    }

    /**
     * Stored as given. Neither this setter nor the validation item limits the value beyond the
     * range of long.
     */
    public long getAccessTokenTimeToLive()
    {
        return m_accessTokenTimeToLive;
    }

    public void setAccessTokenTimeToLive(long value)
    {
        m_accessTokenTimeToLive = value;
    }

    public int getAuthCodeTimeToLive()
    {
        return m_authCodeTimeToLive;
    }

    public void setAuthCodeTimeToLive(int value)
    {
        m_authCodeTimeToLive = value;
    }

    public long getRefreshTokenTimeToLive()
    {
        return m_refreshTokenTimeToLive;
    }

    public void setRefreshTokenTimeToLive(long value)
    {
        m_refreshTokenTimeToLive = value;
    }

    public int getRefreshTokenTimeToLivePercentage()
    {
        return m_refreshTokenTimeToLivePercentage;
    }

    /**
     * Kept as given; the validation item's bounds cover the whole int range, so no narrower range
     * is checked anywhere in this class.
     */
    public void setRefreshTokenTimeToLivePercentage(int value)
    {
        m_refreshTokenTimeToLivePercentage = value;
    }

    public long getSessionRevocationTokenTimeToLive()
    {
        return m_sessionRevocationTokenTimeToLive;
    }

    public void setSessionRevocationTokenTimeToLive(long value)
    {
        m_sessionRevocationTokenTimeToLive = value;
    }

    public boolean isRotateRefreshTokens()
    {
        return m_rotateRefreshTokens;
    }

    public void setRotateRefreshTokens(boolean value)
    {
        m_rotateRefreshTokens = value;
    }

    public String getAuthPolicyRefId()
    {
        return m_authPolicyRefId;
    }

    public void setAuthPolicyRefId(String value)
    {
        m_authPolicyRefId = value;
    }

    public String getNameResourceId()
    {
        return m_nameResourceId;
    }

    public void setNameResourceId(String value)
    {
        m_nameResourceId = value;
    }

    /**
     * Read-only view over the live list, so it reflects later calls to
     * setAuthenticationSourceRefIds. Modifying it through the view throws
     * UnsupportedOperationException.
     */
    public Collection<String> getAuthenticationSourceRefIds()
    {
        return Collections.unmodifiableList(m_authenticationSourceRefIds);
    }

    /**
     * Replaces the whole list. Because the list is cleared first, a null or empty argument leaves
     * no IDs, and createElement then passes null for the attribute.
     */
    public void setAuthenticationSourceRefIds(Collection<? extends String> values)
    {
        m_authenticationSourceRefIds.clear();
        if (null != values)
        {
            m_authenticationSourceRefIds.addAll(values);
        }
    }

    public String getROGrantContractRefId()
    {
        return m_ROGrantContractRefId;
    }

    public void setROGrantContractRefId(String value)
    {
        m_ROGrantContractRefId = value;
    }

    public String getCCGrantContractRefId()
    {
        return m_CCGrantContractRefId;
    }

    public void setCCGrantContractRefId(String value)
    {
        m_CCGrantContractRefId = value;
    }

    public String getAutoROGrantRefId()
    {
        return m_autoROGrantRefId;
    }

    public void setAutoROGrantRefId(String value)
    {
        m_autoROGrantRefId = value;
    }

    public String getSecondaryNamingAttr()
    {
        return m_secondaryNamingAttr;
    }

    public void setSecondaryNamingAttr(String value)
    {
        m_secondaryNamingAttr = value;
    }

    public DisplayClientLinks getDisplayClientLinks()
    {
        return m_displayClientLinks;
    }

    public void setDisplayClientLinks(DisplayClientLinks value)
    {
        m_displayClientLinks = value;
    }

    public DisplayClientLogo getDisplayClientLogo()
    {
        return m_displayClientLogo;
    }

    public void setDisplayClientLogo(DisplayClientLogo value)
    {
        m_displayClientLogo = value;
    }

    public boolean isDisplayClientName()
    {
        return m_displayClientName;
    }

    public void setDisplayClientName(boolean value)
    {
        m_displayClientName = value;
    }

    public boolean isRFC6750Response()
    {
        return m_RFC6750Response;
    }

    public void setRFC6750Response(boolean value)
    {
        m_RFC6750Response = value;
    }

    public boolean isSuppressNonStandardOutput()
    {
        return m_suppressNonStandardOutput;
    }

    public void setSuppressNonStandardOutput(boolean value)
    {
        m_suppressNonStandardOutput = value;
    }

    public boolean isUseIssuerResponseParam()
    {
        return m_useIssuerResponseParam;
    }

    public void setUseIssuerResponseParam(boolean value)
    {
        m_useIssuerResponseParam = value;
    }

    public boolean isAllowNoUserInteraction()
    {
        return m_allowNoUserInteraction;
    }

    public void setAllowNoUserInteraction(boolean value)
    {
        m_allowNoUserInteraction = value;
    }

    public boolean isRequireSignedRequestObject()
    {
        return m_requireSignedRequestObject;
    }

    public void setRequireSignedRequestObject(boolean value)
    {
        m_requireSignedRequestObject = value;
    }

    public boolean getScriptedMode()
    {
        return m_scriptedMode;
    }

    public void setScriptedMode(boolean value)
    {
        m_scriptedMode = value;
    }

    public HmacAlgorithm getHMacAlgorithm()
    {
        return m_HMacAlgorithm;
    }

    public void setHMacAlgorithm(HmacAlgorithm value)
    {
        m_HMacAlgorithm = value;
    }

    public int getEncSymmetricKeyRefNId()
    {
        return m_encSymmetricKeyRefNId;
    }

    public void setEncSymmetricKeyRefNId(int value)
    {
        m_encSymmetricKeyRefNId = value;
    }

    public int getMacSymmetricKeyRefNId()
    {
        return m_macSymmetricKeyRefNId;
    }

    public void setMacSymmetricKeyRefNId(int value)
    {
        m_macSymmetricKeyRefNId = value;
    }

    public String getRequestUriOrigin()
    {
        return m_requestUriOrigin;
    }

    public void setRequestUriOrigin(String value)
    {
        m_requestUriOrigin = value;
    }

    /**
     * Read-only live view. Grants come in document order, followed by any added later, and every
     * scope query walks them in this order.
     */
    public Collection<CFGAuthGrant> getAuthGrants()
    {
        return Collections.unmodifiableList(m_authGrants);
    }

    /**
     * A null argument is ignored and duplicates are not checked. The effect is the same as
     * addAuthGrant.
     */
    public void addAuthGrantElement(CFGAuthGrant value)
    {
        if (null != value)
        {
            m_authGrants.add(value);
        }
    }

    public Collection<CFGResourceUri> getResourceUris()
    {
        return Collections.unmodifiableList(m_resourceUris);
    }

    /**
     * A null argument is ignored; resource URIs are kept in insertion order and take no part in
     * the scope queries.
     */
    public void addResourceUri(CFGResourceUri value)
    {
        if (null != value)
        {
            m_resourceUris.add(value);
        }
    }

    public Collection<CFGOReference> getAuthorizedContractReferences()
    {
        return Collections.unmodifiableList(m_authorizedContractReferences);
    }

    /**
     * Adds to the authorized list directly. The decorator is not consulted here, so the caller
     * decides which list the reference joins.
     */
    public void addAuthorizedContractReference(CFGOReference value)
    {
        if (null != value)
        {
            m_authorizedContractReferences.add(value);
        }
    }

    public Collection<CFGOReference> getExtGrantContractReferences()
    {
        return Collections.unmodifiableList(m_extGrantContractReferences);
    }

    /**
     * Adds to the extension grant list whatever the reference's decorator. On a later parse the
     * split is decided by the decorator alone, so the reference lands in this list again only if
     * its decorator is defined.
     */
    public void addExtGrantContractReference(CFGOReference value)
    {
        if (null != value)
        {
            m_extGrantContractReferences.add(value);
        }
    }

    /**
     * Setters for optional child settings accept null. The next call to the matching getter then
     * creates a fresh default, and until that happens validate skips the setting.
     */
    public void setOpenIdConnect(CFGOpenIdConnect value)
    {
        m_openIdConnect = value;
    }

    public void setPKCE(CFGPKCE value)
    {
        m_PKCE = value;
    }

    public void setTokenSharing(CFGOAuth2TokenSharing value)
    {
        m_tokenSharing = value;
    }

    public void setResourceIndicators(CFGResourceIndicators value)
    {
        m_resourceIndicators = value;
    }

    public void setJwtProfile(CFGJwtProfile value)
    {
        m_jwtProfile = value;
    }

    public void setMayAct(CFGMayAct value)
    {
        m_mayAct = value;
    }

    public void setAccessTokenFormat(CFGOAuth2AccessTokenFormat value)
    {
        m_accessTokenFormat = value;
    }

    public void setDPoP(CFGDPoP value)
    {
        m_DPoP = value;
    }

    public void setTlsClientAuth(CFGOAuth2TlsClientAuth value)
    {
        m_tlsClientAuth = value;
    }

    public void setUiSettings(CFGUiSettings value)
    {
        m_uiSettings = value;
    }

    public void setLoginParameters(CFGLoginParameters value)
    {
        m_loginParameters = value;
    }

    public void setAuthCards(CFGAuthentication.CFGAuthCardList value)
    {
        m_authCards = value;
    }

    /**
     * Retrieves the open id connect settings; defaults when not configured.
     */
    public CFGOpenIdConnect getOpenIdConnect()
    {
        // Creating and keeping the default makes every later call return the same instance, so
        // callers may edit it in place. It also makes the field non-null, so validate and
        // createElement include it from then on.
        if (null == m_openIdConnect)
        {
            m_openIdConnect = new CFGOpenIdConnect();
        }
        return m_openIdConnect;
    }

    /**
     * Retrieves the pkce settings; defaults when not configured.
     */
    public CFGPKCE getPKCE()
    {
        // Same lazy creation as the OpenID Connect getter. The copy constructor does not call it,
        // so copying an application never creates a PKCE setting.
        if (null == m_PKCE)
        {
            m_PKCE = new CFGPKCE();
        }
        return m_PKCE;
    }

    /**
     * Retrieves the token sharing settings; defaults when not configured.
     */
    public CFGOAuth2TokenSharing getTokenSharing()
    {
        // Lazily created. Even a call that only reads leaves the field non-null, which then shows
        // in validate and in createElement.
        if (null == m_tokenSharing)
        {
            m_tokenSharing = new CFGOAuth2TokenSharing();
        }
        return m_tokenSharing;
    }

    /**
     * Retrieves the resource indicators settings; defaults when not configured.
     */
    public CFGResourceIndicators getResourceIndicators()
    {
        // Lazily created with the no-argument constructor of CFGResourceIndicators and kept for
        // later calls.
        if (null == m_resourceIndicators)
        {
            m_resourceIndicators = new CFGResourceIndicators();
        }
        return m_resourceIndicators;
    }

    /**
     * Retrieves the jwt profile settings; defaults when not configured.
     */
    public CFGJwtProfile getJwtProfile()
    {
        // Lazily created with the no-argument constructor of CFGJwtProfile and kept, so edits
        // through the returned object persist.
        if (null == m_jwtProfile)
        {
            m_jwtProfile = new CFGJwtProfile();
        }
        return m_jwtProfile;
    }

    /**
     * Retrieves the may act settings; defaults when not configured.
     */
    public CFGMayAct getMayAct()
    {
        // Lazily created with the no-argument constructor of CFGMayAct and kept for later calls.
        if (null == m_mayAct)
        {
            m_mayAct = new CFGMayAct();
        }
        return m_mayAct;
    }

    /**
     * Retrieves the access token format settings; defaults when not configured.
     */
    public CFGOAuth2AccessTokenFormat getAccessTokenFormat()
    {
        // getSignatureAlgorithms calls this getter, so listing the algorithms creates and keeps an
        // access token format setting when none existed.
        if (null == m_accessTokenFormat)
        {
            m_accessTokenFormat = new CFGOAuth2AccessTokenFormat();
        }
        return m_accessTokenFormat;
    }

    /**
     * Retrieves the dpo p settings; defaults when not configured.
     */
    public CFGDPoP getDPoP()
    {
        // A default CFGDPoP has required and useNonce set to false and a nonce lifetime of 5.
        if (null == m_DPoP)
        {
            m_DPoP = new CFGDPoP();
        }
        return m_DPoP;
    }

    /**
     * Retrieves the tls client auth settings; defaults when not configured.
     */
    public CFGOAuth2TlsClientAuth getTlsClientAuth()
    {
        // Lazily created with the no-argument constructor of CFGOAuth2TlsClientAuth and kept for
        // later calls.
        if (null == m_tlsClientAuth)
        {
            m_tlsClientAuth = new CFGOAuth2TlsClientAuth();
        }
        return m_tlsClientAuth;
    }

    /**
     * Retrieves the ui settings settings; defaults when not configured.
     */
    public CFGUiSettings getUiSettings()
    {
        // A default CFGUiSettings has useContinueButton set to false.
        if (null == m_uiSettings)
        {
            m_uiSettings = new CFGUiSettings();
        }
        return m_uiSettings;
    }

    /**
     * Retrieves the login parameters settings; defaults when not configured.
     */
    public CFGLoginParameters getLoginParameters()
    {
        // Lazily created with the no-argument constructor of CFGLoginParameters and kept, so edits
        // through the returned object persist.
        if (null == m_loginParameters)
        {
            m_loginParameters = new CFGLoginParameters();
        }
        return m_loginParameters;
    }

    /**
     * Retrieves the scope definitions: the authorization grants, and with OpenID Connect (when
     * enabled) also its scopes.
     */
    public Collection<HasScopeDefinition> getScopeDefinitions(boolean openIdConnect)
    {
        // Returns a fresh list that callers may change. Grants come first and OpenID Connect
        // scopes after them. Because the name and NId lookups return the first match, a grant
        // hides an OpenID Connect scope that has the same name or NId.
        List<HasScopeDefinition> result = new ArrayList<>(m_authGrants);
        // getOpenIdConnect creates and keeps a default setting when none exists. The default is
        // disabled, so no scopes are added, but the field becomes non-null. With openIdConnect
        // false the short-circuit skips that call altogether.
        if (openIdConnect && getOpenIdConnect().isEnabled())
        {
            result.addAll(getOpenIdConnect().getScopes());
        }
        return result;
    }

    /**
     * Retrieves the enabled scope definitions.
     */
    public Collection<HasScopeDefinition> getEnabledScopes(boolean openIdConnect)
    {
        List<HasScopeDefinition> result = new ArrayList<>();
        for (HasScopeDefinition definition : getScopeDefinitions(openIdConnect))
        {
            // A definition that does not implement HasIsEnabled always counts as enabled. For
            // example, grants G1 (enabled) and G2 (disabled) plus a scope type without the
            // interface yield G1 and that scope, in that order.
            if (!(definition instanceof HasIsEnabled) || ((HasIsEnabled) definition).isEnabled())
            {
                result.add(definition);
            }
        }
        return result;
    }

    /**
     * Retrieves the numeric IDs of the enabled scopes.
     */
    public byte[] getEnabledScopeRefIds(boolean openIdConnect)
    {
        // Packs the NIds of the enabled scopes one byte each, in scope order; the array length
        // equals the number of enabled scopes.
        Collection<HasScopeDefinition> definitions = getEnabledScopes(openIdConnect);
        byte[] result = new byte[definitions.size()];
        int i = 0;
        for (HasScopeDefinition definition : definitions)
        {
            // The cast keeps the low 8 bits: NId 5 stays 5 and NId 200 becomes -56. The byte
            // overloads undo this with 0xff & nId, so NIds from 0 to 255 survive the round trip
            // and larger ones do not.
            result[i++] = (byte) definition.getNId();
        }
        return result;
    }

    /**
     * Indicates whether any scope is enabled.
     */
    public boolean isAnyScopeDefinitionEnabled(boolean openIdConnect)
    {
        return !getEnabledScopes(openIdConnect).isEmpty();
    }

    /**
     * Retrieves the enabled scope with the given name (authorization grants and OpenID Connect
     * scopes); <code>null</code> if none.
     */
    public HasScopeDefinition getEnabledScopeDefinition(String name)
    {
        // Includes OpenID Connect scopes whenever that setting is enabled.
        return getEnabledScopeDefinition(name, true);
    }

    /**
     * Linear search over the enabled definitions, grants first, so the cost grows with the number
     * of grants and scopes.
     */
    public HasScopeDefinition getEnabledScopeDefinition(String name, boolean openIdConnect)
    {
        for (HasScopeDefinition definition : getEnabledScopes(openIdConnect))
        {
            // A null name never matches, so it returns null. If several definitions share a name,
            // the first in scope order wins.
            if (null != name && name.equals(definition.getName()))
            {
                return definition;
            }
        }
        return null;
    }

    /**
     * Retrieves the enabled authorization grant with the given name; <code>null</code> if none.
     */
    public HasScopeDefinition getEnabledAuthGrant(String name)
    {
        // Passing false keeps OpenID Connect scopes out, so only enabled authorization grants can
        // match.
        return getEnabledScopeDefinition(name, false);
    }

    /**
     * Retrieves the scope with the given numeric ID; <code>null</code> if none.
     */
    public HasScopeDefinition getScopeDefinitionByNId(int nId)
    {
        // Searches every definition, enabled or not, including OpenID Connect scopes when that
        // setting is enabled. The first matching NId wins.
        for (HasScopeDefinition definition : getScopeDefinitions(true))
        {
            if (definition.getNId() == nId)
            {
                return definition;
            }
        }
        return null;
    }

    /**
     * Reads the byte as unsigned before searching.
     */
    public HasScopeDefinition getScopeDefinitionByNId(byte nId)
    {
        // For example byte -56 becomes 200, the NId that getEnabledScopeRefIds cast to -56.
        return getScopeDefinitionByNId(0xff & nId);
    }

    /**
     * Retrieves the enabled scope with the given numeric ID; <code>null</code> if none.
     */
    public HasScopeDefinition getEnabledScopeDefinitionByNId(int nId)
    {
        // Same search as getScopeDefinitionByNId, but over enabled definitions only.
        for (HasScopeDefinition definition : getEnabledScopes(true))
        {
            if (definition.getNId() == nId)
            {
                return definition;
            }
        }
        return null;
    }

    public HasScopeDefinition getEnabledScopeDefinitionByNId(byte nId)
    {
        // Unsigned conversion as in the other byte overload; getEnabledScopeNamesByNIds uses this
        // path for each byte.
        return getEnabledScopeDefinitionByNId(0xff & nId);
    }

    public HasScopeDefinition getEnabledScopeDefinitionByNId(Integer nId)
    {
        // A null boxed ID returns null instead of throwing on unboxing.
        return (null != nId) ? getEnabledScopeDefinitionByNId(nId.intValue()) : null;
    }

    /**
     * Retrieves the names of the enabled scopes with the given numeric IDs.
     */
    public Collection<String> getEnabledScopeNamesByNIds(byte[] nIds)
    {
        // IDs with no enabled definition are skipped, so the result can be shorter than the input,
        // and null or empty input gives an empty list. Names follow the input order, and a
        // repeated ID yields its name twice.
        List<String> result = new ArrayList<>();
        if (null != nIds)
        {
            for (byte nId : nIds)
            {
                // Each byte goes through the unsigned overload, so bytes produced by
                // getEnabledScopeRefIds map back to their NIds.
                HasScopeDefinition definition = getEnabledScopeDefinitionByNId(nId);
                if (null != definition)
                {
                    result.add(definition.getName());
                }
            }
        }
        return result;
    }

    /**
     * Filters the enabled scopes on two flags. A null mandatory accepts mandatory and optional
     * scopes alike, while requireOwnerPermission must match exactly. For example select(x, null,
     * false) keeps every enabled scope that does not need the owner's permission, and select(x,
     * TRUE, true) keeps only the mandatory ones that do.
     */
    private Collection<HasScopeDefinition> select(boolean openIdConnect, Boolean mandatory, boolean requireOwnerPermission)
    {
        List<HasScopeDefinition> result = new ArrayList<>();
        for (HasScopeDefinition definition : getEnabledScopes(openIdConnect))
        {
            if ((null == mandatory || mandatory.booleanValue() == definition.isMandatory()) && requireOwnerPermission == definition.isRequireOwnerPermission())
            {
                result.add(definition);
            }
        }
        return result;
    }

    /**
     * Mandatory and optional scopes alike, because mandatory is passed as null.
     */
    public Collection<HasScopeDefinition> getScopeDefinitionsThatDoNotRequireOwnerPermission(boolean openIdConnect)
    {
        return select(openIdConnect, null, false);
    }

    /**
     * The four mandatory-or-optional and permission combinations split the enabled scopes into
     * disjoint groups. Taken together, their results list each enabled scope exactly once.
     */
    public Collection<HasScopeDefinition> getMandatoryScopeDefinitionsThatRequireOwnerPermission(boolean openIdConnect)
    {
        return select(openIdConnect, Boolean.TRUE, true);
    }

    public Collection<HasScopeDefinition> getMandatoryScopeDefinitionsThatDoNotRequireOwnerPermission(boolean openIdConnect)
    {
        return select(openIdConnect, Boolean.TRUE, false);
    }

    public Collection<HasScopeDefinition> getOptionalScopeDefinitionsThatRequireOwnerPermission(boolean openIdConnect)
    {
        return select(openIdConnect, Boolean.FALSE, true);
    }

    public Collection<HasScopeDefinition> getOptionalScopeDefinitionsThatDoNotRequireOwnerPermission(boolean openIdConnect)
    {
        return select(openIdConnect, Boolean.FALSE, false);
    }

    /**
     * Indicates whether any enabled scope is granted without the owner's permission.
     */
    public boolean doesAnyScopeDefinitionNotRequireOwnerPermission(boolean openIdConnect)
    {
        // Same test as getScopeDefinitionsThatDoNotRequireOwnerPermission returning a non-empty
        // list. The whole filtered list is built just to check emptiness.
        return !select(openIdConnect, null, false).isEmpty();
    }

    /**
     * Indicates whether any enabled scope needs the owner's permission.
     */
    public boolean doesAnyScopeDefinitionRequireOwnerPermission(boolean openIdConnect)
    {
        // Counterpart with requireOwnerPermission true. Both methods return true at once when the
        // enabled scopes include both kinds.
        return !select(openIdConnect, null, true).isEmpty();
    }

    /**
     * Retrieves the enabled release of the attribute with the given client name by any enabled
     * scope; <code>null</code> if none.
     */
    public CFGOAuth2AttributeMapEntry getClientAttrDefByClientName(String clientName, boolean openIdConnect)
    {
        // Returns the first match in scope order, so an entry under a grant wins over one under an
        // OpenID Connect scope. The entry's own isEnabled flag is not consulted here, whereas the
        // local-name lookup below consults it.
        for (HasScopeDefinition definition : getEnabledScopes(openIdConnect))
        {
            CFGOAuth2AttributeMapEntry entry = definition.getClientAttributes().getByClientName(clientName);
            if (null != entry)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Retrieves the enabled release of the local attribute by any enabled scope; <code>null</code>
     * if none.
     */
    public CFGOAuth2AttributeMapEntry getClientAttrDefByLocalName(String localName, boolean openIdConnect)
    {
        for (HasScopeDefinition definition : getEnabledScopes(openIdConnect))
        {
            CFGOAuth2AttributeMapEntry entry = definition.getClientAttributes().getByLocalName(localName);
            // An entry that exists but is disabled is passed over and the search goes on, so an
            // enabled entry for the same local name under a later scope is returned instead.
            if (null != entry && entry.isEnabled())
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Retrieves the attributes released to the client whatever the scope; never <code>null</code>.
     */
    public CFGOAuth2AttributeMapping getClientAttributeMapping()
    {
        return m_clientAttributeMapping;
    }

    public void setClientAttributeMapping(CFGOAuth2AttributeMapping value)
    {
        // Null becomes a new empty mapping, which keeps the field non-null for the appendTo call
        // in createElement.
        m_clientAttributeMapping = (null != value) ? value : new CFGOAuth2AttributeMapping();
    }

    /**
     * Adds an authorization grant.
     */
    public void addAuthGrant(CFGAuthGrant grant)
    {
        // A null argument is ignored, and no duplicate check is made.
        if (null != grant)
        {
            m_authGrants.add(grant);
        }
    }

    /**
     * Keeps only the authorization grants with the given names.
     */
    public void retainSpecifiedAuthGrants(Collection<? extends String> names)
    {
        // Removes every grant whose name is not in names, and a null collection removes all of
        // them. For example grants [read, write, admin] with names [admin, read] leave [read,
        // admin], in their original order.
        m_authGrants.removeIf(grant -> null == names || !names.contains(grant.getName()));
    }

    /**
     * Retrieves the grant types the application supports.
     */
    public Collection<GrantType> getSupportedGrantTypes()
    {
        // The order of the result is fixed by the order of these checks, not by configuration.
        // ROCredentials maps to PASSWORD. For example the defaults, with authorization code and
        // refresh tokens on and the rest off, give [AUTHORIZATION_CODE, REFRESH_TOKEN].
        List<GrantType> result = new ArrayList<>();
        if (getSupportsAuthorizationCode())
        {
            result.add(GrantType.AUTHORIZATION_CODE);
        }
        if (getSupportsImplicit())
        {
            result.add(GrantType.IMPLICIT);
        }
        if (getSupportsROCredentials())
        {
            result.add(GrantType.PASSWORD);
        }
        if (getSupportsClientCredentials())
        {
            result.add(GrantType.CLIENT_CREDENTIALS);
        }
        if (getSupportsRefreshTokens())
        {
            result.add(GrantType.REFRESH_TOKEN);
        }
        if (isSupportsJwtBearer())
        {
            result.add(GrantType.JWT_BEARER);
        }
        return result;
    }

    /**
     * Retrieves the signature algorithms used with the application's tokens, user info responses
     * and request objects (DEFAULT and "none" left out).
     */
    public Collection<SignatureAlgorithm> getSignatureAlgorithms()
    {
        // A LinkedHashSet drops repeats and keeps first-seen order. The calls to
        // getAccessTokenFormat and getOpenIdConnect create and keep default settings if they were
        // absent.
        Set<SignatureAlgorithm> result = new LinkedHashSet<>();
        for (SignatureAlgorithm algorithm : new SignatureAlgorithm[] { getAccessTokenFormat().getSignatureAlgorithm(),
                getOpenIdConnect().getSignatureAlgorithm(), getOpenIdConnect().getUserInfoSignatureAlgorithm(),
                getOpenIdConnect().getRequestObjectSignatureAlgorithm() })
        {
            // Null, unsupported and DEFAULT entries are dropped. For example, with supported
            // algorithms A and B, the inputs A, A, DEFAULT and B give [A, B].
            if (null != algorithm && algorithm.isSupported() && SignatureAlgorithm.DEFAULT != algorithm)
            {
                result.add(algorithm);
            }
        }
        return result;
    }

    /**
     * Retrieves the contracts clients may ask for, by ID.
     */
    public Collection<String> getAuthorizedContractRefIds()
    {
        return refIds(m_authorizedContractReferences);
    }

    /**
     * Retrieves the contracts of extension grants, by ID.
     */
    public Collection<String> getExtGrantContractRefIds()
    {
        return refIds(m_extGrantContractReferences);
    }

    /**
     * Collects the non-null ref IDs in list order. References without one are skipped, so the
     * result can be shorter than the list, and repeated IDs are kept.
     */
    private static Collection<String> refIds(Collection<CFGOReference> references)
    {
        List<String> result = new ArrayList<>();
        for (CFGOReference reference : references)
        {
            if (null != reference.getRefId())
            {
                result.add(reference.getRefId());
            }
        }
        return result;
    }

    /**
     * Retrieves the cards shown to the user; never <code>null</code>.
     */
    public CFGAuthentication.CFGAuthCardList getAuthCards()
    {
        // Created lazily like the other optional settings, and kept so later edits persist.
        if (null == m_authCards)
        {
            m_authCards = new CFGAuthentication.CFGAuthCardList();
        }
        return m_authCards;
    }

    /**
     * Configuration element &lt;OpenIdConnect&gt;: OpenID Connect settings: the algorithms of ID tokens, user info responses and request objects, and the scopes.
     */
    public static class CFGOpenIdConnect
            extends XMLBase
            implements HasJWTConfiguration
    {
        /**
         * Element name passed to the parser factory and to the no-argument constructor.
         */
        private static final String TAG_NAME = "OpenIdConnect";

        /**
         * Shadows the outer class's constant of the same name and value. Inside this nested class,
         * this one is used.
         */
        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_SIGNATURE_ALGORITHM = "signatureAlgorithm";

        private static final String ATTR_KEY_MANAGEMENT_ALGORITHM = "keyManagementAlgorithm";

        private static final String ATTR_CONTENT_ENCRYPTION_ALGORITHM = "contentEncryptionAlgorithm";

        private static final String ATTR_USER_INFO_SIGNATURE_ALGORITHM = "userInfoSignatureAlgorithm";

        private static final String ATTR_USER_INFO_KEY_MANAGEMENT_ALGORITHM = "userInfoKeyManagementAlgorithm";

        private static final String ATTR_USER_INFO_CONTENT_ENCRYPTION_ALGORITHM = "userInfoContentEncryptionAlgorithm";

        private static final String ATTR_REQUEST_OBJECT_SIGNATURE_ALGORITHM = "requestObjectSignatureAlgorithm";

        private static final String ATTR_REQUEST_OBJECT_KEY_MANAGEMENT_ALGORITHM = "requestObjectKeyManagementAlgorithm";

        private static final String ATTR_REQUEST_OBJECT_CONTENT_ENCRYPTION_ALGORITHM = "requestObjectContentEncryptionAlgorithm";

        private static final String ATTR_ALL_CLAIMS_IN_ID_TOKEN = "allClaimsInIdToken";

        private static final String ATTR_NO_ID_TOKEN_REFRESH = "noIdTokenRefresh";

        /**
         * Defaults: disabled, DEFAULT signature and content encryption, and NONE key management,
         * for ID tokens, user info and request objects alike, with both flags off. The same
         * defaults appear in the fields, the parser and createElement.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
                new AttrDefEnum(ATTR_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT).defaultValue(SignatureAlgorithm.DEFAULT),
                new AttrDefEnum(ATTR_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE).defaultValue(KeyManagementAlgorithm.NONE),
                new AttrDefEnum(ATTR_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT).defaultValue(ContentEncryptionAlgorithm.DEFAULT),
                new AttrDefEnum(ATTR_USER_INFO_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT).defaultValue(SignatureAlgorithm.DEFAULT),
                new AttrDefEnum(ATTR_USER_INFO_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE).defaultValue(KeyManagementAlgorithm.NONE),
                new AttrDefEnum(ATTR_USER_INFO_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT).defaultValue(ContentEncryptionAlgorithm.DEFAULT),
                new AttrDefEnum(ATTR_REQUEST_OBJECT_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT).defaultValue(SignatureAlgorithm.DEFAULT),
                new AttrDefEnum(ATTR_REQUEST_OBJECT_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE).defaultValue(KeyManagementAlgorithm.NONE),
                new AttrDefEnum(ATTR_REQUEST_OBJECT_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT).defaultValue(ContentEncryptionAlgorithm.DEFAULT),
                new AttrDefBoolean(ATTR_ALL_CLAIMS_IN_ID_TOKEN).defaultValue(false),
                new AttrDefBoolean(ATTR_NO_ID_TOKEN_REFRESH).defaultValue(false));

        /**
         * Parser factory. The element constructor is private, so code outside
         * CFGOAuth2ApplicationBase can build an instance from an element only through this
         * factory.
         */
        private static final XMLBaseFactory<CFGOpenIdConnect> FACTORY = new CFGFactoryBase<CFGOpenIdConnect>(TAG_NAME)
        {
            @Override
            public CFGOpenIdConnect newInstance(Element element)
            {
                return new CFGOpenIdConnect(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGOpenIdConnect> getFactory()
        {
            return FACTORY;
        }

        /**
         * Off by default, so getScopeDefinitions(true) adds no OpenID Connect scopes until enabled
         * is set.
         */
        private boolean m_enabled = false;
        private SignatureAlgorithm m_signatureAlgorithm = SignatureAlgorithm.DEFAULT;
        private KeyManagementAlgorithm m_keyManagementAlgorithm = KeyManagementAlgorithm.NONE;
        private ContentEncryptionAlgorithm m_contentEncryptionAlgorithm = ContentEncryptionAlgorithm.DEFAULT;
        private SignatureAlgorithm m_userInfoSignatureAlgorithm = SignatureAlgorithm.DEFAULT;
        private KeyManagementAlgorithm m_userInfoKeyManagementAlgorithm = KeyManagementAlgorithm.NONE;
        private ContentEncryptionAlgorithm m_userInfoContentEncryptionAlgorithm = ContentEncryptionAlgorithm.DEFAULT;
        private SignatureAlgorithm m_requestObjectSignatureAlgorithm = SignatureAlgorithm.DEFAULT;
        private KeyManagementAlgorithm m_requestObjectKeyManagementAlgorithm = KeyManagementAlgorithm.NONE;
        private ContentEncryptionAlgorithm m_requestObjectContentEncryptionAlgorithm = ContentEncryptionAlgorithm.DEFAULT;
        private boolean m_allClaimsInIdToken = false;
        private boolean m_noIdTokenRefresh = false;
        /**
         * Final list filled in place by the parser, the copy constructor and addScope.
         */
        private final List<CFGScope> m_scopes = new ArrayList<>();

        /**
         * New setting: disabled, every algorithm DEFAULT or NONE, and no scopes. This is also what
         * the outer getOpenIdConnect creates when none is configured.
         */
        public CFGOpenIdConnect()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Copies every field. Each scope is rebuilt through CFGScope's copy constructor into this
         * object's own list.
         */
        public CFGOpenIdConnect(CFGOpenIdConnect that)
        {
            super(that);
            m_enabled = that.m_enabled;
            m_signatureAlgorithm = that.m_signatureAlgorithm;
            m_keyManagementAlgorithm = that.m_keyManagementAlgorithm;
            m_contentEncryptionAlgorithm = that.m_contentEncryptionAlgorithm;
            m_userInfoSignatureAlgorithm = that.m_userInfoSignatureAlgorithm;
            m_userInfoKeyManagementAlgorithm = that.m_userInfoKeyManagementAlgorithm;
            m_userInfoContentEncryptionAlgorithm = that.m_userInfoContentEncryptionAlgorithm;
            m_requestObjectSignatureAlgorithm = that.m_requestObjectSignatureAlgorithm;
            m_requestObjectKeyManagementAlgorithm = that.m_requestObjectKeyManagementAlgorithm;
            m_requestObjectContentEncryptionAlgorithm = that.m_requestObjectContentEncryptionAlgorithm;
            m_allClaimsInIdToken = that.m_allClaimsInIdToken;
            m_noIdTokenRefresh = that.m_noIdTokenRefresh;
            for (CFGScope item : that.m_scopes)
            {
                m_scopes.add(new CFGScope(item));
            }
        }

        /**
         * Reads the attributes with the same defaults as the fields, then the child scopes in
         * document order.
         */
        private CFGOpenIdConnect(Element element)
        {
            super(element);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
            m_signatureAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT);
            m_keyManagementAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE);
            m_contentEncryptionAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT);
            m_userInfoSignatureAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_USER_INFO_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT);
            m_userInfoKeyManagementAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_USER_INFO_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE);
            m_userInfoContentEncryptionAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_USER_INFO_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT);
            m_requestObjectSignatureAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT);
            m_requestObjectKeyManagementAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE);
            m_requestObjectContentEncryptionAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT);
            m_allClaimsInIdToken = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALL_CLAIMS_IN_ID_TOKEN, false);
            m_noIdTokenRefresh = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_NO_ID_TOKEN_REFRESH, false);
            m_scopes.addAll(newCollection(element, CFGScope.getFactory()));
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        /**
         * May return DEFAULT. The outer getSignatureAlgorithms drops that value when it collects
         * algorithms.
         */
        public SignatureAlgorithm getSignatureAlgorithm()
        {
            return m_signatureAlgorithm;
        }

        public void setSignatureAlgorithm(SignatureAlgorithm value)
        {
            m_signatureAlgorithm = value;
        }

        public KeyManagementAlgorithm getKeyManagementAlgorithm()
        {
            return m_keyManagementAlgorithm;
        }

        public void setKeyManagementAlgorithm(KeyManagementAlgorithm value)
        {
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

        public SignatureAlgorithm getUserInfoSignatureAlgorithm()
        {
            return m_userInfoSignatureAlgorithm;
        }

        public void setUserInfoSignatureAlgorithm(SignatureAlgorithm value)
        {
            m_userInfoSignatureAlgorithm = value;
        }

        public KeyManagementAlgorithm getUserInfoKeyManagementAlgorithm()
        {
            return m_userInfoKeyManagementAlgorithm;
        }

        public void setUserInfoKeyManagementAlgorithm(KeyManagementAlgorithm value)
        {
            m_userInfoKeyManagementAlgorithm = value;
        }

        public ContentEncryptionAlgorithm getUserInfoContentEncryptionAlgorithm()
        {
            return m_userInfoContentEncryptionAlgorithm;
        }

        public void setUserInfoContentEncryptionAlgorithm(ContentEncryptionAlgorithm value)
        {
            m_userInfoContentEncryptionAlgorithm = value;
        }

        public SignatureAlgorithm getRequestObjectSignatureAlgorithm()
        {
            return m_requestObjectSignatureAlgorithm;
        }

        public void setRequestObjectSignatureAlgorithm(SignatureAlgorithm value)
        {
            m_requestObjectSignatureAlgorithm = value;
        }

        public KeyManagementAlgorithm getRequestObjectKeyManagementAlgorithm()
        {
            return m_requestObjectKeyManagementAlgorithm;
        }

        public void setRequestObjectKeyManagementAlgorithm(KeyManagementAlgorithm value)
        {
            m_requestObjectKeyManagementAlgorithm = value;
        }

        public ContentEncryptionAlgorithm getRequestObjectContentEncryptionAlgorithm()
        {
            return m_requestObjectContentEncryptionAlgorithm;
        }

        public void setRequestObjectContentEncryptionAlgorithm(ContentEncryptionAlgorithm value)
        {
            m_requestObjectContentEncryptionAlgorithm = value;
        }

        public boolean isAllClaimsInIdToken()
        {
            return m_allClaimsInIdToken;
        }

        public void setAllClaimsInIdToken(boolean value)
        {
            m_allClaimsInIdToken = value;
        }

        public boolean isNoIdTokenRefresh()
        {
            return m_noIdTokenRefresh;
        }

        public void setNoIdTokenRefresh(boolean value)
        {
            m_noIdTokenRefresh = value;
        }

        /**
         * Read-only live view in document order. The outer class appends these scopes after the
         * authorization grants.
         */
        public Collection<CFGScope> getScopes()
        {
            return Collections.unmodifiableList(m_scopes);
        }

        /**
         * A null argument is ignored. Later outer scope queries see the new scope, because they
         * read this list at call time.
         */
        public void addScope(CFGScope value)
        {
            if (null != value)
            {
                m_scopes.add(value);
            }
        }

        /**
         * Retrieves the scope with the given name; <code>null</code> if none.
         */
        public CFGScope getScope(String name)
        {
            // A null name returns null, and among duplicates the first wins. Neither a scope's
            // enabled state nor this setting's enabled flag is checked in this lookup.
            for (CFGScope scope : m_scopes)
            {
                if (null != name && name.equals(scope.getName()))
                {
                    return scope;
                }
            }
            return null;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Appends this element's attribute definitions to the list the superclass returned.
            // When that list is null, nothing is added and null is passed on.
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
            // Validates the base element first, then each scope.
            super.validate(messages);
            validate(messages, m_scopes);
        }

        @Override
        public Element createElement(Document document)
        {
            // Writes each attribute together with the default the parser uses, then appends the
            // scopes as child elements in list order.
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_ALGORITHM, m_signatureAlgorithm, SignatureAlgorithm.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KEY_MANAGEMENT_ALGORITHM, m_keyManagementAlgorithm, KeyManagementAlgorithm.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, m_contentEncryptionAlgorithm, ContentEncryptionAlgorithm.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_INFO_SIGNATURE_ALGORITHM, m_userInfoSignatureAlgorithm, SignatureAlgorithm.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_INFO_KEY_MANAGEMENT_ALGORITHM, m_userInfoKeyManagementAlgorithm, KeyManagementAlgorithm.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_INFO_CONTENT_ENCRYPTION_ALGORITHM, m_userInfoContentEncryptionAlgorithm, ContentEncryptionAlgorithm.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_SIGNATURE_ALGORITHM, m_requestObjectSignatureAlgorithm, SignatureAlgorithm.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_KEY_MANAGEMENT_ALGORITHM, m_requestObjectKeyManagementAlgorithm, KeyManagementAlgorithm.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_CONTENT_ENCRYPTION_ALGORITHM, m_requestObjectContentEncryptionAlgorithm, ContentEncryptionAlgorithm.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALL_CLAIMS_IN_ID_TOKEN, m_allClaimsInIdToken, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NO_ID_TOKEN_REFRESH, m_noIdTokenRefresh, false);
            append(element, m_scopes);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            // Adds one labelled line per field, one level deeper than the element itself. The
            // scope list is printed last.
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
            StringUtil.toString(sb, "Signature algorithm", m_signatureAlgorithm, indent + 1);
            StringUtil.toString(sb, "Key management algorithm", m_keyManagementAlgorithm, indent + 1);
            StringUtil.toString(sb, "Content encryption algorithm", m_contentEncryptionAlgorithm, indent + 1);
            StringUtil.toString(sb, "User info signature algorithm", m_userInfoSignatureAlgorithm, indent + 1);
            StringUtil.toString(sb, "User info key management algorithm", m_userInfoKeyManagementAlgorithm, indent + 1);
            StringUtil.toString(sb, "User info content encryption algorithm", m_userInfoContentEncryptionAlgorithm, indent + 1);
            StringUtil.toString(sb, "Request object signature algorithm", m_requestObjectSignatureAlgorithm, indent + 1);
            StringUtil.toString(sb, "Request object key management algorithm", m_requestObjectKeyManagementAlgorithm, indent + 1);
            StringUtil.toString(sb, "Request object content encryption algorithm", m_requestObjectContentEncryptionAlgorithm, indent + 1);
            StringUtil.toString(sb, "All claims in id token", Boolean.valueOf(m_allClaimsInIdToken), indent + 1);
            StringUtil.toString(sb, "No id token refresh", Boolean.valueOf(m_noIdTokenRefresh), indent + 1);
            StringUtil.toString(sb, "Scopes", m_scopes, indent + 1);
            return sb;
        }
    }
    /**
     * Configuration element &lt;DPoP&gt;: demonstration of proof of possession (RFC 9449): whether it is required, and the server nonces (lifetime in minutes).
     */
    public static class CFGDPoP
            extends XMLBase
    {
        private static final String TAG_NAME = "DPoP";

        private static final String ATTR_REQUIRED = "required";

        private static final String ATTR_USE_NONCE = "useNonce";

        private static final String ATTR_NONCE_TTL = "nonceTTL";

        /**
         * Defaults: not required, no nonce, lifetime 5. They are repeated in the fields, the
         * parser and createElement.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_REQUIRED).defaultValue(false),
                new AttrDefBoolean(ATTR_USE_NONCE).defaultValue(false),
                new AttrDefInteger(ATTR_NONCE_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(5));

        /**
         * Parser factory. Code outside the enclosing class can build an instance from an element
         * only through it, because the element constructor is private.
         */
        private static final XMLBaseFactory<CFGDPoP> FACTORY = new CFGFactoryBase<CFGDPoP>(TAG_NAME)
        {
            @Override
            public CFGDPoP newInstance(Element element)
            {
                return new CFGDPoP(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGDPoP> getFactory()
        {
            return FACTORY;
        }

        private boolean m_required = false;
        private boolean m_useNonce = false;
        /**
         * The nonce lifetime has no bound beyond the int range, so zero or negative values are
         * stored as given.
         */
        private int m_nonceTTL = 5;

        /**
         * Default DPoP setting, the same one the outer getDPoP creates when none is configured.
         */
        public CFGDPoP()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * All three fields are primitives, so assigning them copies them fully.
         */
        public CFGDPoP(CFGDPoP that)
        {
            super(that);
            m_required = that.m_required;
            m_useNonce = that.m_useNonce;
            m_nonceTTL = that.m_nonceTTL;
        }

        private CFGDPoP(Element element)
        {
            super(element);
            m_required = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, false);
            m_useNonce = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_NONCE, false);
            m_nonceTTL = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_NONCE_TTL, 5);
        }

        public boolean isRequired()
        {
            return m_required;
        }

        public void setRequired(boolean value)
        {
            m_required = value;
        }

        public boolean isUseNonce()
        {
            return m_useNonce;
        }

        public void setUseNonce(boolean value)
        {
            m_useNonce = value;
        }

        public int getNonceTTL()
        {
            return m_nonceTTL;
        }

        public void setNonceTTL(int value)
        {
            m_nonceTTL = value;
        }

        /**
         * Same pattern as the other elements: a null result from the superclass is passed through
         * unchanged.
         */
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
        public Element createElement(Document document)
        {
            // Each of the three attributes is written with the same default the parser uses for
            // it.
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, m_required, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_NONCE, m_useNonce, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NONCE_TTL, m_nonceTTL, 5);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            // One labelled line per field, one level deeper than the element.
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Required", Boolean.valueOf(m_required), indent + 1);
            StringUtil.toString(sb, "Use nonce", Boolean.valueOf(m_useNonce), indent + 1);
            StringUtil.toString(sb, "Nonce ttl", Integer.valueOf(m_nonceTTL), indent + 1);
            return sb;
        }
    }
    /**
     * Configuration element &lt;UiSettings&gt;: settings of the consent pages shown for a client.
     */
    public static class CFGUiSettings
            extends XMLBase
    {
        private static final String TAG_NAME = "UiSettings";

        private static final String ATTR_USE_CONTINUE_BUTTON = "useContinueButton";

        /**
         * The only attribute. It defaults to false here, in the field, in the parser and in
         * createElement.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_USE_CONTINUE_BUTTON).defaultValue(false));

        /**
         * Parser factory. It is the only way to reach the private element constructor from outside
         * the enclosing class.
         */
        private static final XMLBaseFactory<CFGUiSettings> FACTORY = new CFGFactoryBase<CFGUiSettings>(TAG_NAME)
        {
            @Override
            public CFGUiSettings newInstance(Element element)
            {
                return new CFGUiSettings(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGUiSettings> getFactory()
        {
            return FACTORY;
        }

        private boolean m_useContinueButton = false;

        /**
         * Default setting, the same one the outer getUiSettings creates when none is configured.
         */
        public CFGUiSettings()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Its single field is a primitive, so assigning it copies it fully.
         */
        public CFGUiSettings(CFGUiSettings that)
        {
            super(that);
            m_useContinueButton = that.m_useContinueButton;
        }

        private CFGUiSettings(Element element)
        {
            super(element);
            m_useContinueButton = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, false);
        }

        public boolean isUseContinueButton()
        {
            return m_useContinueButton;
        }

        public void setUseContinueButton(boolean value)
        {
            m_useContinueButton = value;
        }

        /**
         * A null result from the superclass is passed through, and nothing is added to it.
         */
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
        public Element createElement(Document document)
        {
            // Writes the single attribute with the parser's default.
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, m_useContinueButton, false);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Use continue button", Boolean.valueOf(m_useContinueButton), indent + 1);
            return sb;
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Collects the base attribute definitions and then the application's own. The nested
        // settings' definitions are not added here.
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
        // Base checks come first, then the child collections, then each optional setting that is
        // present. A setting created by a lazy getter is present and is therefore validated, even
        // if no element configured it.
        super.validate(messages);
        validate(messages, m_authGrants);
        validate(messages, m_resourceUris);
        validate(messages, m_authorizedContractReferences);
        validate(messages, m_extGrantContractReferences);
        // Wrapping the setting in a singleton lets the collection helper validate a single
        // optional child.
        if (null != m_openIdConnect)
        {
            validate(messages, Collections.singleton(m_openIdConnect));
        }
        if (null != m_PKCE)
        {
            validate(messages, Collections.singleton(m_PKCE));
        }
        if (null != m_tokenSharing)
        {
            validate(messages, Collections.singleton(m_tokenSharing));
        }
        if (null != m_resourceIndicators)
        {
            validate(messages, Collections.singleton(m_resourceIndicators));
        }
        if (null != m_jwtProfile)
        {
            validate(messages, Collections.singleton(m_jwtProfile));
        }
        if (null != m_mayAct)
        {
            validate(messages, Collections.singleton(m_mayAct));
        }
        if (null != m_accessTokenFormat)
        {
            validate(messages, Collections.singleton(m_accessTokenFormat));
        }
        if (null != m_DPoP)
        {
            validate(messages, Collections.singleton(m_DPoP));
        }
        if (null != m_tlsClientAuth)
        {
            validate(messages, Collections.singleton(m_tlsClientAuth));
        }
        if (null != m_uiSettings)
        {
            validate(messages, Collections.singleton(m_uiSettings));
        }
        if (null != m_loginParameters)
        {
            validate(messages, Collections.singleton(m_loginParameters));
        }
        if (null != m_authCards)
        {
            validate(messages, Collections.singleton(m_authCards));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        // Writes the base content first, then the attributes in declaration order, each with its
        // parser default.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_AUTHORIZATION_CODE, m_supportsAuthorizationCode, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_IMPLICIT, m_supportsImplicit, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_ROCREDENTIALS, m_supportsROCredentials, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_CLIENT_CREDENTIALS, m_supportsClientCredentials, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_REFRESH_TOKENS, m_supportsRefreshTokens, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPORTS_JWT_BEARER, m_supportsJwtBearer, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_TOKEN_REVOCATION, m_useTokenRevocation, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_SESSION_TOKEN_REVOCATION, m_useSessionTokenRevocation, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN_TIME_TO_LIVE, m_accessTokenTimeToLive, 3600L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_CODE_TIME_TO_LIVE, m_authCodeTimeToLive, 120);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN_TIME_TO_LIVE, m_refreshTokenTimeToLive, 2592000L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN_TIME_TO_LIVE_PERCENTAGE, m_refreshTokenTimeToLivePercentage, 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SESSION_REVOCATION_TOKEN_TIME_TO_LIVE, m_sessionRevocationTokenTimeToLive, 0L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ROTATE_REFRESH_TOKENS, m_rotateRefreshTokens, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_POLICY_REF_ID, m_authPolicyRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_RESOURCE_ID, m_nameResourceId);
        // Joins the IDs with single spaces, so [a1, b2] becomes "a1 b2", which the parser splits
        // back into the same list; an empty list passes null. IDs must not contain whitespace,
        // because the parser splits on it.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTHENTICATION_SOURCE_REF_IDS, m_authenticationSourceRefIds.isEmpty() ? null : String.join(" ", m_authenticationSourceRefIds));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ROGRANT_CONTRACT_REF_ID, m_ROGrantContractRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CCGRANT_CONTRACT_REF_ID, m_CCGrantContractRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTO_ROGRANT_REF_ID, m_autoROGrantRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SECONDARY_NAMING_ATTR, m_secondaryNamingAttr);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_CLIENT_LINKS, m_displayClientLinks, DisplayClientLinks.TRUE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_CLIENT_LOGO, m_displayClientLogo, DisplayClientLogo.TRUE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_CLIENT_NAME, m_displayClientName, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RFC6750_RESPONSE, m_RFC6750Response, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUPPRESS_NON_STANDARD_OUTPUT, m_suppressNonStandardOutput, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_ISSUER_RESPONSE_PARAM, m_useIssuerResponseParam, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_NO_USER_INTERACTION, m_allowNoUserInteraction, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_REQUEST_OBJECT, m_requireSignedRequestObject, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCRIPTED_MODE, m_scriptedMode, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HMAC_ALGORITHM, m_HMacAlgorithm, HmacAlgorithm.HMAC_SHA_256);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENC_SYMMETRIC_KEY_REF_NID, m_encSymmetricKeyRefNId, -1);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAC_SYMMETRIC_KEY_REF_NID, m_macSymmetricKeyRefNId, -1);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_URI_ORIGIN, m_requestUriOrigin);
        // Child collections go first: grants, resource URIs, authorized references, then extension
        // grant references. Both kinds of reference are written as the same element type, and on
        // reading they are told apart only by their decorator.
        append(element, m_authGrants);
        append(element, m_resourceUris);
        append(element, m_authorizedContractReferences);
        append(element, m_extGrantContractReferences);
        // Each optional setting is passed to appendIfNotEmpty as stored, whether null or not.
        // Defaults created by the lazy getters are passed as well.
        appendIfNotEmpty(element, m_openIdConnect);
        appendIfNotEmpty(element, m_PKCE);
        appendIfNotEmpty(element, m_tokenSharing);
        appendIfNotEmpty(element, m_resourceIndicators);
        appendIfNotEmpty(element, m_jwtProfile);
        appendIfNotEmpty(element, m_mayAct);
        appendIfNotEmpty(element, m_accessTokenFormat);
        appendIfNotEmpty(element, m_DPoP);
        appendIfNotEmpty(element, m_tlsClientAuth);
        appendIfNotEmpty(element, m_uiSettings);
        appendIfNotEmpty(element, m_loginParameters);
        appendIfNotEmpty(element, m_authCards);
        // The client attribute mapping appends its own content last. The field must be non-null at
        // this point.
        m_clientAttributeMapping.appendTo(element);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // One labelled line per field, one level deeper than the element. Optional settings are
        // passed as stored rather than through the lazy getters, so printing never creates
        // defaults.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Supports authorization code", Boolean.valueOf(m_supportsAuthorizationCode), indent + 1);
        StringUtil.toString(sb, "Supports implicit", Boolean.valueOf(m_supportsImplicit), indent + 1);
        StringUtil.toString(sb, "Supports rocredentials", Boolean.valueOf(m_supportsROCredentials), indent + 1);
        StringUtil.toString(sb, "Supports client credentials", Boolean.valueOf(m_supportsClientCredentials), indent + 1);
        StringUtil.toString(sb, "Supports refresh tokens", Boolean.valueOf(m_supportsRefreshTokens), indent + 1);
        StringUtil.toString(sb, "Supports jwt bearer", Boolean.valueOf(m_supportsJwtBearer), indent + 1);
        StringUtil.toString(sb, "Use token revocation", Boolean.valueOf(m_useTokenRevocation), indent + 1);
        StringUtil.toString(sb, "Use session token revocation", Boolean.valueOf(m_useSessionTokenRevocation), indent + 1);
        StringUtil.toString(sb, "Access token time to live", Long.valueOf(m_accessTokenTimeToLive), indent + 1);
        StringUtil.toString(sb, "Auth code time to live", Integer.valueOf(m_authCodeTimeToLive), indent + 1);
        StringUtil.toString(sb, "Refresh token time to live", Long.valueOf(m_refreshTokenTimeToLive), indent + 1);
        StringUtil.toString(sb, "Refresh token time to live percentage", Integer.valueOf(m_refreshTokenTimeToLivePercentage), indent + 1);
        StringUtil.toString(sb, "Session revocation token time to live", Long.valueOf(m_sessionRevocationTokenTimeToLive), indent + 1);
        StringUtil.toString(sb, "Rotate refresh tokens", Boolean.valueOf(m_rotateRefreshTokens), indent + 1);
        StringUtil.toString(sb, "Auth policy ref id", m_authPolicyRefId, indent + 1);
        StringUtil.toString(sb, "Name resource id", m_nameResourceId, indent + 1);
        StringUtil.toString(sb, "Authentication source ref ids", m_authenticationSourceRefIds, indent + 1);
        StringUtil.toString(sb, "Rogrant contract ref id", m_ROGrantContractRefId, indent + 1);
        StringUtil.toString(sb, "Ccgrant contract ref id", m_CCGrantContractRefId, indent + 1);
        StringUtil.toString(sb, "Auto rogrant ref id", m_autoROGrantRefId, indent + 1);
        StringUtil.toString(sb, "Secondary naming attr", m_secondaryNamingAttr, indent + 1);
        StringUtil.toString(sb, "Display client links", m_displayClientLinks, indent + 1);
        StringUtil.toString(sb, "Display client logo", m_displayClientLogo, indent + 1);
        StringUtil.toString(sb, "Display client name", Boolean.valueOf(m_displayClientName), indent + 1);
        StringUtil.toString(sb, "Rfc6750 response", Boolean.valueOf(m_RFC6750Response), indent + 1);
        StringUtil.toString(sb, "Suppress non standard output", Boolean.valueOf(m_suppressNonStandardOutput), indent + 1);
        StringUtil.toString(sb, "Use issuer response param", Boolean.valueOf(m_useIssuerResponseParam), indent + 1);
        StringUtil.toString(sb, "Allow no user interaction", Boolean.valueOf(m_allowNoUserInteraction), indent + 1);
        StringUtil.toString(sb, "Require signed request object", Boolean.valueOf(m_requireSignedRequestObject), indent + 1);
        StringUtil.toString(sb, "Scripted mode", Boolean.valueOf(m_scriptedMode), indent + 1);
        StringUtil.toString(sb, "Hmac algorithm", m_HMacAlgorithm, indent + 1);
        StringUtil.toString(sb, "Enc symmetric key ref nid", Integer.valueOf(m_encSymmetricKeyRefNId), indent + 1);
        StringUtil.toString(sb, "Mac symmetric key ref nid", Integer.valueOf(m_macSymmetricKeyRefNId), indent + 1);
        StringUtil.toString(sb, "Request uri origin", m_requestUriOrigin, indent + 1);
        StringUtil.toString(sb, "Auth grants", m_authGrants, indent + 1);
        StringUtil.toString(sb, "Resource uris", m_resourceUris, indent + 1);
        StringUtil.toString(sb, "Authorized contract references", m_authorizedContractReferences, indent + 1);
        StringUtil.toString(sb, "Ext grant contract references", m_extGrantContractReferences, indent + 1);
        StringUtil.toString(sb, "Open id connect", m_openIdConnect, indent + 1);
        StringUtil.toString(sb, "Pkce", m_PKCE, indent + 1);
        StringUtil.toString(sb, "Token sharing", m_tokenSharing, indent + 1);
        StringUtil.toString(sb, "Resource indicators", m_resourceIndicators, indent + 1);
        StringUtil.toString(sb, "Jwt profile", m_jwtProfile, indent + 1);
        StringUtil.toString(sb, "May act", m_mayAct, indent + 1);
        StringUtil.toString(sb, "Access token format", m_accessTokenFormat, indent + 1);
        StringUtil.toString(sb, "Dpo p", m_DPoP, indent + 1);
        StringUtil.toString(sb, "Tls client auth", m_tlsClientAuth, indent + 1);
        StringUtil.toString(sb, "Ui settings", m_uiSettings, indent + 1);
        StringUtil.toString(sb, "Login parameters", m_loginParameters, indent + 1);
        StringUtil.toString(sb, "Auth cards", m_authCards, indent + 1);
        return sb;
    }
}
