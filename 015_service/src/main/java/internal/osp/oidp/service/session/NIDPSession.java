/*
 * Holds one user's server-side session for the authentication service. The state includes
 * identifiers, timestamps, the principal, consumed and provided authentications, roles, markup,
 * per-tab session data and logout progress. A login runs authenticate(...), which attaches the
 * principal through setAuthPrincipal and then adds the authentication to the consumed list and
 * audits it. isAuthenticated(...) re-checks that list and forces a timeout logout when contexts
 * drop out. The doLogout, doIDPLogout and doSPLogout paths end in logout(...), which audits,
 * clears roles and authentications and bumps the epoch. State is written either as legacy XML
 * (toXML, read back by the String constructor) or as concise XML (toXmlConcise, read back by
 * fromXmlConcise and the private Element constructor). Audit data flows as a Properties map built
 * by gatherAuditInformation and consumed by auditAuthentication and auditLogout.
 */
package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.store.StorageCacheImpl;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.util.EventWindowCounter;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.HasAuditCustomField;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.roles.OSPRoleSet;
import internal.osp.framework.roles.OSPRoles;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.NameValuePairs;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.xml.schema.CFGRedirectUrl;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.exceptions.OSPEndlessAuthenticationLoopException;
import internal.osp.oidp.service.listeners.IAuthenticatedSessionListener;
import internal.osp.oidp.service.listeners.IProvidedAuthenticationListener;
import internal.osp.oidp.service.listeners.OIDPListener;
import internal.osp.oidp.service.logging.ContractFields;
import internal.osp.oidp.service.logging.EntityFields;
import internal.osp.oidp.service.logging.IdentityFields;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.message.NIDPCreateAcctMessage;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.message.NIDPLogoutMessage;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.profile.LogoutProfile;
import internal.osp.oidp.service.protocol.Introduction;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.saml.core.authentication.SAMLAuthentication;
import internal.osp.oidp.service.saml2.authentication.SAML2Authentication;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPProvidedAuthentications;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.wsfed.authentication.WSFedAuthentication;
import internal.osp.oidp.service.xml.HasToXmlConcise;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.DigestException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * NIDP session information.
 */
