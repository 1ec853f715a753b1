/*
 * Routes the "app" URL commands of the identity provider service to their handlers and writes each
 * answer through UIResponder. A table of path names maps to integer command ids, and a second map
 * keyed by the same ids holds each endpoint's audit taxonomy, allowed HTTP methods, CORS handling
 * and authorization flags; registerURLCommandMap checks that the two agree in size before
 * registering. For each request, resolveSession picks a persistent, temporary or null session from
 * the command, getEndpointData supplies the metadata, and processRequest switches on the command
 * to one handler. Request parameters, locale and path come from the thread-local
 * OSPRequestContext. Nested classes write attribute and icon results as JSON or XML and read a
 * JSON attributes reply back into a map.
 */
package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.net.RequestParamUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.TenantToken;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCards;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.OIDPRequestContext;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProtectedResourceAuthenticationCard;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.authentication.card.schema.SCHAuthCard;
import internal.osp.oidp.service.authentication.card.schema.SCHAuthCardConstants;
import internal.osp.oidp.service.authentication.card.schema.SCHAuthCards;
import internal.osp.oidp.service.cluster.CookieSessionStream;
import internal.osp.oidp.service.cluster.MalformedSessionCookieException;
import internal.osp.oidp.service.message.NIDPJspMessage;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.profile.LogoutProfile;
import internal.osp.oidp.service.profile.Profile;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaCommandMapEntry;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaManager;
import internal.osp.oidp.service.session.InterTenantAuthentication;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.ui.UIBranding;
import internal.osp.oidp.service.ui.UIIcon;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Although it extends SOAPHandler, handleSOAPCommand returns null for every element; all the work
 * happens in processRequest, which relies on the command id and session that the superclass
 * supplies.
 */
public class CommonHandler
	extends SOAPHandler
{
	/**
	 * Shared name and values of the output parameter. The AUTH_CARD_ and BRANDING_ output
	 * constants below refer to these, so changing one literal changes every endpoint that uses it.
	 */
	private static final String	PARAM_NAME_OUTPUT = "output";
	private static final String PARAM_VALUE_XML = "xml";		       
	private static final String PARAM_VALUE_JSON = "json";		       
	
	// Command names
	public static final String SET_CONTRACT_COOKIE = "setContractCookie";
	public static final String CLEAR_CONTRACT_COOKIE = "clearContractCookie";
	public static final String AUTHCARDS = "authCards";
	public static final String INTER_TENANT_AUTH = "interTenantAuth";
	
	// Parameter names 
	public static final String CONTRACT_COOKIE_PARAM_CONTRACTID = "ContractId";
	public static final String CONTRACT_COOKIE_PARAM_REDIRECTURL = "RedirectUrl";	
	/**
	 * Parameters read by handleAuthCards. providerType is compared ignoring case against IDP, SP
	 * and ALL; any other non-empty value ends the request with a 400 error.
	 */
	public static final String	AUTH_CARD_PARAM_PROVIDER_TYPE = "providerType";
	public static final String	AUTH_CARD_PARAM_PROVIDER_TYPE_VALUE_IDP = "IDP";
	public static final String	AUTH_CARD_PARAM_PROVIDER_TYPE_VALUE_SP = "SP";
	public static final String	AUTH_CARD_PARAM_PROVIDER_TYPE_VALUE_ALL = "ALL";
	public static final String	AUTH_CARD_PARAM_PROTOCOL = "protocol";
	/**
	 * endPointTypes, userAgentTypes and protocol are comma-delimited lists. Each is parsed into a
	 * case-ignoring set, and an absent or empty parameter leaves an empty list, which means no
	 * filtering on that dimension.
	 */
	public static final String	AUTH_CARD_PARAM_ENDPOINT_TYPES = "endPointTypes";
	public static final String	AUTH_CARD_PARAM_USERAGENT_TYPES = "userAgentTypes";
	public static final String	AUTH_CARD_PARAM_TYPES_VALUE_ALL = "*";
	public static final String	AUTH_CARD_PARAM_LOCALE = "locale";
	/**
	 * The version value is turned into a number by SCHAuthCardConstants.getVersion and is used
	 * only when the cards are written as JSON.
	 */
	public static final String	AUTH_CARD_PARAM_VERSION = "version";
	public static final String	AUTH_CARD_PARAM_OUTPUT = CommonHandler.PARAM_NAME_OUTPUT;
	public static final String	AUTH_CARD_PARAM_OUTPUT_VALUE_XML = CommonHandler.PARAM_VALUE_XML;
	public static final String	AUTH_CARD_PARAM_OUTPUT_VALUE_JSON = CommonHandler.PARAM_VALUE_JSON;
	/**
	 * JSON is the output used when the output parameter is missing or is neither xml nor json, in
	 * any letter case.
	 */
	public static final String	AUTH_CARD_PARAM_OUTPUT_VALUE_DEFAULT = CommonHandler.AUTH_CARD_PARAM_OUTPUT_VALUE_JSON;

	// inter-site transfer param names
	public static final String	ITS_SERVICE_PROVIDER_AUTHCARD_ID_PARAM  = "tpAuthCardId";
	/**
	 * getCardOrContractId reads acAuthCardId first and falls back to contractId only when
	 * acAuthCardId is not defined.
	 */
	public static final String	ITS_AUTHENTICATION_CONTRACT_AUTHCARD_ID_PARAM = "acAuthCardId";
	public static final String	ITS_AUTH_CONTRACT_ID_PARAM  = "contractId";
	
	public static final String TIMEONE_PARAM_KEY			= "timeOne";
	public static final String TIMETWO_PARAM_KEY			= "timeTwo";
	
	// get attributes
	public static final String GETATTRIBUTES = "getattributes";
	public static final String GETATTRIBUTES_ATTRIBUTES = "attributes";
	/**
	 * Unlike the authCards output, which ignores case, handleGetAttributes compares this parameter
	 * with a String switch, so only the exact lowercase xml or json selects a format.
	 */
	public static final String GETATTRIBUTES_PARAM_OUTPUT = "output" ;
	public static final String GETATTRIBUTES_PARAM_OUTPUT_VALUE_XML = PARAM_VALUE_XML;
	public static final String GETATTRIBUTES_PARAM_OUTPUT_VALUE_JSON = PARAM_VALUE_JSON;
	
	public static final String BRANDING = "branding";
	public static final String BRANDING_PARAM_LOCALE = "locale";
	public static final String BRANDING_PARAM_OUTPUT = CommonHandler.PARAM_NAME_OUTPUT;
	public static final String BRANDING_PARAM_OUTPUT_VALUE_XML = CommonHandler.PARAM_VALUE_XML;
	public static final String BRANDING_PARAM_OUTPUT_VALUE_JSON = CommonHandler.PARAM_VALUE_JSON;
	/**
	 * Both branding and UI icon output fall back to JSON when the output parameter is absent or is
	 * anything but the exact lowercase xml.
	 */
	public static final MediaType BRANDING_PARAM_OUTPUT_VALUE_DEFAULT = MediaType.APPLICATION_JSON;

	public static final String UI_ICONS = "uiIcons";
	
	// URL Command Ids for this handler
	public static final int URLCATEGORY_COMMON = 5;
	/**
	 * Command ids. Every id below except SOAP has both a path entry in URL_COMMON_COMMAND and a
	 * metadata entry in COMMON_ENDPOINTS. resolveSession also handles id 0, which matches no
	 * constant here.
	 */
	public static final int URLCOMMAND_COMMON_SOAP = 400;
	public static final int URLCOMMAND_COMMON_LOGIN = 401;
	public static final int URLCOMMAND_COMMON_LOGOUT = 402;
	public static final int URLCOMMAND_COMMON_ITS = 403;
	public static final int URLCOMMAND_COMMON_REQUEST = 404;
	public static final int URLCOMMAND_COMMON_PING = 406;
	public static final int URLCOMMAND_COMMON_ACTIVITY = 407;
	public static final int URLCOMMAND_COMMON_JSP = 408;
	public static final int URLCOMMAND_COMMON_SETCONTRACTCOOKIE = 409;
	public static final int URLCOMMAND_COMMON_CLEARCONTRACTCOOKIE = 410;
	public static final int URLCOMMAND_COMMON_AUTHCARDS = 411;
	public static final int URLCOMMAND_COMMON_GETATTRIBUTES  = 423;
	public static final int URLCOMMAND_COMMON_BRANDING = 425;
	public static final int URLCOMMAND_COMMON_UI_ICONS = 426;
	public static final int URLCOMMAND_COMMON_CONTRACT_CONTINUE = 427;
	public static final int URLCOMMAND_COMMON_SESSION_AGE = 428;
	public static final int URLCOMMAND_COMMON_INTER_TENANT_AUTH = 429;
	
	/**
	 * Maps each path name under the app base to its command id. It must hold exactly one entry per
	 * COMMON_ENDPOINTS key, but registerURLCommandMap compares only the counts, so a wrong id with
	 * an equal count would pass that check.
	 */
	private static final NIDPServletURLSchemaCommandMapEntry[] URL_COMMON_COMMAND =
	{
		new NIDPServletURLSchemaCommandMapEntry("login", CommonHandler.URLCOMMAND_COMMON_LOGIN), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("logout", CommonHandler.URLCOMMAND_COMMON_LOGOUT), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("contractcontinue", CommonHandler.URLCOMMAND_COMMON_CONTRACT_CONTINUE), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("its", CommonHandler.URLCOMMAND_COMMON_ITS), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("authreq", CommonHandler.URLCOMMAND_COMMON_REQUEST), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("ping", CommonHandler.URLCOMMAND_COMMON_PING), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("activity", CommonHandler.URLCOMMAND_COMMON_ACTIVITY), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry("jsp", CommonHandler.URLCOMMAND_COMMON_JSP), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.SET_CONTRACT_COOKIE, CommonHandler.URLCOMMAND_COMMON_SETCONTRACTCOOKIE),
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.CLEAR_CONTRACT_COOKIE, CommonHandler.URLCOMMAND_COMMON_CLEARCONTRACTCOOKIE),
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.AUTHCARDS, CommonHandler.URLCOMMAND_COMMON_AUTHCARDS),
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.GETATTRIBUTES, CommonHandler.URLCOMMAND_COMMON_GETATTRIBUTES),
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.BRANDING, CommonHandler.URLCOMMAND_COMMON_BRANDING),
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.UI_ICONS, CommonHandler.URLCOMMAND_COMMON_UI_ICONS),
		new NIDPServletURLSchemaCommandMapEntry("sessionage", CommonHandler.URLCOMMAND_COMMON_SESSION_AGE), //$NON-NLS-1$
		new NIDPServletURLSchemaCommandMapEntry(CommonHandler.INTER_TENANT_AUTH, CommonHandler.URLCOMMAND_COMMON_INTER_TENANT_AUTH)
	};

	/**
	 * Registers the path table under the app base. If the endpoint map and the path table differ
	 * in size it throws IllegalStateException, so a command added to one table but not the other
	 * fails at startup rather than while a request is served.
	 */
	public static void registerURLCommandMap()
		throws CoreException
	{
		if (CommonHandler.COMMON_ENDPOINTS.size() != CommonHandler.URL_COMMON_COMMAND.length)
		{
			throw new IllegalStateException("Missing endpoint entry."); //$NON-NLS-1$
		}
		NIDPServletURLSchemaManager.getInstance().register("app", CommonHandler.URL_COMMON_COMMAND); //$NON-NLS-1$
	}
	
	/**
	 * Returns the card or contract id named on the current request: acAuthCardId when defined,
	 * else contractId. It returns null when there is no thread-local request context, and the
	 * chosen value passes through StringUtil.notEmpty before it is returned.
	 */
	public static String getCardOrContractId()
	{
		String cardOrContractId = null;
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		if (requestContext != null)
		{
			cardOrContractId = requestContext.getParameter(CommonHandler.ITS_AUTHENTICATION_CONTRACT_AUTHCARD_ID_PARAM);
			if (!StringUtil.isDefined(cardOrContractId))
			{
				cardOrContractId = requestContext.getParameter(CommonHandler.ITS_AUTH_CONTRACT_ID_PARAM);
			}
		}
		return StringUtil.notEmpty(cardOrContractId);
	}
	
	/**
	 * Endpoint metadata for each command id. getEndpointData returns it for request checks, and
	 * getRequestString uses its event name and description in log and error text. getattributes is
	 * the only entry that requires AUTHENTICATION authorization. getattributes and branding are
	 * the only entries with no CORS setting, and interTenantAuth is the only one limited to POST.
	 */
	private static final Map<? extends Integer, ? extends EndpointData> COMMON_ENDPOINTS = CollectionUtil.finalHashMap
	(
		new Map.Entry[]
		{
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_LOGIN,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("login") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_SESSION)
						.setUserRequest(true)
						.setEventDescription("Begin an authentication session.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.POST)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_LOGOUT,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("logout") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)
						.setUserRequest(true)
						.setEventDescription("End the authentication session.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_CONTRACT_CONTINUE,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("contractcontinue") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_SESSION)
						.setUserRequest(true)
						.setEventName("ContractContinue") //$NON-NLS-1$
						.setEventDescription("Rejoin an executing authentication contract.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.POST)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_ITS,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("its") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_SEND_DATA_VIA_ASSOC)
						.setUserRequest(true)
						.setEventName("IntersiteTransfer") //$NON-NLS-1$
						.setEventDescription("Send data via the intersite transfer service.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.POST)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_REQUEST,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("authreq") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_SESSION)
						.setUserRequest(true)
						.setEventName("SendAuthnRequest") //$NON-NLS-1$
						.setEventDescription("Send an authentication request to an IDP.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.POST)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_PING,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("ping") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT)
						.setEventName("Ping") //$NON-NLS-1$
						.setEventDescription("Respond to a ping request.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_ACTIVITY,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("activity") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_PROCESS_CONTEXT)
						.setEventName("UpdateActivity") //$NON-NLS-1$
						.setEventDescription("Update session activity.") //$NON-NLS-1$
						.setOtherAuthorization(true)
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_SESSION_AGE,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("sessionage") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT)
						.setEventName("GetSessionAge") //$NON-NLS-1$
						.setEventDescription("Get the age of the provided session.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setOtherAuthorization(true)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_JSP,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("jsp") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS)
						.setUserRequest(true)
						.setEventName("GetJSP") //$NON-NLS-1$
						.setEventDescription("Get a JSP") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_SETCONTRACTCOOKIE,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName(CommonHandler.SET_CONTRACT_COOKIE)
						.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_PROCESS_CONTEXT)
						.setEventName("SetContractCookie") //$NON-NLS-1$
						.setEventDescription("Set the HTTP cookie associated with a contract.") //$NON-NLS-1$
						.setOtherAuthorization(true)
						.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_CLEARCONTRACTCOOKIE,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName(CommonHandler.CLEAR_CONTRACT_COOKIE)
						.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_PROCESS_CONTEXT)
						.setEventName("ClearContractCookie") //$NON-NLS-1$
						.setEventDescription("Clear the HTTP cookie associated with a contract.") //$NON-NLS-1$
						.setOtherAuthorization(true)
						.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_AUTHCARDS,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName(CommonHandler.AUTHCARDS)
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS)
						.setUserRequest(true)
						.setEventName("GetAuthCards") //$NON-NLS-1$
						.setEventDescription("Get available authentication cards.") //$NON-NLS-1$
						.setOtherAuthorization(true)
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_GETATTRIBUTES,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName("getattributes") //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
						.setEventDescription("Get attribute values associated with an authenticated principal.") //$NON-NLS-1$
						.setRequiredAuthorization(CommonHandler.AUTHENTICATION)
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_BRANDING,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName(CommonHandler.BRANDING) //$NON-NLS-1$
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS)
						.setEventName("GetBranding") //$NON-NLS-1$
						.setEventDescription("Get the branding information for the system.") //$NON-NLS-1$
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_UI_ICONS,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName(CommonHandler.UI_ICONS)
						.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS)
						.setEventName("GetUIIcons") //$NON-NLS-1$
						.setEventDescription("Get user interface icon data.") //$NON-NLS-1$
						.setOtherAuthorization(true)
						.setAllowedMethods(HttpUtil.HttpMethod.GET)
						.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
				)
			),
			CollectionUtil.newEntry
			(
				CommonHandler.URLCOMMAND_COMMON_INTER_TENANT_AUTH,
				new EndpointData
				(
					new EndpointDataSpecifier()
						.setName(CommonHandler.INTER_TENANT_AUTH)
						.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SESSION)
						.setEventName("InterTenantAuth") //$NON-NLS-1$
						.setEventDescription("Inform tenant of authentication use by another tenant.") //$NON-NLS-1$
						.setOtherAuthorization(true)
						.setAllowedMethods(HttpUtil.HttpMethod.POST)
						.setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED)
				)
			)
		}
	);

	// Request attribute names for the cards shown on the main page
	public static final String AUTHCARD_PARAM_COUNT            = "AuthCardCount";
	/**
	 * These names are prefixes. handleApp appends each card's zero-based index to them, for
	 * example ImageUrl0 and CaptionText1, and AuthCardCount tells the main page how many indexes
	 * to read.
	 */
	public static final String AUTHCARD_PARAM_PFX_IMAGEURL     = "ImageUrl";
	public static final String AUTHCARD_PARAM_PFX_IMAGEALTTEXT = "ImageAltText";
	public static final String AUTHCARD_PARAM_PFX_CAPTIONTEXT  = "CaptionText";
	public static final String AUTHCARD_PARAM_PFX_IMAGEHREF    = "ImageHRef";
	
	// Captions longer than this are truncated
	private static final int CAPTION_LENGTH_MAX = 55;
	
	/**
	 * Root element name for the XML form of the UI icon list written by UIIcons.toXml.
	 */
	private static final String UIICONS_ELEMENT = "UIIcons";
	
	/**
	 * Passes "app" to the superclass as this handler's id, the same base name that
	 * registerURLCommandMap registers. intersiteTransfer also reads it back through getId to build
	 * its return URL.
	 */
	public CommonHandler
	(
		final NIDPAuthenticationService service
	)
	{
		super("app", service); //$NON-NLS-1$
	}

	/**
	 * Looks up metadata for the current command. When there is none and the path element at index
	 * 1 is defined, an unknown command name gives OSPNotFoundException (404). When that element is
	 * absent, the request falls back to the login endpoint's metadata through getDefaultEndpoint.
	 */
	@Override
	public EndpointData getEndpointData()
		throws CoreRequestException
	{
		EndpointData endpointData = CommonHandler.COMMON_ENDPOINTS.get(getCommand());
		if (endpointData == null)
		{
			String baseName = OSPRequestContext.getThreadLocal().getNthPathElement(1);
			if (StringUtil.isDefined(baseName))
			{
				throw new OSPNotFoundException("Not found: "+baseName); //$NON-NLS-1$
			}
			endpointData = this.getDefaultEndpoint();
		}
		return endpointData;
	}

	/**
	 * True if this is a logout request.
	 *
	 * @return True for logout, else false.
	 */
	public boolean isLogoutRequest()
	{
		return this.getCommand() == CommonHandler.URLCOMMAND_COMMON_LOGOUT;
	}
	
	/**
	 * Dispatches on the command id. The cases that return inside the switch report true. The
	 * uiIcons, sessionage, interTenantAuth and default cases break out and reach return false. A
	 * CoreRequestException from any handler is caught, written as the response, and also reported
	 * as true.
	 */
	@Override
	public boolean processRequest()
		throws Exception
	{
		// Finest logging names the command only for a positive id; id 0 has no entry in the
		// endpoint map and would only log as Unknown.
		if (this.getService().getLogging().isLoggableFinest())
		{
			if (this.getCommand() > 0)
			{
				this.getService().getLogging().logFinest(
						"Handling request command: " + this.getRequestString(this.getCommand())); //$NON-NLS-1$
			}
		}

		try
		{
			switch(this.getCommand())
			{
				case CommonHandler.URLCOMMAND_COMMON_LOGIN:
				case CommonHandler.URLCOMMAND_COMMON_CONTRACT_CONTINUE:
					{
						// Login and contract-continue share one LoginProfile built with the
						// request's card or contract id, which may be null. login() starts
						// authentication, and contractContinue() is used for the contract-continue
						// command.
						final LoginProfile lp = new LoginProfile(this.getService(), this.getSession(), CommonHandler.getCardOrContractId());
						if (CommonHandler.URLCOMMAND_COMMON_LOGIN == this.getCommand())
						{
							lp.login();
							return true;
						}
						lp.contractContinue();
						return true;
					}

				case CommonHandler.URLCOMMAND_COMMON_LOGOUT:
					this.handleLogout();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_ITS:
					this.intersiteTransfer();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_REQUEST:
					this.sendAuthenticationRequest();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_PING:
					this.handlePing();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_ACTIVITY:
					this.handleUpdateActivity();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_JSP:
					this.handleJSP();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_SETCONTRACTCOOKIE:
					this.handleSetContractCookie();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_CLEARCONTRACTCOOKIE:
					this.handleClearContractCookie();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_AUTHCARDS:
					this.handleAuthCards();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_GETATTRIBUTES:
					this.handleGetAttributes();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_BRANDING:
					this.handleBranding();
					return true;
				case CommonHandler.URLCOMMAND_COMMON_UI_ICONS:
					this.handleUIIcons();
					break;
				case CommonHandler.URLCOMMAND_COMMON_SESSION_AGE:
					this.handleGetSessionAge();
					break;
				case CommonHandler.URLCOMMAND_COMMON_INTER_TENANT_AUTH:
					this.handleInterTenantAuth();
					break;
				default:
					this.doProcessRequest();
					break;
			}
		}
		catch (CoreRequestException requestException)
		{
			// Only CoreRequestException is caught here. It is sent as the response, labelled with
			// the command's event text from getRequestString, and logged at trace level. Any other
			// exception propagates to the caller of processRequest.
			UIResponder.response(new OSPResponse(this.getRequestString(this.getCommand()), requestException));
			this.getService().getLogging().logTrace(requestException.getMessage());
			return true;
		}
		
		return false;
	}

	/**
	 * Login's metadata doubles as the metadata for a request that names no command.
	 */
	private EndpointData getDefaultEndpoint()
	{
		return CommonHandler.COMMON_ENDPOINTS.get(CommonHandler.URLCOMMAND_COMMON_LOGIN);
	}

	/**
	 * Runs for any command with no case of its own, such as a bare app URL. It decides whether to
	 * reset the in-progress session data, gives the session a chance to refresh its provider, and
	 * then shows the main page to an authenticated user or starts login.
	 */
	private void doProcessRequest()
		throws Exception
	{
		if (this.getService().getLogging().isLoggableFinest())
		{
			this.getService().getLogging().logFinest(
					"Handling request: " + StringUtil.toSingleString(OSPRequestContext.getThreadLocal().getPath(), "/")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		final NIDPSessionData sessionData = this.getSession().getData(this.getRequest());
		// clear decides whether the session data is reset. It stays false for option=credential or
		// a contract-continue command; otherwise it starts true and the loop below may turn it
		// off.
		boolean clear;

		if ("credential".equalsIgnoreCase(OSPRequestContext.getThreadLocal().getParameter("option")) //$NON-NLS-1$ //$NON-NLS-2$
				|| this.getCommand() == CommonHandler.URLCOMMAND_COMMON_CONTRACT_CONTINUE )
		{
			clear = false;
		}
		else
		{
			clear = true;
			// Any stored target whose text contains contractcontinue, for example
			// .../app/contractcontinue?id=1, keeps the session data, so a contract that is still
			// running is not wiped by a visit to the main page.
			for (String target : sessionData.peekTargets())
			{
				if (target.contains("contractcontinue")) //$NON-NLS-1$
				{
					clear = false;
					break;
				}
			}
		}

		if (clear)
		{
			sessionData.reset();
			sessionData.setProxiedRequest(null);
		}

		// When refreshProvider returns true for the current request URL, the method stops here and
		// writes nothing more.
		if (this.getSession().refreshProvider(CommonHandler.this.getRequest().getRequestURL().toString(), false))
		{
			return;
		}

		// The main page is shown only when forced authentication is NO and the session is
		// authenticated. With any other force setting, even an authenticated user goes through
		// handleLogin.
		if (LoginProfile.getForceAuth() == LoginProfile.ForceAuth.NO && 
			this.getSession().isAuthenticated())
		{
			this.handleApp();
		}
		else
		{
			this.handleLogin();
		}
	}

	/**
	 * Serves a named page from the .../app/jsp/<page> path. A page that isPublicJSP rejects is
	 * swapped for the session's main page, and an access-denied message is set on the request. A
	 * session message bound to the served page is moved onto the request once.
	 */
	private void handleJSP()
			throws Exception
	{
		String jsp = OSPRequestContext.getThreadLocal().getLastPathElement();
		// The page is the path element after the command (.../app/jsp/<page>, as UIHandler.getJSP
		// builds it); the command alone names no page.
		if ("jsp".equals(jsp))
		{
			jsp = null;
		}
	    // With no page name, meaning a null last element or the bare jsp command, this method
	    // writes no response at all.
	    if (jsp != null)
	    {
	    	// Make sure the requested JSP is public
	    	if (!this.getService().isPublicJSP(this.getSession(), jsp + ".jsp")) //$NON-NLS-1$
	    	{
	    		// The localizable message is what the user sees; the plain text with the page name
	    		// goes only into the warning log entry.
	    		final LocalizableMessage lockMsg = new LocalizableMessage((IResourceKeyResolver)this.getService(), "OSPENDUSER.115"); //$NON-NLS-1$
	    		final CoreException jspAccessDeniedException = new CoreException(lockMsg, "Access forbidden to private JSP: " + jsp); //$NON-NLS-1$
	    		if (this.getService().getLogging().isLoggableWarning())
	    		{
	    			final LogEntry jspAccessDeniedLogEntry = this.getService().getLogging().buildConfigurationLog(jspAccessDeniedException, Level.WARNING);
	    			this.getService().getLogging().log(jspAccessDeniedLogEntry);
	    		}

	    		// Fall back to the main page
				this.getRequest().setAttribute("usermessage", jspAccessDeniedException.resolveLocalizableMessage((IResourceKeyResolver)this.getService(), OSPRequestContext.getThreadLocal().getLocale(), "<br>")); //$NON-NLS-1$ //$NON-NLS-2$
				// Correlation and system ids are joined with <br> and set as request attributes
				// only when the joined text is non-empty, so the page can test whether these
				// attributes are present.
				final String correlations = StringUtil.toSingleString(jspAccessDeniedException.getCorrelationIds(null), "<br>");  //$NON-NLS-1$
				if (null != correlations && 0 != correlations.length())
				{
					this.getRequest().setAttribute("correlation", correlations); //$NON-NLS-1$
				}
				final String systemIds = StringUtil.toSingleString(jspAccessDeniedException.getSystemIds(null), "<br>"); //$NON-NLS-1$
				if (null != systemIds && 0 != systemIds.length())
				{
					this.getRequest().setAttribute("systemids", systemIds); //$NON-NLS-1$
				}
				
	    		// From here jsp names the main page, so the message match below compares against
	    		// the main page and not against the refused one.
	    		jsp = this.getSession().getMainJSP();
	    	}
	    	
			final NIDPMessage message = this.getSession().getMessage();
			// Only a NIDPJspMessage whose page equals the page being served is consumed. Any other
			// message stays on the session for a later page.
			if (message instanceof NIDPJspMessage)
			{
				final String messageJsp = ((NIDPJspMessage) message).getJSP();
				if (null != messageJsp && messageJsp.equals(jsp))
				{
					// The message belongs to this page; hand it to the request and clear it from the session
					((NIDPJspMessage )message).addRequestAttributes(this.getRequest());
					this.getSession().setMessage(null);
				}
			}

	        UIResponder.jspResponse(jsp);
	    }
	}

	/**
	 * Handles app command.
	 * 
	 * @throws Exception Passthrough.
	 */
	private void handleApp()
		throws Exception
	{
		// option=credential makes this method answer with the nocard page, but only after the
		// authentication and redirect checks below have had their chance to respond.
		final String option = this.getRequest().getParameter("option"); //$NON-NLS-1$
	    final String cardOrContractId = CommonHandler.getCardOrContractId();

		// Must determine if the session really IS authenticated for the card in question
	    if (StringUtil.isDefined(cardOrContractId))
	    {
	    	// When an id is given, only a LocalAuthenticationCard is checked. Any other card type,
	    	// or an id that resolves to null, fails the instanceof test and falls through to
	    	// building the main page.
	    	final AuthenticationCard card = this.getService().getAuthenticationManager().getCard(cardOrContractId);
	    	if (card instanceof LocalAuthenticationCard)
	    	{
	    		if (!((LocalAuthenticationCard)card).isAuthenticated(this.getSession()))
	    		{
	    			// Not authenticated with this card; go back to login
	    			this.handleLogin();
	    			return;
	    		}

	    		// Redirect to the target if there is one
	    		final String target = Profile.getTarget(this.getRequest());
	    		// The request's target is passed through Profile.validateTarget before the
	    		// redirect. Only when a target exists does the method stop here; otherwise it goes
	    		// on to show the main page.
	    		if (target != null)
	    		{
	    			this.redirect(Profile.validateTarget(this.getService(), target));
	    			return;
	    		}
	    	}
	    }
	    else
	    {	// Check to see if the session is already authenticated for the app
	    	// Without a card id, checkAuthenticated decides. An unauthenticated or null session
	    	// gets no redirect and simply gets the main page.
	    	if (this.getSession() != null && this.getSession().checkAuthenticated())
	    	{
	    		final String target = Profile.getTarget(this.getRequest());
	    		if (target != null)
	    		{
	    			this.redirect(Profile.validateTarget(this.getService(), target));
	    			return;
	    		}
	    	}
	    }

	    // A message left on the session (an error after a refused request) is shown on this page
	    // once and taken out, as the session is written before the page is.
	    final NIDPMessage message = this.getSession().getMessage();
	    if (message != null)
	    {
	    	this.getRequest().setAttribute("usermessage", message.getUserMessage()); //$NON-NLS-1$
	    	this.getSession().setMessage(null);
	    }

		// Return a list of available cards for user to choose from
	    if ("credential".equalsIgnoreCase(option)) //$NON-NLS-1$
	    {
	        UIResponder.jspResponse("nocard"); //$NON-NLS-1$
	        return;
	    }
	    
	    try (final LogMessageBuilder buildingMainPage = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
	    {
		    StringUtil.labelTerse(buildingMainPage, "Build main page", 0); //$NON-NLS-1$
		    // Both calls use the current request interface, an empty first type list and the
		    // single type desktop~browser, so the main page lists the SP cards first and then the
		    // protected-resource cards for that combination.
		    final Collection<? extends AuthenticationCard> spCards = this.getService().getAuthenticationManager().
		    		getSPAuthenticationCards(this.getRequest(), this.getSession(), OSPRequestContext.getThreadLocal().getRequestInterface(),
		    		Collections.<String>emptyList(), Collections.singleton("desktop~browser"), //$NON-NLS-1$
		    		buildingMainPage, 1);
		    final Collection<? extends ProtectedResourceAuthenticationCard> prCards = this.getService().getAuthenticationManager().
		    		getProtectedResourceSPAuthenticationCards(this.getRequest(), this.getSession(), 
		    		Collections.<String>emptyList(), Collections.singleton("desktop~browser"), //$NON-NLS-1$
		    		buildingMainPage, 1);
		    
		    // Capacity is the exact total. SP cards go in first, so their indexes come before the
		    // protected-resource cards in the request attributes.
		    final Collection<AuthenticationCard> authCards  = new ArrayList<AuthenticationCard>(spCards.size() + prCards.size());
		    authCards.addAll(spCards);
		    authCards.addAll(prCards);
		    this.getRequest().setAttribute(CommonHandler.AUTHCARD_PARAM_COUNT, Integer.valueOf(authCards.size()));
		    int index = 0;
		    for (final AuthenticationCard card : authCards)
		    {
		    	final String imageUrl = card.getImageURL(this.getRequest());
		    	final String imageAltText = card.getImageAltText(this.getRequest());
		    	String captionText = card.getImageLabel(this.getRequest());
		    	String hRef = null;	// For use by href
		    	
		    	// hRef stays null for a card that is neither an SP card nor a protected-resource
		    	// card; such a card is still counted and given attributes.
		    	if (card instanceof SPAuthenticationCard)
		    	{
		    		hRef = ((SPAuthenticationCard)card).getLoginUrl(this.getSession().getData(this.getRequest()));
		    	} else if (card instanceof ProtectedResourceAuthenticationCard) {
		    		hRef = ((ProtectedResourceAuthenticationCard)card).getEndpointUrl();
		    	}
		    	
		    	// Worked example: a 60-character caption is cut to its first 55 characters, which
		    	// fill the argument of the localized TRUNCATED_ELLIPSIS pattern. A caption of 55
		    	// characters or fewer, or a null one, is kept as is.
		    	if (null != captionText && captionText.length() > CommonHandler.CAPTION_LENGTH_MAX)
		    	{
		    		// Truncate and add a "truncated ellipsis"
		    		captionText = ResourceManager.getInstance().getString((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.TRUNCATED_ELLIPSIS, OSPRequestContext.getThreadLocal().getLocale(), new String[] {captionText.substring(0, CommonHandler.CAPTION_LENGTH_MAX)});
		    	}

		    	// Attributes are numbered from 0, so with three cards the page finds ImageUrl0
		    	// through ImageUrl2 and an AuthCardCount of 3.
		    	this.getRequest().setAttribute(CommonHandler.AUTHCARD_PARAM_PFX_IMAGEURL + index, imageUrl);
		    	this.getRequest().setAttribute(CommonHandler.AUTHCARD_PARAM_PFX_IMAGEALTTEXT + index, imageAltText);
		    	this.getRequest().setAttribute(CommonHandler.AUTHCARD_PARAM_PFX_CAPTIONTEXT + index, captionText);
		    	this.getRequest().setAttribute(CommonHandler.AUTHCARD_PARAM_PFX_IMAGEHREF + index, hRef);
		    	++index;
		    }
		    UIResponder.jspResponse(this.getSession().getMainJSP());
	    }
	}

	/**
    *
    * Handles login command.
    *
    * @throws Exception Passthrough
    */
	private void handleLogin()
		throws Exception
	{
		// Starts login with the request's card or contract id, which is null when neither
		// parameter is defined.
		final LoginProfile lp = new LoginProfile(this.getService(), this.getSession(), CommonHandler.getCardOrContractId());
		lp.login();
	}
	
	/**
	 * 
	 * Handles logout command.
	 *
	 * @throws Exception Passthrough
	 */
	private void handleLogout()
		throws Exception
	{
		LogoutProfile.getInstance(this.getService(), this.getSession()).logout();
	}

	/**
	 * This handler answers no SOAP commands; null is returned for every element.
	 */
	@Override
	protected Document handleSOAPCommand(final Element command)
	{
		return null;
	}
	
	/**
	 * Chooses the session kind by command. login, logout, its, authreq, jsp and id 0 get a
	 * PERSISTENT session, and activity, ping, the two contract-cookie commands, uiIcons, branding
	 * and sessionage get a TEMPORARY one. contractcontinue, authCards, getattributes and
	 * interTenantAuth fall out of the switch and get null from this method.
	 */
	@Override
	public NIDPSession resolveSession(final HttpServletRequest request)
		throws Exception
	{
		try (final LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			switch(this.getCommand())
			{
				case CommonHandler.URLCOMMAND_COMMON_LOGIN:
				case CommonHandler.URLCOMMAND_COMMON_LOGOUT:
				case CommonHandler.URLCOMMAND_COMMON_ITS:
				case CommonHandler.URLCOMMAND_COMMON_REQUEST:		
				case CommonHandler.URLCOMMAND_COMMON_JSP:
				case 0:
					return new NIDPSession(this.getService(), NIDPSession.SessionType.PERSISTENT, builder, 0);

				case CommonHandler.URLCOMMAND_COMMON_ACTIVITY:
				case CommonHandler.URLCOMMAND_COMMON_PING:
				case CommonHandler.URLCOMMAND_COMMON_SETCONTRACTCOOKIE:
				case CommonHandler.URLCOMMAND_COMMON_CLEARCONTRACTCOOKIE:
				case CommonHandler.URLCOMMAND_COMMON_UI_ICONS:
				case CommonHandler.URLCOMMAND_COMMON_BRANDING:
				case CommonHandler.URLCOMMAND_COMMON_SESSION_AGE:
					return new NIDPSession(this.getService(), NIDPSession.SessionType.TEMPORARY, builder, 0);
			}

			return null;
		}
	}


	/**
	 * 
	 * Handles a ping request.
	 *
	 */
	private void handlePing()
	{
		// Clears the session's update-activity flag before the plain-text pong, as the
		// session-age, UI icon and contract-cookie handlers also do.
		this.getSession().clearUpdateActivity();

		UIResponder.textResponse("pong"); //$NON-NLS-1$
	}
	
	/**
	 * 
	 * Handles a request to update the persistent session activity timer.
	 * 
	 *
	 */
	private void handleUpdateActivity()
	{
		// Only a PERSISTENT session gets success. The reply is plain text in both cases, and this
		// method makes no change to the session itself.
		if (NIDPSession.SessionType.PERSISTENT != this.getSession().getType())
		{
			UIResponder.textResponse("failure [temporary session]"); //$NON-NLS-1$
			return;
		}
		
		UIResponder.textResponse("success"); //$NON-NLS-1$
	}

	/**
	 * 
	 * Handles a request to get the age of a persistent session.
	 * 
	 *
	 */
	private void handleGetSessionAge()
	{
		// Answers "age,timeout" as plain text. The age comes from decoding the session cookie
		// directly, not from the session resolved for this request.
		try (final LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			StringUtil.labelTerse(builder, "Get session age", 0); //$NON-NLS-1$
			// getSession may be null for this command, so the flag is cleared only when a session
			// exists.
			if (null != this.getSession())
			{
				this.getSession().clearUpdateActivity();
			}
			final long defaultSessionTimeout = this.getService().getDefaultSessionTimeout();
			// -1: no session cookie, -2: malformed session cookie, -3: session not authenticated
			String sessionAge = "-1"; //$NON-NLS-1$
			
			// Examine the session cookie directly
			try
			{
				// CookieSessionStream reads the session cookie. An empty or absent payload leaves
				// the code at -1.
				CookieSessionStream cookieStream = new CookieSessionStream(this.getService());
				byte[] payload = cookieStream.getPayload();
				if (!ArrayUtil.isEmpty(payload))
				{
					final NIDPSession session;
					// Cookie versions below 300 carry the session as a UTF-8 string; higher
					// versions are parsed as concise XML bytes.
					if (cookieStream.getVersion() < 300)
					{
						StringUtil.messageTerse(builder, "Legacy session cookie", 1); //$NON-NLS-1$
						session = new NIDPSession(this.getService(), StringUtil.toUTF8String(payload), builder, 1);
					}
					else
					{
						session = NIDPSession.fromXmlConcise(this.getService(), payload, builder, 1);
					}

					if (session.isAuthenticated())
					{
						// The age is milliseconds since the session was last used. For example, a
						// session last used 90000 ms ago gives 90000.
						final long sessionAgeMillis = System.currentTimeMillis() - session.getLastUsedTime();
						sessionAge = Long.toString(sessionAgeMillis);
					}
					else
					{
						sessionAge = "-3"; //$NON-NLS-1$
					}
				}
			}
			catch (final CoreException ce)
			{
				// Only MalformedSessionCookieException sets -2. Any other CoreException leaves -1,
				// because the code is changed only after a successful parse. Runtime exceptions
				// are not caught.
				if (ce instanceof MalformedSessionCookieException)
				{
					sessionAge = "-2"; //$NON-NLS-1$
				}
			}

			// Both values are passed as strings so MessageFormat adds no locale grouping. An
			// authenticated session last used 5000 ms ago with a default timeout of 1800 gives
			// 5000,1800, not 5,000,1,800.
			final String resultString = MessageFormat.format("{0},{1}", sessionAge, defaultSessionTimeout+""); //$NON-NLS-1$ //$NON-NLS-2$
			UIResponder.textResponse(resultString);
		}
	}

	/**
	 * 
	 * Handles a request to set the contract cookie.
	 *
	 */
	private void handleSetContractCookie()
	{
		this.getSession().clearUpdateActivity();
		// Without a ContractId parameter the reply is this failure text. Only null counts as
		// missing, so an empty value is still stored.
		String result = "failure [missing contract id]"; //$NON-NLS-1$

		final String contractIdKey = this.getRequest().getParameter(CommonHandler.CONTRACT_COOKIE_PARAM_CONTRACTID);
		if (null != contractIdKey)
		{
			// The contract id is stored in the contract cookie before the redirect check, so it is
			// set even when the redirect is then refused.
			OIDPRequestContext.setContractCookieValue(contractIdKey);
			result = "success"; //$NON-NLS-1$
			final String redirectUri = this.getRequest().getParameter(CommonHandler.CONTRACT_COOKIE_PARAM_REDIRECTURL);
			// If set, then redirect to given url and finish request.
			if (null != redirectUri)
			{
				// A RedirectUrl that isTargetAllowed rejects ends the request with 400; the cookie
				// value set above is not rolled back.
				if (!this.getService().isTargetAllowed(redirectUri))
				{
					UIResponder.errorResponse("Invalid parameter value: " + CommonHandler.CONTRACT_COOKIE_PARAM_REDIRECTURL, 400); //$NON-NLS-1$
					return;
				}
				// 303 sends the browser to the allowed URL with a GET.
				UIResponder.redirectResponse(303, redirectUri);
				return;
			}
		}
		UIResponder.textResponse(result);
	}

	/**
	 * 
	 * Handles a request to clear the contract cookie.
	 *
	 */
	private void handleClearContractCookie()
	{
		this.getSession().clearUpdateActivity();
		
		// The cookie is cleared before RedirectUrl is checked, so a refused redirect still leaves
		// it cleared.
		OIDPRequestContext.clearContractCookieValue();

		final String redirectUri = this.getRequest().getParameter(CommonHandler.CONTRACT_COOKIE_PARAM_REDIRECTURL);
		// If set, then redirect to given url and finish request.
		if (null != redirectUri)
		{
			if (!this.getService().isTargetAllowed(redirectUri))
			{
				UIResponder.errorResponse("Invalid parameter value: " + CommonHandler.CONTRACT_COOKIE_PARAM_REDIRECTURL, 400); //$NON-NLS-1$
				return;
			}
			UIResponder.redirectResponse(303, redirectUri);
			return;
		}
		UIResponder.textResponse("success"); //$NON-NLS-1$
		return;
	}

	/**
	 * 
	 * Handles a request to get available authentication cards.
	 * 
	 * @throws Exception Passthrough.
	 */
	private void handleAuthCards()
		throws Exception
	{
		// Read before the logging block and used only for the JSON form at the end.
		final int version = SCHAuthCardConstants.getVersion(this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_VERSION));
		try (final LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			StringUtil.label(builder, "Handle authentication cards", 0); //$NON-NLS-1$
			// Both provider kinds are fetched unless providerType narrows the request to IDP or
			// SP; ALL, or no value, keeps both.
			boolean getIdpCards = true;
			boolean getSpCards = true;
	
			{
				final String providerType = this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_PROVIDER_TYPE);
				if (StringUtil.isDefined(providerType))
				{
					if (providerType.equalsIgnoreCase(CommonHandler.AUTH_CARD_PARAM_PROVIDER_TYPE_VALUE_IDP))
					{
						getSpCards = false;
					}
					else if (providerType.equalsIgnoreCase(CommonHandler.AUTH_CARD_PARAM_PROVIDER_TYPE_VALUE_SP))
					{
						getIdpCards = false;
					}
					else if (!providerType.equalsIgnoreCase(CommonHandler.AUTH_CARD_PARAM_PROVIDER_TYPE_VALUE_ALL))
					{
						// Any value other than IDP, SP or ALL, for example "both", is logged and
						// ends the request with a 400 naming the parameter.
						StringUtil.toStringTerse(builder, "Invalid provider type", providerType, 1); //$NON-NLS-1$
						UIResponder.errorResponse("Invalid parameter value: " + CommonHandler.AUTH_CARD_PARAM_PROVIDER_TYPE, 400); //$NON-NLS-1$
						return;
					}
				}
			}
	
			Collection<String> requestedProtocolUris = Collections.emptyList();
			final String protocolUris = this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_PROTOCOL);
			if (StringUtil.isDefined(protocolUris))
			{
				// Example: protocol=a,B gives a case-ignoring sorted set, so contains("b") is
				// true, and entries that differ only in case collapse into one.
				final Collection<String> newRequestedProtocolUris = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
				newRequestedProtocolUris.addAll(RequestParamUtil.parseLegacyDelimitedValue(protocolUris, ','));
				requestedProtocolUris = newRequestedProtocolUris;
			}
	
			Collection<String> requestedEndpointTypes = Collections.emptyList();
			final String endpointTypes = this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_ENDPOINT_TYPES);
			if (StringUtil.isDefined(endpointTypes))
			{
				final Collection<String> newRequestedEndpointTypes = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
				newRequestedEndpointTypes.addAll(RequestParamUtil.parseLegacyDelimitedValue(endpointTypes, ','));
				requestedEndpointTypes = newRequestedEndpointTypes;
			}
	
			Collection<String> requestedUserAgentTypes = Collections.emptyList();
			final String userAgentTypes = this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_USERAGENT_TYPES);
			if (StringUtil.isDefined(userAgentTypes))
			{
				final Collection<String> newRequestedUserAgentTypes = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
				newRequestedUserAgentTypes.addAll(RequestParamUtil.parseLegacyDelimitedValue(userAgentTypes, ','));
				requestedUserAgentTypes = newRequestedUserAgentTypes;
			}
	
			// Matching ignores case here, so XML selects XML output. A missing value, or any value
			// other than xml or json, becomes json.
			String requestedOutput = this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_OUTPUT);
			if (!CommonHandler.PARAM_VALUE_XML.equalsIgnoreCase(requestedOutput) &&
					!CommonHandler.PARAM_VALUE_JSON.equalsIgnoreCase(requestedOutput))
			{
				requestedOutput = CommonHandler.AUTH_CARD_PARAM_OUTPUT_VALUE_DEFAULT;
			}
	
			final String requestedLocaleString = this.getRequest().getParameter(CommonHandler.AUTH_CARD_PARAM_LOCALE);
			// The raw parameter, which may be null, goes to LocaleUtil.getLocale. The resulting
			// locale is used to build each card's localized metadata.
			final Locale locale = LocaleUtil.getLocale(requestedLocaleString);
			if (builder.isLoggableVerbose())
			{
				StringUtil.toStringVerbose(builder, "Requested protocols", protocolUris, 1); //$NON-NLS-1$
				StringUtil.toStringVerbose(builder, "Requested endpoint types", endpointTypes, 1); //$NON-NLS-1$
				StringUtil.toStringVerbose(builder, "Requested user agent types", userAgentTypes, 1); //$NON-NLS-1$
				StringUtil.toStringVerbose(builder, "Requested locale", requestedLocaleString, 1); //$NON-NLS-1$
				StringUtil.toStringVerbose(builder, "Effective locale", locale.toString(), 1); //$NON-NLS-1$
			}
	
			final Collection<AuthenticationCard> selectedProtocolCards = new ArrayList<AuthenticationCard>();
			final Collection<? extends ProtocolDescriptor> protocolDescriptors = this.getService().getDescriptors();
	
			NIDPSession session = null;
			// An unauthenticated session gets a chance at bearer-token authentication. A temporary
			// session is reused, but a persistent one is replaced by a fresh temporary session, so
			// the persistent session is not changed by the bearer attempts.
			if (!this.getSession().isAuthenticated()) 	// If not authenticated, check for a bearer token
			{
				if (this.getSession().getType() == NIDPSession.SessionType.TEMPORARY)
				{
					session = this.getSession();
				}
				else
				{
					session = new NIDPSession(this.getService(), NIDPSession.SessionType.TEMPORARY, builder, 1);
				}
				for(final ProtocolDescriptor descriptor : protocolDescriptors)
				{
					try
			        {
						// Each descriptor receives the session returned by the one before it,
						// which may be null. The loop stops at the first authenticated result, and
						// an exception from one descriptor is logged before the next is tried.
						session = descriptor.bearerTokenAuthentication(session, this.getRequest(), null);
						if (session != null && session.isAuthenticated())
						{
							StringUtil.toStringVerbose(builder, "Bearer token authentication successful", Boolean.valueOf(true), 1); //$NON-NLS-1$
							StringUtil.toStringVerbose(builder, "Protocol", descriptor.getClass().getSimpleName(), 2); //$NON-NLS-1$
							break;
						}
					}
			        catch (Exception e)
			        {
			        	StackUtil.logThrowable(builder, "Error attempting " + descriptor.getClass().getSimpleName() + " bearer token authentication", e, 1); //$NON-NLS-1$ //$NON-NLS-2$
			        }
				}
			}
			else
			{
				session = this.getSession();
			}
	        
			if (null != session)
			{
				// Protocol cards are gathered only for an authenticated session and a non-empty
				// descriptor list. Otherwise only the configured cards below are considered.
				if (session.isAuthenticated() && !protocolDescriptors.isEmpty())
				{
					StringUtil.label(builder, "Examining protocols", 1); //$NON-NLS-1$
					for(final ProtocolDescriptor descriptor : protocolDescriptors)
					{
						// An empty protocol set means every descriptor is examined. Otherwise a
						// descriptor's id must be in the case-ignoring set.
						if (requestedProtocolUris.isEmpty() || requestedProtocolUris.contains(descriptor.getProtocolID()))
						{
							StringUtil.toStringVerbose(builder, "Protocol", descriptor.getProtocolID(), 2); //$NON-NLS-1$
	
							final CFGOHTTPInterface requestInterface = OSPRequestContext.getThreadLocal().getRequestInterface();
							
							if (getSpCards)
							{
								// Descriptors append their cards to selectedProtocolCards,
								// filtered by the requested endpoint and user-agent types. IDP
								// cards are asked for with no authentication request.
								descriptor.getSPAuthenticationCards(this.getRequest(), session, requestInterface, requestedEndpointTypes, requestedUserAgentTypes, selectedProtocolCards, builder, 3);
							}
							if (getIdpCards)
							{
								descriptor.getIDPAuthenticationCards(session, requestInterface, requestedEndpointTypes, requestedUserAgentTypes, (AuthnRequest)null, false, selectedProtocolCards, builder, 3);
							}
						}
					}
				}
			}
	
			StringUtil.toStringTerse(builder, "Number of selected protocol cards", Integer.valueOf(selectedProtocolCards.size()), 1); //$NON-NLS-1$

			final SCHAuthCards authCardMetaData = new SCHAuthCards();
			for(final AuthenticationCard authCard : selectedProtocolCards)
		    {
				// Each protocol card becomes a SCHAuthCard built for the effective locale. Its
				// login URL comes from getLoginUrl(null), and its named values come from the
				// card's configuration.
				final SCHAuthCard authCardMetaDataItem = new SCHAuthCard(this.getRequest(), this.getService(), locale, authCard);
		    	authCardMetaDataItem.setProtocol(authCard.getProtocolId());
		    	authCardMetaDataItem.setUse(authCard.getUse());
		    	authCardMetaDataItem.setLoginUrl(authCard.getLoginUrl(null));
		    	authCardMetaDataItem.setNamedValues(authCard.getConfigurationAuthCard().getNamedValues());
		    	authCardMetaDataItem.setAuthRequired(authCard.getAuthRequired());
		    	
		    	authCardMetaData.addAuthCard(authCardMetaDataItem);
		    }
	
		    // Configured cards that are not tied to a protocol are examined whether or not the
		    // session is authenticated. Each must pass the type filters and, when it has one, its
		    // authorization policy.
		    final CFGAuthCards cfgAuthCards = this.getService().getConfigurationManager().getConfiguration().getAuthentication().getAuthCards();
			if (!cfgAuthCards.isEmpty())
			{
				StringUtil.toStringVerbose(builder, "Non-protocol-associated cards", Integer.valueOf(cfgAuthCards.size()), 1); //$NON-NLS-1$
				for(final CFGAuthCard card : cfgAuthCards.getAuthCards())
				{
					StringUtil.toStringAbbreviatedVerbose(builder, "Card", card, 2); //$NON-NLS-1$
					
					boolean selected = true;
					
					// With no endpoint-type filter every card passes this test. Otherwise the card
					// is kept only if at least one of its endpoint types is among the requested
					// ones; the user-agent test below works the same way.
					if (!requestedEndpointTypes.isEmpty() && !CollectionUtil.isAnyObjectIn(card.getEndpointTypes(), requestedEndpointTypes))
					{
						StringUtil.toStringVerbose(builder, "Rejected due to endpoint type mismatch", Boolean.valueOf(true), 3); //$NON-NLS-1$
						continue;
				    }
					if (!requestedUserAgentTypes.isEmpty() && !CollectionUtil.isAnyObjectIn(card.getUserAgentTypes(), requestedUserAgentTypes))
					{
						StringUtil.toStringVerbose(builder, "Rejected due to agent type mismatch", Boolean.valueOf(true), 3); //$NON-NLS-1$
						continue;
				    }
					
					// if this card has an authorization policy, run it to filter this card out if the user isn't appropriately authorized for it
					{
						final CFGAuthorizationPolicy authzPolicy = this.getService().getConfigurationManager().getAuthPolicy(card.getAuthPolicyRefId());
						
						// A card with no policy, or whose policy is disabled, stays selected
						// without evaluation.
						if (authzPolicy != null && authzPolicy.isEnabled())
						{
							StringUtil.toStringTerse(builder, "Evaluating card's authorization policy", 3); //$NON-NLS-1$
							StringUtil.toStringAbbreviatedTerse(builder, "Policy", authzPolicy, 4); //$NON-NLS-1$
							
							try
							{
								final AuthzPolicyEvaluator authzEvaluator = new AuthzPolicyEvaluator(this.getService(), authzPolicy);
								// session can be null here when bearer authentication returned
								// null, and then the card is rejected. Any other runtime failure
								// in evaluate propagates, and the two listed exceptions reject the card.
								selected = session != null && authzEvaluator.evaluate(session.getPrincipal(), session, null, this.getRequest(), builder, 4);
								
								StringUtil.toStringVerbose(builder, "Authorization policy evaluation", Boolean.valueOf(selected), 4); //$NON-NLS-1$
							}
							catch (final CoreExceptionWithOutcome policyException)
							{
								selected = false;
								StackUtil.logThrowable(builder, "Rejected due to error evaluating policy", policyException, 4); //$NON-NLS-1$
							}
							catch (final ExpressionEvaluationException policyException)
							{
								selected = false;
								StackUtil.logThrowable(builder, "Rejected due to error evaluating policy", policyException, 4); //$NON-NLS-1$
							}
						}
					}
					

					if (selected)
					{
						StringUtil.toStringVerbose(builder, "Selected", Boolean.valueOf(true), 3); //$NON-NLS-1$
						final SCHAuthCard cfgAuthCard = new SCHAuthCard(this.getRequest(), this.getService(), locale, card);
						// Configured cards use their endpoint URL as the login URL, where protocol
						// cards use getLoginUrl.
						cfgAuthCard.setLoginUrl(card.getEndpointUrl());
						cfgAuthCard.setNamedValues(card.getNamedValues());
						cfgAuthCard.setAuthRequired(card.getAuthRequired());
						authCardMetaData.addAuthCard(cfgAuthCard);
					}
				}
			}
			else
			{
				StringUtil.messageTerse(builder, "No non-protocol cards", 1); //$NON-NLS-1$
			}
	
			// trimToLocale runs only when a locale parameter was given; a default locale alone
			// does not trim the list.
			if (StringUtil.isDefined(requestedLocaleString))
			{
				authCardMetaData.trimToLocale(requestedLocaleString);
			}
			
			// At terse level only the count is logged. The full card list is logged only when
			// verbose logging is on and terse is not.
			if (builder.isLoggableTerse())
			{
				StringUtil.toStringTerse(builder, "Total number of selected cards", Integer.valueOf(authCardMetaData.getAuthCards().size()), 1); //$NON-NLS-1$
			}
			else if (builder.isLoggableVerbose())
			{
				StringUtil.toStringLabeledVerbose(builder, "Selected cards", authCardMetaData.getAuthCards(), 1);
			}

			// XML output wraps the cards in an AuthCardMetaData element in the CFGO namespace. Any
			// exception while building or writing it becomes a 500 carrying the exception text.
			if (requestedOutput.equalsIgnoreCase(CommonHandler.PARAM_VALUE_XML))
		    {
		        try
		        {
		        	Document xml = XMLUtil.newDocument();
		        	Element element = xml.createElementNS(CFGOConstants.CFGO_NS.getURI().getValue(), "AuthCardMetaData");
		        	xml.appendChild(element);
		        	authCardMetaData.append(element);
		            UIResponder.xmlResponse(XMLUtil.documentToString(xml));
		        }
		        catch (Exception e)
		        {
		        	UIResponder.errorResponse(e.toString(), 500);
		        }
		    }
		    else if (requestedOutput.equalsIgnoreCase(CommonHandler.PARAM_VALUE_JSON))
		    {
		    	// JSON output copies the collected metadata into a new SCHAuthCards with the
		    	// requested version.
		    	UIResponder.jsonResponse(new SCHAuthCards(authCardMetaData, version));
		    }
		}
	}
	
	/**
	 * 
	 * Handles a request to get attributes.
	 * The returned map will have one entry for each attribute for which 
	 * the user has authorization and which can be obtained from
	 * current info.
	 * 
	 * @throws CoreRequestException Issues calling this API.
	 */
	private void handleGetAttributes() throws CoreRequestException
	{
		// Must be authenticated to have a principal.
		final NIDPPrincipal startingPrincipal = this.getSession().getPrincipal();
		// A session without a principal gets 403 before any parameter is read.
		if (startingPrincipal == null)
		{
			throw new OSPForbiddenException("No principal."); //$NON-NLS-1$
		}
		
		// Every Throwable raised inside the block, runtime errors included, is wrapped in
		// CoreRequestException, which processRequest turns into an error response.
		try (final LogMessageBuilder getAttrsLogMsgBld = new LogMessageBuilder(Level.FINER, this.getService().getLogging()))
		{
			StringUtil.messageTerse(getAttrsLogMsgBld, "Get attributes", 0); //$NON-NLS-1$
			// Determine the list of attributes requested.
			final Collection<String> principalAttrNameColl = new ArrayList<String>();

			final String attributesListUrlDelimited = OSPRequestContext.getThreadLocal().getParameter(CommonHandler.GETATTRIBUTES_ATTRIBUTES);

			// The attributes parameter is split on commas, and the result is copied into a list
			// that can change, because moveListEntries below removes entries from it.
			final ArrayList<String> requestedAttrList = new ArrayList<String>(RequestParamUtil.parseLegacyDelimitedValue(attributesListUrlDelimited, ','));
			
			// Separate out the well-known attributes for the principal
			// and remove them from the request list.
			final Collection<String> wellKnownAttrs = principalAttrNameColl;
			// Both locals are other names for requestedAttrList and principalAttrNameColl.
			// moveListEntries moves the names the principal can supply as well-known attributes
			// from the request list to the well-known list. For example, a request for
			// mail,cn,dept where the principal supplies cn leaves mail,dept for the attribute
			// manager and cn for the principal.
			final Collection<String> attrsBesidesWellKnown = requestedAttrList;
			final Collection<String> principalWellKnownAttrs = 
				startingPrincipal.getObtainableWellKnownAttributes(null);
			StringUtil.moveListEntries(attrsBesidesWellKnown, 
					wellKnownAttrs,
					principalWellKnownAttrs);
			// At this point, the attrsBesidesWellKnown list contains
			// a list of attribute ids to get from the attribute manager,
			// and the wellKnownAttrs contains the subset of those attributes
			// describing Principal attributes.

			// Ensure that we have the most up-to-date info and an up-to-date
			// principal.  This may cause an additional user store read if a direct
			// lookup attribute is needed.
			final NIDPPrincipal principal = this.updatePrincipalForAttrs(attrsBesidesWellKnown, getAttrsLogMsgBld);

			StringUtil.toString(getAttrsLogMsgBld, "Principal", principal.getUniqueIdentifier(), 1); //$NON-NLS-1$
			StringUtil.toString(getAttrsLogMsgBld, "Attribute", requestedAttrList, 1); //$NON-NLS-1$
			StringUtil.toString(getAttrsLogMsgBld, "Principal attribute", principalAttrNameColl, 1); //$NON-NLS-1$

			// Get the authority responsible for the user.
			final IAuthenticationSource authority = 
				principal.getAuthority();

			// Ask the attribute manager for all the non-well-known attributes.
			// Use the ones for which the user has rights to read.
			final AttributeManager attributeManager = new AttributeManager(this.getService()
                    .getConfigurationManager().getAttributeManager(), 
                    Collections.<IAuthenticationSource>singleton(authority));
			// getPublicAttributes returns a map keyed by attribute name that can be changed,
			// because well-known values are put into it below.
			final Map<String, AttributeSourceValue> authzAttrs = 
				attributeManager.getPublicAttributes(
						this.getSession(),
						this.getSession().getPrincipal(),
						attrsBesidesWellKnown);
			
			// Fish out well-known attributes for the principal.
			for (final String attrKey : principalAttrNameColl)
			{
				final AttributeSourceValue attrVal = principal.getWellKnownAttribute(attrKey, attrKey);
				// A well-known value replaces any same-named entry from the attribute manager, and
				// a name with no value from the principal is left out of the result.
				if (null != attrVal)
				{
					authzAttrs.put(attrKey, attrVal);
				}
			}

			String outputType = OSPRequestContext.getThreadLocal().getParameter(CommonHandler.GETATTRIBUTES_PARAM_OUTPUT);
	
			// Only the exact lowercase xml or json selects a format. Any other value, like a
			// missing one, falls through to the response below with JSON as its default.
			if (StringUtil.isDefined(outputType))
			{
	            switch (outputType)
	            {
		        case CommonHandler.GETATTRIBUTES_PARAM_OUTPUT_VALUE_XML:
		        	getAttrsLogMsgBld.append(StringUtil.getIndent(1)).append("Specified output type used: ").append(MediaType.TEXT_XML); //$NON-NLS-1$
		            UIResponder.xmlResponse(new Attributes(authzAttrs));
		            return;
		        case CommonHandler.GETATTRIBUTES_PARAM_OUTPUT_VALUE_JSON:
		        	
		        	getAttrsLogMsgBld.append(StringUtil.getIndent(1)).append("Specified output type used: ").append(MediaType.APPLICATION_JSON); //$NON-NLS-1$
		            UIResponder.jsonResponse(new Attributes(authzAttrs));
		            return;
	            }
			}

        	getAttrsLogMsgBld.append(StringUtil.getIndent(1)).append("Accept header output type used with ").append(MediaType.APPLICATION_JSON).append(" as default."); //$NON-NLS-1$ //$NON-NLS-2$
        	// The generic response is handed JSON as its default media type.
        	UIResponder.response(new Attributes(authzAttrs), MediaType.APPLICATION_JSON);
		}
		catch (final Throwable t)
		{
			throw new CoreRequestException(t);
		}
	}
	
	/**
	 * Called when attributes are needed and there is a possibility
	 * that the user must be retrieved from the user store.
	 * The session is updated with the new principal if 
	 * the user is read again.
	 * 
	 * @param requestedAttributeIds IDs of the non-well-known 
	 * attributes required at this time.  May not be <code>null</code>.
	 * @param message Log message.
	 * @return Current principal.
	 * @throws CoreExceptionWithOutcome If reading the user store for the user fails.
	 */
	private NIDPPrincipal updatePrincipalForAttrs(
			final Collection<? extends String> requestedAttributeIds,
			final LogMessageBuilder message)
		throws CoreExceptionWithOutcome
	{
		final NIDPSession session = this.getSession();
		// Get the user for which to get the attributes.
		NIDPPrincipal principal = session.getPrincipal();
		// Get the authority responsible for the user.
		final IAuthenticationSource authority = 
			principal.getAuthority();
		// The principal may not be tied to an authority.
		if (authority == null)
		{
			// A principal with no authority is returned unchanged, with no user store read and no
			// change to the session.
			return principal;
		}
		
		final AttributeMap map = authority.getAttributeMap();
		// Determine whether we need to read the user at this time.
		boolean needsUser = false;
		// The loop stops at the first requested attribute that the principal cannot already supply
		// and whose map entry is a user-store entry read by search and not cachable. Only that
		// case forces the user to be read again.
		for(final String attrId : requestedAttributeIds)
		{
			// Check the current principal.  If the entry is there,
			// the user should already be in hand.
			if (!principal.getAttributeSource().isObtainableAttribute(attrId))
			{
				// See if this is a user store attribute and if that
				// requires that the user be read at this time.
				final MapEntry entry = map.getEntry(attrId);
				if (entry instanceof UserStoreMapEntry)
				{
					// If a direct lookup attribute, we need to read at this time.
					if (((UserStoreMapEntry)entry).isSearchRead() && 
						(!((UserStoreMapEntry)entry).isCachable()))
					{
						needsUser = true;
						break;
					}
				}
			}
		}
		if (needsUser)
		{
			StringUtil.toString(message, "Re-read principal", Boolean.valueOf(true), 1); //$NON-NLS-1$
			final NIDPPrincipal oldPrincipal = session.getPrincipal();
			// The user is looked up again through its authority by object identifier. A null
			// result leaves the current principal on the session.
			principal = authority.getPrincipal(session, principal.getObjectIdentifier(null));
			if (principal != null)
			{
				// Ensure that any identities not gathered on the fly
				// are retained.
				if (oldPrincipal != null)
				{
					// Identities from the old principal are carried over to the new one before it
					// replaces the old one on the session, so identities not rebuilt by the lookup
					// are kept.
					principal.commitIdentities(oldPrincipal);
				}
				session.setPrincipal(principal);
			}
			else
			{
				// The user was not found again; keep the current principal.
				principal = session.getPrincipal();
			}
		}
		return principal;
	}
	
	/**
	 * Response body for getattributes, always with HTTP status 200. Entries whose value is empty
	 * are skipped in both the JSON and the XML form.
	 */
	private static class Attributes 
		implements HasToJson, HasToXmlStream, HasHttpStatus, HasBuildString
	{
		private static final String TAG_ATTRIBUTES = "Attributes"; //$NON-NLS-1$
		private static final String TAG_ATTRIBUTE = "Attribute"; //$NON-NLS-1$
		private static final String TAG_VALUE = "Value"; //$NON-NLS-1$
		
		private static final String ATTR_NAME = "name"; //$NON-NLS-1$
		
		/**
		 * The constructor stores the caller's map reference; handleGetAttributes passes in the map
		 * it has just filled.
		 */
		private final Map<? extends String,? extends AttributeSourceValue> m_attrs;
		
		/**
		 * Creates.
		 * 
		 * @param attrs Attribute values by name.
		 */
		Attributes(final Map<? extends String,? extends AttributeSourceValue> attrs)
		{
			m_attrs = attrs;
		}

		@Override
		public int getHttpStatus()
		{
			return 200;
		}
		
		public void toXml(final XMLStreamWriter writer)
			throws XMLStreamException
		{
			// The XML form is an Attributes element holding one Attribute element per non-empty
			// entry. Each carries the map key in its name attribute, and its values are written
			// under Value through setAllNS, all with no namespace.
			XMLUtil.startElementNS(writer, Namespace.NULL, TAG_ATTRIBUTES);
			for(final Map.Entry<? extends String, ? extends AttributeSourceValue> entry : m_attrs.entrySet())
			{
				final AttributeSourceValue attr = entry.getValue();
				if (attr.isValueEmpty())
				{
					continue;
				}
				XMLUtil.startElementNS(writer, Namespace.NULL, TAG_ATTRIBUTE);
				XMLUtil.setAttributeNS(writer, Namespace.NULL, ATTR_NAME, entry.getKey());
				XMLUtil.setAllNS(writer, Namespace.NULL, TAG_VALUE, attr.getDataItemValues());
				XMLUtil.endElementNS(writer);
			}
			XMLUtil.endElementNS(writer); 
		}
		
		@Override
		public void toJson(final JSONHandler handler)
			throws IOException
		{
			handler.startObject();
			for(final Map.Entry<? extends String, ? extends AttributeSourceValue> entry : m_attrs.entrySet())
			{
				final AttributeSourceValue attr = entry.getValue();
				if (attr.isValueEmpty())
				{
					continue;
				}
				// JSON uses the attribute's own name, while XML uses the map key. A single-valued
				// attribute is written as a string and a multi-valued one as an array, for example
				// {"cn":"v","mail":["v1","v2"]}.
				handler.name(attr.getName());
				if (!attr.isMultiValued())
				{
					handler.stringValue(attr.getDataItemValue());
					continue;
				}
				handler.startArray();
				for(final String value : attr.getDataItemValues())
				{
					handler.stringValue(value);
				}
				handler.endArray();
			}
			handler.endObject();
		}

		@Override
		public StringBuilder buildString(final StringBuilder builder, final int indent)
		{
			StringUtil.toStringSimpleClass(builder, this, indent);
			StringUtil.toString(builder, "Name", m_attrs, indent + 1); //$NON-NLS-1$
			return builder;
		}
		
		@Override
		public final String toString()
		{
			return this.buildString(new StringBuilder(), 0).toString();
		}
	}
	
	/**
	 * Handles getting the branding information.
	 * 
	 */
	private void handleBranding()
	{
		// With no locale parameter the JVM default locale is used, not the request's locale.
		Locale setting = Locale.getDefault(); // use default locale if none is specified.
		final String localeDefinition = OSPRequestContext.getThreadLocal().getParameter(CommonHandler.BRANDING_PARAM_LOCALE); // See if a locale was provided on the URL
		if (StringUtil.isDefined(localeDefinition))
		{
			setting = LocaleUtil.getLocale(localeDefinition); // Set the locale to the one passed in
		}

		final UIBranding branding = UIBranding.getInstance(setting);

		final MediaType mt;
		String outputType = OSPRequestContext.getThreadLocal().getParameter(CommonHandler.BRANDING_PARAM_OUTPUT);
		// A null output becomes an empty string because a switch on a null String throws
		// NullPointerException.
		if (outputType == null) { outputType = ""; } //$NON-NLS-1$
		switch (outputType)
		{
			// Only the exact lowercase xml selects APPLICATION_XML. json, and every other value,
			// fall to the JSON default.
			case PARAM_VALUE_XML:
				mt = MediaType.APPLICATION_XML;
				break;
			case PARAM_VALUE_JSON:
			default:
				mt = CommonHandler.BRANDING_PARAM_OUTPUT_VALUE_DEFAULT;
				break;
		}

		// UIBranding for the chosen locale is sent with an explicit status of 200.
		UIResponder.response(branding, 200, mt);
	}
	
	/**
	 * Handles get UI icons
	 * 
	 */
	private void handleUIIcons()
	{
		try (final LogMessageBuilder getAttrsLogMsgBld = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			StringUtil.labelTerse(getAttrsLogMsgBld, "Handle UI icons", 0); //$NON-NLS-1$
			
			// Policy filtering applies only to a persistent, authenticated session that has a
			// principal. For any other session every icon that can be built is returned, whatever
			// its policy.
			boolean needAuthPolicyEval = false;
			if (NIDPSession.SessionType.PERSISTENT == this.getSession().getType() && 
				this.getSession().getPrincipal() != null && 
				this.getSession().isAuthenticated(getAttrsLogMsgBld, 1))
			{
				needAuthPolicyEval = true;
			}
			
			StringUtil.toStringVerbose(getAttrsLogMsgBld, "Need authorization policy evaluation", Boolean.valueOf(needAuthPolicyEval), 1); //$NON-NLS-1$
			
			final Collection<UIIcon> icons = new ArrayList<UIIcon>();
			
			try
			{
				StringUtil.labelVerbose(getAttrsLogMsgBld, "Examine icons", 1); //$NON-NLS-1$
				// Icons are built from ids 70000, 70010, 70020 and so on, stepping by 10, until
				// building one throws. The catch below ends the scan, and the icons gathered so
				// far are kept.
				int idx = 70000;
				while(true)
				{
					UIIcon icon = new UIIcon(this.getService(), this.getRequest(), idx);
					StringUtil.toStringAbbreviatedVerbose(getAttrsLogMsgBld, "Icon", icon, 2); //$NON-NLS-1$
					
					// An icon with no policy reference, or whose policy is missing or disabled, is
					// kept without evaluation.
					if (needAuthPolicyEval && StringUtil.isDefined(icon.getAuthorizationPolicyRefId()))
					{
						final CFGAuthorizationPolicy authzPolicy = this.getService().getConfigurationManager().getAuthPolicy(icon.getAuthorizationPolicyRefId());
						if (null != authzPolicy && authzPolicy.isEnabled())
						{
							StringUtil.labelVerbose(getAttrsLogMsgBld, "Evaluating icon's authorization policy", 3); //$NON-NLS-1$
							StringUtil.toStringAbbreviatedVerbose(getAttrsLogMsgBld, "Policy", authzPolicy, 4); //$NON-NLS-1$
							try	
							{
								final AuthzPolicyEvaluator evaluator = new AuthzPolicyEvaluator(this.getService(), authzPolicy);
								final boolean evaluationResult = evaluator.evaluate(this.getSession().getPrincipal(), this.getSession(), null, this.getRequest(), getAttrsLogMsgBld, 4);
								StringUtil.toStringVerbose(getAttrsLogMsgBld, "Authorization policy evaluation result", Boolean.valueOf(evaluationResult), 4); //$NON-NLS-1$
								if (!evaluationResult)
								{
									// A false result, or either of the two caught evaluation
									// exceptions, drops only this icon, and the scan moves on to
									// the next id. Any other exception from evaluation ends the
									// whole scan.
									icon = null;
								}
							}
							catch (final CoreExceptionWithOutcome exception)
							{
								icon = null;
								StackUtil.logThrowable(getAttrsLogMsgBld, "Rejecting due to error evaluating policy", exception, 4); //$NON-NLS-1$
							}
							catch (final ExpressionEvaluationException exception)
							{
								icon = null;
								StackUtil.logThrowable(getAttrsLogMsgBld, "Rejecting due to error evaluating policy", exception, 4); //$NON-NLS-1$
							}
						}
					}
					
					if (null != icon)
					{
						StringUtil.toStringVerbose(getAttrsLogMsgBld, "Selected", Boolean.valueOf(true), 3); //$NON-NLS-1$
						icons.add(icon);
					}
					
					idx = idx + 10;
				}
			}
			catch (final Throwable t)
			{
				// The icon list ends when the next icon cannot be built
			}
			
			final MediaType mt;
			// Reuses the branding output parameter name. A null value becomes empty for the String
			// switch, and only the exact lowercase xml gives XML.
			String outputType = OSPRequestContext.getThreadLocal().getParameter(CommonHandler.BRANDING_PARAM_OUTPUT);
			if (outputType == null) { outputType = ""; } //$NON-NLS-1$
			switch (outputType)
			{
				case PARAM_VALUE_XML:
					mt = MediaType.APPLICATION_XML;
					break;
				case PARAM_VALUE_JSON:
				default:
					mt = MediaType.APPLICATION_JSON;
					break;
			}

			UIResponder.response(new UIIcons(icons), mt);
		}
	}
	
	/**
	 * Holds the selected icons and writes them as a JSON array or as a UIIcons XML element; each
	 * icon writes its own content.
	 */
	private static class UIIcons
		implements HasToJson, HasToXmlStream, HasHttpStatus, HasBuildString
	{
		private final Collection<? extends UIIcon> m_icons;
		
		UIIcons(final Collection<? extends UIIcon> icons)
		{
			m_icons = icons;
		}
		
		protected Collection<? extends UIIcon> getIcons()
		{
			return m_icons;
		}
		
		@Override
		public int getHttpStatus()
		{
			return 200;
		}
		
		public void toXml(final XMLStreamWriter writer)
			throws XMLStreamException
		{
			XMLUtil.startElementNS(writer, Namespace.NULL, UIICONS_ELEMENT);
			for(final UIIcon icon : this.getIcons())
			{
				icon.toXml(writer);
			}
			XMLUtil.endElementNS(writer);
		}
		
		@Override
		public void toJson(final JSONHandler handler) throws IOException
		{
			handler.startArray();
			for(final UIIcon icon : this.getIcons())
			{
				icon.toJson(handler);
			}
			handler.endArray();
		}
		
		@Override
		public StringBuilder buildString(final StringBuilder builder, final int indent)
		{
			StringUtil.toStringSimpleClass(builder, this, indent);
			StringUtil.toStringAbbreviated(builder, "Icon", this.getIcons(), indent + 1);
			return builder;
		}
		
		@Override
		public final String toString()
		{
			return this.buildString(new StringBuilder(), 0).toString();
		}
	}

	/**
	 * 
	 * Utility method for returning the request name
	 * associated with a particular constant
	 * @param type Command id.
	 *
	 * @return Event name and description of the command.
	 */
	private String getRequestString(int type)
	{
		// Example: the ping id gives "Ping [Respond to a ping request.]". An id with no metadata,
		// such as 0, gives "Unknown [0]".
		final EndpointData endpointData = CommonHandler.COMMON_ENDPOINTS.get(type);
		if (endpointData != null)
		{
			StringBuilder request = new StringBuilder(64);
			request.append(endpointData.getEventName());
			if (StringUtil.isDefined(endpointData.getEventDescription()))
			{
				request.append(" [").append(endpointData.getEventDescription()).append(']');
			}
			return request.toString();
		}
		return "Unknown [" + type + "]";
	}
	
	protected AuthenticationCard getCard(String id)
		throws Exception
	{
		// An id that resolves to no card throws a CoreException: the user sees the AUTHCARD_FAILED
		// message, and the log text names the id. authreq and the intersite transfer path both use
		// this method.
		AuthenticationCard authCard = this.getService().getAuthenticationManager().getCard(id);
		if (authCard == null)
		{
			final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED);
			throw new CoreException(msg, "This inter-site transfer request included a trusted service provider card id \"" + id + "\" that could not be resolved."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return authCard;
	}
	
	private void sendAuthenticationRequest()
		throws Exception
	{
		// The tpAuthCardId parameter must resolve to an IDPAuthenticationCard, which then sends an
		// authentication request for the session. A missing parameter reaches getCard as null.
		AuthenticationCard authCard = this.getCard(this.getRequest().getParameter(CommonHandler.ITS_SERVICE_PROVIDER_AUTHCARD_ID_PARAM));
		
		if (!(authCard instanceof IDPAuthenticationCard))
		{
			final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext.getThreadLocal().getLocale());
			throw new CoreException(msg, "This inter-site transfer request included a trusted service provider card id \"" + authCard.getId() + "\" that resolved to an incorrect card type \"" + authCard.getClass().getSimpleName() + "\". Expected a card type of \"" + IDPAuthenticationCard.class.getSimpleName() + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		try
		{
			((IDPAuthenticationCard)authCard).sendAuthnRequest(this.getSession());
		}
		catch (final Exception e)
		{
			// Failures while sending go to handleError with the SEND_SSO_FAILURE message and are
			// not rethrown, while lookup and card-type failures above still throw.
			this.handleError(new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.SEND_SSO_FAILURE, OSPRequestContext.getThreadLocal().getLocale()), "Inter-site transfer system failure: " + e.toString()); //$NON-NLS-1$
		}
	}
	
	private void intersiteTransfer()
		throws Exception
	{
		// Assigned inside the logging block and used after the block has closed.
		final AuthenticationCard authCard;
		
		try (final LogMessageBuilder intersiteTransferTpc = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			StringUtil.messageTerse(intersiteTransferTpc, "Processing intersite transfer service request", 0); //$NON-NLS-1$
			
			// Authentication was started; the transfer continues after it completes.
			if (this.authenticateIntersiteTransferService(intersiteTransferTpc, 1))
			{
				return;
			}
			
			final String trustedProviderAuthCardId = this.getRequest().getParameter(CommonHandler.ITS_SERVICE_PROVIDER_AUTHCARD_ID_PARAM);
			
			if (null == trustedProviderAuthCardId)
			{
				final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext.getThreadLocal().getLocale());
				throw new CoreException(msg, "This inter-site transfer request did not provide a trusted service provider card identifier."); //$NON-NLS-1$
			}
			
			authCard = this.getCard(trustedProviderAuthCardId);
			
			if (!(authCard instanceof SPAuthenticationCard))
			{
				final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext.getThreadLocal().getLocale());
				throw new CoreException(msg, "This inter-site transfer request included a trusted service provider card id \"" + authCard.getId() + "\" that resolved to an incorrect card type \"" + authCard.getClass().getSimpleName() + "\". Expected a card type of \"" + SPAuthenticationCard.class.getSimpleName() + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			StringUtil.toStringAbbreviatedTerse(intersiteTransferTpc, "Initiating intersite transfer service using", authCard, 1);
		}
		
		try
		{
			((SPAuthenticationCard)authCard).intersiteTransfer(this.getSession());
		}
		catch (final Exception e)
		{
			// The transfer runs after the log block has closed. Any exception is passed to
			// handleError with the OSPENDUSER.115 message and keeps the original exception as its
			// cause.
			this.handleError(new CoreException(new LocalizableMessage((IResourceKeyResolver)this.getService(), "OSPENDUSER.115"), "Inter-site transfer system failure.", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Makes sure the session is authenticated with a contract allowed by the
	 * trusted provider of an intersite transfer request, starting authentication if needed.
	 * 
	 * @param itsLogBld Log message.
	 * @param indent Log indent.
	 * @return True if authentication was started, false if the transfer can go ahead now.
	 * @throws Exception Passthrough.
	 */
	protected boolean authenticateIntersiteTransferService(final LogMessageBuilder itsLogBld, final int indent)
		throws Exception
	{	
		// itsAuthCardId names the trusted provider's SP card. acAuthCardId is the card or contract
		// the user chose; it may be replaced below by a group resolution or by the default card.
		String itsAuthCardId         = this.getRequest().getParameter(CommonHandler.ITS_SERVICE_PROVIDER_AUTHCARD_ID_PARAM);
		String acAuthCardId          = CommonHandler.getCardOrContractId();
		final Locale currentLocale   = OSPRequestContext.getThreadLocal().getLocale();
		
		StringUtil.messageTerse(itsLogBld, "Authenticate intersite transfer service request", indent); //$NON-NLS-1$
		StringUtil.toStringTerse(itsLogBld, "Provider card identifier", itsAuthCardId, indent + 1); //$NON-NLS-1$
		StringUtil.toStringTerse(itsLogBld, "Card or contract identifier", acAuthCardId, indent + 1); //$NON-NLS-1$
		
		// Step 1 - ensure we have a provider card id
		if (!StringUtil.isDefined(itsAuthCardId))
		{
			final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, currentLocale);
			throw new CoreException(msg, "This inter-site transfer request did not provide a trusted service provider card id."); //$NON-NLS-1$
		}
		
		// Step 2 - resolve the card from the id
		AuthenticationCard authCard = this.getCard(itsAuthCardId);
		if (!(authCard instanceof SPAuthenticationCard))
		{
			final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, currentLocale);
			throw new CoreException(msg, "This inter-site transfer request included a trusted service provider card id \"" + authCard.getId() + "\" that resolved to an incorrect card type \"" + authCard.getClass().getSimpleName() + "\". Expected a card type of \"" + SPAuthenticationCard.class.getSimpleName() + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Step 2 - get the trusted provider profile
		TrustedProvider provider = ((SPAuthenticationCard)authCard).getTrustedProvider();
		// An SP card with no trusted provider leaves nothing to check allowed contracts against,
		// so the request fails here.
		if (null == provider)
		{
			final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, currentLocale);
			throw new CoreException(msg, "This inter-site transfer request resolved the trusted service provider card id \"" + authCard.getId() + "\", but no trusted provider was associated with that card."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Step 3 - see if there are any login parameters on the trusted provider.
		if (provider.getLoginParameters() != null)
		{
			// Login parameters configured on the trusted provider are copied into the session data
			// as contract parameters before any login starts.
			final NIDPSessionData sessionData = this.getSession().getData(this.getRequest());
			
			for(final Map.Entry<?, ?> entry : provider.getLoginParameters().getParameters().entrySet())
			{
				sessionData.putContractParameter((String)entry.getKey(), (String)entry.getValue());
			}
		}
		
		// Step 4 - resolve the user's intended card/contract
		// Step 5 - resolve the default contract/card
		
		AuthenticationContract itsContract = null;
		LocalAuthenticationCard itsCard = null;
		String defaultContractId = null;
		String defaultCardId = null;
		
		if (StringUtil.isDefined(acAuthCardId))
		{
			// If the id names a contract group, the group's resolved card id replaces it for the
			// lookup and for the return URL.
			final String result = AuthenticationManager.resolveAuthContractGroup(this.getService(), this.getRequest(), this.getSession(), acAuthCardId, AuthenticationManager.eContractGroupIdentifierType.ID, AuthenticationManager.eContractGroupResponseType.AUTH_CARD_ID);
			if (null != result)
			{
				acAuthCardId = result;
				StringUtil.toStringTerse(itsLogBld, "Resolved card identifier to an authentication contract group; new auth card identifier", result, indent + 1); //$NON-NLS-1$
			}
			
			boolean found = false;
			// The chosen card must be a LocalAuthenticationCard whose contract the provider
			// authorizes. Any other card, or an unknown id, throws below.
			authCard = (this.getService().getAuthenticationManager().getCard(acAuthCardId));
			if (authCard instanceof LocalAuthenticationCard)
			{
				itsCard = (LocalAuthenticationCard)authCard;
				itsContract = ((LocalAuthenticationCard)authCard).getContract();
				if (AuthenticationManager.isContractAuthorized(provider, itsContract))
				{
					found = true;
				}
			}
		
			if (!found)
			{
				final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, currentLocale);
				throw new CoreException(msg, "This inter-site transfer request resolved the trusted service provider card id \"" + itsAuthCardId + "\" and the authentication card id \"" + acAuthCardId + "\" was provided. But no authorized contract could be resolved using that authentication card."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else
		{
			// try the one associated with the trusted provider
			defaultContractId = provider.getDefaultContractId();
			// The defaults are tried in order: the provider's default contract, resolved through
			// contract groups; then the system default, if the provider authorizes it; then the
			// provider's first authorized contract.
			if (null != defaultContractId)
			{
				final String result = AuthenticationManager.resolveAuthContractGroup
				(
					this.getService(),
					this.getRequest(),
					this.getSession(),
					defaultContractId, 
					AuthenticationManager.eContractGroupIdentifierType.ID, 
					AuthenticationManager.eContractGroupResponseType.AUTH_CONTRACT_ID
				);
				
				if (null != result)
				{
					defaultContractId = result;
					StringUtil.toStringTerse(itsLogBld, "Resolved default trusted provider authentication contract to an authentication contract group; new contract identifier", result, indent + 1); //$NON-NLS-1$
				}
			}
			
			if (null == defaultContractId)
			{
				
				final LoginProfile.ForceAuth forceAuthenticationSetting = LoginProfile.getForceAuth(); 
				// The system default contract is requested with the current force-auth setting and
				// is kept only if the provider authorizes it.
				final AuthenticationContract contract = this.getService().getAuthenticationManager().getDefaultContract(this.getRequest(), this.getSession(), false, forceAuthenticationSetting, itsLogBld, indent + 1);
				
				StringUtil.messageTerse(itsLogBld, "There was no trusted provider default contract AND/OR contract group resolution was not successful; trying to resolve system default contract", indent + 1); //$NON-NLS-1$
				
				if (null != contract)
				{
					StringUtil.toStringTerse(itsLogBld, "System default contract resolved", contract.getId(), indent + 2); //$NON-NLS-1$
					if (AuthenticationManager.isContractAuthorized(provider, contract))
					{
						defaultContractId = contract.getId();
						StringUtil.messageTerse(itsLogBld, "Authorized", indent + 3); //$NON-NLS-1$
					}
					else
					{
						StringUtil.messageTerse(itsLogBld, "Not authorized", indent + 3); //$NON-NLS-1$
					}
				}
			}
			
			if (null == defaultContractId)
			{
				final Collection<String> contractIds = provider.getAuthorizedContracts();
				
				StringUtil.messageTerse(itsLogBld, "There was no trusted provider default contract AND/OR contract group resolution was not successful AND the system default contract was not successful; trying the first authorized contract", indent + 1); //$NON-NLS-1$

				
				String contractId;
				// The first id in the provider's authorized contracts is taken when one is
				// present.
				if (null != (contractId = CollectionUtil.getFirst(contractIds)))
				{
					defaultContractId = contractId;
					StringUtil.toStringTerse(itsLogBld, "First authorized contract", contractId, indent + 2); //$NON-NLS-1$
				}
			}
			
			// The chosen default contract must exist and carry a card. That card's id becomes
			// defaultCardId, and without it the request fails just below.
			if (null != defaultContractId)
			{
				// need to know what the card associated with this contract is.
				final AuthenticationContract contract = this.getService().getAuthenticationManager().getContractById(defaultContractId);
				if (null != contract)
				{
					StringUtil.messageTerse(itsLogBld, "Default contract identifier specifies extant contract", indent + 1); //$NON-NLS-1$

					final AuthenticationCard card = contract.getCard();
					
					if (card != null)
					{
						defaultCardId = card.getId();
						StringUtil.messageTerse(itsLogBld, "Contract has authentication card", indent + 2); //$NON-NLS-1$
					}
					else
					{
						StringUtil.messageTerse(itsLogBld, "Contract has no authentication card", indent + 2); //$NON-NLS-1$
					}
				}
				else
				{
					StringUtil.messageTerse(itsLogBld, "Default contract identifier does not specify an extant contract", indent + 1); //$NON-NLS-1$
				}
				
			}
			
			if (null == defaultCardId)
			{
				StringUtil.messageTerse(itsLogBld, "No default contract authentication card identifier is available", indent + 1); //$NON-NLS-1$
				
				final LocalizableMessage msg = new LocalizableMessage((IResourceKeyResolver)this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, currentLocale);
				throw new CoreException(msg, "This inter-site transfer request resolved the trusted service provider card id \"" + itsAuthCardId + "\". No authentication card id was provided. No authorized contract was found among the default contracts."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		StringUtil.toStringAbbreviatedTerse(itsLogBld, "Requested contract ", itsContract, indent + 1);
		StringUtil.toStringAbbreviatedTerse(itsLogBld, "Requested card", itsCard, indent + 1);
		StringUtil.toStringTerse(itsLogBld, "Default contract identifier", defaultContractId, indent + 1);
		
		// Step 6 - decide whether the current authentication is sufficient for the request
		
		if (this.getSession().isAuthenticated())
		{
			StringUtil.messageTerse(itsLogBld, "Session is authenticated", indent + 1); //$NON-NLS-1$
			// When the provider allows any contract, an authenticated session is enough if no card
			// was chosen. With a chosen card, the session must already be authenticated with that
			// card, or login starts again.
			if (provider.getAnyContractAllowed())
			{
				if (null == acAuthCardId)
				{
					// The user is already authenticated and any contract is allowed for the trusted provider.
					return false;
				}

				if (itsCard.isAuthenticated(this.getSession()))
				{
					StringUtil.messageTerse(itsLogBld, "Session is already authenticated using requested authentication card; re-authentication unnecessary", indent + 1); //$NON-NLS-1$
					return false;
				}
				
				StringUtil.messageTerse(itsLogBld, "Session is not already authenticated using requested authentication card; re-authentication necessary", indent + 1); //$NON-NLS-1$
			}
			else
			{
				// When the provider restricts contracts and no card was chosen, any authorized
				// contract already on the session is enough. Otherwise login runs with the default
				// card found above.
				if (null == acAuthCardId)
				{
					// Is the user authenticated with an authorized contract?
					if (this.getSession().isAuthenticated(provider.getAuthorizedContracts(), itsLogBld, indent + 1))
					{
						StringUtil.messageTerse(itsLogBld, "Session is already authenticated using an authorized authentication card; re-authentication unnecessary", indent + 1); //$NON-NLS-1$
						return false;
					}
					
					StringUtil.messageTerse(itsLogBld, "Using default authentication contract", indent + 1); //$NON-NLS-1$
					acAuthCardId = defaultCardId;
				}
				else
				{
					// The user chose a card; is the session authenticated with it?
					if (itsCard.isAuthenticated(this.getSession()))
					{
						StringUtil.messageTerse(itsLogBld, "Session is already authenticated using requested authentication card; re-authentication unnecessary", indent + 1); //$NON-NLS-1$
						return false;
					}
					
					StringUtil.messageTerse(itsLogBld, "Session is not already authenticated using requested authentication card; re-authentication necessary", indent + 1); //$NON-NLS-1$

				}
			}
		}
		else
		{
			StringUtil.messageTerse(itsLogBld, "Session is not authenticated", indent + 1); //$NON-NLS-1$

			// An unauthenticated session always goes on to login, using the default card unless
			// the user chose one.
			if (null == acAuthCardId)
			{
				StringUtil.messageTerse(itsLogBld, "Using default authentication contract", indent + 1); //$NON-NLS-1$
				acAuthCardId = defaultCardId;
			}
		}

		// construct a URL for returning to the ITS after authentication
		final UriConstructor queryBuilder = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
		// The return URL points back to the its command under this handler's id. It carries the
		// provider card id and, when one is known, the card id that login will use.
		queryBuilder.appendPathComponent(this.getId()).appendPathComponent("its"); //$NON-NLS-1$
		queryBuilder.setQueryItem(CommonHandler.ITS_SERVICE_PROVIDER_AUTHCARD_ID_PARAM, new String[] {itsAuthCardId});
		
		if (acAuthCardId != null)
		{
			queryBuilder.setQueryItem(CommonHandler.ITS_AUTHENTICATION_CONTRACT_AUTHCARD_ID_PARAM, new String[] {acAuthCardId});
		}
		
		// need to preserve whatever other parameters were on the original request.		
		final String query = this.getRequest().getQueryString();
		// Every query item of the original request is then set on the return URL after the two
		// ids. An item with the same name is therefore set last from the original request.
		if (query != null)
		{
			// Prefixing "/?" lets GenericURI parse the raw query string as part of a relative URI.
			final GenericURI uri = new GenericURI("/?" + query); //$NON-NLS-1$
			
			for(final Map.Entry<?, ?> entry : uri.getQueryItems().entrySet())
			{
				queryBuilder.setQueryItem((String)entry.getKey(), (Iterable)entry.getValue());
			}
		}

		StringUtil.toStringTerse(itsLogBld, "Initiating authentication with URL", queryBuilder, indent + 1); //$NON-NLS-1$
		StringUtil.messageTerse(itsLogBld, "Authentication will not be forced", indent + 2); //$NON-NLS-1$

		// begin authentication
		final LoginProfile lp = new LoginProfile(this.getService(), this.getSession(), acAuthCardId);
		// Login always runs with ForceAuth.NO and the return URL. Returning true tells
		// intersiteTransfer to stop, because the transfer continues when the browser comes back to
		// the its URL.
		lp.login(queryBuilder.toString(), LoginProfile.ForceAuth.NO, true);
		
		return true;
	}
	
	private void handleInterTenantAuth()
		throws CoreRequestException
	{
		try (final LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			StringUtil.labelTerse(builder, "Handle inter-tenant auth notification", 0); //$NON-NLS-1$

			// The Authorization value is read through getParameter. A missing or empty value
			// leaves token null and gives a 401 with a Bearer challenge for the request's realm.
			final String authHeader = OSPRequestContext.getThreadLocal().getParameter("Authorization"); //$NON-NLS-1$
			TenantToken token = null;
			if (StringUtil.isDefined(authHeader))
			{
				try
				{
					// An invalid token also gives a 401 with a challenge. Exceptions other than
					// the two listed are not caught here.
					token = this.getService().getTenantTokenFactory().fromSerialized(authHeader);
				}
				catch (JWValidationException|JSONParseException e)
				{
					StackUtil.logThrowable(builder, "Presented token is invalid", e, 1); //$NON-NLS-1$
					throw new OSPUnauthorizedException("Presented token is invalid", //$NON-NLS-1$
						HttpUtil.getBearerChallenge(OSPRequestContext.getThreadLocal().getChallengeRealm()));
				}
			}
			if (token == null)
			{
				throw new OSPUnauthorizedException("Missing Bearer Authorization", //$NON-NLS-1$
					HttpUtil.getBearerChallenge(OSPRequestContext.getThreadLocal().getChallengeRealm()));
			}
			// The token's target tenant must equal this service's tenant id, otherwise the request
			// gets 403.
			if (!this.getService().getTenant().getId().equals(token.getClaims().getTargetTenantId()))
			{
				throw new OSPForbiddenException("Presented token not addressed to receiving tenant"); //$NON-NLS-1$
			}
			// A null or unauthenticated session fails with the ENTITY_NON_EXISTANT outcome, a
			// missing target with INSUFFICIENT_INPUT, and a target that is not allowed with
			// DENIAL.
			if (this.getSession() == null || !this.getSession().checkAuthenticated())
			{
				throw new CoreRequestException("No authenticated session", XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT); //$NON-NLS-1$
			}

			// The token is valid and the session is authenticated.
			final String target = OSPRequestContext.getThreadLocal().getParameter("target"); //$NON-NLS-1$
			if (!StringUtil.isDefined(target))
			{
				throw new CoreRequestException("Missing target", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT); //$NON-NLS-1$
			}
			
			// Only a target that isTargetAllowed accepts is used. The source tenant and service id
			// from the token are then recorded on the session, and the browser is sent to the
			// target with a 303.
			if (!this.getService().isTargetAllowed(target))
			{
				throw new CoreRequestException("Target not allowed", XdasOutcome.XDAS_OUT_DENIAL); //$NON-NLS-1$
			}
			
			// Record the supplied authentication on the session
			this.getSession().addSuppliedTenantAuthentication(new InterTenantAuthentication(
				token.getClaims().getSourceTenantId(), 
				token.getClaims().getServiceId()));
			if (builder.isLoggableTerse())
			{
				StringUtil.labelTerse(builder, "Supplied authentication recorded", 1); //$NON-NLS-1$
				StringUtil.toStringTerse(builder, "Consuming tenant", token.getClaims().getSourceTenantId(), 2); //$NON-NLS-1$
				StringUtil.toStringTerse(builder, "Consuming service", token.getClaims().getServiceId(), 2); //$NON-NLS-1$
			}
			UIResponder.redirectResponse(303, target);
		}
	}

	/**
	 * Reads a getattributes JSON reply on the client side into a case-ignoring map from each name
	 * to its string values.
	 */
	public static class GetAttributesReader
		implements ResponseReader<Map<? extends String, ? extends Collection<? extends String>>>
	{
		/**
		 * application/json is the only media type offered.
		 */
		private static final Collection<? extends MediaType> MEDIA_TYPES = CollectionUtil.finalCollection(new MediaType[] {MediaType.APPLICATION_JSON});

		public Collection<? extends MediaType> getSupportedMediaTypes()
		{
			return MEDIA_TYPES;
		}

		@Override
		public Map<? extends String, ? extends Collection<? extends String>> constructResponse(final InputStream stream, final Charset charset)
			throws IOException
		{
			// A parse error is rethrown as IOException, with the parse exception kept as its
			// cause.
			final JSONParser parser = JSONParserFactory.newInstance().newParser(stream, charset);
			final Handler handler = new Handler();
			parser.setHandler(handler);
			try
			{
				parser.parse();
			}
			catch (final JSONParseException e)
			{
				throw new IOException("Error parsing JSON result", e); //$NON-NLS-1$
			}
			return handler.getResult();
		}

		/**
		 * Collects top-level string values and string array elements by name.
		 */
		private class Handler
			extends JsonHandlerBase
		{
			/**
			 * The map is created on the first collected value. getResult returns an empty map when
			 * nothing was collected, so callers never get null.
			 */
			private Map<String, Collection<String>> m_result = null;

			public Map<? extends String, ? extends Collection<? extends String>> getResult()
			{
				return m_result != null ? m_result : Collections.<String, Collection<String>>emptyMap();
			}

			@Override
			public JSONHandler stringValue(final String value)
				throws IOException
			{
				String name = null;
				// Elements of an array at array depth 1 are filed under the array's name, and
				// plain members at depth 1 under the member name; deeper values are ignored. For
				// example, {"cn":"v","mail":["a","b"]} gives cn=[v] and mail=[a,b].
				if (getArrayDepth() == 1)
				{
					name = StringUtil.notEmpty(getArrayName());
				}
				else if (getDepth() == 1)
				{
					name = StringUtil.notEmpty(getMemberName());
				}
				if (name != null)
				{
					if (m_result == null)
					{
						// Keys compare ignoring case, so CN and cn gather into one value list.
						m_result = new TreeMap<String, Collection<String>>(StringUtil.CASE_IGNORE_COMPARATOR);
					}
					Collection<String> values = m_result.get(name);
					if (values == null)
					{
						values = new ArrayList<String>();
						m_result.put(name, values);
					}
					values.add(value);
				}
				// The superclass call lets the base handler do its own processing of each value
				// after it has been collected.
				return super.stringValue(value);
			}
		}
	}
}