public class NIDPSession
	implements DataSourceContext, HasBuildString, HasLoggableName, HasToXmlConcise
{
    /**
     * The property name is this class's name plus ".log-session". The flag is read once when the
     * class loads, so setting the system property later has no effect. Boolean.parseBoolean yields
     * true only for "true" in any case; an absent property yields false.
     */
    private static final String PROP_LOG_SERIALIZED_SESSION = NIDPSession.class.getName() + ".log-session";
    private static final boolean LOG_SERIALIZED_SESSION = Boolean.parseBoolean(System.getProperty(PROP_LOG_SERIALIZED_SESSION));
    public static final String MARKUP_LOGOUT_LANDING = "lolnd";
    /**
     * MessageFormat fills these login templates in auditAuthentication: {0} is the user identifier
     * and {1} is the host string from the request context. The "local" template is chosen when the
     * authentication type is Local or none.
     */
    private static final String LOGIN_MESSAGE_TEMPLATE = "Successful login by {0} from {1}";
    private static final String LOCAL_LOGIN_MESSAGE_TEMPLATE = "Successful local login by {0} from {1}";
    /**
     * Filled with the role name and the principal's user identifier, or "Unknown" when there is no
     * principal. auditRoleAssignment uses the first template and auditRoleRemoval uses the second.
     */
    private static final String TEMPLATE_ADD_ROLE_DESC = "Role \"{0}\" granted to \"{1}\".";
    private static final String TEMPLATE_REMOVE_ROLE_DESC = "Role \"{0}\" revoked from \"{1}\".";
    
    /**
     * The persistent constant's XML form differs from its constant name. fromXml accepts either
     * spelling, so a value written by either form is read back correctly.
     */
    public static enum SessionType implements XMLEnum<SessionType>
    {
	TEMPORARY("TEMPORARY"),
	PERSISTENT("PERSISTANT");

	private final String m_xmlName;

	SessionType(String xmlName) {
	    m_xmlName = xmlName;
	}

	/**
	 * Matches the input, ignoring case, against each constant's XML name and then its constant
	 * name. Unknown input falls back to TEMPORARY, and so does null, since equalsIgnoreCase(null)
	 * is false. For example, "persistent" matches through name() and "PERSISTANT" matches through
	 * toXml(); both yield PERSISTENT.
	 */
	@Override
	public SessionType fromXml(String s) {
	    SessionType type = TEMPORARY;
	    for (SessionType t : values()) {
		if (
		    t.toXml().equalsIgnoreCase(s) ||
		    t.name().equalsIgnoreCase(s))
		{
		    type = t;
		    break;
		}
	    }
	    return type;
	}

	public String toXml() {
	    return m_xmlName;
	}

	@Override
	public SessionType[] enumValues() {
	    return values();
	}
    }

    /**
     * Logout progress serialized as the digits "0" to "2". setLogoutFlag maps null to LOGOUT_NONE,
     * so m_logoutFlag is never null.
     */
    private enum LogoutType
	implements XMLEnum<LogoutType>
    {
	LOGOUT_NONE("0"),
	LOGOUT_SINGLE("1"),
	LOGOUT_ALL("2");

	private final String m_xml;

	LogoutType(String xml) {
	    m_xml = xml;
	}

	@Override
	public LogoutType fromXml(String xml) {
	    return XMLEnumImpl.fromXml(xml, this);
	}

	public String toXml() {
	    return m_xml;
	}

	@Override
	public LogoutType[] enumValues() {
	    return values();
	}
    }

    /**
     * Introductions replaced wholesale by setIntroductions and scanned by isIntroducable.
     */
    private final Collection<Introduction> m_introductions;
    /**
     * Per-browser-tab session data keyed by decimal slot strings "0" to max-1. getSessionData
     * stores only numeric ids below the configured maximum; any other id gets a transient instance
     * that is never kept here.
     */
    private final Map<String, NIDPSessionData> m_sessionData;
    private final StorageCacheImpl m_storageCache;
    /**
     * Exactly one of m_legacyId and m_id is non-null. A legacy id is used when the configuration
     * asks for legacy cookies at creation, or when the session is rebuilt from legacy XML.
     * Otherwise m_id holds a Base64Url UUID.
     */
    private final NIDPSessionId m_legacyId;
    private final String m_id;
    private final SessionType m_sessionType;
    private final long m_createdTime;
    private final NIDPAuthenticationService m_service;

    /**
     * Next candidate slot for getSubId, kept in the range 0 to max-1 by wrapping back to zero.
     */
    private int m_subId;

    /**
     * Caches of the legacy identifier's string forms, filled lazily by getMutableId and
     * getImmutableId.
     */
    private String m_mutableId;
    private String m_immutableId;
    /**
     * Created lazily by getAuthTrackingId and cleared by reset, so the next read after a reset
     * generates a fresh value.
     */
    private String m_authTrackingId;
    private String m_mainJsp;
    private NIDPMessage m_message;
    /**
     * Starts true; callers flip it with setUpdateActivity and clearUpdateActivity and read it with
     * updateActivity().
     */
    private boolean m_updateActivity = true;
    /**
     * The value -1 marks "not authenticated". authenticate sets the current time, and logout and
     * reset return the value to -1.
     */
    private long m_authenticatedTime = -1;
    /**
     * Incremented by one on every logout so front-end controls can detect a change in
     * authentication state. setEpoch keeps it at zero or above.
     */
    private int m_epoch = 0;
    private long m_lastUsedTime;

    /**
     * Package-visible locale overrides. Only the language decides wasLocaleOverridden, and the
     * serializers write the locale only when a language is set.
     */
    String m_localeOverrideCountry = null;
    String m_localeOverrideLanguage = null;

    /**
     * Counts repeated authentication failures for a single contract. The value is null when no
     * contract is being tracked.
     */
    private EventWindowCounter m_failedAuthenticationWindow;
    
    /**
     * Null whenever no markup is present: reset drops the object once only non-persistent pairs
     * were removed and nothing is left.
     */
    private NameValuePairs m_markup;

    // Inter-tenant principals mapped to the same federation identity
    // as the current local principal. Does not imply any local identity
    // exists for the current user. Null until addInterTenantPrincipal(...)
    // is called.
    Collection<InterTenantPrincipal> m_interTenantPrincipals;
    /**
     * Set to true once removeInterTenantPrincipal has taken an entry. Serialized as the attribute
     * value "1" and read back by comparing with "1".
     */
    boolean m_triedInterTenantPrincipals;

    /**
     * Both are null until the first authentication or a deserialized session provides them; logout
     * sets both back to null. Most query methods treat null as "no authentications".
     */
    private NIDPConsumedAuthentications m_consumed;
    private NIDPProvidedAuthentications m_provided;
    /**
     * Lazily created hash sets, so duplicate entries collapse by equality. Null arguments are
     * ignored by the add methods.
     */
    private Collection<InterTenantAuthentication> m_consumedTenantAuthentications;
    private Collection<InterTenantAuthentication> m_suppliedTenantAuthentications;
    private LogoutType m_logoutFlag;
    private String m_logoutId;
    private NIDPPrincipal m_principal;
    private boolean m_showLogout;
    private LogoutRequest m_logoutRequest;
    private OSPRoles m_roles;

    /**
     * A LinkedHashSet keeps redirects in insertion order and ignores an equal redirect added
     * twice.
     */
    private Collection<HasLogoutRedirect> m_logoutRedirects;

    /**
     * Names with a LEGACY_ prefix belong to the legacy XML written by toXML. The short names
     * belong to the concise form written by toXmlConcise. Attributes without a prefix are shared
     * by both forms.
     */
    private static final String LEGACY_TAG_NAME = "Ssn";
    private static final String TAG_NAME = "S";
    private static final String TAG_INTER_TENANT_PRINCIPALS = "itps";
    private static final String ATTR_TRIED_INTER_TENANT_PRINCIPALS = "titp";
    private static final String ATTR_CREATED_TIME = "ct";
    private static final String ATTR_LAST_USED_TIME = "lut";
    private static final String ATTR_ID = "id";
    private static final String ATTR_AUTH_TRACKING_ID = "pid";

    private static final String LEGACY_TAG_AUTHENTICATIONS = "Aths";
    private static final String TAG_AUTHENTICATIONS = "At";
    private static final String TAG_AUTHENTICATIONS_CONSUMED = "Cn";
    private static final String TAG_AUTHENTICATIONS_PROVIDED = "Pv";

    private static final String LEGACY_TAG_SESSION_DATA_LIST = "SDL";
    private static final String TAG_SESSION_DATA_LIST = "DL";

    private static final String TAG_LOGOUT_REDIRECTS = "lr";

    private static final String ATTR_LOGOUT_FLAG = "lgtFlg";
    private static final String ATTR_SHOW_LOGOUT = "swLgt";
    private static final String ATTR_LOGOUT_ID = "lgtId";

    private static final String TAG_LOGOUT_REQUEST = "LgtReq";

    private static final String LEGACY_ATTR_VERSION = "v";

    private static final String LEGACY_VALUE_VERSION = "2.0";

    private static final String ATTR_LOCALE_LANGUAGE = "ll";
    private static final String ATTR_LOCALE_COUNTRY = "lc";
    private static final String ATTR_LOCALE_OVERRIDE = "lo";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_AUTHENTICATED_TIME = "at";
    private static final String ATTR_EPOCH = "ae";
    private static final String ATTR_MAIN_JSP = "mj";

    private static final String TAG_SUPPLIED_TENANT_AUTHENTICATIONS = "sta";
    private static final String TAG_CONSUMED_TENANT_AUTHENTICATIONS = "cta";

    private static final String LEGACY_ATTR_JAVA_CLASS = "javaClass";
    private static final String ATTR_JAVA_CLASS = "jc";

    /**
     * In the concise form, an IDP principal's authentication is stored as a reference into the
     * consumed authentications instead of inline. The value "1" for the provider id means "same as
     * the principal's own provider id". A missing identity id means it equals the provider id.
     */
    private static final String ATTR_PRINCIPAL_IDP_AUTH_PROVIDER_ID = "apid";
    private static final String ATTR_PRINCIPAL_IDP_AUTH_IDENTITY_ID = "aiid";

    /**
     * {0} is the source, {1} is the old identifier and {2} is the new one, filled by
     * auditAuthTrackingIdChange.
     */
    private static final String MSG_TEMPLATE_AUTH_TRACKING_ID_CHANGE = 
	"Authentication tracking identifier changed by {0} from {1} to {2}";
    private static final String AUTH_TRACKING_ID_CHANGE_EVENT_NAME = "NewAuthTrackingId";

    /**
     * Keys of the Properties map built by gatherAuditInformation. auditAuthentication and
     * auditLogout read the map back with the same keys, so the writer and both readers must agree
     * on every key.
     */
    private static final String AUDIT_AUTHENTICATION_TYPE_KEY = "AUTHTYPE";
    private static final String AUDIT_AUTHENTICATION_TYPE_LOCAL_VALUE = "Local";
    private static final String AUDIT_AUTHENTICATION_TYPE_TRUSTEDPROVIDER_VALUE = "TrustedProvider";
    private static final String AUDIT_AUTHENTICATION_TYPE_NONE_VALUE = "none";
    private static final String AUDIT_AUTHENTICATION_DIRECTION_KEY = "AUTHDIRECTION";
    private static final String AUDIT_AUTHENTICATION_DIRECTION_PROVIDED_VALUE = "Provided";
    private static final String AUDIT_AUTHENTICATION_DIRECTION_CONSUMED_VALUE = "Consumed";
    private static final String AUDIT_PROTOCOL_KEY = "PROTOCOL";
    private static final String AUDIT_PROTOCOL_SAML_VALUE = "saml";
    private static final String AUDIT_PROTOCOL_SAML2_VALUE = "saml2";
    private static final String AUDIT_PROTOCOL_WSFED_VALUE = "wsfed";
    private static final String AUDIT_PROTOCOL_NONE_VALUE = "none";

    private static final String AUDIT_MEPROVIDER_ID_KEY = "MEPROVIDERID";
    private static final String AUDIT_MEPROVIDER_PROVIDERID_KEY = "MEPROVIDERPROVIDERID";
    private static final String AUDIT_MEPROVIDER_NAME_KEY = "MEPROVIDERNAME";
    private static final String AUDIT_TRUSTEDPROVIDER_ID_KEY = "TRUSTEDPROVIDERID";
    private static final String AUDIT_TRUSTEDPROVIDER_PROVIDERID_KEY = "TRUSTEDPROVIDERPROVIDERID";
    private static final String AUDIT_TRUSTEDPROVIDER_NAME_KEY = "TRUSTEDPROVIDERNAME";
    private static final String AUDIT_USER_GUID_KEY = "USERGUID";
    private static final String AUDIT_USER_NAME_KEY = "USERNAME";
    private static final String AUDIT_USER_IDENTIFIER_KEY = "USERIDENTIFIER";
    private static final String AUDIT_USER_AUTHSOURCE_ID_KEY = "USERAUTHSRCID";
    private static final String AUDIT_USER_AUTHSOURCE_NAME_KEY = "USERAUTHSRCNAME";
    private static final String AUDIT_SESSION_ID_KEY = "SESSIONID";
    private static final String AUDIT_CONTRACT_ID_KEY = "CONTRACTID";
    private static final String AUDIT_CONTRACT_URI_KEY = "CONTRACTURI";
    private static final String AUDIT_CONTRACT_NAME_KEY = "CONTRACTNAME";
    private static final String AUDIT_NAME_IDENTIFIER_KEY = "NAMEIDENTIFIER";

    /**
     * Keys for the six custom audit fields. CUSTOM_FIELD_TO_KEY maps each configured field to its
     * key when gathering, and iterates the keys again when writing audit events.
     */
    private static final String AUDIT_CUSTOM_1_KEY = "CUSTOM1";
    private static final String AUDIT_CUSTOM_2_KEY = "CUSTOM2";
    private static final String AUDIT_CUSTOM_3_KEY = "CUSTOM3";
    private static final String AUDIT_CUSTOM_4_KEY = "CUSTOM4";
    private static final String AUDIT_CUSTOM_5_KEY = "CUSTOM5";
    private static final String AUDIT_CUSTOM_6_KEY = "CUSTOM6";

    /**
     * Delegates with a no-op log builder and no tracking identifier; one is generated on the first
     * getAuthTrackingId call.
     */
    public NIDPSession(
	NIDPAuthenticationService service,
	SessionType type)
    {
	this(service, type, null, LogMessageBuilder.NULL_INSTANCE, 0);
    }

    public NIDPSession(
	NIDPAuthenticationService service,
	SessionType type,
	LogMessageBuilder lmb,
	int indent)
    {
	this(service, type, null, lmb, indent);
    }

    public NIDPSession(
	NIDPAuthenticationService service,
	SessionType type,
	String authTrackingId)
    {
	this(service, type, authTrackingId, LogMessageBuilder.NULL_INSTANCE, 0);
    }

    /**
     * Creates a brand-new session. The creation time is the current time, and the last-used time
     * starts equal to it.
     */
    protected NIDPSession(
	final NIDPAuthenticationService service,
	final SessionType type,
	final String authTrackingId,
	final LogMessageBuilder lmb,
	final int indent)
    {
	m_introductions = new ArrayList<Introduction>();
	m_sessionData = new HashMap<String, NIDPSessionData>();
	m_storageCache = new StorageCacheImpl();
	m_service = service;
	// The flag is assigned directly and then normalized again through setLogoutFlag(null). Both
	// steps leave it at LOGOUT_NONE, the state every new session starts in.
	m_logoutFlag = LogoutType.LOGOUT_NONE;

	StringUtil.labelTerse(lmb, "New session", indent);

	m_createdTime = System.currentTimeMillis();
	setLastUsedTime(getCreatedTime());
	// A null type defaults to TEMPORARY, so getType never returns null.
	m_sessionType = (type != null) ? type : SessionType.TEMPORARY;
	m_showLogout = false;
	setLogoutRequest(null);
	m_logoutId = null;
	setLogoutFlag(null);
	m_subId = 0;

	// The identifier format is fixed here from the configuration and never changes for this
	// instance. The legacy form wraps an NIDPSessionId; the other form Base64Url-encodes a fresh
	// tenant UUID.
	if (isUseLegacyFormat()) {
            m_legacyId = new NIDPSessionId(getService());
	    m_id = null;
	    StringUtil.toStringTerse(lmb, "Identifier", m_legacyId.toString(), indent + 1);
	} else {
	    m_legacyId = null;
	    m_id = Base64Url.encode(getService().getTenant().newUUID());
	    StringUtil.toStringTerse(lmb, "Identifier", m_id, indent + 1);
	}
	StringUtil.toStringVerbose(lmb, "Type", m_sessionType, indent + 1);

	m_authTrackingId = authTrackingId;
	// With verbose logging, getAuthTrackingId is called here. When authTrackingId was null, that
	// call generates and stores a new identifier during construction rather than later.
	if (lmb.isLoggableVerbose()) {
	    StringUtil.toStringVerbose(lmb, "Tracking identifier", getAuthTrackingId(), indent + 1);	
	}

	m_mainJsp = null;
    }

    /**
     * Rebuilds a session from the legacy XML text produced by toXML. A parse failure is reported
     * as invalid input, and a missing id or times abort construction.
     */
    public NIDPSession(
	NIDPAuthenticationService service,
	String xml,
	LogMessageBuilder lmb,
	int indent)
	throws CoreException
    {
	m_introductions = new ArrayList<Introduction>();
	m_sessionData = new HashMap<String, NIDPSessionData>();
	m_storageCache = new StorageCacheImpl();

	StringUtil.labelTerse(lmb, "Constructing session instance from serialized form", indent);

	m_service = service;
	m_logoutFlag = LogoutType.LOGOUT_NONE; //default
	m_showLogout = false;
	setLogoutRequest(null);
	m_logoutId = null;
	setLogoutFlag(null);

	Document document = null;

	try {
	    document = XMLParserPoolInstance.getPool().parse(new StringReader(xml), false);
	} catch (XmlParseException e) {
	    throw new CoreRequestException("Error parsing session data.", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }

	Element root = document.getDocumentElement();
	// The created and last-used times both default to 0 when absent. A 0 in either is rejected
	// just below, so both attributes are mandatory in this format.
	m_createdTime =
	    XMLUtil.getLongAttributeNS(root, Namespace.NULL, ATTR_CREATED_TIME,
		0);
	setLastUsedTime(
	    XMLUtil.getLongAttributeNS(root, Namespace.NULL, ATTR_LAST_USED_TIME,
		0));
	if (0 == getCreatedTime() || 0 == getLastUsedTime()) {
	    throw new CoreRequestException("Session XML does not contain a valid \"created\" or \"last used\" time.");
	}
	
	// A missing authenticated time reads as -1, the "not authenticated" marker.
	m_authenticatedTime = 
	    XMLUtil.getLongAttributeNS(root, Namespace.NULL, ATTR_AUTHENTICATED_TIME,
		-1);

	setEpoch(
	    XMLUtil.getIntegerAttributeNS(root, Namespace.NULL, ATTR_EPOCH, 0));

	m_authTrackingId = XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_AUTH_TRACKING_ID);
	// A session read from legacy XML always gets a legacy identifier, whatever the current
	// configuration says. The id text is parsed by NIDPSessionId, and a DigestException from it is
	// wrapped as a request error.
	String id = XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_ID);
	if (!StringUtil.isDefined(id)) {
            throw new CoreRequestException("Missing session identifier");
        }
	try {
	    m_legacyId = new NIDPSessionId(service, id);
	} catch (DigestException e) {
	    throw new CoreRequestException(e);
	}
	m_id = null;
	// The missing-attribute default is PERSISTENT, the same default toXML passes when writing the
	// type.
	m_sessionType =
	    XMLUtil.getEnumAttributeNS(root, Namespace.NULL, ATTR_TYPE,
		SessionType.PERSISTENT);

	// An absent attribute leaves the main JSP null, which getMainJSP reports as "main".
	setMainJSP(XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_MAIN_JSP));

	// parse restores logout state, the principal, authentications, roles, locale and markup. It
	// must run before the principal check at the end, because it is what sets the principal.
	parse(service, root, lmb, indent);

	getStorageCache().setFrom(StorageCacheImpl.fromXml(root));

	//reconstruct message based on serialized version
	Element msg = XMLUtil.getChildElementNS(root, Namespace.NULL,
		"Msg");
	if (msg != null) {
	    String type = XMLUtil.getAttributeNS(msg, Namespace.NULL,
		    "ty");
	    if (type.equals(NIDPMessage.class.getSimpleName())) {
		m_message = new NIDPMessage(msg);
	    } else if (type.equals(NIDPError.class.getSimpleName())) {
		m_message = new NIDPError(msg, service);
	    } else if (type.equals(NIDPLogoutMessage.class.getSimpleName())) {
		m_message = new NIDPLogoutMessage(msg);
	    } else if (type.equals(NIDPCreateAcctMessage.class.getSimpleName())) {
		m_message = new NIDPCreateAcctMessage(msg);
	    }
	}

	// Establish previous failed authentication status.
	Element failCountElement = XMLUtil.getChildElementNS(root, Namespace.NULL, "Ewc");
	if (null != failCountElement) {
	    m_failedAuthenticationWindow = new EventWindowCounter(failCountElement);
	    // Drop the counter once it no longer tracks events.
	    if (!m_failedAuthenticationWindow.isStillTracking(
		120000L +
		m_failedAuthenticationWindow.getWindow()))
	    {
		m_failedAuthenticationWindow = null;
	    }
	}

	Element logoutRedirectsElement =
	    XMLUtil.getChildElementNS(root, Namespace.NULL, TAG_LOGOUT_REDIRECTS);
	if (logoutRedirectsElement != null) {
	    // Redirects that HasLogoutRedirect.fromXml cannot rebuild come back as null and are
	    // skipped. The others go through putLogoutRedirect, which rejects entries with no URL or
	    // no parameter name.
	    for (Element element : (Collection<Element>) (Collection) XMLUtil.getChildElements(logoutRedirectsElement)) {
		HasLogoutRedirect redirect =
		    HasLogoutRedirect.fromXml(element, getService().getTenant().getTenantConfiguration().getClassLoader());
		if (redirect != null) {
		   putLogoutRedirect(redirect);
		}
	    }
	}

	// Each session data entry is keyed by its own id. A reflection failure while rebuilding one is
	// wrapped as a request error.
	for (Element element : (Collection<Element>) (Collection) XMLUtil.getChildElements(XMLUtil.getChildElementNS(
	    root, Namespace.NULL, LEGACY_TAG_SESSION_DATA_LIST), "SD"))
	{
	    try {
		NIDPSessionData sessionData = new NIDPSessionData(service, element);
		m_sessionData.put(sessionData.getId(), sessionData);
	    } catch (CoreReflectionException e) {
		throw new CoreRequestException(e);
	    }
	}
	// Re-attaches the principal through setAuthPrincipal, which also registers this session with
	// the principal. parse sets a principal only when consumed authentications were present.
	if (getPrincipal() != null) {
	    setAuthPrincipal(getPrincipal(), LogMessageBuilder.NULL_INSTANCE, 0);
	}
    }

    /**
     * Rebuilds a session from the concise form; fromXmlConcise is the entry point. Unlike the
     * legacy constructor, it always ends with the plain m_id identifier.
     */
    private NIDPSession(
	NIDPAuthenticationService service,
	Element element,
	LogMessageBuilder lmb,
	int indent)
	throws CoreException
    {
	m_introductions = new ArrayList<Introduction>();
	m_sessionData = new HashMap<String, NIDPSessionData>();
	m_storageCache = new StorageCacheImpl();

	StringUtil.labelTerse(lmb, "Constructing session instance from concise serialized form", indent);

	m_service = service;
	m_logoutFlag = LogoutType.LOGOUT_NONE; //default
	m_showLogout = false;
	setLogoutRequest(null);
	m_logoutId = null;
	setLogoutFlag(null);

	m_createdTime =
	    XmlConciseUtil.getTimeAttributeNS(element, Namespace.NULL, ATTR_CREATED_TIME, 0);
	// The created time is read first because it is passed when reading the later times. A missing
	// last-used time defaults to the created time, so only a missing created time trips the zero
	// check.
	setLastUsedTime(
	    XmlConciseUtil.getTimeAttributeNS(element, Namespace.NULL, ATTR_LAST_USED_TIME, getCreatedTime(), getCreatedTime()));
	if (0 == getCreatedTime() || 0 == getLastUsedTime()) {
	    throw new CoreRequestException("Session XML does not contain a valid \"created\" or \"last used\" time.");
	}

	// A missing authenticated time reads as -1, matching the -1 default passed by the concise
	// writer.
	m_authenticatedTime = 
	    XmlConciseUtil.getTimeAttributeNS(element, Namespace.NULL, ATTR_AUTHENTICATED_TIME, getCreatedTime(), -1);

	setEpoch(
	    XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_EPOCH, 0));

	m_authTrackingId = XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_TRACKING_ID);
	// The id attribute is mandatory. It becomes m_id directly, and m_legacyId stays null.
	m_id = XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_ID);
	if (!StringUtil.isDefined(m_id)) {
            throw new CoreRequestException("Missing session identifier");
        }
	m_legacyId = null;
	m_sessionType =
	    XmlConciseUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE,
		SessionType.PERSISTENT);

	setMainJSP(XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_MAIN_JSP));

	parseConcise(service, element, lmb, indent);

	getStorageCache().setFrom(
	    StorageCacheImpl.fromXmlConcise(getService().getAtomizedStrings(), element));

	//reconstruct message based on serialized version
	m_message = NIDPMessage.fromXmlConcise(getService(), element);

	// Establish previous failed authentication status.
	m_failedAuthenticationWindow = EventWindowCounter.fromXmlConcise(element);
	if (m_failedAuthenticationWindow != null) {
	    // Drop the counter once it no longer tracks events.
	    if (!m_failedAuthenticationWindow.isStillTracking(
		120000L +
		m_failedAuthenticationWindow.getWindow()))
	    {
		m_failedAuthenticationWindow = null;
	    }
	}

	Element logoutRedirectsElement =
	    XmlConciseUtil.getChildElementNS(element, Namespace.NULL, TAG_LOGOUT_REDIRECTS);
	if (logoutRedirectsElement != null) {
	    for (HasLogoutRedirect redirect :
		LogoutRedirectAdapter.fromXmlConciseMultiple(logoutRedirectsElement, getService().getTenant().getTenantConfiguration().getClassLoader())) 
	    {
		putLogoutRedirect(redirect);
	    }
	}

	// The list is written only when some slot holds non-empty data, so its absence simply means no
	// session data.
	Element sdl = XmlConciseUtil.getChildElementNS(element, Namespace.NULL, TAG_SESSION_DATA_LIST);
	if (sdl != null) {
	    for (NIDPSessionData sessionData :
		NIDPSessionData.fromXmlConciseMultiple(service, sdl))
	    {
		m_sessionData.put(sessionData.getId(), sessionData);
	    }
	}

	// Re-registers the restored principal with this session, as in the legacy constructor.
	if (getPrincipal() != null) {
	    setAuthPrincipal(getPrincipal(), LogMessageBuilder.NULL_INSTANCE, 0);
	}
    }

    /**
     * NIDPService accessor.
     * 
     * @return NIDPService the NIDPService.
     */                     
    public NIDPAuthenticationService
	getService()
    {
	return m_service;
    }

    /**
     * Consulted only by the creating constructor to choose the identifier format. Later
     * configuration changes do not affect an existing instance.
     */
    protected boolean
	isUseLegacyFormat()
    {
	return getService().getConfigurationManager().isUseLegacyCookie();
    }

    /**
     * Read from the configuration on every call. It bounds slot numbering in getSubId,
     * getSessionData, hasAuthnRequestToIDP and both serializers.
     */
    protected int
	getMaxSessionDataInstances()
    {
	return getService().getConfigurationManager().getMaxSessionDataInstances();
    }

    public SessionType
	getType()
    {
	return m_sessionType;
    }

    /**
     * Session created time accessor (in milliseconds, relative to the UNIX epoch).
     * 
     * @return long the created time.
     */
    public long
	getCreatedTime()
    {
	return m_createdTime;
    }

    /**
     * Session last-used time accessor (in milliseconds, relative to the UNIX epoch).
     * 
     * @return long the last used time.
     */
    public long
	getLastUsedTime()
    {
	return m_lastUsedTime;
    }

    /**
     * <p>Last used time mutator. This actually will also update
     * the consumed authentications last used time value, if they
     * exist for this session.</p>
     */
    public void
	setLastUsedTime()
    {
	// Also refreshes the consumed authentications' last-used time when they exist, keeping both
	// timestamps in step.
	setLastUsedTime(System.currentTimeMillis());
	if (null != m_consumed) {
	    m_consumed.setLastUsedTime();
	}
    }

    /**
     * Last used time mutator.
     * 
     * @param lastUsedTime the last used time.
     */
    protected void
	setLastUsedTime(long lastUsedTime)
    {
	m_lastUsedTime = lastUsedTime;
    }

    /**
     * Last authenticated time accessor (in milliseconds, relative to the UNIX epoch).
     * 
     * @return long the last authenticated time.
     */
    public long
	getAuthenticatedTime()
    {
	return m_authenticatedTime;
    }

    /**
     * Authenticated time mutator.
     * 
     * @param authenticatedTime the last authenticated time to set in the session.
     */
    public void
	setAuthenticatedTime(
	    long authenticatedTime)
    {
	m_authenticatedTime = authenticatedTime;
    }

    /**
     * Gets present authentication epoch. Used by front end controls
     * to determine if authentication state has been change since the
     * last request was processed.
     * 
     * @return The current epoch value.
     */
    public int
	getEpoch()
    {
	return m_epoch;
    }

    /**
     * Gets present authentication epoch for serialization in URLs.
     * Used by front end controls to determine if authentication
     * state has been change since the last request was processed.
     * 
     * @return The current epoch serialized into a string.
     */
    public String
	getEpochForSerialization()
    {
	// Epoch 3 becomes "e-3". getEpochFromSerialization reverses this.
	return "e-" + getEpoch();
    }

    /**
     * Gets epoch number from its serialized version. Returns the default value
     * should the text be non-parseable.
     * 
     * @param epochText The epoch serialized as text. Takes the form
     * 		e-n, where n is a integer index value.
     * @param defaultEpoch The value to return should the epoch text be
     * 		invalid.
     * 
     * @return The integer epoch value or the default
     * 		value if it cannot be parsed.
     */
    public int
	getEpochFromSerialization(
	    final String epochText,
	    final int defaultEpoch)
    {
	// Text without the "e-" prefix, or null or empty text, yields the default. Otherwise the
	// suffix is parsed with the default as fallback: "e-3" gives 3, "3" gives the default. The
	// result is not clamped the way setEpoch clamps.
	int epoch = defaultEpoch;

	if (StringUtil.isDefined(epochText)) {
	    if (epochText.startsWith("e-")) {
		epoch = NumberUtil.parseInt(epochText.substring(2), defaultEpoch);
	    }
	}
	return epoch;
    }

    protected void
	setEpoch(
	    final int epoch)
    {
	// Negative values are clamped to zero, so -5 is stored as 0.
	m_epoch = (epoch >= 0) ? epoch : 0;
    }

    @Override
    public String
	getLoggableName()
    {
	// Produces the type name followed by the creation time in brackets, for log lines.
	StringBuilder sb = new StringBuilder();
	sb.append(getType()).append('[');
	sb.append(DateTimeUtil.getTime(DateTimeUtil.DF_MDHMSM, getCreatedTime()));
	sb.append(']');

	return sb.toString();
    }

    /**
     * Session subid accessor
     * 
     * @return String the session subid.
     */
    public String
	getSubId()
    {
	// Picks the slot for a new tab. Starting at m_subId and wrapping, it takes the first empty
	// slot. If all slots are full, it evicts the entry with the oldest create time and reuses its
	// slot. For example, with max 2, both slots full, slot 0 created at 100 and slot 1 at 50, slot
	// 1 is removed and "1" is returned; m_subId then wraps to 0.
	NIDPSessionData data = null;
	int index = -1;
	long createTime = 0;
	int subCtr = m_subId;

	// Prefers an unused session data slot, starting at the current
	// sub-identifier; otherwise tracks the oldest instance.
	for (int x = 0; x < getMaxSessionDataInstances(); x++) {
	    data = m_sessionData.get(Integer.toString(subCtr));
	    if (data == null) {
		index = -1;		    // Empty instance accessed, use new entry. 
		m_subId = subCtr;       // Track last entry used.
		break;
	    }
	    if (index == -1 || data.getCreateTime() < createTime) {
		createTime = data.getCreateTime();
		index = subCtr;
	    }
	    subCtr = subCtr + 1;
	    if (subCtr == getMaxSessionDataInstances()) {
		subCtr = 0;
            }
	}
	// Data is non-null only when the loop ran through without finding an empty slot, so this
	// branch is the eviction case.
	if (data != null) {
	    if (index != -1) {
		m_subId = index;        // Store index value of entry to reuse.
		m_sessionData.remove(Integer.toString(index));
            }
	}

	// Returns the chosen slot and advances the counter past it, wrapping to zero at the maximum.
	// With max 3 and slot 2 chosen, the result is "2" and m_subId becomes 0.
	m_subId = m_subId + 1;
	String result = Integer.toString(m_subId - 1);
	if (m_subId == getMaxSessionDataInstances()) {
	    m_subId = 0;
        }

	return result;
    }

    private String
	getSubIdForLogging()
    {
	// Repeats getSubId's slot choice without advancing m_subId or evicting, so buildString can
	// show the slot the next call would pick without changing state.
	NIDPSessionData data = null;
	int index = -1;
	long createTime = 0;
	int cur = m_subId;
	int subCtr = m_subId;

	for (int x = 0; x < getMaxSessionDataInstances(); x++) {
	    data = m_sessionData.get(Integer.toString(subCtr));
	    if (data == null) {
		index = -1;
		cur = subCtr;
		break;
	    }
	    if (index == -1 || data.getCreateTime() < createTime) {
		createTime = data.getCreateTime();
		index = subCtr;
	    }
	    subCtr = subCtr + 1;
	    if (subCtr == getMaxSessionDataInstances()) {
		subCtr = 0;
            }
	}
	if (data != null) {
	    if (index != -1) {
		cur = index;
            }
	}

	return Integer.toString(cur);
    }

    /**
     * Session data accessor
     * 
     * @return Collection<?extends NIDPSessionData> the list of session data
     * 	for this session, whereas each entry represents a browser instance,
     * 	should the browser support tabs.
     */
    public Collection<? extends NIDPSessionData>
	getSessionData()
    {
	// Covers only the stored slot entries, not the transient instances that getSessionData hands
	// out for ids it does not keep.
	return CollectionUtil.unmodifiableCollection(m_sessionData.values());
    }

    /**
     * Discern which NIDPSessionData instance to work with, extracting
     * the data following a redirect and augmenting it to the request
     * attributes.
     * 
     * @param hsr The servlet request object.
     * 
     * @return NIDPSessionData The instance corresponding to the instance
     *	found in the request attributes.
     */
    public NIDPSessionData
	getData(
	    HttpServletRequest hsr)
    {
	// The slot id comes from the "sid" request parameter first and the "sid" request attribute
	// second. The attribute lets later calls in the same request reuse the slot chosen by an
	// earlier call.
	NIDPSessionData data = null;

	LogMessageBuilder lmb = new LogMessageBuilder(
	    Level.FINER, Level.FINEST, getService().getLogging());
	StringUtil.messageTerse(lmb, "Get session data based on request", 0);

	String id = null;
	if (hsr != null) {
	    id = hsr.getParameter("sid");
	    if (!StringUtil.isDefined(id)) {
		id = (String) hsr.getAttribute("sid");
		if (lmb.isLoggableVerbose() && StringUtil.isDefined(id)) {
		    StringUtil.toStringVerbose(lmb, "Session data identifier source", "request attribute", 1);
		}
	    } else {
		StringUtil.toStringVerbose(lmb, "Session data identifier source", "request parameter", 1);
	    }
	}

	data = getData(hsr, id, lmb, 1);

	return data;
    }

    /**
     * Resolves the session data based on either the session identifier or sequentially
     * selects a proper session data for use.
     * 
     * @param hsr The current servlet request.
     * @param id The session data id, if any to use.
     * 
     * @return The session data instance found.
     */
    public NIDPSessionData
	getData(
	    HttpServletRequest hsr,
	    String id)
    {
	NIDPSessionData data = null;

	LogMessageBuilder lmb = new LogMessageBuilder(
	    Level.FINER, Level.FINEST, getService().getLogging());
	lmb.append("Get session data:\n");

	data = getData(hsr, id, lmb, 1);

	return data;
    }

    protected NIDPSessionData
	getData(
	    HttpServletRequest hsr,
	    String id,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	// A non-numeric id is logged and discarded. An undefined id allocates a slot through getSubId,
	// which may evict the oldest entry.
	NIDPSessionData data = null;

	String sid = id;
	if (StringUtil.isDefined(id)) {
	    try {
		Integer.parseInt(id);
	    } catch (NumberFormatException e) {
		StringUtil.toStringTerse(lmb, "Invalid session identifier", id, indent);
		sid = null;
	    }
	}
	if (!StringUtil.isDefined(sid)) {
	    sid = getSubId();
	}
	// Writing the chosen id back as the "sid" attribute makes later getData calls in this request
	// resolve to the same slot instead of allocating another.
	if (hsr != null) {
	    hsr.setAttribute("sid", sid);
	}
	data = getSessionData(sid, lmb, indent);

	return data;
    }

    /**
     * Session data accessor
     * 
     * @param sessionDataId session data id found in list.
     * 
     * @return NIDPSessionData object for the given session data id.
     */
    public NIDPSessionData
	getSessionData(
	    String sessionDataId)
    {
	NIDPSessionData data = null;
	LogMessageBuilder lmb = new
	    LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging());
	StringUtil.labelTerse(lmb, "Get session data", 0);
	data = getSessionData(sessionDataId, lmb, 1);
	return data;
    }

    public NIDPSessionData
	getSessionData(
	    String sessionDataId,
	    final LogMessageBuilder lmb,
	    int indent)
    {
	NIDPSessionData data;

	// A null id yields a transient instance named "default" that is not stored in the map.
	if (null == sessionDataId) {
	    StringUtil.toStringTerse(lmb, "Creating new session data; id", "default", indent);
	    data = new NIDPSessionData(getService(), "default");
	} else {
	    data = m_sessionData.get(sessionDataId);
	    if (data == null) {
		StringUtil.toStringTerse(lmb, "Creating new session data; id", sessionDataId, indent);
		data = new NIDPSessionData(getService(), sessionDataId);
		// A new instance is kept only when its id is a number from 0 to max-1. With max 5, "3" is
		// stored, while "7" or "abc" is returned but forgotten after this call.
		int id = StringUtil.parseInt(sessionDataId, -1);
		if (id != -1 && id < getMaxSessionDataInstances()) {
		    m_sessionData.put(sessionDataId, data);
		}
	    } else {
		// Reusing an existing slot pushes its expiration forward, which keeps active tabs from
		// being reaped.
		data.extendExpiration();
		StringUtil.labelTerse(lmb, "Found existing session data", indent);
		StringUtil.toStringTerse(lmb, "sid", sessionDataId, indent + 1);
		StringUtil.toStringDateTerse(lmb, "Expiration extended to", data.getExpiration(), indent + 1);
	    }

	    if (lmb.isLoggableTerse()) {
		// Usually, more than one call to getSessionData() will
		// occur per request, so the message is only logged when
		// the session data identifier changes within the request.
		SessionDataState sds = null;
		// The last logged id is kept in the request context. The builder is closed, and so
		// emitted, only when this call's id differs from the one recorded earlier in the same
		// request.
		OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
		if (ctx != null) {
		    SessionDataState sdsNew = new SessionDataState(sessionDataId);
		    sds =
			ctx.getServiceObject(
			    KEY_SESSION_DATA_STATE, SessionDataState.class);
		    if (sds != null) {
			if (!sds.equals(sdsNew)) {
			    sds = null;
			}
		    }
		    if (sds == null) {
			ctx.putServiceObject(KEY_SESSION_DATA_STATE, sdsNew);
		    }
		}
		if (sds == null) {
		    lmb.close();
		}
	    }
	}

	return data;
    }

    /**
     * Remove a session data instance.
     * 
     * @param sessionData The session data instance to remove from the session.
     */
    public void
	removeSessionData(
	    NIDPSessionData sessionData)
    {
	if (getService().getLogging().isLoggableTrace()) {
	    getService().getLogging().logTrace("Removing session data; id: " + sessionData.getId());
	}
	m_sessionData.remove(sessionData.getId());
    }

    /**
     * Perform cleanup of expired session data instances, reaping
     * the session data cache.
     * 
     * @param lmb The current log message builder instance to write to.
     * @param indent The current indent level for the data.
     * 
     * @return The number of session data instances removed.
     */
    public int
	reapSessionData(
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	int result = 0;

	// Entries whose expiration time has been reached are removed through the iterator. The entry
	// named by the current request's "sid" parameter is skipped even when expired; the "sid"
	// attribute is not consulted here.
	Iterator<NIDPSessionData> it = m_sessionData.values().iterator();
	if (it.hasNext()) {
	    StringUtil.labelTerse(lmb, "Clean up expired session data instances", indent);

	    // The session data of the current request is never removed.
	    String sdsid = null;
	    if (OSPRequestContext.getThreadLocal() != null) {
		sdsid = OSPRequestContext.getThreadLocal().getParameter("sid");
	    }

	    long now = System.currentTimeMillis();

	    while (it.hasNext()){

		NIDPSessionData sd = it.next();
		if (sdsid != null && sd.getId() != null && sd.getId().equals(sdsid)) {
		    continue;
		}
		// The boundary counts as expired: with now equal to the expiration, the entry is removed.
		if (now >= sd.getExpiration()) {
		    it.remove();
		    StringUtil.toStringVerbose(lmb, "Removed session data; id", sd.getId(), indent + 1);
		    ++result;
		}
	    }
	    if (result == 0) {
		StringUtil.messageVerbose(lmb, "No expired instances found", indent + 1);
	    } else {
		if (lmb.isLoggableTerse() && !lmb.isLoggableVerbose()) {
		    StringUtil.toStringTerse(lmb, "Number of expired instances removed", result, indent + 1);
		}
	    }
	}

	return result;
    }

    /**
     * Searches all associated session data instances searching for a request to the IDP.
     */
    public boolean
	hasAuthnRequestToIDP()
    {
	// Only the slot keys 0 to max-1 are checked, and the first instance with a pending request
	// ends the search.
	for (int i = 0; i < getMaxSessionDataInstances(); ++i) {
	    NIDPSessionData sd = m_sessionData.get(Integer.toString(i));
	    if (sd != null) {
		if (sd.hasAuthnRequestToIDP()) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Update activity status mutator.
     */
    public void
	setUpdateActivity()
    {
	m_updateActivity = true;
    }

    /**
     * Clear update activity status mutator.
     */
    public void
	clearUpdateActivity()
    {
	m_updateActivity = false;
    }

    /**
     * Update activity status accessor.
     * 
     * @return boolean the update activity status.
     */
    public boolean
	updateActivity()
    {
	return m_updateActivity;
    }

    /**
     * Session identifier accessor (mutable form).
     * 
     * @return String the session identifier.
     */
    public String
	getMutableId()
    {
	// When m_id is present it serves as both the mutable and the immutable form.
	if (m_id != null) {
	    return m_id;
	}
	// The legacy identifier's string form is cached on first use and reused afterwards.
	if (m_mutableId == null) {
	    m_mutableId = m_legacyId.toString();
	}
	return m_mutableId;
    }

    /**
     * Session identifier accessor (immutable form).
     * 
     * @return String the session identifier.
     */
    public String
	getImmutableId()
    {
	if (m_id != null) {
	    return m_id;
	}
	if (m_immutableId == null) {
	    m_immutableId = m_legacyId.toStringImmutable();
	}
	return m_immutableId;
    }

    /**
     * Authentication tracking identifier accessor. Creates a new
     * identifier if none is set.
     * 
     * @return String the authentication tracking identifier.
     */
    public String
	getAuthTrackingId()
    {
	// Reading the identifier creates one when none is set. Callers that must not trigger this,
	// such as buildString and the serializers, test m_authTrackingId directly.
	if (!StringUtil.isDefined(m_authTrackingId)) {
	    m_authTrackingId = Base64Url.encode(
		getService().getTenant().newUUID());
	}
	return m_authTrackingId;
    }

    /**
     * Authentication tracking identifier mutator.
     * 
     * @param authTrackingId The new authentication tracking
     * 		identifier. Undefined values are ignored.
     */
    public void
	updateAuthTrackingId(
	    final String authTrackingId)
    {
	if (StringUtil.isDefined(authTrackingId)) {
	    m_authTrackingId = authTrackingId;
	}
    }

    public static void
	auditAuthTrackingIdChange(
	    final NIDPAuthenticationService service,
	    final String newAuthTrackingId,
	    final String oldAuthTrackingId,
	    final String source,
	    final NIDPPrincipal principal)
    {
	// The audit is gated at FINER but built at INFO. The new identifier is recorded as the
	// initiator user auth id and the old one as the target. The principal's guid and user name
	// become the target only when a principal is given.
	if (service.getLogging().isAuditable(XdasTaxonomy.XDAS_AE_MODIFY_SESSION, Level.FINER)) {
	    AuditEvent ae = service.getLogging().buildAuthenticationAudit(
		XdasTaxonomy.XDAS_AE_MODIFY_SESSION,
		Level.INFO);
	    ae.setXdasOutcome(XdasOutcome.XDAS_OUT_SUCCESS);
	    ae.setEventLogData(AUTH_TRACKING_ID_CHANGE_EVENT_NAME);
	    ae.setInitiatorUserAuthId(newAuthTrackingId);
	    ae.setTargetUserAuthId(oldAuthTrackingId);
	    ae.setInitiatorSvcName(source);
	    if (principal != null) {
		ae.setTargetId(principal.getGuid());
		ae.setTargetName(principal.getUserName());
	    }
	    ae.setEventDescription(
		MessageFormat.format(MSG_TEMPLATE_AUTH_TRACKING_ID_CHANGE,
		    source,
		    oldAuthTrackingId,
		    newAuthTrackingId));
	    service.getLogging().audit(ae);
	}
	// A separate log entry is written only when FINER logging is on, so the builder is not created
	// otherwise.
	if (service.getLogging().isLoggableFiner()) {
	    try(LogMessageBuilder lmb = 
		new LogMessageBuilder(
		    Level.FINER, Level.FINEST, service.getLogging()))
	    {
		StringUtil.labelTerse(
		    lmb, "Set new authentication tracking identifier", 0);
		StringUtil.toStringAbbreviatedVerbose(
		    lmb, "Principal", principal, 1);
		StringUtil.toStringTerse(
		    lmb, "Source", source, 1); 
		StringUtil.toStringTerse(
		    lmb, "Existing identifier", oldAuthTrackingId, 1); 
		StringUtil.toStringTerse(
		    lmb, "New identifier", newAuthTrackingId, 1); 
	    }
	}
    }

    /**
     * Same as getAuthTrackingId().
     */
    public String
	getPrivateId()
    {
	return getAuthTrackingId();
    }

    /**
     * Resets the session data associated with this identifier.
     */
    public void
	reset()
    {
	// Clears the tracking id, the slot counter, all session data and the authenticated time.
	// Consumed and provided authentications, the principal, roles and logout redirects are left as
	// they are.
	m_authTrackingId = null;
	m_subId = 0;
	m_sessionData.clear();

	// Only persistent markup survives a reset.
	if (m_markup != null) {
	    m_markup.removeNonPersistent();
	    if (m_markup.isEmpty()) {
		m_markup = null;
            }
	}
	setAuthenticatedTime(-1);
    }

    /**
     * Removes all dynamic logout redirects.
     */
    public void
	resetLogoutRedirects()
    {
        // Dropping the set and clearLogoutRedirects have the same visible effect:
        // getLogoutRedirects returns an empty collection either way.
        m_logoutRedirects = null;
    }

    protected Collection<? extends NameValuePair>
	getMarkups()
    {
	// Returns an empty list instead of null, so callers can iterate without a check.
	if (m_markup == null) {
	    return Collections.emptyList();
	}
	return Collections.unmodifiableCollection(m_markup);
    }

    public void
	putMarkup(String name, String value)
    {
	putMarkup(new NameValuePair(name, value));
    }

    public void
	putPersistentMarkup(String name, String value)
    {
	// The third constructor argument marks the pair persistent, which is what lets it outlive
	// reset().
	putMarkup(new NameValuePair(name, value, true));
    }

    private void
	putMarkup(NameValuePair property)
    {
	// The holder is created on the first put only, keeping m_markup null for sessions without
	// markup.
	if (m_markup == null) {
	    m_markup = new NameValuePairs();
        }
	m_markup.add(property, true);
    }

    public String
	getMarkup(String name)
    {
	String retval = null;
	if (null != m_markup) {
	    NameValuePair property = m_markup.get(name);
	    if (null != property) {
		retval = property.getValue();
	    }
	}
	return retval;
    }

    public String
	removeMarkup(String name)
    {
	String retval = null;
	if (null != m_markup) {
	    NameValuePair property = m_markup.remove(name);
	    if (null != property) {
		retval = property.getValue();
	    }
	}
	return retval;
    }

    /**
     * Appends a redirect to the collection of dynamic logout redirects.
     * 
     * @param address The location to redirect the user to.
     * @param paramName The query parameter to append the location of where
     * 		the user came from.
     * 
     * @throws IllegalArgumentException If either address or paramName is invalid.
     */
    public void
	putLogoutRedirect(
	    String address,
	    String paramName)
	throws IllegalArgumentException
    {
	// Wraps the two strings in a configuration object and routes it through the validating
	// overload. An undefined address therefore fails with "Missing logout URL".
	CFGRedirectUrl redirect = new CFGRedirectUrl();
	redirect.setUrl(address);
	redirect.setReturnParamName(paramName);
	putLogoutRedirect(redirect);
    }

    /**
     * Appends a redirect to the collection of dynamic logout redirects.
     * 
     * @param redirect The redirect, holding the location to redirect the
     * 		user to and the query parameter name for the return location.
     * 
     * @throws IllegalArgumentException If the redirect, its URL or its
     * 		parameter name is missing.
     */
    public void
	putLogoutRedirect(HasLogoutRedirect redirect)
	throws IllegalArgumentException
    {
	// All three checks run before the set is created, so an invalid redirect leaves no empty set
	// behind.
	if (redirect == null) {
	    throw new IllegalArgumentException("URL data object may not be null");
	}
	if (!StringUtil.isDefined(redirect.getUrl())) {
	    throw new IllegalArgumentException("Missing logout URL");
	}
	if (!StringUtil.isDefined(redirect.getReturnParamName())) {
	    throw new IllegalArgumentException("Missing return parameter name");
	}
	if (m_logoutRedirects == null) {
	    m_logoutRedirects = new LinkedHashSet<HasLogoutRedirect>();
	}
	m_logoutRedirects.add(redirect);
    }

    /**
     * Returns the collection of dynamic logout redirects;
     * never returns null.
     * 
     * @return {@link Collection} The redirects.
     */
    public Collection<? extends HasLogoutRedirect>
	getLogoutRedirects()
    {
	if (m_logoutRedirects != null) {
	    return Collections.unmodifiableCollection(m_logoutRedirects);
	}
	return Collections.emptyList();
    }

    /**
     * Removes encountered URL entries.
     */
    public void
	clearLogoutRedirects()
    {
	if (m_logoutRedirects != null) {
	    m_logoutRedirects.clear();
	}
    }

    /**
     * Sets a session message.
     * 
     * @param message The message to set.
     */
    public void
	setMessage(NIDPMessage message)
    {
	// The builder is closed by try-with-resources so its output is flushed once the message is
	// set.
	try (LogMessageBuilder lmb = 
	    new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
	{
	    setMessage(message, lmb, 0);
	}
    }

    /**
     * Sets a session message.
     * 
     * @param message The message to set.
     */
    public void
	setMessage(
	    final NIDPMessage message,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
        // Passing null clears the message. Verbose logging prints the full message; terse logging
        // prints an abbreviated form.
        m_message = message;
	if (null == m_message) {
	    StringUtil.messageTerse(lmb, "Resetting session message", indent);
	} else {
	    StringUtil.labelTerse(lmb, "Setting session message", indent);
	    if (lmb.isLoggableVerbose()) {
		StringUtil.toStringVerbose(lmb, m_message, indent + 1);
	    } else {
		StringUtil.toStringAbbreviatedTerse(lmb, "Message", m_message, indent + 1);
	    }
	}
    }

    /**
     * Gets the current session message.
     * 
     * @return The message; may be null.
     */
    public NIDPMessage
	getMessage()
    {
	return m_message;
    }

    /**
     * Determine if main.jsp has been set.
     *
     * @return   boolean True if the main.jsp has been set, otherwise false.
     */
    public boolean
	isMainJSPSet()
    {
	return (m_mainJsp != null);
    }

    /**
     * Main.jsp accessor method.
     *
     * @return   Name of main.jsp
     */
    public String
	getMainJSP()
    {
	// Defaults to "main" when unset. The serializers omit the attribute when the value equals
	// "main", so an explicit "main" and an unset value read back alike.
	return (m_mainJsp != null) ? m_mainJsp : "main";
    }

    /**
     * Builds the path of the main JSP.
     *
     * @return   Path of main.jsp
     */
    public UriConstructor getMainJSPPath()
    {
	// Builds a relative path such as jsp/main.jsp, or jsp/err.jsp after markAuthenticationFailed
	// has switched the page.
	UriConstructor retval = new GenericURI();
	retval.appendPathComponent("jsp");
	retval.appendPathComponent(getMainJSP() + ".jsp");
	return retval;
    }

    /**
     * Main.jsp mutator method.
     */
    public void
	setMainJSP(
	    String mainJSP)
    {
	m_mainJsp = mainJSP;
    }

    /**
     * Replaces the JSP introductions.
     */
    public void
	setIntroductions(
	    Collection<? extends Introduction> introductions)
    {
	// Copies the given introductions into this session's own list. Null just clears it.
	m_introductions.clear();
	if (introductions != null) {
	    m_introductions.addAll(introductions);
	}
    }

    public boolean
	isIntroducable(
	    String id)
    {
	// True as soon as any introduction accepts the id; an empty list gives false.
	boolean result = false;
	Iterator<Introduction> setIter = m_introductions.iterator();
	while (setIter.hasNext()) {
	    Introduction intro = setIter.next();
	    if (intro.isIntroducable(id)) {
		result = true;
		break;
	    }
	}
	return result;
    }

    /**
     * Tracks failures only for a non-null contract with a positive endless-loop window. When
     * markEvent reports the threshold, the page switches to "err", the counter is dropped and
     * OSPEndlessAuthenticationLoopException is thrown with the two reported values.
     */
    public void
	markAuthenticationFailed(
	    HttpServletRequest hsr,
	    AuthenticationContract contract)
	throws CoreException
    {
	// If the contract defines an endless loop window, track repeats
	// of unsuccessful authentications. Trigger error page should
	// it occur.
	if (
	    null != contract &&
	    0L < contract.getEndlessLoopWindow())
	{
	    // Update previous instance of counter if matching failed
	    // contract.
	    if (
		null != m_failedAuthenticationWindow &&
		contract.getId().equals(m_failedAuthenticationWindow.getId()))
	    {
		// The same contract failed again, so the existing counter accumulates another event.
		long[] endlessLoopThreshold = m_failedAuthenticationWindow.markEvent();
		if (null != endlessLoopThreshold) {
		    m_mainJsp = "err";
		    m_failedAuthenticationWindow = null;

		    throw new OSPEndlessAuthenticationLoopException(getService(), Level.SEVERE, Long.toString(endlessLoopThreshold[1]), Long.toString(endlessLoopThreshold[0]));
		}
	    // Cross contract failure. Start counting now.	
	    } else {
		// A different contract, or no counter yet, replaces any previous counter. Events counted
		// for another contract are discarded, and this failure is marked as the first event of the
		// new counter.
		m_failedAuthenticationWindow = new EventWindowCounter(
		    contract.getId(), contract.getEndlessLoopWindow(), contract.getEndlessLoopThresholdCount());

		long[] endlessLoopThreshold = m_failedAuthenticationWindow.markEvent();
		if (null != endlessLoopThreshold) {
		    m_mainJsp = "err";
		    m_failedAuthenticationWindow = null;
		    throw new OSPEndlessAuthenticationLoopException(getService(), Level.SEVERE, Long.toString(endlessLoopThreshold[1]), Long.toString(endlessLoopThreshold[0]));
		}
	    }
	}
    }

    /**
     * Checks whether the display language was overridden
     * (as opposed to be driven solely by the HTTP request).
     * 
     * @return boolean True if the user was explicitly set.
     *   Otherwise, false.
     */
    public boolean
	wasLocaleOverridden()
    {
	// Only the language decides. A country set without a language counts as not overridden and is
	// also not serialized.
	return (null != m_localeOverrideLanguage);
    }

    /**
     * Accessor method for the user-explicitly set language.
     * 
     * @return  The ISO639-1 (two-letter) language code.
     */
    public String
	getLocaleOverrideLanguage()
    {
	return m_localeOverrideLanguage;
    }

    /**
     * Sets the language--if different than what was implied by the HTTP (browser)
     * request. This is the sole delimeter for whether a user explicitly selected
     * the display locale, or not--as opposed to obtaining the locale implicitly
     * from the HTTP request.
     * 
     * @param language  The ISO639-1 (two-letter) language code.
     */
    public void
	setLocaleOverrideLanguage(
		String language)
    {
	m_localeOverrideLanguage = language;
    }

    /**
     * Accessor method for the user-explicitly set country.
     * 
     * @return  The ISO 3166-2 (two-letter) country code.
     */
    public String
	getLocaleOverrideCountry()
    {
	return m_localeOverrideCountry;
    }

    /**
     * Sets the country--if different than what was implied by the HTTP (browser)
     * request. If this value is set, setLocaleOverrideLanguage(...)
     * must be set as well.
     * 
     * @param country  The ISO 3166-2 (two-letter) country code.
     */
    public void
	setLocaleOverrideCountry(
		String country)
    {
	m_localeOverrideCountry = country;
    }

    protected StorageCacheImpl
	getStorageCache()
    {
	return m_storageCache;
    }

    @Override
    public String
	getItem(String key)
    {
	// The DataSourceContext item methods all delegate to the storage cache, which both serializers
	// persist with the session.
	return getStorageCache().getItem(key);
    }

    @Override
    public void
	putItem(String key, String value)
    {
	getStorageCache().putItem(key, value);
    }

    @Override
    public String
	removeItem(String key)
    {
	return getStorageCache().removeItem(key);
    }

    @Override
    public Iterable<Map.Entry<String, String>>
	items()
    {
	return getStorageCache().items();
    }

    public void
	setPrincipal(NIDPPrincipal principal)
    {
	// Plain assignment. Unlike setAuthPrincipal, it does not register this session with the
	// principal.
	m_principal = principal;
    }

    public NIDPPrincipal
	getPrincipal()
    {
	return m_principal;
    }

    /**
     * Adds a principal to the list of other principals associated
     * with the same identity.
     */
    public void
	addInterTenantPrincipal(InterTenantPrincipal principal)
    {
	// The list is created on first add. ArrayList keeps insertion order and allows the same
	// principal twice.
	if (m_interTenantPrincipals == null) {
	    m_interTenantPrincipals = new ArrayList<InterTenantPrincipal>();
	}
	m_interTenantPrincipals.add(principal);
    }

    /**
     * Returns an unmodifiable collection of principals.
     */
    public Collection<? extends InterTenantPrincipal>
	getInterTenantPrincipals()
    {
	return m_interTenantPrincipals != null ?
	    Collections.unmodifiableCollection(m_interTenantPrincipals) :
		Collections.<InterTenantPrincipal>emptyList();
    }

    public InterTenantPrincipal
	removeInterTenantPrincipal()
    {
	// Takes the earliest added principal and marks the list as tried. On a null or empty list it
	// returns null and leaves the tried flag unchanged.
	InterTenantPrincipal itp = null;
	if (!CollectionUtil.isEmpty(m_interTenantPrincipals)) {
	    Iterator<InterTenantPrincipal> itpIter = m_interTenantPrincipals.iterator();
	    itp = itpIter.next();
	    itpIter.remove();
	    m_triedInterTenantPrincipals = true;
	}
	return itp;
    }

    public boolean
	isTriedInterTenantPrincipals()
    {
	return m_triedInterTenantPrincipals;
    }

    public void
	removeCredentials()
    {
	return;
    }

    /**
     * Logs the session out and clears all authentication state.
     * 
     * @param timeout True if the logout is caused by a timeout; recorded in the audit event.
     */
    public void
	logout(
	    boolean timeout)
    {
	try (LogMessageBuilder lmb = new LogMessageBuilder(
	    Level.INFO, Level.FINER, getService().getLogging()))
	{
	    logout(timeout, lmb, 0);
	}
    }

    /**
     * Logs the session out and clears all authentication state.
     * 
     * @param timeout True if the logout is caused by a timeout; recorded in the audit event.
     */
    public void
	logout(
	    boolean timeout,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	StringUtil.messageTerse(lmb, "Session logged out", indent);

	// The audit data is gathered before anything is cleared, because it reads the principal and
	// the session's request data. With no authentication the type is "none" and the direction is
	// Consumed, so auditLogout records "Logout a Consumed Authentication".
	Properties userAttributes = gatherAuditInformation(getService(), this, null, getPrincipal(), false);
	if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
	    auditLogout(getService(), userAttributes, timeout);
	}

	// Clears the authentications and marks the logout toolbar for display. The epoch is bumped so
	// front ends see the change. The principal itself stays set.
	resetRoles();
	m_consumed = null;
	m_provided = null;
	m_showLogout = true;
	setAuthenticatedTime(-1);
	setEpoch(getEpoch() + 1);
    }

    public void
	authenticate(
	    NIDPAuthentication authentication,
	    NIDPPrincipal principal,
	    Collection<? extends AttributeSourceValue> attrs)
    {
	authenticate(authentication, principal, attrs, false);
    }

    public void
	authenticate(
	    NIDPAuthentication authentication,
	    NIDPPrincipal principal,
	    Collection<? extends AttributeSourceValue> attrs,
	    boolean suppressAudit)
    {
	// Audit is suppressed for the whole call and restored in the finally block, so an exception
	// cannot leave auditing switched off.
	if (suppressAudit) {
	    getService().getLogging().suppressAudit();
	}
	try {
	    try (LogMessageBuilder lmb = new LogMessageBuilder(
		Level.FINER, Level.FINEST, getService().getLogging()))
	    {
		//If principal is null, it can't be set, so log it.
		if (principal != null) {
		    // The principal must be attached before authenticate(authentication) runs, because
		    // that step reads getPrincipal() for the consumed entry and the audit.
		    setAuthPrincipal(principal, lmb, 0);
		} else {
		    // A null principal is logged at WARNING, with a stack trace in verbose mode, but the
		    // authentication is still recorded.
		    try (LogMessageBuilder.LevelState ls = lmb.pushLevel(Level.WARNING)) {
			StringUtil.messageTerse(lmb, "No principal for session authentication; this is likely caused by a configuration error", 0);
		    }
		    if (lmb.isLoggableVerbose()) {
			StackUtil.logThrowable(
			    lmb,
			    "Call stack",
			    new Exception("Create stack trace for debugging"),
			    1);
		    }
		}
	    }
	    authenticate(authentication);
	    // Add the given attributes to the principal's attribute source.
	    if (principal != null) {
		principal.getAttributeSource().addAttributes(attrs);
	    }

	    if (getService().getLogging().isLoggableInfo() && principal != null) {
		try (LogMessageBuilder lmb = new LogMessageBuilder(
		    Level.INFO, Level.FINEST, getService().getLogging()))
		{
		    StringUtil.toStringTerse(lmb, "Authenticated user",
			principal.getUserIdentifier(), 0);
		    StringUtil.toStringVerbose(lmb, "User store",
			principal.getAuthorityName(), 1);
		    if (m_roles != null && lmb.isLoggableVerbose()) {
			StringUtil.toStringVerbose(lmb, "Roles",
			    m_roles.toString(), 1);
		    }
		}
	    }
	    // Each listener runs in its own try block. A Throwable from one listener is logged as
	    // SEVERE and does not stop the others or undo the authentication.
	    Collection listeners =
		getService().getConfigurationManager().getListenerManager().getListeners(IAuthenticatedSessionListener.class);
	    if (null != listeners) {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
		    OIDPListener oidpListener = (OIDPListener) iter.next();
		    try {
			IAuthenticatedSessionListener listener = (IAuthenticatedSessionListener) oidpListener.getListener();
			getService().getLogging().logTrace("Executing Authenticated Session Listener: " + listener.getClass().getSimpleName());
			// Attributes are fetched from the attribute manager only when the listener requested
			// some; otherwise an empty map is passed.
			if (listener.preProcess(this, principal, authentication)) {
			    // Obtain the requested attributes and pass through as a parameter.
			    Collection col = listener.getRequestedAttributes();
			    if (col == null) {
				col = Collections.emptyList();
			    }
			    Map attributes;
			    if (!col.isEmpty()) {
				attributes = getService().getAttributeManager().getAttributes(this, getPrincipal(), col);
			    } else {
				attributes = Collections.emptyMap();
			    }

			    listener.process(this, principal, authentication, attributes.values(), getService().getLogging());
			}
		    } catch (Throwable t) {
			if (getService().getLogging().isLoggableSevere()) {
			    LogEntry logEntry = getService().getLogging().buildAuthenticationLog(
				"Exception executing Authenticated Session Listener. Session: " + getImmutableId(), t, Level.SEVERE);
			    getService().getLogging().log(logEntry);
			}
		    }
		}
	    }
	} finally {
	    if (suppressAudit) {
		getService().getLogging().unsuppressAudit();
	    }
	}
    }

    private void
	setAuthPrincipal(
	    final NIDPPrincipal principal,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	StringUtil.labelTerse(lmb, "Setting the authenticated principal in session", indent);
	StringUtil.labelTerse(lmb, "Principal", indent + 1);
	StringUtil.toStringTerse(lmb, "User identifier", principal.getUserIdentifier(), indent + 2);
	StringUtil.toStringTerse(lmb, "Authentication source", principal.getAuthId(), indent + 2);
	if (lmb.isLoggableVerbose()) {
	    StringUtil.toStringVerbose(lmb, "Type", principal.getClass().getSimpleName(), indent + 2);
	    StringUtil.toStringVerbose(lmb, "Unique identifier", principal.getGuid(), indent + 2);
	    StringUtil.toStringVerbose(lmb, "Cached attribute count", principal.getAttributeSource().size(), indent + 2);
	    StringUtil.toStringVerbose(lmb, "Identities count", principal.getIdentities().size(), indent + 2);
	}

	// Registers this session with the principal and then stores it. The constructors call this
	// after deserializing so the principal learns of the restored session.
	principal.addSession(this);
	setPrincipal(principal);
    }

    protected void
	ensureRoles()
    {
	if (m_roles == null) {
	    m_roles = new OSPRoles();
	}
    }

    public Collection<? extends OSPRole>
	getOSPRoles()
    {
	if (m_roles == null || m_roles.isEmpty()) {
	    return Collections.emptyList();
	}
	// Copies the roles into a new list, so the caller can change it without affecting the session.
	Collection<OSPRole> roles = new ArrayList<OSPRole>(m_roles.size());
	Iterator roleIter = m_roles.iterator();
	while (roleIter.hasNext()) {
	    OSPRole role = (OSPRole) roleIter.next();
	    roles.add(role);
	}
	return roles;
    }

    public Collection<? extends String>
	getRoles()
    {
	return m_roles != null ?
	    m_roles.getRoles() :
		Collections.<String>emptyList();
    }

    public Collection<? extends String>
	getRoles(
	    String setName)
    {
	// An unknown set name or no roles at all gives an empty collection.
	Collection<? extends String> roles = Collections.emptyList();
	if (m_roles != null) {
	    OSPRoleSet set = m_roles.getSet(setName);
	    if (set != null) {
		roles = set.getRoles();
	    }
	}
	return roles;
    }

    public void
	setRoles(
	    String setName,
	    Collection<? extends String> roles)
    {
	ensureRoles();
	m_roles.setRoles(setName, roles);
    }

    private void
	resetRoles()
    {
	ensureRoles();
	// Snapshots the role names, clears them and then audits each name that disappeared. For
	// example, {A, B} before and {B} after audits the removal of A only.
	Set<String> roles = new HashSet<String>(m_roles.getRoles());
	m_roles.clearRoles(false, true);
	roles.removeAll(m_roles.getRoles());
	Iterator<String> roleIter = roles.iterator();
	while (roleIter.hasNext()) {
	    String roleString = roleIter.next();
	    auditRoleRemoval(getPrincipal(), new OSPRole(roleString));
	}
    }

    public boolean
	removeRoleSet(
	    String name)
    {
	// False both when there are no roles and when no set by that name existed.
	return m_roles != null && m_roles.removeSet(name) != null;
    }

    public boolean
	hasRole(
	    OSPRole role)
    {
	return role != null && hasOneRole(Collections.singleton(role));
    }

    public boolean
	hasOneRole(
	    Collection<? extends OSPRole> roles)
    {
	// True when any given role is held. An empty input collection or no roles object gives false.
	boolean foundAll = false;
	if (m_roles != null) {
	    Iterator<? extends OSPRole> roleIter = roles.iterator();
	    while (roleIter.hasNext()) {
		OSPRole role = roleIter.next();
		if (m_roles.hasRole(role)) {
		    foundAll = true;
		    break;
		}
	    }
	}
	return foundAll;
    }

    public boolean
	hasAllRoles(
	    Collection<? extends OSPRole> roles)
    {
	// With a roles object present, an empty input collection gives true. Without a roles object
	// the result is false even for an empty input.
	boolean foundAll = false;
	if (m_roles != null) {
	    foundAll = true;
	    Iterator<? extends OSPRole> roleIter = roles.iterator();
	    while (roleIter.hasNext()) {
		OSPRole role = roleIter.next();
		if (!m_roles.hasRole(role)) {
		    foundAll = false;
		    break;
		}
	    }
	}
	return foundAll;
    }

    public boolean
	validateLogTicket(
    	String	ticket)
    {
    	return false;
    }

    public void
	addRoles(
	    Collection<? extends OSPRole> roles)
    {
	addRoles(getPrincipal(), roles);
    }

    public void
	addRoles(
	    NIDPPrincipal principal,
	    Collection<? extends OSPRole> roles)
    {
	// A null or empty collection does nothing. Each role goes through addRole, so each one is
	// checked and audited separately.
	if (!CollectionUtil.isEmpty(roles)) {
	    Iterator<? extends OSPRole> roleIter = roles.iterator();
	    while (roleIter.hasNext()) {
		OSPRole role = roleIter.next();
		addRole(principal, role);
	    }
	}
    }

    public void
	addRole(
	    OSPRole role)
    {
	addRole(getPrincipal(), role);
    }

    public void
	addRole(
	    NIDPPrincipal principal,
	    OSPRole role)
    {
	ensureRoles();
	// The IDP-wide administrator role is granted only when the tenant's admin scope is OSP.
	// Otherwise the role is not added, and the attempt is logged and audited with a
	// policy-violation outcome.
	if (OSPConstants.ROLE_IDP_ADMINISTRATOR.equals(role) &&
	    getService().getTenant().getAdminScope() != CFGOOSP.AdminScope.OSP)
	{
	    getService().getLogging().logWarning("Attempt to add OSP-wide administrator role to session for tenant with restricted admin scope.");
	    auditRoleAssignment(principal, role, false);
	} else {
	    m_roles.addRole(role);
	    auditRoleAssignment(principal, role, true);
	}
    }

    protected void
	auditRoleAssignment(
	    NIDPPrincipal principal,
	    OSPRole role,
	    boolean granted)
    {
	// The granted flag decides only the audit outcome: privilege granted, or policy violation. The
	// description comes from the add template in both cases.
	if (getService().getLogging().isAuditable(XdasTaxonomy.XDAS_AE_ASSOC_TRUST, Level.INFO)) {
	    AuditEvent ae = getService().getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_ASSOC_TRUST, Level.INFO);
	    String description = MessageFormat.format(TEMPLATE_ADD_ROLE_DESC,
		role.toString(), (principal != null ? principal.getUserIdentifier() : "Unknown"));
	    ae.xdasOutcome(granted ? XdasOutcome.XDAS_OUT_PRIV_GRANTED : XdasOutcome.XDAS_OUT_POLICY_VIOLATION)
		.eventDescription(description)
		.targetTrustName(role.toString());
	    if (principal != null) {
		ae.targetName(principal.getUserIdentifier()).targetId(principal.getGuid());
	    }
	    getService().getLogging().audit(ae);
	}
    }

    protected void
	auditRoleRemoval(
	    NIDPPrincipal principal,
	    OSPRole role)
    {
	if (getService().getLogging().isAuditable(XdasTaxonomy.XDAS_AE_DEASSOC_TRUST, Level.INFO)) {
	    AuditEvent ae = getService().getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_DEASSOC_TRUST, Level.INFO);
	    String description = MessageFormat.format(TEMPLATE_REMOVE_ROLE_DESC,
		role.toString(), (principal != null ? principal.getUserIdentifier() : "Unknown"));
	    ae.xdasOutcome(XdasOutcome.XDAS_OUT_PRIV_REVOKED)
		.eventDescription(description)
		.targetTrustName(role.toString());
	    if (principal != null) {
		ae.targetName(principal.getUserIdentifier()).targetId(principal.getGuid());
	    }
	    getService().getLogging().audit(ae);
	}
    }

    /**
     * Returns the statement URIs of the authentication contexts
     * of the provided authentication object.
     * 
     * @param authn The authentication.
     * 
     * @return The statement URIs.
     */
    public Collection<? extends String>
    	getContractUris(
	    NIDPAuthentication authn)
    {
    	// A null authentication or no contexts gives an empty list, and exactly one context gives
    	// a singleton.
    	if (authn == null) {
    	    return Collections.emptyList();
	}
    	Collection<? extends NIDPAuthnContext> contexts = authn.getAuthnContexts();
    	if (contexts.size() == 0) {
    	    return Collections.emptyList();
	}
    	if (contexts.size() == 1) {
    	    return Collections.singleton(((NIDPAuthnContext) CollectionUtil.getFirst(contexts)).getContext().getStatementURI());
	}
	// A LinkedHashSet removes repeated statement URIs but keeps the first-seen order: contexts
	// with URIs a, b, a give [a, b].
	Collection<String> contractUris = new LinkedHashSet<String>(
	    CollectionUtil.getHashInitialCapacity(contexts.size()));
	Iterator<? extends NIDPAuthnContext> contextIter = contexts.iterator();
	while (contextIter.hasNext()) {
	    NIDPAuthnContext context = contextIter.next();
	    contractUris.add(context.getContext().getStatementURI());
	}
	return Collections.unmodifiableCollection(contractUris);
    }

    private void
	parse(
	    NIDPAuthenticationService service,
	    Element root,
	    LogMessageBuilder lmb,
	    int indent)
	throws CoreRequestException
    {
	NIDPPrincipal principal = null;

	// Legacy attribute parse; each missing attribute falls back to the same default the writer
	// passes.
	m_showLogout = XMLUtil.getBooleanAttributeNS(root, Namespace.NULL, ATTR_SHOW_LOGOUT, false);
	m_logoutId = XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOGOUT_ID);
	setLogoutFlag(
	    XMLUtil.getEnumAttributeNS(root, Namespace.NULL, ATTR_LOGOUT_FLAG, LogoutType.LOGOUT_NONE));

	Element e = XMLUtil.getChildElementNS(root, Namespace.NULL, TAG_LOGOUT_REQUEST);
	if (e != null) {
	    try {
		// The request class comes from the javaClass attribute and must be a LogoutRequest. Its
		// static getConstructorSignature and getConstructorParameters supply the constructor and
		// its arguments from the stored text. setPostConstructorParameters then runs on the new
		// instance. Any reflection failure becomes a 500 request error.
		String requestXml = XMLUtil.getText(e);
		Class clazz = ClassUtil.getClassFromName(this,
			XMLUtil.getAttributeNS(e, Namespace.NULL, LEGACY_ATTR_JAVA_CLASS), LogoutRequest.class);
		setLogoutRequest((LogoutRequest) clazz.getConstructor(
			(Class[]) clazz.getMethod("getConstructorSignature").invoke(null)).newInstance(((Object[]) (clazz.getMethod("getConstructorParameters",
							NIDPAuthenticationService.class, String.class, Properties.class)).invoke(null, getService(), requestXml, getService().getSecurityProperties()))));
		clazz.getMethod("setPostConstructorParameters", NIDPAuthenticationService.class, String.class, Properties.class).invoke(getLogoutRequest(), getService(), requestXml, getService().getSecurityProperties());
	    } catch (CoreReflectionException | InvocationTargetException | IllegalAccessException | 
		    IllegalArgumentException | NoSuchMethodException | SecurityException | InstantiationException ex) {
		throw new CoreRequestException("Error constructing LogRequest instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, ex);
	    }
	}

	Element eElement = XMLUtil.getChildElementNS(root, Namespace.NULL, "Principal");
	if (eElement != null) {
	    // The principal class is named in the XML and needs a public (service, Element)
	    // constructor; failures are wrapped as 500 request errors.
	    String className = XMLUtil.getAttributeNS(eElement, Namespace.NULL, LEGACY_ATTR_JAVA_CLASS);
	    try {
		Class cls =
		    ClassUtil.getClassFromName(this, className, NIDPPrincipal.class);
		Constructor c = cls.getConstructor(
		    NIDPAuthenticationService.class, Element.class);
		principal = (NIDPPrincipal) c.newInstance(service, eElement);
	    } catch (CoreReflectionException | InvocationTargetException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException ex) {
		throw new CoreRequestException("Error constructing principal instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, ex);
	    }
	}

	Element itpsElement = XMLUtil.getChildElementNS(root, Namespace.NULL,
	    TAG_INTER_TENANT_PRINCIPALS);
	if (itpsElement != null) {
	    Iterator<Element> iter =
		((Collection<Element>) (Collection) XMLUtil.getChildElementsNS(itpsElement, Namespace.NULL,
		    "Principal")).iterator();
	    while (iter.hasNext()) {
		Element itpElement = iter.next();
		String className = XMLUtil.getAttributeNS(itpElement, Namespace.NULL,
		    LEGACY_ATTR_JAVA_CLASS);
		try {
		    Class cls =
			ClassUtil.getClassFromName(this, className, NIDPPrincipal.class);
		    Constructor c = cls.getConstructor(
		        NIDPAuthenticationService.class, Element.class);
		    // Every entry must turn out to be an InterTenantPrincipal. Any other type throws
		    // IllegalStateException, which is not wrapped like the reflection errors.
		    NIDPPrincipal itp = (NIDPPrincipal) c.newInstance(service, itpElement);
		    if (itp instanceof InterTenantPrincipal) {
			addInterTenantPrincipal((InterTenantPrincipal) itp);
		    } else {
			throw new IllegalStateException("Serialized inter-tenant principal is not of correct type");
		    }
		} catch (CoreReflectionException | InvocationTargetException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException ex) {
		    throw new CoreRequestException("Error constructing inter-tenant principal instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, ex);
		}
	    }
	}
	m_triedInterTenantPrincipals = "1".equals(
	    XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_TRIED_INTER_TENANT_PRINCIPALS));

	e = XMLUtil.getChildElementNS(root, Namespace.NULL, LEGACY_TAG_AUTHENTICATIONS);
	if (e != null) {
	    Element auths;
	    try {
		// Both the consumed and the provided children are looked up under the authentications
		// element. A missing-element or reflection failure is wrapped as a 500 request error.
		auths = XMLUtil.t_getChildElementNS(e, Namespace.NULL, TAG_AUTHENTICATIONS_CONSUMED);
		 m_consumed = new NIDPConsumedAuthentications(
		     service, auths, principal, LogMessageBuilder.NULL_INSTANCE, indent + 1);
		auths = XMLUtil.t_getChildElementNS(e, Namespace.NULL, TAG_AUTHENTICATIONS_PROVIDED);
		m_provided =
		    new NIDPProvidedAuthentications(service, auths, LogMessageBuilder.NULL_INSTANCE, indent + 1);
	    } catch (CoreReflectionException | XmlElementMissingException exc) {
		throw new CoreRequestException("Error constructing provided authentications instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, exc);
	    }
	}

	Element eSta = XMLUtil.getChildElementNS(root, Namespace.NULL, TAG_SUPPLIED_TENANT_AUTHENTICATIONS);
	if (eSta != null) {
	    Collection<? extends InterTenantAuthentication> suppliedAuths =
		InterTenantAuthentication.fromXML(eSta);
	    Iterator<? extends InterTenantAuthentication> staIter = suppliedAuths.iterator();
	    while (staIter.hasNext()) {
		addSuppliedTenantAuthentication(staIter.next());
	    }

	}
	Element eCta = XMLUtil.getChildElementNS(root, Namespace.NULL, TAG_CONSUMED_TENANT_AUTHENTICATIONS);
	if (eCta != null) {
	    Collection<? extends InterTenantAuthentication> consumedAuths =
		InterTenantAuthentication.fromXML(eCta);
	    Iterator<? extends InterTenantAuthentication> ctaIter = consumedAuths.iterator();
	    while (ctaIter.hasNext()) {
		addConsumedTenantAuthentication(ctaIter.next());
	    }

	}

	String lng = null;
	String country = null;

	// The combined "lo" attribute, as written by both serializers, is preferred. The separate
	// language and country attributes are only a fallback.
	String locale = XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOCALE_OVERRIDE);
	if (StringUtil.isDefined(locale)) {
	    lng = LocaleUtil.getLanguage(locale);
	    country = LocaleUtil.getCountry(locale);
	} else {
	    lng = XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOCALE_LANGUAGE);
	    country = XMLUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOCALE_COUNTRY);
	}
	setLocaleOverrideLanguage(lng);
	setLocaleOverrideCountry(country);
	
	XMLBaseFactory factory = OSPRoles.getFactory();
	// Rebuilds roles from every child element carrying the factory's namespace and local name.
	m_roles = (OSPRoles)factory.newInstance(
	   XMLUtil.getChildElementsNS(
		root,
		factory.getNamespace(),
		factory.getLocalName()));

	//Recover NameValuePairs from XML
        Element nvps = XMLUtil.getChildElementNS(root, Namespace.NULL,
                                                 "NameValuePairs");
	if (nvps != null) {
	    m_markup = new NameValuePairs(nvps);
	}

	// The parsed principal is kept only alongside consumed authentications. A principal serialized
	// without them is discarded.
	if (principal != null && m_consumed!=null ) {
	    setPrincipal(principal);
	}
    }

    private void
	parseConcise(
	    NIDPAuthenticationService service,
	    Element root,
	    LogMessageBuilder lmb,
	    int indent)
	throws CoreException
    {
	// Concise counterpart of parse, with extra handling for the IDP principal reference written by
	// toXmlConcise.
	NIDPPrincipal principal = null;

	m_showLogout = XmlConciseUtil.getBooleanAttributeNS(root, Namespace.NULL, ATTR_SHOW_LOGOUT, false);
	m_logoutId = XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOGOUT_ID);
	setLogoutFlag(
	    XmlConciseUtil.getEnumAttributeNS(root, Namespace.NULL, ATTR_LOGOUT_FLAG,
		LogoutType.LOGOUT_NONE));

	Element e = XMLUtil.getChildElementNS(root, Namespace.NULL, TAG_LOGOUT_REQUEST);
	if (e != null) {
	    try {
		String requestXml = XmlConciseUtil.getText(e);
		Class clazz = ClassUtil.getClassFromName(this,
		    XmlConciseUtil.getAttributeNS(e, Namespace.NULL, ATTR_JAVA_CLASS),
			LogoutRequest.class);
		setLogoutRequest((LogoutRequest) clazz.getConstructor((Class[]) clazz.getMethod("getConstructorSignature").invoke(null)).newInstance(((Object[]) (clazz.getMethod("getConstructorParameters",
		    NIDPAuthenticationService.class, String.class, Properties.class)).invoke(null, getService(), requestXml, getService().getSecurityProperties()))));
		clazz.getMethod("setPostConstructorParameters", NIDPAuthenticationService.class, String.class, Properties.class).invoke(getLogoutRequest(), getService(), requestXml, getService().getSecurityProperties());
	    } catch (CoreReflectionException | InvocationTargetException | IllegalAccessException | 
		IllegalArgumentException| NoSuchMethodException | SecurityException | InstantiationException ex) {
		throw new CoreRequestException("Error constructing LogRequest instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, ex);
	    } 
	}

	// fromXmlConcise reads the principal directly from the session element.
	principal = NIDPPrincipal.fromXmlConcise(service, root);

	Element itpsElement = XmlConciseUtil.getChildElementNS(root, Namespace.NULL,
	    TAG_INTER_TENANT_PRINCIPALS);
	if (itpsElement != null) {
	    try {
		Collection<? extends NIDPPrincipal> principals =
		    NIDPPrincipal.fromConciseXmlMultiple(service, itpsElement);
		Iterator<? extends NIDPPrincipal> iter = principals.iterator();
		while (iter.hasNext()) {
		    NIDPPrincipal itp = iter.next();
		    if (itp instanceof InterTenantPrincipal) {
			addInterTenantPrincipal((InterTenantPrincipal) itp);
		    } else {
			throw new IllegalStateException("Serialized inter-tenant principal is not of correct type");
		    }
		}
	    } catch (CoreException ex) {
		throw new CoreRequestException("Error constructing inter-tenant principal instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, ex);
	    }
	}
	m_triedInterTenantPrincipals = "1".equals(
	    XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_TRIED_INTER_TENANT_PRINCIPALS));

	e = XmlConciseUtil.getChildElementNS(root, Namespace.NULL, TAG_AUTHENTICATIONS);
	if (e != null) {
	    try {
		m_consumed = NIDPConsumedAuthentications.fromXmlConcise(
		    getService(), e, lmb, indent + 1);
		// The local authentication needs the principal as its local identifier, which the concise
		// form does not store inside the authentication itself.
		if (getConsumedAuthentications() != null && getConsumedAuthentications().getLocalAuthentication() != null) {
		    getConsumedAuthentications().setLocalIdentifier(principal);
		}
		m_provided =
		    NIDPProvidedAuthentications.fromXmlConcise(service, e,
			LogMessageBuilder.NULL_INSTANCE, indent + 1);
	    } catch (CoreException exc) {
		throw new CoreRequestException("Error constructing provided authentications instance.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, exc);
	    }
	}

	// Restores the reference written by toXmlConcise. A provider id of "1" means the principal's
	// own provider id, and a missing identity id means it equals the provider id. For example,
	// apid="1" with principal provider "p" looks up the consumed authentication with identity "p"
	// and provider "p".
	if (principal instanceof IdpPrincipal && getConsumedAuthentications() != null) {
	    String providerID = XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_PRINCIPAL_IDP_AUTH_PROVIDER_ID);
	    if (providerID != null) {
		if ("1".equals(providerID)) {
		    providerID = ((IdpPrincipal) principal).getProviderId();
		}
		String identityID = XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_PRINCIPAL_IDP_AUTH_IDENTITY_ID);
		if (identityID == null) {
		    identityID = providerID;
		}
		((IdpPrincipal) principal).setIdpAuthentication(this.getConsumedAuthentication(identityID, providerID));
	    }
	}

	Element eSta = XmlConciseUtil.getChildElementNS(root, Namespace.NULL,
	    TAG_SUPPLIED_TENANT_AUTHENTICATIONS);
	if (eSta != null) {
	    Collection<? extends InterTenantAuthentication> suppliedAuths =
		InterTenantAuthentication.fromXmlConcise(service, eSta);
	    Iterator<? extends InterTenantAuthentication> staIter = suppliedAuths.iterator();
	    while (staIter.hasNext()) {
		addSuppliedTenantAuthentication(staIter.next());
	    }

	}
	Element eCta = XmlConciseUtil.getChildElementNS(root, Namespace.NULL,
	    TAG_CONSUMED_TENANT_AUTHENTICATIONS);
	if (eCta != null) {
	    Collection<? extends InterTenantAuthentication> consumedAuths =
		InterTenantAuthentication.fromXmlConcise(service, eCta);
	    Iterator<? extends InterTenantAuthentication> ctaIter = consumedAuths.iterator();
	    while (ctaIter.hasNext()) {
		addConsumedTenantAuthentication(ctaIter.next());
	    }

	}

	String lng = null;
	String country = null;

	String locale = XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOCALE_OVERRIDE);
	if (StringUtil.isDefined(locale)) {
	    lng = LocaleUtil.getLanguage(locale);
	    country = LocaleUtil.getCountry(locale);
	} else {
	    lng = XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOCALE_LANGUAGE);
	    country = XmlConciseUtil.getAttributeNS(root, Namespace.NULL, ATTR_LOCALE_COUNTRY);
	}
	setLocaleOverrideLanguage(lng);
	setLocaleOverrideCountry(country);

	// Roles and markup are each rebuilt by their own concise readers.
	m_roles = OSPRoles.fromXmlConcise(root);

	//Recover NameValuePairs from XML
	m_markup = NameValuePairs.fromXmlConcise(root);

	// As in parse, the principal is kept only when consumed authentications exist.
	if (principal != null && m_consumed != null) {
	    setPrincipal(principal);
	}
    }

    /**
     * Determines whether a logout toolbar should be displayed.
     * 
     * @return boolean True if the logout toolbar should be displayed;
     *	False otherwise.
     */
    public boolean
	getShowLogout()
    {
	return m_showLogout;
    }

    /**
     * Clears the show logout toolbar flag. 
     */
    public void
	clearShowLogout()
    {
	m_showLogout = false;
    }

    /**
     * Sets the show logout toolbar flag.
     */
    public void
	setShowLogout()
    {
	m_showLogout = true;
    }

    /**
     * Sets the logout ID's reference to the session ID.
     *
     * @param logoutID The session ID; may be null.
     */
    public void
	setLogoutSessionID(String logoutID)
    {
	m_logoutId = logoutID;
    }

    /**
     * Gets back the logout's session ID.
     *
     * @return	String May be null.
     */
    public String
	getLogoutSessionID()
    {
	return m_logoutId;
    }

    /**
     * Sets the singular or global logout flag depending
     * on the value of 'all'.
     * 
     * @param all
     * 		Set to True for a global logout;
     * 		False for a singular logout.
     */
    public void
	setLogout(boolean all)
    {
	// A global logout wins over a single one only through this flag; isLogoutAll tests it
	// directly.
	m_logoutFlag = (all ? LogoutType.LOGOUT_ALL : LogoutType.LOGOUT_SINGLE);
    }

    /**
     * Clears the logout flag.
     */
    public void
	clearLogout()
    {
	setLogoutFlag(null);
    }

    /**
     * Determines if a global logout was requested.
     * 
     * @return boolean True if a global logout was requested;
     * 	False otherwise.
     */
    public boolean
	isLogoutAll()
    {
	return (getLogoutFlag() == LogoutType.LOGOUT_ALL);
    }

    /**
     * Checks whether a logout has been initiated.
     * 
     * @return boolean True if a logout has been initiated;
     * 	False otherwise.
     */
    public boolean
	isLogout()
    {
	// Any flag other than LOGOUT_NONE counts as a logout in progress. Otherwise LogoutProfile
	// decides from the session's other state.
	LogoutType logoutFlag = getLogoutFlag();
	if (logoutFlag != LogoutType.LOGOUT_NONE) {
	    return true;
	}

	return LogoutProfile.isLogout(this);
    }

    protected LogoutType
	getLogoutFlag()
    {
	return m_logoutFlag;
    }

    protected void
	setLogoutFlag(LogoutType logoutFlag)
    {
	m_logoutFlag = (logoutFlag != null) ? logoutFlag : LogoutType.LOGOUT_NONE;
    }

    /**
     * Gets the logout session's active logout request.
     *
     * @return LogRequest The logout request. May be null.
     */
    public LogoutRequest
	getLogoutRequest()
    {
	return m_logoutRequest;
    }

    /**
     * Sets the logout session's active logout request.
     * 
     * @param request  The logout request; may be null.
     */
    public void
	setLogoutRequest(LogoutRequest request)
    {
	m_logoutRequest = request;
    }

    public NIDPConsumedAuthentications
	getConsumedAuthentications()
    {
	return m_consumed;
    }

    public NIDPProvidedAuthentications
	getProvidedAuthentications()
    {
	return m_provided;
    }

    public void
	setProvidedAuthentication(
	    TrustedProviderAuthentication provided,
	    Properties attributes)
    {
	// The provided list is created on first use. The audit is written after the authentication is
	// stored, with the direction Provided.
	if (m_provided == null) {
	    m_provided = new NIDPProvidedAuthentications(getService());
	}
	m_provided.setProvidedAuthentication(provided);
	// Audit the authentication act based on the provided
	auditAuthentication(
	    gatherAuditInformation(getService(), this, provided, getPrincipal(), PROVIDED_AUTHENTICATION),
	    XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT);

	Collection listeners =
	    getService().getConfigurationManager().getListenerManager().getListeners(IProvidedAuthenticationListener.class);
	// Each listener's failure is caught and logged as SEVERE, so one listener cannot break the
	// others.
	if (null != listeners) {
	    Iterator iter = listeners.iterator();
	    while (iter.hasNext()) {
		OIDPListener oidpListener = (OIDPListener) iter.next();
		try {
		    IProvidedAuthenticationListener listener = (IProvidedAuthenticationListener) oidpListener;
		    if (listener.preProcess(this, getPrincipal(), provided)) {
			// Obtain the requested attributes and pass through as a parameter.
			Collection col = listener.getRequestedAttributes();
			if (col == null) {
			    col = Collections.emptyList();
			}
			Map attributeMap;
			if (!col.isEmpty()) {
			    attributeMap = getService().getAttributeManager().getAttributes(this, getPrincipal(), col);
			} else {
			    attributeMap = Collections.emptyMap();
			}

			listener.process(this, getPrincipal(), provided, attributeMap.values(), getService().getLogging());
		    }
		} catch (Throwable t) {
		    if (getService().getLogging().isLoggableSevere()) {
			LogEntry logEntry = getService().getLogging().buildAuthenticationLog(
			    "Exception executing Provided Authentication Listener: " + t.toString(), getImmutableId(), Level.SEVERE);
			getService().getLogging().log(logEntry);
		    }
		}
	    }
	}
    }

    public TrustedProviderAuthentication
	getConsumedAuthentication(
	    String userAlias,
	    String providerId)
    {
	// Returns null when no consumed list exists yet, just as when no entry matches.
	TrustedProviderAuthentication retval = null;
	if (null != m_consumed) {
	    retval = m_consumed.get(userAlias, providerId);
	}
	return retval;
    }

    public TrustedProviderAuthentication
	getProvidedAuthentication(
	    String userAlias,
	    String providerId)
    {
	TrustedProviderAuthentication retval = null;
	if (null != m_provided) {
	    retval = m_provided.get(userAlias, providerId);
	}
	return retval;
    }

    public Collection<? extends InterTenantAuthentication>
	getConsumedTenantAuthentications()
    {
	return m_consumedTenantAuthentications != null ?
	    Collections.unmodifiableCollection(m_consumedTenantAuthentications) :
		Collections.<InterTenantAuthentication>emptyList();
    }

    public void
	addConsumedTenantAuthentication(InterTenantAuthentication consumed)
    {
	// Null is ignored. The set is created small on first add and drops entries equal to ones
	// already held.
	if (consumed != null) {
	    if (m_consumedTenantAuthentications == null) {
		m_consumedTenantAuthentications =
		    new HashSet<InterTenantAuthentication>(
			CollectionUtil.getHashInitialCapacity(2));
	    }
	    m_consumedTenantAuthentications.add(consumed);
	}
    }

    public boolean
	removeConsumedTenantAuthentication(InterTenantAuthentication consumed)
    {
	boolean removed = false;
	if (consumed != null && m_consumedTenantAuthentications != null) {
	    removed = m_consumedTenantAuthentications.remove(consumed);
	}
	return removed;
    }

    public Collection<? extends InterTenantAuthentication>
	getSuppliedTenantAuthentications()
    {
	return m_suppliedTenantAuthentications != null ?
	    Collections.unmodifiableCollection(m_suppliedTenantAuthentications) :
		Collections.<InterTenantAuthentication>emptyList();
    }

    public void
	addSuppliedTenantAuthentication(InterTenantAuthentication supplied)
    {
	if (supplied != null) {
	    if (m_suppliedTenantAuthentications == null) {
		m_suppliedTenantAuthentications =
		    new HashSet<InterTenantAuthentication>(
			CollectionUtil.getHashInitialCapacity(2));
	    }
	    m_suppliedTenantAuthentications.add(supplied);
	}
    }

    public boolean
	removeSuppliedTenantAuthentication(InterTenantAuthentication supplied)
    {
	boolean removed = false;
	if (supplied != null && m_suppliedTenantAuthentications != null) {
	    removed = m_suppliedTenantAuthentications.remove(supplied);
	}
	return removed;
    }

    /**
     * Version of isAuthenticated() that keeps administrator roles.
     * 
     * @return Boolean <b>true</b> if the session is authenticated.
     */
    public boolean
	checkAuthenticated()
    {
	boolean result = false;

	// Same check as isAuthenticated(), but it never strips administrator roles from an
	// unauthenticated session.
	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINEST, getService().getLogging())) {
	    result = isAuthenticated(
		lmb,
		0);
	}

	return result;
    }

    /**
     * Indicates whether the session is currently in an authenticated state.
     * Removes the administrator roles if it is not.
     * 
     * @return Boolean <b>true</b> if the session is authenticated.
     */
    public boolean
	isAuthenticated()
    {
	boolean result = false;

	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINEST, getService().getLogging())) {
	    result = isAuthenticated(
		lmb,
		0);
	    // An unauthenticated session loses the IDP administrator and tenant administrator roles,
	    // each removal being logged.
	    if (!result && null != m_roles) {
		if (m_roles.removeRole(OSPConstants.ROLE_IDP_ADMINISTRATOR))
		{
		    StringUtil.toString(lmb, "Removed system administrator role", OSPConstants.ROLE_IDP_ADMINISTRATOR, 0);
		}
		if (m_roles.removeRole(OSPTenant.ROLE_TENANT_ADMINISTRATOR))
		{
		    StringUtil.toString(lmb, "Removed tenant administrator role", OSPTenant.ROLE_TENANT_ADMINISTRATOR, 0);
		}
	    }
	}

	return result;
    }

    public boolean
	isAuthenticated(
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	boolean result = false;
	// The count is taken before the check and stays -1 when there is no consumed list. This lets
	// the log tell apart "no contexts" from "contexts timed out".
	int count = -1;
	LogMessageBuilder lmba = null;
	String contextLog = null;
	if (m_consumed != null) {
	    count = m_consumed.getCount();
	    if (lmb.isLoggableTerse()) {
		// When terse logging is on, the consumed list's details go to a separate builder so they
		// can be appended after the header below, and only when that header is actually written.
		lmba = new LogMessageBuilder(lmb);
		result = m_consumed.isAuthenticated(lmba, indent + 1);
	    } else {
		result = m_consumed.isAuthenticated(lmb, indent + 1);
	    }
	    // Authentications existed but none remains valid. Protocol descriptors get their
	    // pre-logout hook, the session logs out with the timeout reason and is reset, and the
	    // toolbar flag that logout set is cleared again. For example, count 2 with both contexts
	    // expired ends here.
	    if (count > 0 && !result) {
		for (ProtocolDescriptor descriptor : getService().getDescriptors()) {
		    descriptor.logoutPreProcessing(this);
		}
		if (lmba != null) {
		    logout(true, lmba, indent + 1);
		} else {
		    logout(true);
		}
		m_showLogout = false;
		reset();
	    }
	    if (lmba != null && lmba.getStringBuilder() != null && lmba.getStringBuilder().length() > 0) {
		contextLog = lmba.getStringBuilder().toString();
	    }
	}
	if (lmb.isLoggableTerse()) {
	    IsAuthenticatedState curState = null;
	    OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
	    // The (id, result, count) triple is kept in the request context. The log block below is
	    // written only when the triple differs from the last one logged in this request, which
	    // avoids repeating it per call.
	    if (ctx != null) {
		IsAuthenticatedState newState = new IsAuthenticatedState(getImmutableId(), result, count);
		curState = ctx.getServiceObject(
		    KEY_IS_AUTHENTICATED_STATE,
		    IsAuthenticatedState.class);
		if (curState != null) {
		    if (!curState.equals(newState)) {
			curState = null;
		    }
		}
		if (curState == null) {
		    ctx.putServiceObject(KEY_IS_AUTHENTICATED_STATE, newState);
		}
	    }
	    if (curState == null && lmb.isLoggableTerse()) {
		StringUtil.labelTerse(lmb, "Examine session authentication", indent);
		StringUtil.toStringTerse(lmb, "Identifier", getImmutableId(), indent + 1);
		StringUtil.toStringTerse(lmb, "Initial consumed authentications count",
		    count, -1, indent + 1);
		if (contextLog != null) {
		    lmb.append(contextLog);
		}
		if (count > 0 && !result) {
		    StringUtil.messageTerse(lmb, "An authentication context timed out and was removed; the session is no longer authenticated", indent + 1);
		} else if (count == -1) {
		    StringUtil.messageTerse(lmb, "No consumed authentication contexts", indent + 1);
		}
		StringUtil.toString(lmb, "Session authenticated", result, indent + 1);
	    }
	}

	return result;
    }

    public boolean
	isAuthenticated(
	    String contract)
    {
	boolean result = false;
	if (m_consumed != null) {
	    result = m_consumed.isAuthenticatedContract(contract);
	}
	return result;
    }

    public Collection<? extends String>
	getAuthenticated(
	    Collection<? extends String> contract)
    {
	Collection<? extends String> result = Collections.emptyList();
	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
	    result = getAuthenticated(contract, lmb, 0);
	}
	return result;
    }

    public Collection<? extends String>
	getAuthenticated(
	    Collection<? extends String> contract,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	Collection<? extends String> result = Collections.emptyList();
	if (m_consumed == null) {
	    result = Collections.emptyList();
	} else {
	    result = m_consumed.isAuthenticatedContract(this, contract, lmb, indent);
	}
	return result;
    }

    public boolean
	isAuthenticated(
	    Collection<? extends String> contract)
    {
	boolean result = false;
	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
	    result = isAuthenticated(contract, lmb, 0);
	}
	return result;
    }

    public boolean
	isAuthenticated(
	    Collection<? extends String> contract,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
	boolean result = false;
	if (m_consumed == null) {
	    result = false;
	} else {
	    // True when at least one of the requested contracts is satisfied. Without a consumed list,
	    // the answer is false.
	    result =
		m_consumed != null && !CollectionUtil.isEmpty(
		    m_consumed.isAuthenticatedContract(this, contract, lmb, indent));
	}
	return result;
    }

    /** Refreshes the consumed provider authentications, returning to the given URL. */
    public boolean
	refreshProvider(
	    String returnUrl,
	    boolean force)
    {
	return getConsumedAuthentications() != null ?
	    getConsumedAuthentications().refresh(this, returnUrl, force) : false;
    }

    /** Handles a failed provider refresh by logging it and refreshing again,
     *  unforced, returning to the given URL. */
    public boolean
	handleRefreshFailure(
	    String providerId,
	    String identityId,
	    String returnUrl)
    {
	// Logs the failure at FINER and then refreshes unforced. The result is false when no consumed
	// list exists.
	boolean retval = false;
	if (null != m_consumed) {

	    // Log the failure first. Define this logging strictly to avoid performance problems.
	    if (getService().getLogging().isLoggableFiner()) {
		try(LogMessageBuilder lmb =
		    new LogMessageBuilder(
			Level.FINER, Level.FINEST, getService().getLogging()))
		{
		    StringUtil.messageTerse(lmb, "Session authentication refresh with IDP failed", 0);
		    StringUtil.toStringTerse(lmb, "Session", getImmutableId(), 1);
		    StringUtil.toStringTerse(lmb, "Provider", providerId, 1);
		}
	    }

	    retval = getConsumedAuthentications().refresh(this, returnUrl, false);
	}
	return retval;
    }

    public void
	handleReconfigure(
	    Collection<? extends String> deletedProviders)
    {
	// Acts only on an authenticated session with a principal whose authentication source id is
	// known.
	if (m_consumed != null && m_consumed.isAuthenticated()) {
	    // This only works if there is a principal.
	    if (getPrincipal() == null) {
		return;
	    }
	    String localProvider = getPrincipal().getAuthId();
	    if (localProvider == null) {
		return;
	    }

	    // Log out if the principal's authentication source was deleted.
	    Iterator<? extends String> iter = deletedProviders.iterator();
	    while(iter.hasNext()) {
		String provider = (String)iter.next();
		// The principal's source was among the deleted providers, so the session is logged out
		// with the timeout reason and nothing else is checked.
		if (localProvider.equals(provider)) {
		    logout(true);
		    return;
		}
	    }

	    // Local authentications (i.e. IDP-authenticated users) must be validated.
	    NIDPLocalAuthentication local = m_consumed.getLocalAuthentication();
	    // The local authentication is dropped when its contexts no longer validate. The session is
	    // then logged out if nothing remains.
	    if (local != null && !local.validateAuthnContexts()) {
		m_consumed.removeLocalAuthentication();
	    }

	    // If this user no longer has any authentications left, then log it out.
	    if (!m_consumed.isAuthenticated()) {
		logout(true);
	    }
	    return;
	}
    }

    public boolean
	isMethodAuthenticated(
	    ContractExecutable executable)
    {
	return isMethodAuthenticated(executable.getId());
    }

    public boolean
	isMethodAuthenticated(
	    String method)
    {
	return m_consumed != null ?
	    m_consumed.isMethodAuthenticated(method) : false;
    }

    public boolean
	isAuthMethodFulfilled(
	    AuthClassType fulfill,
	    boolean exist)
    {
	return m_consumed != null ?
	    m_consumed.isAuthMethodFulfilled(fulfill, exist) : false;
    }

    public Collection<? extends TrustedProviderAuthentication>
	mapEquivalentTrustedProviderAuthentications(
	    ContractExecutable executable)
    {
	Collection<? extends TrustedProviderAuthentication> result =
	    Collections.emptyList();
	if (m_consumed != null) {
	    AuthClassType authClass = executable.getAuthClassType();
	    result = m_consumed.mapEquivalentTrustedProviderAuthentications(authClass);
	}
	return result;
    }

    public void
	removeAuthentication(String alias, String providerID, boolean provider)
    {
	// Does nothing for an unauthenticated session. isAuthenticated() may itself log out a session
	// whose contexts expired.
	if (!isAuthenticated()) {
	    return;
	}
	if (provider) {
	    m_provided.remove(alias, providerID);
	} else {
	    m_consumed.remove(alias, providerID);
	    // Removing the last consumed authentication logs the session out explicitly.
	    if (m_consumed.getCount() == 0) {
		logout(false);
	    }
	}
    }

    protected void
	authenticate(
	    NIDPAuthentication authentication)
    {
	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
	    StringUtil.labelTerse(lmb, "Authenticating session", 0);
	    StringUtil.toStringTerse(lmb, "Identifier", getMutableId(), 1);
	    StringUtil.toStringVerbose(lmb, "Type", getType(), 1);

	    // Sets the authenticated time and creates both lists on demand. The authentication is then
	    // recorded under the immutable id, and the audit reads the principal, which
	    // authenticate(..., principal, ...) attached beforehand.
	    setAuthenticatedTime(System.currentTimeMillis());
	    if (m_consumed == null) {
		m_consumed = new NIDPConsumedAuthentications(getService());
	    }
	    if (m_provided == null) {
		m_provided = new NIDPProvidedAuthentications(getService());
	    }

	    m_consumed.addAuthentication(getImmutableId(), getPrincipal(), authentication, lmb, 1);
	    // Audit the authentication act based on the consumed
	    auditAuthentication(
		gatherAuditInformation(getService(), this, authentication, getPrincipal(), CONSUMED_AUTHENTICATION),
		XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT);

	    // Inter-tenant principals are cleared on authentication.
	    m_interTenantPrincipals = null;
	}
    }

    public boolean
	backChannelLogoutPossible(
	    boolean provider,
	    LogoutRequest request)
    {
	String identityID = null;
	String providerID = null;

	// A failure reading the identity id makes back-channel logout impossible.
	try {
	    if (request != null) {
		identityID = request.getIdentityID();
	    }
	} catch (CoreException exc) {
	    return false;
	}

	if (request != null) {
	    providerID = request.getProviderID();
	}

	// On the provider side it is possible only when neither list needs an HTTP logout. On the
	// consumer side, more than one consumed authentication always allows it. A single one matching
	// the request blocks it when the provided list needs an HTTP logout.
	if (provider) {
	    return !m_provided.hasRequiredHttpLogouts() && !m_consumed.hasRequiredHttpLogouts();
	}
	if (m_consumed.getCount() > 1) {
	    return true;
	}
	if (m_consumed.getCount() == 1 && m_consumed.get(identityID, providerID) != null && m_provided.hasRequiredHttpLogouts()) {
	    return false;
	}
	return true;
    }

    public void
	doSOAPLogout(
	    LogoutRequest request,
	    boolean idpside)
	throws Exception
    {
	// Runs without request or response objects, then clears the toolbar flag and resets the
	// session data, whichever side handled the logout.
	if (idpside) {
	    doIDPLogout(null, null, request);
	} else {
	    doSPLogout(null, null, request);
	}

	clearShowLogout();
	reset();
    }

    public boolean
	doLogout(
	    HttpServletRequest req,
	    HttpServletResponse resp,
	    boolean idpSide,
	    boolean isLocalUser)
	throws Exception
    {
	// The logout id is set to this session's immutable id for the duration of the logout. It is
	// cleared at the end only when the logout finishes here; on a true return it stays set while
	// the protocol continues.
	String logoutId = getImmutableId();
	setLogoutSessionID(logoutId);
	if (getService().getLogging().isLoggableFiner()) {
	    try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
		StringUtil.labelTerse(lmb, "Do logout", 0);
		StringUtil.toStringTerse(lmb, "Session", logoutId, 1);
		StringUtil.toStringTerse(lmb, "IDP", idpSide, 1);
		StringUtil.toStringTerse(lmb, "Local", isLocalUser, 1);
		StringUtil.toStringTerse(lmb, "Have logout request",
		    (getLogoutRequest() != null), 1);
	    }
	}

	// Without a pending logout request, a local user is logged out directly and other users go
	// through the IDP logout. With a request, the side flag chooses the IDP or SP path.
	if (getLogoutRequest() == null) {
	    if (isLocalUser) {
		logout(false);
	    } else {
		if (doIDPLogout(req, resp, null)) {
		    // The logout continues through the protocol.
		    return true;
		}
	    }
	} else {
	    if (idpSide) {
		if (doIDPLogout(req, resp, getLogoutRequest())) {
		    // The logout continues through the protocol.
		    return true;
		}
	    } else {
		if (doSPLogout(req, resp, getLogoutRequest())) {
		    // The logout continues through the protocol.
		    return true;
		}
	    }
	    clearShowLogout();
	}

	// Session data is reset only once no authentication remains.
	if (!isAuthenticated()) {
	    reset();
	}
	setLogoutSessionID(null);
	return false;
    }

    /**
     * Initiates IDP-side logout, logging out the SOAP-based provided
     * authentications.
     *
     * @param req The HttpServlet request.
     * @param resp The HttpServlet resposne.
     *
     * @return Always false.
     */
    public boolean
	doIDPLogout(
	    HttpServletRequest req,
	    HttpServletResponse resp)
	throws Exception
    {
	// Performs SOAP-based logout of provided authentications when authenticated, then logs out
	// locally; it always returns false.
	if (isAuthenticated()) {
	    m_provided.logoutSOAPBasedAuthentications(req, resp, this, new ArrayList<NameValuePair>());
	}
	logout(false);
	return false;
    }

    public boolean
	doIDPLogout(
	    HttpServletRequest req,
	    HttpServletResponse resp,
	    LogoutRequest logoutRequest)
	throws Exception
    {
	String logoutIdentity = null;
	String logoutProvider = null;
	try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {

	    // First, determine which provider is going to be logged out.
	    StringUtil.labelTerse(lmb, "Perform IDP logout", 0);
	    // The request names the single identity and provider pair to drop first. Without a
	    // request, only the logoutAll steps below run.
	    if (logoutRequest != null) {
		logoutIdentity = logoutRequest.getIdentityID();
		logoutProvider = logoutRequest.getProviderID();
	    }
	    if (lmb.isLoggableVerbose()) {
		StringUtil.toStringVerbose(lmb,
		    "Identity identifier", logoutIdentity != null ? logoutIdentity : "none", 1);
		StringUtil.toStringVerbose(lmb,
		    "Provider identifier", logoutProvider != null ? logoutProvider : "none", 1);
		StringUtil.toStringVerbose(lmb,
		    "Logout request", logoutRequest != null ? logoutRequest.getClass().getSimpleName() : "none", 1);
	    }
	    if (isAuthenticated()) {
		if (logoutIdentity != null && logoutProvider != null) {
		    // The pair is removed from both lists. Each removed authentication is audited, with
		    // the request's identity filled in when the gathered data lacks a user identifier.
		    TrustedProviderAuthentication outboundAuth = m_provided != null ? m_provided.remove(logoutIdentity, logoutProvider) : null;
		    TrustedProviderAuthentication inboundAuth = m_consumed != null ? m_consumed.remove(logoutIdentity, logoutProvider) : null;
		    StringUtil.toStringTerse(lmb, "Log out Service Provider", logoutProvider, 1);
		    if (lmb.isLoggableVerbose()) {
			StringUtil.toStringVerbose(lmb, "Remove provided authentication", outboundAuth != null, 2);
			StringUtil.toStringVerbose(lmb, "Remove consumed authentication", inboundAuth != null, 2);
		    }
		    if (null != outboundAuth) {
			Properties userAttributes = gatherAuditInformation(getService(), this, outboundAuth, getPrincipal(), PROVIDED_AUTHENTICATION);
			if (null == userAttributes.get(AUDIT_USER_IDENTIFIER_KEY)) {
			    userAttributes.put(AUDIT_USER_IDENTIFIER_KEY, logoutIdentity);
			}
			if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
			    auditLogout(getService(), userAttributes, false);
			}
		    }
		    if (null != inboundAuth) {
			Properties userAttributes = gatherAuditInformation(getService(), this, inboundAuth, getPrincipal(), CONSUMED_AUTHENTICATION);
			if (null == userAttributes.get(AUDIT_USER_IDENTIFIER_KEY)) {
			    userAttributes.put(AUDIT_USER_IDENTIFIER_KEY, logoutIdentity);
			}
			if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
			    auditLogout(getService(), userAttributes, false);
			}
		    }
		}
	    }
	    for (ProtocolDescriptor descriptor : getService().getDescriptors()) {
		descriptor.logoutPreProcessing(this);
	    }
	    // A true result from logoutAll means a protocol exchange has started. The method returns
	    // at once without calling logout, leaving the remaining state for the continuation.
	    if (m_provided != null && m_provided.logoutAll(req, resp, this)) {
		if (getService().getLogging().isLoggableTrace()) {
		    getService().getLogging().logTrace("Provided authentications logoutAll() returned true.");
		}
		return true;
	    }
	    if (m_consumed != null && m_consumed.logoutAll(req, resp, this)) {
		if (getService().getLogging().isLoggableTrace()) {
		    getService().getLogging().logTrace("Consumed authentications logoutAll() returned true.");
		}
		return true;
	    }
	    // Mark the logout as partial while provider authentications remain.
	    if (null != logoutRequest && (
		(null != m_provided && 0 < m_provided.getProviderAuthenticationCount()) ||
		(null != m_consumed && 0 < m_consumed.getProviderAuthenticationCount())))
	    {
		// Some provider authentications survived, so the request is marked partial before the
		// session logs out.
		if (getService().getLogging().isLoggableTrace()) {
		    getService().getLogging().logTrace("A provided (" + m_provided.getProviderAuthenticationCount() + ") or consumed (" + m_consumed.getProviderAuthenticationCount() + ") authentications still exists. Setting partial logout.");
		}
		logoutRequest.setPartial();
	    }
	}
	logout(false);
	return false;
    }

    public boolean
	doSPLogout(
	    HttpServletRequest req,
	    HttpServletResponse resp,
	    LogoutRequest logoutRequest)
	throws Exception
    {
	String logoutIdentity = null;
	String logoutProvider = null;

	// First, determine which provider is going to be logged out.
	if (logoutRequest != null) {
	    logoutIdentity = logoutRequest.getIdentityID();
	    logoutProvider = logoutRequest.getProviderID();
	}
	// Unlike doIDPLogout, this path dereferences the consumed list after the authentication check.
	// It drops the named pair, or without a pair any authentication from an unknown IDP, and
	// audits each removed entry.
	if (isAuthenticated()) {
	    if (logoutIdentity != null && logoutProvider != null) {
		TrustedProviderAuthentication inboundAuth = m_consumed.remove(logoutIdentity, logoutProvider);
		// A session that provided no authentication has no list of them (as in doIDPLogout).
		TrustedProviderAuthentication outboundAuth = m_provided != null ? m_provided.remove(logoutIdentity, logoutProvider) : null;
		if (null != outboundAuth) {
		    Properties userAttributes = gatherAuditInformation(getService(), this, outboundAuth, getPrincipal(), PROVIDED_AUTHENTICATION);
		    if (null == userAttributes.get(AUDIT_USER_IDENTIFIER_KEY)) {
			userAttributes.put(AUDIT_USER_IDENTIFIER_KEY, logoutIdentity);
		    }
		    if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
			auditLogout(getService(), userAttributes, false);
		    }
		}
		if (null != inboundAuth) {
		    Properties userAttributes = gatherAuditInformation(getService(), this, inboundAuth, getPrincipal(), CONSUMED_AUTHENTICATION);
		    if (null == userAttributes.get(AUDIT_USER_IDENTIFIER_KEY)) {
			userAttributes.put(AUDIT_USER_IDENTIFIER_KEY, logoutIdentity);
		    }
		    if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
			auditLogout(getService(), userAttributes, false);
		    }
		}
	    } else {
		m_consumed.removeUnknownIDP();
	    }

	    for (ProtocolDescriptor descriptor : getService().getDescriptors()) {
		descriptor.logoutPreProcessing(this);
	    }

	    // Logout through the provider
	    if (m_consumed.getProviderAuthenticationCount() > 0) {
		// Without a request and response, the logout ends here.
		if (req == null && resp == null) {
		    return false;
		}
		// Provider authentications remain, so logout goes through them. Whatever the outcome, this
		// branch returns without calling logout(false); with both request and response null it
		// returns false immediately.
		if (m_consumed.logoutAll(req, resp, this)) {
		    return true;
		}
		return false;
	    }

	    // No provider authentications are left, only the local one.
	    m_consumed.removeLocalAuthentication();
	    if (m_provided != null && m_provided.logoutAll(req, resp, this)) {
		// The logout continues through the protocol.
		return true;
	    }

	    // Mark the logout as partial while provider authentications remain.
	    if (null != logoutRequest && (
		(null != m_provided && 0 < m_provided.getProviderAuthenticationCount()) ||
		0 < m_consumed.getProviderAuthenticationCount()))
	    {
		logoutRequest.setPartial();
	    }
	}

	// Reached when the session was unauthenticated, or when every provider logout finished,
	// including the partial case; the local state is then cleared.
	logout(false);

	return false;
    }

    public void
	doConfirmationLogout(
	    HttpServletRequest req,
	    HttpServletResponse resp,
	    Collection<NameValuePair> nameValuePairs)
	throws Exception
    {
	// Every step inside runs only for an authenticated session. logout(false) at the end runs in
	// every case.
	if (isAuthenticated()) {
	    // Remove "self" authentication (no login to log out of).
	    m_consumed.removeLocalAuthentication();

	    // Log out the authentications that use SOAP-based logout.
	    m_provided.logoutSOAPBasedAuthentications(req, resp, this, nameValuePairs);
	    m_consumed.logoutSOAPBasedAuthentications(req, resp, this, nameValuePairs);

	    // Remove the authentications that need an HTTP logout.
	    Collection<? extends TrustedProviderAuthentication> outbound = m_provided.removeHttpLogout();
	    Collection<? extends TrustedProviderAuthentication> inbound = m_consumed.removeHttpLogout();

	    // Provided authentications are logged out before the consumed ones.
	    Iterator<? extends TrustedProviderAuthentication> authIter = outbound.iterator();
	    while (authIter.hasNext()) {
		TrustedProviderAuthentication auth = authIter.next();
		auth.doConfirmationLogout(req, resp, this, nameValuePairs);
	    }

	    authIter = inbound.iterator();
	    while (authIter.hasNext()) {
		TrustedProviderAuthentication auth = authIter.next();
		auth.doConfirmationLogout(req, resp, this, nameValuePairs);
	    }
	}
	// the logout has been processed so reinitialize the consumed and provided authentications
	logout(false);
    }

    public boolean
	isIndexedSession(
	    String providerID, String sessionIndex, boolean provider)
    {
	// False for an unauthenticated session. Otherwise the provider flag selects which list is
	// asked to match the provider id and session index.
	if (!isAuthenticated()) {
	    return false;
	}

	if (provider) {
	    return m_provided.isIndexedAuthentication(getService(), providerID, sessionIndex);
	}
	return m_consumed.isIndexedAuthentication(getService(), providerID, sessionIndex);
    }

    public Collection<? extends AuthContextMethod>
	getAuthenticatedMethods()
    {
	// Collects the auth methods of every context of every consumed authentication into an ordered
	// set without repeats. If none are found, an empty list is returned.
	Collection<AuthContextMethod> methods = null;
	Iterator authIter =
	    getConsumedAuthentications().getAll(true).iterator();
	while (authIter.hasNext()) {
	    NIDPAuthentication auth = (NIDPAuthentication) authIter.next();
	    Iterator<? extends NIDPAuthnContext> contextIter =
		auth.getAuthnContexts().iterator();
	    while (contextIter.hasNext()) {
		NIDPAuthnContext authnContext = contextIter.next();
		if (!CollectionUtil.isEmpty(authnContext.getAuthMethods())) {
		    if (methods == null) {
			methods = new LinkedHashSet<AuthContextMethod>();
		    }
		    methods.addAll(authnContext.getAuthMethods());
		}
	    }
	}
	return CollectionUtil.isEmpty(methods) ?
	    Collections.<AuthContextMethod>emptyList() :
		Collections.unmodifiableCollection(methods);
    }

    /**
     * Helper method to perform audit logging based on request attributes and properties.
     * 
     * @param attributes The collection of attributes to populate the audit information.
     * @param audit The audit taxonomy to log.
     */
    private void
	auditAuthentication(Properties attributes, XdasTaxonomy audit)
    {
	// No audit is written without a principal, so the principal must be set before
	// authenticate(authentication) audits.
	if (getPrincipal() == null) {
	    return;
	}

	if (getService().getLogging().isAuditableInfo(audit)) {

	    String ipAddress = "";
	    // The host is only known within a request.
	    OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
	    if (ctx != null) {
		ipAddress =
		    LogEntry.constructHostString(
			ctx.getAuditData(),
			InitiatorFields.FIELD_INITIATORSYSNAME,
			InitiatorFields.FIELD_INITIATORSYSADDR,
			InitiatorFields.FIELD_INITIATORPORT);
	    }

	    // gatherAuditInformation always sets the type key, to Local, TrustedProvider or none. Both
	    // of the first two it treats as local for the message template.
	    String val = (String)attributes.get(AUDIT_AUTHENTICATION_TYPE_KEY);
	    boolean isLocalUser = (val.equals(AUDIT_AUTHENTICATION_TYPE_LOCAL_VALUE) || val.equals(AUDIT_AUTHENTICATION_TYPE_NONE_VALUE));
	    String txt = MessageFormat.format((isLocalUser ? LOCAL_LOGIN_MESSAGE_TEMPLATE : LOGIN_MESSAGE_TEMPLATE), attributes.get(AUDIT_USER_IDENTIFIER_KEY), ipAddress);
	    AuditEvent ae = getService().getLogging().buildAuthenticationAudit(audit, Level.INFO);
	    ae.eventDescription(txt).xdasOutcome(XdasOutcome.XDAS_OUT_SUCCESS);
	    ae.put(FrameworkFields.OSP_FIELD_SERVICEID, getService().getId());
	    ae.put(SessionFields.OIDP_FIELD_SESSIONID, (String) attributes.get(AUDIT_SESSION_ID_KEY));
	    if (null != attributes.get(AUDIT_CONTRACT_URI_KEY)) {
		ae.put(ContractFields.OIDP_FIELD_AUTHCONTRACTURI,
		    (String) attributes.get(AUDIT_CONTRACT_URI_KEY));
	    }
	    if (null != attributes.get(AUDIT_USER_AUTHSOURCE_ID_KEY)) {
		ae.put(ContractFields.OIDP_FIELD_AUTHSOURCEID,
		    (String) attributes.get(AUDIT_USER_AUTHSOURCE_ID_KEY));
	    }
	    if (null != attributes.get(AUDIT_USER_AUTHSOURCE_NAME_KEY)) {
		ae.put(ContractFields.OIDP_FIELD_AUTHSOURCENAME,
		    (String) attributes.get(AUDIT_USER_AUTHSOURCE_NAME_KEY));
	    }
	    ae.initiatorName((String)attributes.get(AUDIT_USER_IDENTIFIER_KEY));
	    if (null != attributes.get(AUDIT_USER_GUID_KEY)) {
		ae.initiatorId((String)attributes.get(AUDIT_USER_GUID_KEY));
	    }
	    // The browser is only known within a request.
	    if (null != OSPRequestContext.getThreadLocal()) {
		Browser b = OSPRequestContext.getThreadLocal().getBrowser();
		ae.setInitiatorAssertion(
		    "UserAgentType",
		    b.getBrowserType().toString());
		ae.setInitiatorAssertion(
		    "UserAgentOperatingSystem",
		    b.getOperatingSystemType().toString());
		ae.setInitiatorAssertion(
		    "UserAgentMajorVersion",
		    "" + b.getBrowserMajorVersion());
		ae.setInitiatorAssertion(
		    "UserAgentMinorVersion",
		    "" + b.getBrowserMinorVersion());
	    }
	    // For a non-local login the target fields are cleared, and trusted-provider logins then
	    // fill in entity fields from the gathered provider details.
	    if (!isLocalUser) {
		ae.clear(TargetFields.FIELD_TARGETSVCCOMP);
		ae.clear(TargetFields.FIELD_TARGETDATA);
		ae.clear(TargetFields.FIELD_TARGETSYSADDR);
		ae.clear(TargetFields.FIELD_TARGETSYSNAME);
		ae.clear(TargetFields.FIELD_TARGETDOMAIN);
		ae.clear(TargetFields.FIELD_TARGETPORT);
		if (val.equals(AUDIT_AUTHENTICATION_TYPE_TRUSTEDPROVIDER_VALUE)) {
		    String meProviderId =
			(String) attributes.get(AUDIT_MEPROVIDER_ID_KEY);
		    String meProviderProviderId =
			(String) attributes.get(AUDIT_MEPROVIDER_PROVIDERID_KEY);
		    String meProviderName =
			(String) attributes.get(AUDIT_MEPROVIDER_NAME_KEY);
		    String trustedProviderId =
			(String) attributes.get(AUDIT_TRUSTEDPROVIDER_ID_KEY);
		    String trustedProviderProviderId =
			(String) attributes.get(AUDIT_TRUSTEDPROVIDER_PROVIDERID_KEY);
		    String trustedProviderName =
			(String) attributes.get(AUDIT_TRUSTEDPROVIDER_NAME_KEY);
		    String nameIdentifier =
			(String) attributes.get(AUDIT_NAME_IDENTIFIER_KEY);

		    if (StringUtil.isDefined(meProviderId)) {
			ae.put(EntityFields.OIDP_FIELD_ENTITYID, meProviderId);
		    }
		    if (StringUtil.isDefined(meProviderProviderId)) {
			ae.put(
			    EntityFields.OIDP_FIELD_ENTITYPROVIDERID,
			    meProviderProviderId);
		    }
		    if (StringUtil.isDefined(meProviderName)) {
			ae.put(EntityFields.OIDP_FIELD_ENTITYNAME, meProviderName);
		    }
		    if (StringUtil.isDefined(trustedProviderId)) {
			ae.put(
			    EntityFields.OIDP_FIELD_TRUSTEDPROVIDERID,
			    trustedProviderId);
			ae.setTargetId(trustedProviderId);
		    }
		    if (StringUtil.isDefined(trustedProviderProviderId)) {
			ae.put(
			    EntityFields.OIDP_FIELD_TRUSTEDPROVIDERPROVIDERID,
			    trustedProviderProviderId);
		    }
		    if (StringUtil.isDefined(trustedProviderName)) {
			ae.put(
			    EntityFields.OIDP_FIELD_TRUSTEDPROVIDERNAME,
			    trustedProviderName);
			ae.setTargetName(trustedProviderName);
		    }
		    if (StringUtil.isDefined(nameIdentifier)) {
			ae.put(
			    IdentityFields.OIDP_FIELD_NAMEIDENTIFIER,
			    nameIdentifier);
		    }
		}
	    }
	    // Add custom audit message parts.
	    Iterator<? extends String> cafIter = CUSTOM_FIELD_TO_KEY.values().iterator();
	    while (cafIter.hasNext()) {
		String key = cafIter.next();
	        Object caf = attributes.get(key);
	        if (caf != null) {
		    ae.put(((NIDPSessionData.CustomAuditFieldValue) caf).getField().getField(), ((NIDPSessionData.CustomAuditFieldValue) caf).getValue());
		    ae.put(((NIDPSessionData.CustomAuditFieldValue) caf).getField().getLabel(), ((NIDPSessionData.CustomAuditFieldValue) caf).getLabel());
	        }
	     }
	     // gatherAuditInformation always sets a protocol, at least "none", so this is normally
	     // recorded.
	     String protocol = attributes.getProperty(AUDIT_PROTOCOL_KEY);
	     if (StringUtil.isDefined(protocol)) {
		ae.setProtocolName(protocol);
	     }
	    getService().getLogging().audit(ae);
	}
    }

    /**
     * Helper method to perform logout audit logging based on the gathered properties.
     * 
     * @param service The authentication service.
     * @param attributes The collection of attributes to populate the audit information.
     * @param timeout True if the logout is caused by a timeout.
     */
    public void
	auditLogout(
	    final NIDPAuthenticationService service,
	    Properties attributes,
	    boolean timeout)
    {
	if (service.getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
	    String logDesc = null;
	    String authType = (String)attributes.get(AUDIT_AUTHENTICATION_TYPE_KEY);
	    String direction = (String)attributes.get(AUDIT_AUTHENTICATION_DIRECTION_KEY);
	    // Local with Consumed is reported as a local consumed logout. Any other Consumed direction
	    // is reported as a consumed logout, and Provided as a provided logout. Other combinations
	    // leave the description null and keep the gathered type.
	    if (AUDIT_AUTHENTICATION_TYPE_LOCAL_VALUE.equals(authType) &&
		AUDIT_AUTHENTICATION_DIRECTION_CONSUMED_VALUE.equals(direction))
	    {
		logDesc = "Logout a Local Consumed Authentication";
		authType = AUDIT_AUTHENTICATION_TYPE_LOCAL_VALUE;
	    } else if (AUDIT_AUTHENTICATION_DIRECTION_CONSUMED_VALUE.equals(direction)) {
		logDesc = "Logout a Consumed Authentication";
		authType = AUDIT_AUTHENTICATION_DIRECTION_CONSUMED_VALUE;
	    } else if (AUDIT_AUTHENTICATION_DIRECTION_PROVIDED_VALUE.equals(direction)) {
		logDesc = "Logout a Provided Authentication";
		authType = AUDIT_AUTHENTICATION_DIRECTION_PROVIDED_VALUE;
	    }
	    AuditEvent ae = service.getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION, Level.INFO);
	    ae.xdasOutcome(XdasOutcome.XDAS_OUT_SUCCESS)
		.eventDescription(logDesc)
		.eventData("Reason", timeout ? "Timeout" : "Explicit Logout")
		.eventData("AuthenticationType", authType);
	    // The session id written here is always this session's own id, not the one in the
	    // attributes map.
	    ae.put(SessionFields.OIDP_FIELD_SESSIONID, getImmutableId());
	    ae.put(FrameworkFields.OSP_FIELD_SERVICEID, service.getId());
	    ae.initiatorName((String)attributes.get(AUDIT_USER_IDENTIFIER_KEY)).initiatorId((String)attributes.get(AUDIT_USER_GUID_KEY));
	    ae.put(EntityFields.OIDP_FIELD_ENTITYID, (String) attributes.get(AUDIT_MEPROVIDER_ID_KEY));
	    ae.put(EntityFields.OIDP_FIELD_ENTITYPROVIDERID, (String) attributes.get(AUDIT_MEPROVIDER_PROVIDERID_KEY));
	    ae.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERID, (String) attributes.get(AUDIT_TRUSTEDPROVIDER_ID_KEY));
	    ae.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERPROVIDERID, (String) attributes.get(AUDIT_TRUSTEDPROVIDER_PROVIDERID_KEY));
	    ae.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERNAME, (String) attributes.get(AUDIT_TRUSTEDPROVIDER_NAME_KEY));
	    // The browser is only known within a request.
	    if (null != OSPRequestContext.getThreadLocal()) {
		Browser b = OSPRequestContext.getThreadLocal().getBrowser();
		ae.setInitiatorAssertion(
		    "UserAgentType",
		    b.getBrowserType().toString());
		ae.setInitiatorAssertion(
		    "UserAgentOperatingSystem",
		    b.getOperatingSystemType().toString());
		ae.setInitiatorAssertion(
		    "UserAgentMajorVersion",
		    Integer.toString(b.getBrowserMajorVersion()));
		ae.setInitiatorAssertion(
		    "UserAgentMinorVersion",
		    Integer.toString(b.getBrowserMinorVersion()));
	    }
	    if (attributes.get(AUDIT_TRUSTEDPROVIDER_NAME_KEY) != null) {
		ae.targetName((String) attributes.get(AUDIT_TRUSTEDPROVIDER_NAME_KEY));
	    }
	    if (attributes.get(AUDIT_TRUSTEDPROVIDER_ID_KEY) != null) {
		ae.targetId((String) attributes.get(AUDIT_TRUSTEDPROVIDER_ID_KEY));
	    }
	    // Add custom audit message parts.
	    Iterator<? extends String> cafIter = CUSTOM_FIELD_TO_KEY.values().iterator();
	    while (cafIter.hasNext()) {
		String key = cafIter.next();
	        Object caf = attributes.get(key);
	        if (caf != null) {
		    ae.put(((NIDPSessionData.CustomAuditFieldValue) caf).getField().getField(), ((NIDPSessionData.CustomAuditFieldValue) caf).getValue());
		    ae.put(((NIDPSessionData.CustomAuditFieldValue) caf).getField().getLabel(), ((NIDPSessionData.CustomAuditFieldValue) caf).getLabel());
	        }
	     }
	    service.getLogging().audit(ae);
	}
    }

    /**
     * Keeps the six custom fields in order. gatherAuditInformation looks fields up by key, and
     * both audit writers iterate the values to find stored entries.
     */
    private static final Map<? extends HasAuditCustomField.CustomAuditField, ? extends String> CUSTOM_FIELD_TO_KEY =
	CollectionUtil.finalLinkedHashMap(
	    CollectionUtil.newEntry(HasAuditCustomField.CustomAuditField.CUSTOM_1, AUDIT_CUSTOM_1_KEY),
	    CollectionUtil.newEntry(HasAuditCustomField.CustomAuditField.CUSTOM_2, AUDIT_CUSTOM_2_KEY),
	    CollectionUtil.newEntry(HasAuditCustomField.CustomAuditField.CUSTOM_3, AUDIT_CUSTOM_3_KEY),
	    CollectionUtil.newEntry(HasAuditCustomField.CustomAuditField.CUSTOM_4, AUDIT_CUSTOM_4_KEY),
	    CollectionUtil.newEntry(HasAuditCustomField.CustomAuditField.CUSTOM_5, AUDIT_CUSTOM_5_KEY),
	    CollectionUtil.newEntry(HasAuditCustomField.CustomAuditField.CUSTOM_6, AUDIT_CUSTOM_6_KEY));

    /**
     * Named values for the isProvided argument of gatherAuditInformation.
     */
    public final static boolean
	PROVIDED_AUTHENTICATION = true;
    public final static boolean
	CONSUMED_AUTHENTICATION = false;

    /**
     * Gathers information of the query and returns a summary of the request incorporating authenticated user, authentication
     * source, authentication contract, protocol and the session.
     * 
     * @param service The authentication service.
     * @param session The current session.
     * @param authentication The authentication object.
     * @param principal The principal.
     * @param isProvided The authentication pertains to a provided protocol authentication.
     * 
     * @return Properties The summary of request content.
     */
    public static Properties
	gatherAuditInformation(
	    final NIDPAuthenticationService service,
	    final NIDPSession session,
	    final NIDPAuthentication authentication,
	    final NIDPPrincipal principal,
	    final boolean isProvided)
    {
	// The result always contains the session id, direction, authentication type and protocol. The
	// remaining keys are added only when their source values are defined.
	Properties myProps = new Properties();
	myProps.put(AUDIT_SESSION_ID_KEY, session.getImmutableId());
	if (null != authentication) {
	    // The contract is taken from the first authentication context.
	    NIDPAuthnContext contextStep = null;
	    AuthnContext context = null;
	    // The contract comes from the first context only. Its statement URI is preferred, with the
	    // protocol auth class type as fallback. The contract's id and name are added when a
	    // contract with that URI is configured.
	    contextStep = authentication.getFirstContext();
	    if (null != contextStep) {
		context = contextStep.getContext();
		if (null != context) {
		    String uri = context.getStatementURI();
		    if (null == uri) {
			uri = context.getProtocolAuthClassType();
		    }
		    if (null != uri) {
			myProps.put(AUDIT_CONTRACT_URI_KEY, uri);
			// Obtain the contract via its URI and return name and identifier,
			// if applicable.
			AuthenticationContract contract = service.getAuthenticationManager().getContractByURI(uri);
			if (null != contract) {
			    if (StringUtil.isDefined(contract.getId())) {
				myProps.put(AUDIT_CONTRACT_ID_KEY, contract.getId());
			    }
			    if (StringUtil.isDefined(contract.getName())) {
				myProps.put(AUDIT_CONTRACT_NAME_KEY, contract.getName());
			    }
			}
		    }
		}
	    }
	}
	myProps.put(AUDIT_AUTHENTICATION_DIRECTION_KEY, AUDIT_AUTHENTICATION_DIRECTION_CONSUMED_VALUE);
	if (true == isProvided) {
	    myProps.put(AUDIT_AUTHENTICATION_DIRECTION_KEY, AUDIT_AUTHENTICATION_DIRECTION_PROVIDED_VALUE);
	}
	// Trusted-provider authentications record their protocol by subclass and the details of the
	// local and trusted providers. Other authentications count as Local, and a null authentication
	// as none.
	if (authentication instanceof TrustedProviderAuthentication) {
	    myProps.put(AUDIT_AUTHENTICATION_TYPE_KEY, AUDIT_AUTHENTICATION_TYPE_TRUSTEDPROVIDER_VALUE);
	    TrustedProviderAuthentication protoauth = (TrustedProviderAuthentication)authentication;
	    if (protoauth instanceof SAMLAuthentication) {
		myProps.put(AUDIT_PROTOCOL_KEY, AUDIT_PROTOCOL_SAML_VALUE);
	    } else if (protoauth instanceof SAML2Authentication) {
		myProps.put(AUDIT_PROTOCOL_KEY, AUDIT_PROTOCOL_SAML2_VALUE);
	    } else if (protoauth instanceof WSFedAuthentication) {
		myProps.put(AUDIT_PROTOCOL_KEY, AUDIT_PROTOCOL_WSFED_VALUE);
	    }
	    // Obtain me provider details from authentication provider identifier.
	    String meProviderProviderID = null;
	    String meProviderName = null;
	    String trustedProvider = null;
	    String trustedProviderProviderID = null;
	    String trustedProviderName = null;
	    MeProvider me = protoauth.getMeProvider();
	    if (null != me) {
		meProviderProviderID = me.getProviderID();
		meProviderName = me.getClass().getSimpleName();
		// Obtain trusted provider info based on the trusted provider entity identifier.
		TrustedProvider trusted = me.getTrustedProvider(protoauth.getProviderID());
		if (null != trusted) {
		    trustedProvider = trusted.getId();
		    trustedProviderProviderID = trusted.getProviderID();
		    trustedProviderName = trusted.getDisplayName(service);
		    // Use single authcard display name if available
		    Collection authcards = trusted.getAuthenticationCards();
		    // When the trusted provider has exactly one authentication card with a display name,
		    // that name replaces the provider's display name.
		    if (1 == authcards.size()) {
			AuthenticationCard authcard = (AuthenticationCard)CollectionUtil.getFirst(authcards);
			if (StringUtil.isDefined(authcard.getDisplayName())) {
			    trustedProviderName = authcard.getDisplayName();
			}
		    }
		}
	    }
	    if (StringUtil.isDefined(meProviderProviderID)) {
		myProps.put(AUDIT_MEPROVIDER_PROVIDERID_KEY, meProviderProviderID);
	    }
	    if (StringUtil.isDefined(meProviderName)) {
		myProps.put(AUDIT_MEPROVIDER_NAME_KEY, meProviderName);
	    }
	    if (StringUtil.isDefined(trustedProvider)) {
		myProps.put(AUDIT_TRUSTEDPROVIDER_ID_KEY, trustedProvider);
	    }
	    if (StringUtil.isDefined(trustedProviderProviderID)) {
		myProps.put(AUDIT_TRUSTEDPROVIDER_PROVIDERID_KEY, trustedProviderProviderID);
	    }
	    if (StringUtil.isDefined(trustedProviderName)) {
		myProps.put(AUDIT_TRUSTEDPROVIDER_NAME_KEY, trustedProviderName);
	    }
	    String nameIdentifier = null;
	    if (StringUtil.isDefined(trustedProviderProviderID) && principal != null) {
		Collection<? extends NIDPIdentity> identities = principal.getIdentities();
		Iterator iter = identities.iterator();
		// Scans the principal's provided identities for one from the trusted provider. The loop
		// does not stop at a match, so the last matching identity's id is recorded.
		while (iter.hasNext()) {
		    NIDPIdentity identity = (NIDPIdentity)iter.next();
		    if (identity.isProvidedIdentity()) {
			String otherProvider = identity.getProvider();
			if (null != otherProvider &&
			    otherProvider.equals(trustedProviderProviderID))
			{
			    nameIdentifier = identity.getId();
			}
		    }
		}
	    }
	    if (StringUtil.isDefined(nameIdentifier)) {
		myProps.put(AUDIT_NAME_IDENTIFIER_KEY, nameIdentifier);
	    }
	} else if (authentication instanceof NIDPAuthentication) {
	    myProps.put(AUDIT_AUTHENTICATION_TYPE_KEY, AUDIT_AUTHENTICATION_TYPE_LOCAL_VALUE);
	} else {
	    myProps.put(AUDIT_AUTHENTICATION_TYPE_KEY, AUDIT_AUTHENTICATION_TYPE_NONE_VALUE);
	}
	if (null != principal) {
	    if (StringUtil.isDefined(principal.getGuid())) {
		myProps.put(AUDIT_USER_GUID_KEY, principal.getGuid());
	    }
	    if (StringUtil.isDefined(principal.getUserName())) {
		myProps.put(AUDIT_USER_NAME_KEY, principal.getUserName());
	    }
	    // A principal without a user identifier is recorded as "Temporary", so the login message
	    // always has a name.
	    if (StringUtil.isDefined(principal.getUserIdentifier())) {
		myProps.put(AUDIT_USER_IDENTIFIER_KEY, principal.getUserIdentifier());
	    } else {
		// In the case where the principal is temporary and does not have a user identifer, override
		// for auditing purpose...
		myProps.put(AUDIT_USER_IDENTIFIER_KEY, "Temporary");
	    }
	    String authID = principal.getAuthId();
	    if (StringUtil.isDefined(authID)) {
		myProps.put(AUDIT_USER_AUTHSOURCE_ID_KEY, authID);
		// Obtain IAuthSource instance for further information.
		IAuthenticationSource authSource = service.getConfigurationManager().getAuthSource(authID);
		// There may not be a pre-defined authentication
		// source, in which case these attributes are not applicable.
		if (null != authSource) {
		    if (null != authSource.getDisplayName()) {
			myProps.put(
			    AUDIT_USER_AUTHSOURCE_NAME_KEY, authSource.getDisplayName());
		    }
		}
	    }
	}

	// Get custom event string based on current request & principal.
	OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
	// Inside a request, this looks up the session data through getData. That call may pick or
	// allocate a slot, and it writes the "sid" request attribute as a side effect.
	if (ctx != null) {
	    NIDPSessionData data = session.getData(ctx.getRequest());
	    // Get custom field data.
	    Collection caff = data.getCustomAuditFields();
	    Iterator iter = caff.iterator();
	    while (iter.hasNext()) {
	        NIDPSessionData.CustomAuditFieldValue customAuditField = (NIDPSessionData.CustomAuditFieldValue) iter.next();
	        String key = CUSTOM_FIELD_TO_KEY.get(customAuditField.getField());
	        if (key != null) {
		    myProps.put(key, customAuditField);
	        }
	    }
	    // Update protocol if not already set.
	    if (!myProps.containsKey(AUDIT_PROTOCOL_KEY)) {
		String protocolID = data.getAuthEntityProtocolId();
		if (StringUtil.isDefined(protocolID)) {
		    myProps.put(AUDIT_PROTOCOL_KEY, protocolID);
		}
	    }
	} 
	// Insure there's a protocol.
	if (!myProps.containsKey(AUDIT_PROTOCOL_KEY)) {
	    myProps.put(AUDIT_PROTOCOL_KEY, AUDIT_PROTOCOL_NONE_VALUE);
	}

	return myProps;
    }
    
    @Override
    public StringBuilder
	buildString(StringBuilder sb, int indent)
    {
	// Reads the clock once so all elapsed times in the dump are measured from the same instant.
	final long nowMillis = System.currentTimeMillis();

	StringUtil.toStringSimpleClass(sb, this, indent);
	StringUtil.toString(sb, "Identifier", getMutableId(), indent + 1);
	// Uses the read-only slot lookup so producing a dump never evicts session data or advances the
	// slot counter.
	StringUtil.toString(sb, "Sub-identifier", getSubIdForLogging(), indent + 1);
	// Tests the field directly so a dump does not create a tracking id.
	if (StringUtil.isDefined(m_authTrackingId)) {
	    StringUtil.toString(sb, "Auth tracking identifier", getAuthTrackingId(), indent + 1);
	}
	StringUtil.toString(sb, "Type", getType(), indent + 1);
	StringUtil.toStringInstantWithElapsed(
	    sb, "Create time", getCreatedTime(), nowMillis - getCreatedTime(), indent + 1);
	// The authenticated time is shown only when positive, hiding the -1 "not authenticated"
	// marker.
	if (getAuthenticatedTime() > 0) {
	    StringUtil.toStringInstantWithElapsed(
		sb, "Authenticated time", getAuthenticatedTime(), nowMillis - getAuthenticatedTime(), indent + 1);
	}
	StringUtil.toStringInstantWithElapsed(
	    sb, "Last used time", getLastUsedTime(), nowMillis - getLastUsedTime(), indent + 1);
	StringUtil.toString(sb, "Language override", getLocaleOverrideLanguage(), indent + 1);
	StringUtil.toString(sb, "Country override", getLocaleOverrideCountry(), indent + 1);
	StringUtil.toString(sb, "Main JSP", getMainJSP(), indent + 1);
	StringUtil.toString(sb, "Set activity", updateActivity(), indent + 1);
	StringUtil.toStringAbbreviated(sb, "Storage cache", getStorageCache(), indent + 1);
	Iterator<Map.Entry<String, NIDPSessionData>> iter = m_sessionData.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry<String, NIDPSessionData> entry = iter.next();
	    StringUtil.toString(sb, "Session data key", entry.getKey(), indent + 1);
	    StringUtil.toString(sb, (HasBuildString) entry.getValue(), indent + 2);
	}
	StringUtil.toString(sb, getMessage(), indent + 1);
	if (m_roles != null) {
	    StringUtil.toString(sb, m_roles.getValues(), indent + 1);
	}
	StringUtil.toString(sb, "Logout flag", getLogoutFlag(), indent + 1);
	StringUtil.toString(sb, "Logout identifier", getLogoutSessionID(), indent + 1);
	StringUtil.toString(sb, "Show logout", getShowLogout(), indent + 1);
	if (null != getLogoutRequest()) {
	    StringUtil.toString(sb, "Logout request (provider identifier)", getLogoutRequest().getProviderID(), indent + 1);
	}
	if (!CollectionUtil.isEmpty(getLogoutRedirects())) {
	    StringUtil.label(sb, "Dynamic logout redirects", indent + 1);
	    for (HasLogoutRedirect redirect : getLogoutRedirects()) {
		StringUtil.toString(sb, redirect, indent + 2);
	    }
	}
	StringUtil.toString(sb, getPrincipal(), indent + 1);
	if (!CollectionUtil.isEmpty(getInterTenantPrincipals())) {
	    StringUtil.message(sb, "Candidate principals from other tenants", indent + 1);
	    for (InterTenantPrincipal itp : getInterTenantPrincipals()) {
		sb.append(StringUtil.getIndent(indent + 2));
		sb.append(itp.getLoggableName());
		sb.append('\n');
	    }
	} else {
	    StringUtil.toString(sb, "Tried inter-tenant principals", isTriedInterTenantPrincipals(), indent + 1);
	}
	StringUtil.toStringNotEmpty(sb, getConsumedAuthentications(), indent + 1);
	StringUtil.toStringNotEmpty(sb, getProvidedAuthentications(), indent + 1);
	if (!CollectionUtil.isEmpty(getConsumedTenantAuthentications())) {
	    StringUtil.message(sb, "Authentication consumed from other tenants", indent + 1);
	    for (InterTenantAuthentication ita : getConsumedTenantAuthentications()) {
		sb.append(StringUtil.getIndent(indent + 2));
		sb.append(ita.getLoggableName());
		sb.append('\n');
	    }
	}
	if (!CollectionUtil.isEmpty(getSuppliedTenantAuthentications())) {
	    StringUtil.message(sb, "Authentication provided to other tenants", indent + 1);
	    for (InterTenantAuthentication ita : getSuppliedTenantAuthentications()) {
		sb.append(StringUtil.getIndent(indent + 2));
		sb.append(ita.getLoggableName());
		sb.append('\n');
	    }
	}
	if (!getMarkups().isEmpty()) {
	    StringUtil.label(sb, "Markup", indent + 1);
	    Iterator<? extends NameValuePair> markupIter = getMarkups().iterator();
	    while (markupIter.hasNext()) {
		StringUtil.toString(sb, markupIter.next(), indent + 2);
	    }
	}
	return sb;
    }

    @Override
    public final String
	toString()
    {
	return buildString(new StringBuilder(256), 0).toString();
    }

    public String
    	toXML(
	    Properties securityProperties,
	    final LogMessageBuilder lmb,
	    final int indent)
    {
    	try {
	    // Writes the legacy form read by the String constructor. The root is "Ssn" with version
	    // "2.0", and the id comes from getMutableId.
	    Document document = XMLParserPoolInstance.getPool().newDocument();
	    Element rootSession = XMLUtil.createElementNS(
		document, Namespace.NULL, LEGACY_TAG_NAME);
	    document.appendChild(rootSession);
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_ID, getMutableId());
	    if (StringUtil.isDefined(m_authTrackingId)) {
		XMLUtil.setAttributeNS(
		    rootSession, Namespace.NULL, ATTR_AUTH_TRACKING_ID, getAuthTrackingId());
	    }
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_CREATED_TIME, getCreatedTime());
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_LAST_USED_TIME, getLastUsedTime());
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_AUTHENTICATED_TIME, getAuthenticatedTime());
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_EPOCH, getEpoch());
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, LEGACY_ATTR_VERSION, LEGACY_VALUE_VERSION);
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_TYPE,
		getType(), SessionType.PERSISTENT);
	    // The main JSP is written only when it differs from "main", and the reader treats a
	    // missing value as "main".
	    if (!"main".equals(getMainJSP())) {
		XMLUtil.setAttributeNS(
		    rootSession, Namespace.NULL, ATTR_MAIN_JSP, getMainJSP());
	    }

	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_SHOW_LOGOUT, getShowLogout(), false);
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_LOGOUT_ID, m_logoutId);
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_LOGOUT_FLAG, getLogoutFlag(), LogoutType.LOGOUT_NONE);
	    String locale = null;
	    if (StringUtil.isDefined(getLocaleOverrideLanguage())) {
		locale =
		    LocaleUtil.buildLocale(
			getLocaleOverrideLanguage(),
			getLocaleOverrideCountry());
	    }
	    XMLUtil.setAttributeNS(
		rootSession, Namespace.NULL, ATTR_LOCALE_OVERRIDE, locale);
	    if (null != getLogoutRequest()) {
		Element logoutRequestElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, TAG_LOGOUT_REQUEST);
		XMLUtil.setText(logoutRequestElement, getLogoutRequest().getSerializationBundle());
		XMLUtil.setAttributeNS(logoutRequestElement, Namespace.NULL, LEGACY_ATTR_JAVA_CLASS, getLogoutRequest().getClass().getName());
	    }
	    if (getPrincipal() != null) {
		Element principalElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, "Principal");
		XMLUtil.setAttributeNS(
		    principalElement, Namespace.NULL, 
		    LEGACY_ATTR_JAVA_CLASS, getPrincipal().getClass().getName());
		getPrincipal().toXML(principalElement, securityProperties, true);
	    }
	    if (!CollectionUtil.isEmpty(getInterTenantPrincipals())) {
		Element itpsElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, TAG_INTER_TENANT_PRINCIPALS);
		Iterator<? extends InterTenantPrincipal> iter = getInterTenantPrincipals().iterator();
		while (iter.hasNext()) {
		    NIDPPrincipal itp = iter.next();
		    Element itpElement = XMLUtil.appendChildNS(itpsElement, Namespace.NULL, "Principal");
		    XMLUtil.setAttributeNS(
			itpElement, Namespace.NULL, 
			LEGACY_ATTR_JAVA_CLASS, itp.getClass().getName());
		    itp.toXML(itpElement, securityProperties, true);
		}
	    }
	    if (isTriedInterTenantPrincipals()) {
		XMLUtil.setAttributeNS(
		    rootSession, Namespace.NULL, ATTR_TRIED_INTER_TENANT_PRINCIPALS, "1");
	    }
	    // Authentications are written only when a consumed list exists; the provided list is
	    // nested in the same element when present.
	    if (m_consumed != null) {
		Element authsElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, LEGACY_TAG_AUTHENTICATIONS);
		Element consumedElement = XMLUtil.appendChildNS(authsElement, Namespace.NULL, TAG_AUTHENTICATIONS_CONSUMED);
		m_consumed.toXML(consumedElement);
		if (m_provided != null) {
		    Element providedElement = XMLUtil.appendChildNS(authsElement, Namespace.NULL, TAG_AUTHENTICATIONS_PROVIDED);
		    m_provided.toXML(providedElement);
		}
	    }
	    if (!CollectionUtil.isEmpty(m_roles)) {
		m_roles.append(rootSession);
	    }

	    if (null != m_failedAuthenticationWindow) {
		m_failedAuthenticationWindow.toXML(rootSession);
	    }

	    if (m_message != null) {
		m_message.toXML(rootSession);
	    }

	    // Store backing storage cache.
	    getStorageCache().toXml(rootSession);
	    //NameValuePairs markup to XML
            if (null != m_markup) {
		m_markup.toXML(rootSession);
	    }

	    Collection<? extends HasLogoutRedirect> logoutRedirects =
		getLogoutRedirects();
	    if (!CollectionUtil.isEmpty(logoutRedirects)) {
		Element logoutRedirectsElement =
		    XMLUtil.appendChildNS(rootSession, Namespace.NULL, TAG_LOGOUT_REDIRECTS);
		Iterator<? extends HasLogoutRedirect> redirectIter =
		    logoutRedirects.iterator();
		while (redirectIter.hasNext()) {
		    HasLogoutRedirect redirect = redirectIter.next();
		    redirect.toXml(logoutRedirectsElement);
		}
	    }

	    if (!CollectionUtil.isEmpty(getSuppliedTenantAuthentications())) {
		Element staElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, TAG_SUPPLIED_TENANT_AUTHENTICATIONS);
		Iterator<? extends InterTenantAuthentication> staIter = getSuppliedTenantAuthentications().iterator();
		while (staIter.hasNext()) {
		    InterTenantAuthentication sa = staIter.next();
		    sa.toXML(staElement);
		}
	    }
	    if (!CollectionUtil.isEmpty(getConsumedTenantAuthentications())) {
		Element ctaElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, TAG_CONSUMED_TENANT_AUTHENTICATIONS);
		Iterator<? extends InterTenantAuthentication> ctaIter = getConsumedTenantAuthentications().iterator();
		while (ctaIter.hasNext()) {
		    InterTenantAuthentication ca = ctaIter.next();
		    ca.toXML(ctaElement);
		}
	    }

	    //Serialize session data
	    Element sdlElement = XMLUtil.appendChildNS(rootSession, Namespace.NULL, LEGACY_TAG_SESSION_DATA_LIST);
	    // Slots are written in numeric order from 0 to max-1. Transient instances not stored in
	    // the map are never serialized.
	    for (int x = 0; x < getMaxSessionDataInstances(); x++) {
		NIDPSessionData data = m_sessionData.get(Integer.toString(x));
		if (data != null) {
		    data.toXML(sdlElement, securityProperties);
		}
	    }

	    // The pretty-printed XML is added to the log builder only when isLogSession allows it.
	    if (isLogSession(getService())) {
		// This is only permitted at highest logging levels.
		lmb.getStringBuilder().append(
		    XMLUtil.documentToPrettyString(rootSession, indent));
	    }

	    return XMLUtil.documentToString(rootSession.getOwnerDocument());
    	} catch (Exception e) {
	    StackUtil.logThrowable(
		"Error serializing session", e, getService().getLogging());
	    return "";
    	}
    }
    
    public byte[]
    	toXmlConcise(LogMessageBuilder lmb, final int indent)
	throws CoreException, XmlTransformException
    {
	// Builds a document with root "S", fills it through toXmlConcise(Element) and streams it to
	// bytes for fromXmlConcise.
	Document document = XMLUtil.newDocument();
	Element rootSession = XMLUtil.createElementNS(
	    document, Namespace.NULL, TAG_NAME);
	document.appendChild(rootSession);

	toXmlConcise(rootSession);

	if (isLogSession(getService())) {
	    // This is only permitted at highest logging levels.
	    lmb.getStringBuilder().append(
		XMLUtil.documentToPrettyString(document, indent));
	}

	try(MemoryOutputStream mos = new MemoryOutputStream(1024)) {
	    XMLUtil.documentToStream(document, mos);
	    return mos.toByteArray();
	}
    }

    @Override
    public Element
	toXmlConcise(
	    Element sessionElement)
	throws CoreException, XmlTransformException
    {
	try {
	    // Concise attributes take defaults that the concise constructor passes back when reading,
	    // so values equal to a default need not appear.
	    XmlConciseUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_ID, getMutableId());
	    if (StringUtil.isDefined(m_authTrackingId)) {
		XmlConciseUtil.setAttributeNS(
		    sessionElement, Namespace.NULL, ATTR_AUTH_TRACKING_ID, getAuthTrackingId());
	    }
	    // The later times are written with the created time as an extra argument, which is why the
	    // reader must obtain the created time first.
	    XmlConciseUtil.setTimeAttributeNS(
		sessionElement, Namespace.NULL, ATTR_CREATED_TIME, getCreatedTime(), 0);
	    XmlConciseUtil.setTimeAttributeNS(
		sessionElement, Namespace.NULL, ATTR_LAST_USED_TIME, getLastUsedTime(), getCreatedTime(), 0);
	    XmlConciseUtil.setTimeAttributeNS(
		sessionElement, Namespace.NULL, ATTR_AUTHENTICATED_TIME, getAuthenticatedTime(), getCreatedTime(), -1);
	    XMLUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_EPOCH, getEpoch());
	    
	    XmlConciseUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_TYPE,
		(XMLEnum) getType(), (XMLEnum) SessionType.PERSISTENT);
	    if (!"main".equals(getMainJSP())) {
		XmlConciseUtil.setAttributeNS(
		    sessionElement, Namespace.NULL, ATTR_MAIN_JSP, getMainJSP());
	    }
	    XmlConciseUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_SHOW_LOGOUT, getShowLogout(), false);
	    XmlConciseUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_LOGOUT_ID, m_logoutId);
	    XmlConciseUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_LOGOUT_FLAG, (XMLEnum) getLogoutFlag(),
		(XMLEnum) LogoutType.LOGOUT_NONE);
	    String locale = null;
	    if (StringUtil.isDefined(getLocaleOverrideLanguage())) {
		locale = LocaleUtil.buildLocale(
		    getLocaleOverrideLanguage(), getLocaleOverrideCountry());
	    }
	    XmlConciseUtil.setAttributeNS(
		sessionElement, Namespace.NULL, ATTR_LOCALE_OVERRIDE, locale);
	    if (null != getLogoutRequest()) {
		Element logoutRequestElement = XMLUtil.appendChildNS(sessionElement, Namespace.NULL, TAG_LOGOUT_REQUEST);
		XmlConciseUtil.setText(logoutRequestElement, getLogoutRequest().getSerializationBundle());
		XmlConciseUtil.setAttributeNS(
		    logoutRequestElement, Namespace.NULL, ATTR_JAVA_CLASS,
		    getLogoutRequest().getClass().getName());
	    }
	    // When the IDP principal's authentication is also among the consumed ones, only a
	    // reference (provider id, plus identity id when it differs) is written. The authentication
	    // is detached from the principal while the principal serializes and reattached afterwards.
	    // A provider id equal to the principal's own is written as "1".
	    if (getPrincipal() != null) {
		// The principal's IDP authentication is stored as a reference
		// to the consumed authentication.
		TrustedProviderAuthentication idpAuth = canOmitPrincipalProviderAuth();
		if (idpAuth != null) {
		    String providerID = null;
		    if (((IdpPrincipal) getPrincipal()).getProviderId().equals(idpAuth.getProviderID())) {
			providerID = "1";
		    } else {
			providerID = idpAuth.getProviderID();
		    }
		    XmlConciseUtil.setAttributeNS(sessionElement, Namespace.NULL, ATTR_PRINCIPAL_IDP_AUTH_PROVIDER_ID, providerID);
		    if (!idpAuth.getProviderID().equals(idpAuth.getIdentityID())) {
			XmlConciseUtil.setAttributeNS(sessionElement, Namespace.NULL, ATTR_PRINCIPAL_IDP_AUTH_IDENTITY_ID, idpAuth.getIdentityID());
		    }
		    ((IdpPrincipal) getPrincipal()).setIdpAuthentication(null);
		}
		getPrincipal().toXmlConcise(sessionElement);
		if (idpAuth != null) {
		    ((IdpPrincipal) getPrincipal()).setIdpAuthentication(idpAuth);
		}
	    }
	    if (!CollectionUtil.isEmpty(getInterTenantPrincipals())) {
		Element itpsElement = XmlConciseUtil.appendChildNS(sessionElement, Namespace.NULL, TAG_INTER_TENANT_PRINCIPALS);
		Iterator<? extends InterTenantPrincipal> iter = getInterTenantPrincipals().iterator();
		while (iter.hasNext()) {
		    NIDPPrincipal itp = iter.next();
		    itp.toXmlConcise(itpsElement);
		}
	    }
            if (isTriedInterTenantPrincipals()) {
		XmlConciseUtil.setAttributeNS(
		    sessionElement, Namespace.NULL, ATTR_TRIED_INTER_TENANT_PRINCIPALS, "1");
	    }
            // Unlike the legacy form, this element is written when either list exists, and each
            // list writes itself into it.
            if (getConsumedAuthentications() != null || getProvidedAuthentications() != null) {
		Element authsElement = XmlConciseUtil.appendChildNS(sessionElement, Namespace.NULL, TAG_AUTHENTICATIONS);
		if (getConsumedAuthentications() != null) {
		    getConsumedAuthentications().toXmlConcise(authsElement);
		}
		if (getProvidedAuthentications() != null) {
		    getProvidedAuthentications().toXmlConcise(authsElement);
		}
	    }
            if (!CollectionUtil.isEmpty(m_roles)) {
		m_roles.toXmlConcise(sessionElement);
	    }

	    if (null != m_failedAuthenticationWindow) {
		m_failedAuthenticationWindow.toXmlConcise(sessionElement);
	    }

            if (m_message != null) {
		m_message.toXmlConcise(sessionElement);
	    }

	    // Store the backing storage cache.
	    getStorageCache().toXmlConcise(getService().getAtomizedStrings(), sessionElement);

	    // Serialize name-value pairs (i.e. markup).
            if (null != m_markup) {
		m_markup.toXmlConcise(sessionElement);
	    }

	    Collection<? extends HasLogoutRedirect> logoutRedirects =
		getLogoutRedirects();
	    if (!CollectionUtil.isEmpty(logoutRedirects)) {
		Element logoutRedirectsElement = XmlConciseUtil.appendChildNS(
		    sessionElement, Namespace.NULL, TAG_LOGOUT_REDIRECTS);
		Iterator<? extends HasLogoutRedirect> redirectIter =
		    logoutRedirects.iterator();
		while (redirectIter.hasNext()) {
		    HasLogoutRedirect redirect = redirectIter.next();
		    LogoutRedirectAdapter.toXmlConcise(logoutRedirectsElement, redirect);
		}
	    }

	    if (!CollectionUtil.isEmpty(getSuppliedTenantAuthentications())) {
		Element staElement = XmlConciseUtil.appendChildNS(sessionElement, Namespace.NULL, TAG_SUPPLIED_TENANT_AUTHENTICATIONS);
		Iterator<? extends InterTenantAuthentication> staIter = getSuppliedTenantAuthentications().iterator();
		while (staIter.hasNext()) {
		    InterTenantAuthentication sa = staIter.next();
		    sa.toXmlConcise(staElement);
		}
	    }

	    if (!CollectionUtil.isEmpty(getConsumedTenantAuthentications())) {
		Element ctaElement = XmlConciseUtil.appendChildNS(sessionElement, Namespace.NULL, TAG_CONSUMED_TENANT_AUTHENTICATIONS);
		Iterator<? extends InterTenantAuthentication> ctaIter = getConsumedTenantAuthentications().iterator();
		while (ctaIter.hasNext()) {
		    InterTenantAuthentication ca = ctaIter.next();
		    ca.toXmlConcise(ctaElement);
		}
	    }

	    //Figure out if there's any data to serialize.
	    boolean sessionDataExists = false;
	    // The list element is written only when some slot holds non-empty data, and empty slots
	    // are left out.
	    for (int x = 0; x < getMaxSessionDataInstances(); x++) {
		NIDPSessionData data = m_sessionData.get(Integer.toString(x));
		if (data != null && !data.isEmpty()) {
		    sessionDataExists = true;
		    break;
		}
	    }

	    //Serialize session data
	    if (sessionDataExists) {
		Element sdlElement = XmlConciseUtil.appendChildNS(sessionElement, Namespace.NULL, TAG_SESSION_DATA_LIST);
		for (int x = 0; x < getMaxSessionDataInstances(); x++) {
		    NIDPSessionData data = m_sessionData.get(Integer.toString(x));
		    if (data != null && !data.isEmpty()) {
			data.toXmlConcise(sdlElement);
		    }
		}
	    }

	    return sessionElement;
	} catch (Throwable t) {
	    throw new CoreException("Error serializing session", t);
	}
    }

    private TrustedProviderAuthentication
	canOmitPrincipalProviderAuth()
    {
	// Returns the consumed authentication matching the identity and provider of the IDP
	// principal's own authentication. It returns null when the principal is not an IDP principal,
	// has no such authentication, or no consumed entry matches.
	if (getPrincipal() instanceof IdpPrincipal &&
	    ((IdpPrincipal) getPrincipal()).getIdpAuthentication() != null) {

	    return getConsumedAuthentication(((IdpPrincipal) getPrincipal()).getIdpAuthentication().getIdentityID(), ((IdpPrincipal) getPrincipal()).getIdpAuthentication().getProviderID());
	}
	return null;
    }

    public static NIDPSession
	fromXmlConcise(
	    NIDPAuthenticationService service,
	    byte[] serialized,
	    LogMessageBuilder lmb,
	    int indent)
	throws XmlParseException, CoreException
    {
	Document document;
	// An IOException while reading the bytes is reported as an XmlParseException. A document
	// without an "S" child of the document node is rejected with a CoreException.
	try(MemoryInputStream mis = new MemoryInputStream(serialized)) {
	    document = XMLUtil.documentFromInputStream(mis);
	} catch (IOException ex) {
	    throw new XmlParseException(ex);
	}

	Element sessionElement = XMLUtil.getChildElementNS(document, Namespace.NULL, TAG_NAME);
	if (sessionElement == null) {
	    throw new CoreException("NIDPService concise XML element not found");
	}

	return new NIDPSession(service, sessionElement, lmb, indent);
    }

    public static boolean
	isLogSession(final NIDPAuthenticationService service)
    {
	// Session dumps need all three: the system property, FINEST logging and debug mode.
	return (LOG_SERIALIZED_SESSION &&
	    service.getLogging().isLoggableFinest() &&
	    service.getLogging().isDebugMode());
    }

    /**
     * Value object for the last logged (identifier, authenticated, consumed count) triple.
     * isAuthenticated compares a new triple against the stored one to decide whether to log again.
     */
    private static class IsAuthenticatedState
    {
	private final String m_identifier;
	private final boolean m_authenticated;
	private final int m_consumedCount;

	private IsAuthenticatedState(final String identifier, final boolean a, final int count) {
	    m_identifier = identifier;
	    m_authenticated = a;
	    m_consumedCount = count;
	}

	private String getIdentifier() {
	    return m_identifier;
	}

	private boolean isAuthenticated() {
	    return m_authenticated;
	}

	private int getConsumedCount() {
	    return m_consumedCount;
	}

	@Override
	public int hashCode() {
	    // Combines the identifier, flag and count in the same order equals compares them, keeping
	    // equal states at equal hash codes.
	    return HashCodeUtil.hash(
		HashCodeUtil.hash(
		    HashCodeUtil.hash(0, getIdentifier()),
		    isAuthenticated()),
		getConsumedCount());
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) {
		return true;
	    }
	    if (o instanceof IsAuthenticatedState) {
		// Identifiers are compared with StringUtil.areReferencesEqual, and the flag and count must
		// also match.
		return (StringUtil.areReferencesEqual(getIdentifier(), ((IsAuthenticatedState) o).getIdentifier()) &&
		    isAuthenticated() == ((IsAuthenticatedState) o).isAuthenticated() &&
		    getConsumedCount() == ((IsAuthenticatedState) o).getConsumedCount());
	    }
	    return false;
	}
    }

    /**
     * Request-context key under which the last IsAuthenticatedState is stored.
     */
    private static final String KEY_IS_AUTHENTICATED_STATE =
	NIDPSession.class.getName() + ".log-is-authenticated";

    // Session data identifier last logged within the current request.
    private static class SessionDataState
    {
	private final String m_id;

	private SessionDataState(final String id) {
	    m_id = id;
	}

	private String getId() {
	    return m_id;
	}

	@Override
	public int hashCode() {
	    // Hashes only the id, matching equals.
	    return HashCodeUtil.hash(0, getId());
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) {
		return true;
	    }
	    if (o instanceof SessionDataState) {
		return StringUtil.areReferencesEqual(getId(), ((SessionDataState) o).getId());
	    }
	    return false;
	}
    }

    /**
     * Request-context key under which the last logged SessionDataState is stored.
     */
    private static final String KEY_SESSION_DATA_STATE =
	NIDPSession.class.getName() + ".log-session-data";

}
