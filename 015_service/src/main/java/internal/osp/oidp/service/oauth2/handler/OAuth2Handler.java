package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.JWTExpiredException;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.CorsUtil;
import internal.atlaslite.jcce.oauth2.OAuth2Definitions;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectDefinitions;
import internal.atlaslite.jcce.oauth2.rfc9449.MissingDPoPNonceException;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Protocol;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdToken;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdTokenFactory;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2Util;
import internal.osp.oidp.service.servlets.handler.ProtocolHandler;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaCommandMapEntry;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaManager;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthSourceUtil;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswer;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswers;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Protocol handler for OAuth 2.0 requests sent to the NIDP.
 * <p>
 * Processing of requests is delegated to instances of {@link RequestHandler}
 * installed in this class. Most of the settings in this class are static,
 * since they only apply to the parsing of requests so each is only constructed
 * once.
 * <p>
 * Use {@link #getHandler(int)} to retrieve a {@code RequestHandler} associated
 * with the command number.
 */
public class OAuth2Handler
    extends ProtocolHandler<OAuth2Protocol, CFGOAuth2Protocol>
{
    // Miscellaneous parameters.

    /** Name of the grant interaction request parameter. */
    public static final String PARAM_GRANT_INTERACTION = "OAuth2GrantInteraction";

    /** OAuth 2.0 auth grant reference ID parameter prefix */
    public static final String OAUTH_AUTHGRANT_REFID_PARAMETER_PREFIX = "AuthGrantRefIdPfx";

    // URL paths and command numbers. Most operations have a URL path component
    // and a corresponding command.

    /**
     * "auth"
     */
    public static final String URLPATH_COMMAND_OAUTH_AUTH = "auth";

    /**
     * "token"
     */
    public static final String URLPATH_COMMAND_OAUTH_TOKEN = "token";

    /**
     * "grant"
     */
    public static final String URLPATH_COMMAND_OAUTH_GRANT = "grant";

    /**
     * "ext-grant"
     */
    public static final String URLPATH_COMMAND_OAUTH_EXTENSION_GRANT = "ext-grant";

    /**
     * "authcode"
     */
    public static final String URLPATH_COMMAND_OAUTH_AUTHCODE = "authcode";

    /**
     * "authcoderesolve"
     */
    public static final String URLPATH_COMMAND_OAUTH_AUTHCODE_RESOLVE = "authcoderesolve";

    /**
     * "implicit"
     */
    public static final String URLPATH_COMMAND_OAUTH_IMPLICIT = "implicit";

    /**
     * "rocredentials"
     */
    public static final String URLPATH_COMMAND_OAUTH_ROCREDENTIALS = "rocredentials";

    /**
     * "ccredentials"
     */
    public static final String URLPATH_COMMAND_OAUTH_CCREDENTIALS = "ccredentials";

    /**
     * "refresh"
     */
    public static final String URLPATH_COMMAND_OAUTH_REFRESH = "refresh";

    /**
     * "getattributes"
     */
    public static final String URLPATH_COMMAND_OAUTH_GET_ATTRIBUTES = "getattributes";

    /**
     * "introspect"
     * <p>
     * Supports token introspection requests.
     */
    public static final String URLPATH_COMMAND_OAUTH_INTROSPECT = "introspect";

    /**
     * "revoke"
     * <p>
     * Supports token revocation requests.
     */
    public static final String URLPATH_COMMAND_OAUTH_REVOKE = "revoke";

    /**
     * "sign"
     * <p>
     * Signing service endpoint.
     */
    public static final String URLPATH_COMMAND_OAUTH_SIGN = "sign";

    /**
     * {@code "userinfo"}
     * <p>
     * Route to end point for getting user info
     */
    public static final String URLPATH_COMMAND_OIC_USERINFO = "userinfo";

    /**
     * {@code "jwks"}
     * <p>
     * URL for retrieving keys in JWKS form
     */
    public static final String URLPATH_COMMAND_OAUTH_JWKS = "jwks";

    /**
     * ".well-known"
     */
    public static final String URLPATH_COMMAND_WELL_KNOWN = ".well-known";

    /**
     * "client-registration"
     */
    public static final String URLPATH_COMMAND_CLIENT_REGISTRATION = "client-registration";

    // Browser endpoints for the interactive continuation of the authorization
    // code and implicit flows.

    /**
     * "authcodecontinue"
     */
    public static final String URLPATH_COMMAND_OAUTH_AUTHCODE_CONTINUE = "authcodecontinue";

    /**
     * "authcodeinteract"
     */
    public static final String URLPATH_COMMAND_OAUTH_AUTHCODE_INTERACT = "authcodeinteract";

    /**
     * "implicitinteract"
     */
    public static final String URLPATH_COMMAND_OAUTH_IMPLICIT_INTERACT = "implicitinteract";

    /**
     * "implicitcontinue"
     */
    public static final String URLPATH_COMMAND_OAUTH_IMPLICIT_CONTINUE = "implicitcontinue";

    /**
     * "getmyrevocationtargets"
     */
    static final String URLPATH_COMMAND_OAUTH_GET_MY_REVOCATION_TARGETS =
                                                                        "getmyrevocationtargets";

    /**
     * "gettheirrevocationtargets"
     */
    static final String URLPATH_COMMAND_OAUTH_GET_THEIR_REVOCATION_TARGETS =
                                                                           "gettheirrevocationtargets";

    /**
     * "setmyrevocationtargets"
     */
    static final String URLPATH_COMMAND_OAUTH_SET_MY_REVOCATION_TARGETS =
                                                                        "setmyrevocationtargets";

    /**
     * "settheirrevocationtargets"
     */
    static final String URLPATH_COMMAND_OAUTH_SET_THEIR_REVOCATION_TARGETS =
                                                                           "settheirrevocationtargets";

    /**
     * "deletemyrevocationtargets"
     */
    static final String URLPATH_COMMAND_OAUTH_DELETE_MY_REVOCATION_TARGETS =
                                                                           "deletemyrevocationtargets";

    /**
     * "deletetheirrevocationtargets"
     */
    static final String URLPATH_COMMAND_OAUTH_DELETE_THEIR_REVOCATION_TARGETS =
                                                                              "deletetheirrevocationtargets";

    /**
     * "getmyuseranswers"
     */
    static final String URLPATH_COMMAND_OAUTH_GET_MY_USER_ANSWERS = "getmyuseranswers";

    /**
     * "gettheiruseranswers"
     */
    static final String URLPATH_COMMAND_OAUTH_GET_THEIR_USER_ANSWERS = "gettheiruseranswers";

    /**
     * "deletemyuseranswers"
     */
    static final String URLPATH_COMMAND_OAUTH_DELETE_MY_USER_ANSWERS = "deletemyuseranswers";

    /**
     * "deletetheiruseranswers"
     */
    static final String URLPATH_COMMAND_OAUTH_DELETE_THEIR_USER_ANSWERS = "deletetheiruseranswers";

    /**
     * "landingpad"
     */
    static final String URLPATH_COMMAND_OAUTH_CLIENT_LANDINGPAD = "landingpad";

    /**
     * "resetcachedclient"
     */
    static final String URLPATH_COMMAND_RESET_CACHED_CLIENT = "resetcachedclient";

    /** URL endpoint command: 99 */
    private static final int URLCOMMAND_OAUTH_GRANT = 99;

    /** URL endpoint command: 100 */
    static final int URLCOMMAND_OAUTH_AUTHCODE = 100;

    /** URL endpoint command: 101 */
    private static final int URLCOMMAND_OAUTH_AUTHCODE_CONTINUE = 101;

    /** URL endpoint command: 102 */
    private static final int URLCOMMAND_OAUTH_AUTHCODE_INTERACT = 102;

    /** URL endpoint command: 103 */
    static final int URLCOMMAND_OAUTH_AUTHCODE_RESOLVE = 103;

    /** URL endpoint command: 104 */
    static final int URLCOMMAND_OAUTH_IMPLICIT = 104;

    /** URL endpoint command: 105 */
    private static final int URLCOMMAND_OAUTH_IMPLICIT_INTERACT = 105;

    /** URL endpoint command: 106 */
    private static final int URLCOMMAND_OAUTH_IMPLICIT_CONTINUE = 106;

    /** URL endpoint command: 107 */
    static final int URLCOMMAND_OAUTH_ROCREDENTIALS = 107;

    /** URL endpoint command: 108 */
    static final int URLCOMMAND_OAUTH_CCREDENTIALS = 108;

    /** URL endpoint command: 109 */
    static final int URLCOMMAND_OAUTH_REFRESH = 109;

    /** URL endpoint command: 110 */
    private static final int URLCOMMAND_OAUTH_GET_ATTRIBUTES = 110;

    /** URL endpoint command: 111 */
    private static final int URLCOMMAND_OAUTH_GET_MY_REVOCATION_TARGETS = 111;

    /** URL endpoint command: 112 */
    private static final int URLCOMMAND_OAUTH_GET_THEIR_REVOCATION_TARGETS = 112;

    /** URL endpoint command: 113 */
    private static final int URLCOMMAND_OAUTH_SET_MY_REVOCATION_TARGETS = 113;

    /** URL endpoint command: 114 */
    private static final int URLCOMMAND_OAUTH_SET_THEIR_REVOCATION_TARGETS = 114;

    /** URL endpoint command: 115 */
    private static final int URLCOMMAND_OAUTH_DELETE_MY_REVOCATION_TARGETS = 115;

    /** URL endpoint command: 116 */
    private static final int URLCOMMAND_OAUTH_DELETE_THEIR_REVOCATION_TARGETS = 116;

    /** URL endpoint command: 118 */
    private static final int URLCOMMAND_OAUTH_CLIENT_LANDINGPAD = 118;

    /** URL endpoint command: 119 */
    private static final int URLCOMMAND_OAUTH_AVAILABLE_1 = 119;

    /** URL endpoint command: 120 */
    static final int URLCOMMAND_OAUTH_EXTENSION_GRANT = 120;

    /** URL endpoint command: 121 */
    private static final int URL_COMMAND_OAUTH_GET_MY_USER_ANSWERS = 121;

    /** URL endpoint command: 122 */
    private static final int URL_COMMAND_OAUTH_GET_THEIR_USER_ANSWERS = 122;

    /** URL endpoint command: 125 */
    private static final int URL_COMMAND_OAUTH_DELETE_MY_USER_ANSWERS = 125;

    /** URL endpoint command: 126 */
    private static final int URL_COMMAND_OAUTH_DELETE_THEIR_USER_ANSWERS = 126;

    /** URL endpoint command: 127 */
    private static final int URL_COMMAND_OAUTH_INTROSPECT = 127;

    /** URL endpoint command: 128 */
    private static final int URL_COMMAND_OAUTH_REVOKE = 128;

    /** URL endpoint command: 129 */
    private static final int URL_COMMAND_OAUTH_SIGN = 129;

    /** URL endpoint command: 130 */
    private static final int URL_COMMAND_OIC_USERINFO = 130;

    /** URL endpoint command: 131 */
    private static final int URL_COMMAND_OAUTH_JWKS = 131;

    /** URL endpoint command: 132 */
    private static final int URL_COMMAND_WELL_KNOWN = 132;

    /** URL endpoint command: 133 */
    private static final int URL_COMMAND_CLIENT_REGISTRATION = 133;

    /** URL endpoint command: 134 */
    private static final int URL_COMMAND_OAUTH_AUTH = 134;

    /** URL endpoint command: 135 */
    private static final int URL_COMMAND_OAUTH_TOKEN = 135;

    /** URL endpoint command: 136 */
    static final int URL_COMMAND_JWT_BEARER = 136;

    /** URL endpoint command: 137 */
    private static final int URL_COMMAND_LOGOUT = 137;

    /** URL endpoint command: 138 */
    static final int URL_COMMAND_TOKEN_EXCHANGE = 138;

    /** URL endpoint command: 139 */
    static final int URL_COMMAND_RESET_CACHED_CLIENT = 139;

    /** Mapping of handler objects to command numbers. */
    private static final Map<? extends Integer, ? extends RequestHandler> HANDLERS = CollectionUtil.finalHashMap(new Map.Entry[] {
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_CLIENT_LANDINGPAD,
                                    new LandingPad()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_GET_MY_REVOCATION_TARGETS,
                                    new GetMyRevocationTargets()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_SET_MY_REVOCATION_TARGETS,
                                    new SetMyRevocationTargets()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_DELETE_MY_REVOCATION_TARGETS,
                                    new DeleteMyRevocationTargets()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_GET_THEIR_REVOCATION_TARGETS,
                                    new GetTheirRevocationTargets()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_SET_THEIR_REVOCATION_TARGETS,
                                    new SetTheirRevocationTargets()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_DELETE_THEIR_REVOCATION_TARGETS,
                                    new DeleteTheirRevocationTargets()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_AUTH, new Auth()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_TOKEN, new Token()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_GRANT, new Grant()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_AUTHCODE, new AuthCode()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_AUTHCODE_CONTINUE,
                                    new AuthCodeContinue()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_AUTHCODE_INTERACT,
                                    new AuthCodeInteract()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_AUTHCODE_RESOLVE,
                                    new AuthCodeResolve()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_IMPLICIT, new Implicit()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_IMPLICIT_INTERACT,
                                    new ImplicitInteract()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_IMPLICIT_CONTINUE,
                                    new ImplicitContinue()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_ROCREDENTIALS,
                                    new ResourceOwnerCredentials()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_EXTENSION_GRANT,
                                    new ExtensionGrant()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_CCREDENTIALS,
                                    new ClientCredentials()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_REFRESH, new Refresh()),
            CollectionUtil.newEntry(URLCOMMAND_OAUTH_GET_ATTRIBUTES,
                                    new GetAttributes()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_GET_MY_USER_ANSWERS,
                                    new GetMyUserAnswers()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_GET_THEIR_USER_ANSWERS,
                                    new GetTheirUserAnswers()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_DELETE_MY_USER_ANSWERS,
                                    new DeleteMyUserAnswers()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_DELETE_THEIR_USER_ANSWERS,
                                    new DeleteTheirUserAnswers()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_INTROSPECT,
                                    new TokenIntrospection()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_REVOKE,
                                    new TokenRevocation()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_SIGN, new Sign()),
            CollectionUtil.newEntry(URL_COMMAND_OIC_USERINFO, new UserInfo()),
            CollectionUtil.newEntry(URL_COMMAND_OAUTH_JWKS, new JsonWebKeySet()),
            CollectionUtil.newEntry(URL_COMMAND_WELL_KNOWN, new WellKnown()),
            CollectionUtil.newEntry(URL_COMMAND_CLIENT_REGISTRATION,
                                    new ClientRegistration()),
            CollectionUtil.newEntry(URL_COMMAND_JWT_BEARER, new JwtBearer()),
            CollectionUtil.newEntry(URL_COMMAND_LOGOUT, new Logout()),
            CollectionUtil.newEntry(URL_COMMAND_TOKEN_EXCHANGE,
                                    new TokenExchange()),
            CollectionUtil.newEntry(URL_COMMAND_RESET_CACHED_CLIENT,
                                    new ResetCachedClient()) });

    /**
     * Register the sub-map for OAuth 2.0, for use with the OAuth Servlet.
     * 
     * @exception CoreException
     *            An exception occurred with the registry.
     */
    public static void registerURLCommandMap()
        throws CoreException
    {
        // This registers the path-to-command table below under the OAuth 2.0 protocol id. Paths
        // absent from that table never reach a command number.
        NIDPServletURLSchemaManager.getInstance().register(OAuth2Protocol.getProtocolId(),
                                                           URL_OAUTH_COMMAND);
    }

    /** Mapping of URL path commands to command numbers. */
    private static final NIDPServletURLSchemaCommandMapEntry[] URL_OAUTH_COMMAND =
        {
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTH,
                                                  URL_COMMAND_OAUTH_AUTH),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_TOKEN,
                                                  URL_COMMAND_OAUTH_TOKEN),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_GRANT,
                                                  URLCOMMAND_OAUTH_GRANT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE,
                                                  URLCOMMAND_OAUTH_AUTHCODE),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE_CONTINUE,
                                                  URLCOMMAND_OAUTH_AUTHCODE_CONTINUE),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE_INTERACT,
                                                  URLCOMMAND_OAUTH_AUTHCODE_INTERACT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE_RESOLVE,
                                                  URLCOMMAND_OAUTH_AUTHCODE_RESOLVE),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_IMPLICIT,
                                                  URLCOMMAND_OAUTH_IMPLICIT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_IMPLICIT_INTERACT,
                                                  URLCOMMAND_OAUTH_IMPLICIT_INTERACT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_IMPLICIT_CONTINUE,
                                                  URLCOMMAND_OAUTH_IMPLICIT_CONTINUE),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_ROCREDENTIALS,
                                                  URLCOMMAND_OAUTH_ROCREDENTIALS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_CCREDENTIALS,
                                                  URLCOMMAND_OAUTH_CCREDENTIALS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_REFRESH,
                                                  URLCOMMAND_OAUTH_REFRESH),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_GET_ATTRIBUTES,
                                                  URLCOMMAND_OAUTH_GET_ATTRIBUTES),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_GET_MY_REVOCATION_TARGETS,
                                                  URLCOMMAND_OAUTH_GET_MY_REVOCATION_TARGETS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_GET_THEIR_REVOCATION_TARGETS,
                                                  URLCOMMAND_OAUTH_GET_THEIR_REVOCATION_TARGETS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_SET_MY_REVOCATION_TARGETS,
                                                  URLCOMMAND_OAUTH_SET_MY_REVOCATION_TARGETS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_SET_THEIR_REVOCATION_TARGETS,
                                                  URLCOMMAND_OAUTH_SET_THEIR_REVOCATION_TARGETS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_DELETE_MY_REVOCATION_TARGETS,
                                                  URLCOMMAND_OAUTH_DELETE_MY_REVOCATION_TARGETS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_DELETE_THEIR_REVOCATION_TARGETS,
                                                  URLCOMMAND_OAUTH_DELETE_THEIR_REVOCATION_TARGETS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_CLIENT_LANDINGPAD,
                                                  URLCOMMAND_OAUTH_CLIENT_LANDINGPAD),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_EXTENSION_GRANT,
                                                  URLCOMMAND_OAUTH_EXTENSION_GRANT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_GET_MY_USER_ANSWERS,
                                                  URL_COMMAND_OAUTH_GET_MY_USER_ANSWERS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_GET_THEIR_USER_ANSWERS,
                                                  URL_COMMAND_OAUTH_GET_THEIR_USER_ANSWERS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_DELETE_MY_USER_ANSWERS,
                                                  URL_COMMAND_OAUTH_DELETE_MY_USER_ANSWERS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_DELETE_THEIR_USER_ANSWERS,
                                                  URL_COMMAND_OAUTH_DELETE_THEIR_USER_ANSWERS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_INTROSPECT,
                                                  URL_COMMAND_OAUTH_INTROSPECT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_REVOKE,
                                                  URL_COMMAND_OAUTH_REVOKE),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_SIGN,
                                                  URL_COMMAND_OAUTH_SIGN),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OIC_USERINFO,
                                                  URL_COMMAND_OIC_USERINFO),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_OAUTH_JWKS,
                                                  URL_COMMAND_OAUTH_JWKS),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_WELL_KNOWN,
                                                  URL_COMMAND_WELL_KNOWN),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_CLIENT_REGISTRATION,
                                                  URL_COMMAND_CLIENT_REGISTRATION),
          new NIDPServletURLSchemaCommandMapEntry("logout",
                                                  URL_COMMAND_LOGOUT),
          new NIDPServletURLSchemaCommandMapEntry(OAuth2Handler.URLPATH_COMMAND_RESET_CACHED_CLIENT,
                                                  URL_COMMAND_RESET_CACHED_CLIENT) };

    /**
     * Generic handler for "back-channel" (server-to-server) requests.
     */
    private static final RequestHandler GENERIC_BACKCHANNEL = new GenericBackChannelHandler();

    /**
     * Generic handler for "browser" requests. This is the default for requests
     * if no better context is found.
     */
    private static final RequestHandler GENERIC_BROWSER = new GenericBrowserHandler();

    /**
     * List of "browser-only" endpoints. This list is consulted by
     * {@link #getGenericHandler(NIDPAuthenticationService)} in order to
     * classify the request.
     */
    private static final Collection<? extends String> BROWSER_ONLY_ENDPOINTS =
                                                                             CollectionUtil.finalHashSet(new String[] {
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTH,
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE,
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE_CONTINUE,
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_AUTHCODE_INTERACT,
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_IMPLICIT,
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_IMPLICIT_INTERACT,
                                                                                     OAuth2Handler.URLPATH_COMMAND_OAUTH_IMPLICIT_CONTINUE });

    /**
     * Get a new handler that is unspecialized. This may be used to handle
     * generic operations.
     * 
     * @param service
     *        A non-<code>null</code> service. This service is used to look up
     *        the client application.
     * @return A non-<code>null</code> handler. The returned handler may only
     *         handle a few tasks. It should not be used generically.
     */
    protected static RequestHandler getGenericHandler(NIDPAuthenticationService service)
    {
        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        // A CORS preflight is classified as back-channel unless its last path element is a
        // browser-only endpoint. A preflight for a browser-only endpoint falls through to the
        // client and parameter checks below.
        if (CorsUtil.isPreflightRequest(requestContext.getRequestType(),
                                        requestContext)
            && !BROWSER_ONLY_ENDPOINTS.contains(requestContext.getLastPathElement()))
        {
            return GENERIC_BACKCHANNEL;
        }
        else
        {
            String clientId = requestContext.getParameter("client_id");
            if (StringUtil.isDefined(clientId))
            {
                OAuth2Protocol protocol =
                                        (OAuth2Protocol) service.getDescriptor(OAuth2Protocol.getProtocolId());
                CFGOAuth2Application app = protocol.getApplication(clientId);
                if (app != null)
                {
                    // The client-capability checks run before any request heuristics, so a
                    // registered client's configuration overrides what the parameters suggest. A
                    // client that supports both browser and back-channel flows falls through to
                    // the heuristics.
                    if (!app.getSupportsImplicit()
                        && !app.getSupportsAuthorizationCode())
                    {
                        // The client supports no browser-based flows.
                        return GENERIC_BACKCHANNEL;
                    }
                    // This check is reached only when the client supports at least one browser
                    // flow.
                    if (!app.getSupportsClientCredentials()
                        && !app.getSupportsROCredentials())
                    {
                        // The client supports no back-channel flows.
                        return GENERIC_BROWSER;
                    }
                }
            }
            // The presence of any parameter that belongs to a front-channel flow, or a
            // browser-only path, marks the request as browser-based.
            if (BROWSER_ONLY_ENDPOINTS.contains(requestContext.getLastPathElement())
                || StringUtil.isDefined(requestContext.getParameter("response_type"))
                || StringUtil.isDefined(requestContext.getParameter(
                        "redirect_uri"))
                || StringUtil.isDefined(requestContext.getParameter("state"))
                || StringUtil.isDefined(requestContext.getParameter("nonce")))
            {
                return GENERIC_BROWSER;
            }
            else if (StringUtil.isDefined(requestContext.getRequest()
                                                        .getHeader("User-Agent"))
                     && requestContext.getBrowser()
                                      .getBrowserType() != Browser.BrowserType.UNKNOWN)
            {
                return GENERIC_BROWSER;
            }
            else
            {
                // Anything not identified above as a browser request is treated as back-channel.
                return GENERIC_BACKCHANNEL;
            }
        }
    }

    /**
     * Get a handler for the command.
     * 
     * @param command
     *        The numeric command.
     * @return The handler, or <code>null</code> if the command is unknown.
     */
    protected static RequestHandler getHandler(int command)
    {
        // Returns null for any number without an entry, such as 119. Command numbers 136 and 138
        // have handlers but no URL path in the table below, so they can be reached only by number.
        return HANDLERS.get(command);
    }

    /**
     * Create a new instance of this handler.
     * 
     * @param service
     *        a non-<code>null</code> service.
     * @param meProvider
     *        A <code>null</code> or non-null provider associated with
     *        <code>service</code>.
     * @return a non-<code>null</code> instance of this class
     */
    public static OAuth2Handler getInstance(NIDPAuthenticationService service,
                                            MeProvider meProvider)
    {
        // A new handler is created on every call. Nothing is cached here.
        return new OAuth2Handler(service, meProvider);
    }

    /**
     * Create a new request handler instance.
     * 
     * @param service
     *        The service context to support properly the handler.
     */
    private OAuth2Handler(NIDPAuthenticationService service,
                          MeProvider meProvider)
    {
        super(service, meProvider, OAuth2Protocol.getProtocolId());
    }

    /**
     * Get the endpoint data for the URL path parsed by this handler. This helps
     * the context identify this request for standard processing.
     */
    @Override
    public EndpointData getEndpointData()
        throws CoreRequestException
    {
        RequestHandler handler = getHandler(getCommand());
        if (handler != null)
        {
            // The endpoint data comes from the command's own handler. An unknown command fails
            // rather than defaulting to a generic handler.
            return handler.getEndpointData(new RequestContextImpl(this));
        }
        else
        {
            throw new OSPNotFoundException("Endpoint not found + " + getCommand());
        }
    }

    /**
     * The list of parameters that should be sensitive-sanitized in logs as they
     * contain secrets or data with some degree of replay attack risk.
     */
    private static final Collection<? extends String> SENSITIVE_PARAMETERS =
                                                                           CollectionUtil.finalCollection(new String[] {
                                                                                   "access_token",
                                                                                   "actor_token",
                                                                                   "assertion",
                                                                                   "client_assertion",
                                                                                   "client_secret",
                                                                                   "code",
                                                                                   "password",
                                                                                   "refresh_token",
                                                                                   "subject_token",
                                                                                   "token",
                                                                                   "id_token" });

    /**
     * Process the request associated with this handler.
     * <p>
     * The {@link #getHandler(int) handler obtained for the command} processes
     * the operation.
     * 
     * @return <code>true</code> once the request was dispatched.
     * @throws Exception
     *         If there is a problem with the processing of the request that
     *         could not be corrected by the preferred flow of the handler.
     */
    @Override
    public boolean processRequest()
        throws Exception
    {
        commonBeginProcessRequest();
        // The parameter dump is built only at FINER or finer, so normal request processing does
        // not pay for it.
        if (getService().getLogging()
                                                      .isLoggableFiner())
        {
            try (LogMessageBuilder builder =
                                           new LogMessageBuilder(Level.FINER,
                                                                 Level.FINEST,
                                                                 getService().getLogging()))
            {
                // Log the OAuth-specific request parameters.
                HttpServletRequest request =
                                           OSPRequestContext.getThreadLocal()
                                                            .getRequest();
                StringUtil.labelTerse(builder,
                                      "OAuth-specific request parameters",
                                      0);
                boolean foundClientId = false;
                // Only the standard OAuth 2.0 and OpenID Connect parameter names are listed. Any
                // other request parameter is never logged here.
                for (String param : CollectionUtil.aggregate(OAuth2Definitions.OAUTH2_STANDARD_REQUEST_PARAMETERS,
                                                             OpenIdConnectDefinitions.OPENID_STANDARD_REQUEST_PARAMETERS))
                {
                    String[] values = request.getParameterValues(param);
                    if (!ArrayUtil.isEmpty(values))
                    {
                        if ("client_id".equals(param))
                        {
                            foundClientId = true;
                        }
                        // Parameters in SENSITIVE_PARAMETERS are always written in their sensitive
                        // display form, in both the single-value and the multi-value case.
                        if (SENSITIVE_PARAMETERS.contains(param))
                        {
                            // A single value is written on one labelled line. Several values are
                            // written under a label, one per line at the next indent.
                            if (values.length == 1)
                            {
                                StringUtil.toStringSensitiveTerse(builder,
                                                                  param,
                                                                  values[0],
                                                                  1);
                            }
                            else
                            {
                                StringUtil.labelTerse(builder, param, 1);
                                for (String v : values)
                                {
                                    builder.append(StringUtil.getIndent(2));
                                    builder.append(StringUtil.displaySensitive(v))
                                           .append('\n');
                                }
                            }
                        }
                        else
                        {
                            if (values.length == 1)
                            {
                                StringUtil.toStringTerse(builder,
                                                         param,
                                                         values[0],
                                                         1);
                            }
                            else
                            {
                                StringUtil.labelTerse(builder, param, 1);
                                for (String v : values)
                                {
                                    builder.append(StringUtil.getIndent(2));
                                    builder.append(v).append('\n');
                                }
                            }
                        }
                    }
                }
                // The Basic credentials are looked at only when no client_id parameter was logged
                // and terse output is enabled.
                if (!foundClientId && builder.isLoggableTerse())
                {
                    // Report the client identifier from Basic authentication.
                    Enumeration<String> tokens =
                                               request.getHeaders("Authorization");
                    if (!CollectionUtil.isEmpty(tokens))
                    {
                        String b64 =
                                   HttpUtil.getAuthorizations(Collections.list(tokens))
                                                    .get("Basic");
                        if (StringUtil.isDefined(b64))
                        {
                            HttpUtil.BasicCredentials basic = HttpUtil.parseBasicCredentials(b64);
                            // The Basic username is logged only when it names a registered
                            // application, so a username that is not a client id is never written
                            // to the log.
                            if (((OAuth2Protocol) this.getService().getDescriptor(OAuth2Protocol.getProtocolId())).getApplication(basic.getUsername()) != null)
                            {
                                StringUtil.toStringTerse(builder,
                                                         "Client identifier from Basic auth",
                                                         basic.getUsername(),
                                                         1);
                            }
                        }
                    }
                }
            }
        }
        RequestHandler handler = getHandler(getCommand());
        if (handler != null)
        {
            // A context is built for each request, and cleanup always runs, even when the handler
            // throws.
            HandlerContextImpl context = new HandlerContextImpl(this, handler);
            try
            {
                // If the context could not be fully constructed, the handler is given that error
                // instead of the normal handle call. The request still counts as dispatched.
                if (context.getConstructionException() != null)
                {
                    handler.handleError(context,
                                        context.getConstructionException());
                }
                else
                {
                    handler.handle(context);
                }
                return (true);
            }
            finally
            {
                context.cleanup();
            }
        }
        else
        {
            // An unknown command number has no handler and is reported as not found.
            throw new OSPNotFoundException("Handler not found + "
                                           + getCommand());
        }
    }

    /**
     * Stub to satisfy base class. Method is not used for OAuth 2.0.
     */
    @Override
    protected Document handleSOAPCommand(Element command)
    {
        // Always returns null, since SOAP commands are not part of this protocol.
        return null;
    }

    /**
     * Parse and validate an ID token.
     * 
     * @param idToken
     *        The ID token provided as text. If this value is {@code null} or
     *        empty, a {@link CoreRequestException} is thrown immediately.
     * @param require
     *        <code>true</code> to use the protocol's ID token factory;
     *        <code>false</code> to parse without factory validation and ignore
     *        an expired token.
     * @return The ID token.
     * @exception CoreRequestException
     *            The token has problems.
     */
    public static OSPIdToken validateIdToken(NIDPAuthenticationService service,
                                             String idToken,
                                             boolean require)
        throws CoreRequestException
    {
        // A null or empty token is rejected before the protocol is looked up.
        if (!StringUtil.isDefined(idToken))
        {
            throw new CoreRequestException("No JWT token included in request.");
        }
        OAuth2Protocol protocol =
                                (OAuth2Protocol) service.getDescriptor(OAuth2Protocol.getProtocolId());
        OSPIdTokenFactory factory = null;
        // When require is false, a fresh factory with validation turned off is used in place of
        // the protocol's configured factory.
        if (!require)
        {
            // Set the minimal control needed to parse the JWT token without
            // validation.
            factory = OSPIdTokenFactory.getNewInstance();
            factory.setValidate(false);
        }
        else
        {
            factory = protocol.getIdTokenFactory();
        }
        OSPIdToken token;
        try
        {
            token = factory.newInstance(idToken,
                                                     protocol.getJWTEncAlgValidator(),
                                                     protocol.getJWTEncKeySelector(),
                                                     protocol.getJWTSigAlgValidator(),
                                                     protocol.getJWTSigKeySelector());
            // Validation is then run explicitly so that other checks still apply, but an expired
            // token is tolerated.
            if (!require)
            {
                try
                {
                    token.validate();
                }
                catch (JWTExpiredException e)
                {
                    // An expired token is accepted here.
                }
            }
            return token;
        }
        catch (JWValidationException | JSONParseException e)
        {
            throw new CoreRequestException("Invalid JWT", e);
        }
    }

    /**
     * Validate the access token and enforce proof-of-possession (if needed).
     * 
     * @param service
     *        The service that should have been used as the origin of the access
     *        token. This value is never <code>null</code>.
     * @param library
     *        The key library.
     * @param tokenValue
     *        The token value as sent by the client. This value may be
     *        <code>null</code>.
     * @param scheme
     *        The authorization scheme used by the client, such as "Bearer" or
     *        "DPoP". Used when generating a challenge.
     * @param checkExpiry
     *        <code>true</code> if the expiry time should be checked for the
     *        token; <code>false</code> to skip the explicit expiry check.
     * @param builder
     *        A non-<code>null</code> builder to receive logging messages for
     *        informational purposes.
     * @param indent
     *        A non-negative number of spaces to indent the output for
     *        informational purposes.
     * @return A non-<code>null</code> access token.
     * @exception OSPUnauthorizedException
     *            The token is invalid.
     */
    @SuppressWarnings("unchecked")
    public static OAuth2Token validateToken(NIDPAuthenticationService service,
                                            KeyLibrary library,
                                            String tokenValue,
                                            String scheme,
                                            boolean checkExpiry,
                                            LogMessageBuilder builder,
                                            int indent)
        throws OSPUnauthorizedException
    {
        String realm =
                     OSPRequestContext.getThreadLocal()
                                      .getChallengeRealm();
        StringUtil.labelTerse(builder,
                              "Attempt to validate token as an OAuth 2.0 access token",
                              indent);
        final OAuth2Protocol protocol =
                                      (OAuth2Protocol) service.getDescriptor(OAuth2Protocol.getProtocolId());
        if (protocol != null)
        {
            // This is the default challenge for every rejection below unless a more specific one
            // replaces it.
            String challenge = HttpUtil.getBearerChallenge(realm);
            if (StringUtil.isDefined(tokenValue))
            {
                OAuth2Token result = null;
                try
                {
                    // The token is first parsed with no log builder, which keeps the common path
                    // cheap. Only after a failure, and only at verbose logging, is it parsed a
                    // second time to capture the details.
                    result =
                           OAuth2Token.constructUnknownType(tokenValue,
                                                            service.getTenant()
                                                                   .getCryptoProvider(),
                                                            new OAuth2Token.ApplicationSupplier()
                                                            {
                                                                @Override
                                                                public CFGOAuth2Application getApplication(String clientId)
                                                                {
                                                                    return protocol.getApplication(clientId);
                                                                }
                                                            },
                                                            null,
                                                            0);
                }
                catch (OAuth2Token.InvalidTokenException e)
                {
                    final String desc = "The provided token is invalid";
                    StringUtil.labelTerse(builder, desc, indent + 1);
                    if (builder.isLoggableVerbose())
                    {
                        // Parse again with logging to record the details.
                        try
                        {
                            // This second parse exists only for the log. Its result and any
                            // throwable it raises are discarded, and the method still throws
                            // below.
                            result =
                                   OAuth2Token.constructUnknownType(tokenValue,
                                                                    service.getTenant()
                                                                           .getCryptoProvider(),
                                                                    new OAuth2Token.ApplicationSupplier()
                                                                    {
                                                                        @Override
                                                                        public CFGOAuth2Application getApplication(String clientId)
                                                                        {
                                                                            return ((OAuth2Protocol) service.getDescriptor(OAuth2Protocol.getProtocolId())).getApplication(clientId);
                                                                        }
                                                                    },
                                                                    builder,
                                                                    indent + 2);
                        }
                        catch (Throwable t)
                        {
                            // Only the logged details are of interest.
                        }
                        StringUtil.appendWithIndent(builder,
                                                    builder.toString(),
                                                    indent + 2);
                    }
                    // Without a scheme, the plain Bearer challenge built from the realm is sent,
                    // without error parameters.
                    if (StringUtil.isDefined(scheme))
                    {
                        challenge =
                                  getRFC6750Challenge(scheme,
                                                      "The access token is invalid",
                                                      "invalid_token",
                                                      null);
                    }
                    throw new OSPUnauthorizedException(desc,
                                                       challenge,
                                                       XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
                }
                // A token whose confirmation carries a "jkt" thumbprint is DPoP-bound, so
                // presenting it with the Bearer scheme is refused before any expiry or proof check
                // runs. The challenge always names DPoP here, whatever scheme the client used, so
                // the client learns which scheme the token needs. The outcome is invalid input
                // rather than invalid credentials because the token itself parsed correctly.
                if (result.getCnf("jkt") != null
                    && "Bearer".equalsIgnoreCase(scheme))
                {
                    // Reject a DPoP-bound token presented with the Bearer
                    // scheme.
                    final String desc =
                                      "DPoP-bound access token may not be supplied via Bearer scheme.";
                    challenge =
                              getRFC6750Challenge("DPoP",
                                                  desc,
                                                  "invalid_request",
                                                  null);
                    throw new OSPUnauthorizedException(desc,
                                                       challenge,
                                                       XdasOutcome.XDAS_OUT_INVALID_INPUT);
                }
                else if (service.isAfter(result.getNotAfterTime())
                         && checkExpiry)
                {
                    if (StringUtil.isDefined(scheme))
                    {
                        challenge =
                                  getRFC6750Challenge(scheme,
                                                      "The access token is expired.",
                                                      "invalid_token",
                                                      null);
                    }
                    throw new OSPUnauthorizedException("The access token is expired.",
                                                       challenge,
                                                       XdasOutcome.XDAS_OUT_EXPIRED);
                }
                else
                {
                    try
                    {
                        // If the token has been bound for
                        // proof-of-possession, verify the proof.
                        Collection cnf = result.getCnf();
                        // Proof-of-possession is verified only when the token carries a
                        // confirmation claim. An unbound token is returned as soon as it passes
                        // the checks above.
                        if (!CollectionUtil.isEmpty(cnf))
                        {
                            ProofOfPossession.validate(new RequestContextImpl(service,
                                                                              null),
                                                       result.getApplication(),
                                                       cnf);
                        }
                        return result;
                    }
                    catch (HandlerException e)
                    {
                        // Build a DPoP challenge when DPoP is required.
                        if (result.getApplication()
                                  .getDPoP()
                                  .isRequired())
                        {
                            Collection<Map.Entry<? extends String, ? extends String>> challengeParams =
                                                                                                       new ArrayList<>();
                            challengeParams.add(CollectionUtil.newEntry("algs",
                                                                        StringUtil.toSingleString(WellKnown.getSupportedDPoPSigAlgs(),
                                                                                                  " ")));
                            OSPRequestContext requestContext =
                                                             OSPRequestContext.getThreadLocal();
                            // Error parameters are added to the DPoP challenge only when the
                            // request actually carried a DPoP header. A request without one gets a
                            // challenge listing only the supported algorithms.
                            if (StringUtil.isDefined(requestContext.getRequest()
                                                                   .getHeader("DPoP")))
                            {
                                String err =
                                           "invalid_token";
                                // Every peer is scanned, and a single missing-nonce cause is
                                // enough to switch the error to "use_dpop_nonce". The order of the
                                // peers does not matter.
                                for (CoreException peer : e.getPeers())
                                {
                                    if (peer.getCause() instanceof MissingDPoPNonceException)
                                    {
                                        // A missing nonce takes precedence
                                        // over the generic error.
                                        err =
                                            "use_dpop_nonce";
                                    }
                                }
                                challengeParams.add(CollectionUtil.newEntry("error",
                                                                            err));
                                // The causes' messages are joined with single spaces, skipping
                                // peers with no cause or an empty message. For example, causes
                                // "bad htm" and "stale iat" give "bad htm stale iat". When no peer
                                // has a message, error_description is left out entirely.
                                StringBuilder desc = null;
                                for (CoreException peer : e.getPeers())
                                {
                                    if (peer.getCause() != null
                                        && StringUtil.isDefined(peer.getCause()
                                                                    .getMessage()))
                                    {
                                        if (desc == null)
                                        {
                                            desc = new StringBuilder();
                                        }
                                        else
                                        {
                                            desc.append(' ');
                                        }
                                        desc.append(peer.getCause()
                                                        .getMessage());
                                    }
                                }
                                if (desc != null)
                                {
                                    challengeParams.add(CollectionUtil.newEntry("error_description",
                                                                                desc.toString()));
                                }
                            }
                            challenge =
                                      HttpUtil.getChallengeValue("DPoP",
                                                                 realm,
                                                                 challengeParams);
                            // When the application uses nonces, a fresh nonce is issued in the
                            // DPoP-Nonce response header on every failure here. This lets the
                            // client retry with that nonce without a separate round trip.
                            if (result.getApplication()
                                      .getDPoP()
                                      .isUseNonce())
                            {
                                String nonce =
                                             ProofOfPossession.newNonce(result.getApplication()
                                                                              .getClientId(),
                                                                        service.getTenant()
                                                                               .getId(),
                                                                        service.getTenant()
                                                                               .getKeyLibrary());
                                requestContext.getResponse()
                                              .setHeader("DPoP-Nonce",
                                                         nonce);
                            }
                        }
                        StackUtil.logThrowable(builder,
                                               "Error verifying proof-of-possession",
                                               e,
                                               indent + 1);
                        throw new OSPUnauthorizedException("Unable to verify proof-of-possession.",
                                                           challenge,
                                                           XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
                    }
                }
            }
            else
            {
                StringUtil.messageTerse(builder,
                                        "No token included in request",
                                        indent + 1);
                throw new OSPUnauthorizedException("No token included in request.",
                                                   challenge,
                                                   XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
            }
        }
        else
        {
            StringUtil.messageTerse(builder,
                                    "OAuth2 protocol not available",
                                    indent + 1);
            // Here the realm string itself is passed where the other branches pass a built
            // challenge.
            throw new OSPUnauthorizedException("No OAuth 2.0 protocol available.",
                                               realm,
                                               XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
        }
    }

    /**
     * Compose a RFC 6750 error challenge string, for use in an HTTP
     * authentication challenge header.
     * 
     * @param scheme
     *        The scheme to use for the challenge. This value may be
     *        <code>null</code>, in which case the value defaults to "Bearer".
     * @param description
     *        The error description.
     * @param error
     *        The bearer error code parameter to send.
     * @param subError
     *        The (optional) sub-error for the response. This value may be
     *        <code>null</code>.
     * @return A non-<code>null</code> challenge string to send in an HTTP
     *         response header.
     */
    public final static String getRFC6750Challenge(String scheme,
                                                   String description,
                                                   String error,
                                                   String subError)
    {
        // Delegates with no extra parameters.
        return getRFC6750Challenge(scheme, description, error, subError, null);
    }

    /**
     * Compose a RFC 6750 error challenge string, for use in an HTTP
     * authentication challenge header.
     * 
     * @param scheme
     *        The scheme to use for the challenge. This value may be
     *        <code>null</code>, in which case the value defaults to "Bearer".
     * @param description
     *        The error description.
     * @param error
     *        The bearer error code parameter to send.
     * @param subError
     *        The (optional) sub-error for the response. This value may be
     *        <code>null</code>.
     * @param values
     *        Any additional parameters. This list can be <code>null</code> or
     *        empty if there are no additional parameters to add.
     * @return A non-<code>null</code> challenge string to send in an HTTP
     *         response header.
     */
    public final static String getRFC6750Challenge(String scheme,
                                                   String description,
                                                   String error,
                                                   String subError,
                                                   Collection<Map.Entry<? extends String, ? extends String>> values)
    {
        Collection<Map.Entry<? extends String, ? extends String>> params =
                                                                         new ArrayList<>();
        // Parameters are emitted in a fixed order: error, then error_description, then the
        // optional sub_error, then the caller's extra values in their given order.
        params.add(CollectionUtil.newEntry("error",
                                           error));
        params.add(CollectionUtil.newEntry("error_description",
                                           description));
        if (StringUtil.isDefined(subError))
        {
            params.add(CollectionUtil.newEntry("sub_error",
                                               subError));
        }
        if (!CollectionUtil.isEmpty(values))
        {
            params.addAll(values);
        }
        String realm =
                     OSPRequestContext.getThreadLocal()
                                      .getChallengeRealm();
        // Scheme normalisation works as follows. A null, empty or "Bearer" (in any case) scheme
        // becomes "Bearer", and "dpop" in any case becomes "DPoP". Any other scheme is passed
        // through unchanged.
        if (StringUtil.isDefined(scheme)
            && !("Bearer".equalsIgnoreCase(scheme)))
        {
            if ("DPoP".equalsIgnoreCase(scheme))
            {
                // Normalize the case of the DPoP scheme.
                scheme =
                       "DPoP";
            }
        }
        else
        {
            // Bearer.
            scheme =
                   "Bearer";
        }
        return HttpUtil.getChallengeValue(scheme, realm, params);
    }

    /**
     * OAuth 2.0 "unquoted" scope characters table for quick lookup in ASCII
     * range.
     * <p>
     * <pre>
     *   scope       = scope-token *( SP scope-token )
     *   scope-token = 1*( %x21 / %x23-5B / %x5D-7E )
     * </pre>
     */
    private static final boolean[] SCOPE_CHARS = new boolean[128];

    static
    {
        // Only the printable ASCII characters allowed in a scope token are true. That is 0x21 and
        // 0x23 through 0x7E, except 0x5C. This leaves out space, the double quote (0x22), the
        // backslash (0x5C), the control characters and DEL.
        Arrays.fill(SCOPE_CHARS, false);
        SCOPE_CHARS[0x21] = true;
        // The upper bound of Arrays.fill is exclusive, hence the "+ 1" so that 0x5B and 0x7E are
        // included.
        Arrays.fill(SCOPE_CHARS, 0x23, 0x5B + 1, true);
        Arrays.fill(SCOPE_CHARS, 0x5D, 0x7E + 1, true);
    }

    /**
     * Parse a space-delimited "scope" value.
     * 
     * @param rContext
     *        context connected to the request for logging/error handling. This
     *        value may never be <code>null</code>.
     * @param scope
     *        The scope value. May be empty or <code>null</code>.
     * @return A non-<code>null</code> result. The result may be empty, as no
     *         scope was parsed.
     * @exception HandlerException
     *            The scope has an invalid format.
     * @see #SCOPE_CHARS
     */
    public static Collection<? extends String> parseScope(OAuth2RequestContext rContext,
                                                          String scope)
        throws HandlerException
    {
        if (!StringUtil.isDefined(scope))
        {
            return Collections.emptyList();
        }
        // A LinkedHashSet drops duplicate tokens while keeping the order in which they first
        // appear. For example, "b a b" yields [b, a].
        Collection<String> result = new LinkedHashSet<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < scope.length(); i++)
        {
            char c = scope.charAt(i);
            // Only the space character separates tokens. Runs of spaces, and leading or trailing
            // spaces, produce no empty tokens. A tab or other whitespace is rejected as an invalid
            // character.
            if (c == 0x20)
            {
                // Whitespace
                if (b.length() > 0)
                {
                    result.add(b.toString());
                    b.setLength(0);
                }
            }
            else if (c < SCOPE_CHARS.length && SCOPE_CHARS[c])
            {
                b.append(c);
            }
            else
            {
                // The first invalid character fails the whole scope. No partial result is
                // returned.
                throw new HandlerException(rContext,
                                           "Invalid scope character",
                                           new LocalizableMessage(rContext.getService(),
                                                                  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                           "invalid_scope",
                                           "scopesyntax",
                                           400);
            }
        }
        // Add the last scope token.
        if (b.length() > 0)
        {
            result.add(b.toString());
        }
        // This case is reached for input made only of spaces, which counts as no scope.
        if (result.isEmpty())
        {
            return Collections.emptyList();
        }
        else
        {
            // The result is a copy in parse order and cannot be modified, so callers cannot change
            // the parsed scope.
            return Collections.unmodifiableCollection(new ArrayList<>(result));
        }
    }

    /**
     * Read the trust store.
     * 
     * @param service
     *        the context. This value can never be <code>null</code>.
     * @param session
     *        The session that is associated with the request. This value can be
     *        <code>null</code>.
     * @return A non-<code>null</code> container of OAuth 2.0 token revocation
     *         entries. This method <b>cannot</b> return <code>null</code>.
     */
    public static UTSOAuthTokenRevocationEntries readTokenRevocationEntries(NIDPAuthenticationService service,
                                                                            NIDPSession session,
                                                                            NIDPPrincipal principal)
    {
        // This method never returns null. A null principal, a missing authentication source, a
        // missing data store, or any read exception all lead to an empty container.
        UTSOAuthTokenRevocationEntries result = null;
        if (null != principal)
        {
            IAuthenticationSource authSource =
                                             service.getConfigurationManager()
                                                    .getAuthSource(principal.getAuthId());
            if (null != authSource)
            {
                InstanceDataStore ids =
                                      authSource.getInstanceDataStore();
                if (null != ids)
                {
                    try
                    {
                        result =
                               ids.readData(session,
                                       principal,
                                       UTSOAuthTokenRevocationEntries.getFactory());
                    }
                    catch (Exception e)
                    {
                        if (service.getLogging().isLoggableWarning())
                        {
                            LogEntry entry =
                                           service.getLogging()
                                                  .buildAuthenticationLog("Unable to read OAuth Token Revocation Entries for principal ( "
                                                                          + principal.getUserIdentifier()
                                                                          + ").",
                                                                          e,
                                                                          Level.WARNING);
                            service.getLogging().log(entry);
                        }
                    }
                }
            }
        }
        if (null == result)
        {
            result = new UTSOAuthTokenRevocationEntries();
        }
        return (result);
    }

    /**
     * Write the trust data.
     * 
     * @param service
     *        the context. This value can never be <code>null</code>.
     * @param session
     *        The session that is associated with the request. This value can be
     *        <code>null</code>.
     * @param entries
     *        The data to write. May not be <code>null</code>.
     * @exception CoreExceptionWithOutcome
     *            Thrown to indicate the write failed.
     */
    public static void writeTokenRevocationEntries(NIDPAuthenticationService service,
                                                   NIDPSession session,
                                                   NIDPPrincipal principal,
                                                   UTSOAuthTokenRevocationEntries entries)
        throws CoreExceptionWithOutcome
    {
        // With a null principal, or with no source or data store, the write is silently skipped.
        if (null != principal)
        {
            IAuthenticationSource authSource =
                                             service.getConfigurationManager()
                                                    .getAuthSource(principal.getAuthId());
            if (null != authSource)
            {
                InstanceDataStore ids =
                                      authSource.getInstanceDataStore();
                if (null != ids)
                {
                    try
                    {
                        ids.writeData(session, principal, entries, false);
                    }
                    catch (CoreExceptionWithOutcome e)
                    {
                        if (service.getLogging().isLoggableWarning())
                        {

                            LogEntry entry =
                                           service.getLogging()
                                                  .buildAuthenticationLog("Error writing user's OAuth token revocation entries to trust store.",
                                                                          e,
                                                                          Level.WARNING);
                            service.getLogging().log(entry);
                        }
                        // The failure is logged and then rethrown, so the caller still sees that
                        // the write failed.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Retire revocation entries that are no longer needed.
     * 
     * @param service
     *        The service context. This value must be non-<code>null</code>.
     * @return The number of entries retired.
     */
    public static int retireTokenRevocationEntries(NIDPAuthenticationService service,
                                                   UTSOAuthTokenRevocationEntries entries)
    {
        int result = 0;
        Collection<? extends UTSOAuthTokenRevocationEntry> values = entries.getEntries();
        if (null != values)
        {
            List<UTSOAuthTokenRevocationEntry> toRetire =
                                                        new ArrayList<>();
            for (Iterator<? extends UTSOAuthTokenRevocationEntry> i = values.iterator(); i.hasNext();)
            {
                UTSOAuthTokenRevocationEntry entry = i.next();
                // A retire time of 0 means the entry is never retired.
                if (entry.getRetireTime() != 0
                    && service.isAfter(entry.getRetireTime()))
                {
                    toRetire.add(entry);
                }
            }
            // Entries are first collected and then removed in a second pass, so the collection
            // being iterated is never modified during the iteration.
            for (int i = 0; i < toRetire.size(); i++)
            {
                UTSOAuthTokenRevocationEntry entry =
                                                   toRetire.get(i);
                entries.removeEntry(entry.getId());
                result++;
            }
        }
        return (result);
    }

    /**
     * Read the trust store.
     * 
     * @param service
     *        the context. This value can never be <code>null</code>.
     * @param session
     *        The session that is associated with the request. This value can be
     *        <code>null</code>.
     * @return A non-<code>null</code> container of OAuth 2.0 simple user
     *         answers. This method <b>cannot</b> return <code>null</code>.
     */
    public static UTSOAuthUserAnswers readUserAnswers(NIDPAuthenticationService service,
                                                      NIDPSession session,
                                                      NIDPPrincipal principal)
    {
        UTSOAuthUserAnswers result = null;
        if (null != principal)
        {
            try
            {
                result = readUserAnswersForUpdate(service, session, principal);
            }
            catch (CoreExceptionWithOutcome e)
            {
                if (service.getLogging().isLoggableWarning())
                {
                    LogEntry entry =
                                   service.getLogging()
                                          .buildAuthenticationLog("Unable to read OAuth user answers for principal ( "
                                                                  + principal.getUserIdentifier()
                                                                  + ").",
                                                                  e,
                                                                  Level.WARNING);
                    service.getLogging().log(entry);
                }
            }
        }
        // The method falls back to an empty container, so it never returns null.
        if (null == result)
        {
            result = new UTSOAuthUserAnswers();
        }
        return (result);
    }

    /**
     * Write the user trust data.
     * 
     * @param service
     *        the context. This value can never be <code>null</code>.
     * @param session
     *        The session that is associated with the request. This value can be
     *        <code>null</code>.
     * @param answers
     *        The data to write. May not be <code>null</code>.
     * @exception CoreExceptionWithOutcome
     *            Thrown to indicate the write failed.
     */
    public static void writeUserAnswers(NIDPAuthenticationService service,
                                        NIDPSession session,
                                        NIDPPrincipal principal,
                                        UTSOAuthUserAnswers answers)
        throws CoreExceptionWithOutcome
    {
        if (null != principal)
        {
            IAuthenticationSource authSource =
                                             service.getConfigurationManager()
                                                    .getAuthSource(principal.getAuthId());
            if (null != authSource)
            {
                InstanceDataStore ids =
                                      authSource.getInstanceDataStore();
                if (null != ids)
                {
                    try
                    {
                        // The write is skipped when the principal, the source or the data store is
                        // missing. A failed write is logged and then rethrown.
                        ids.writeData(session, principal, answers);
                    }
                    catch (CoreExceptionWithOutcome e)
                    {
                        if (service.getLogging().isLoggableWarning())
                        {

                            LogEntry entry =
                                           service.getLogging()
                                                  .buildAuthenticationLog("Error writing user's OAuth users answers to trust store",
                                                                          e,
                                                                          Level.WARNING);
                            service.getLogging().log(entry);
                        }
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Read the user answers, letting a failed read reach the caller.
     * 
     * @return The stored answers, or <code>null</code> if there are none.
     * @exception CoreExceptionWithOutcome
     *            Thrown to indicate the read failed.
     */
    private static UTSOAuthUserAnswers readUserAnswersForUpdate(NIDPAuthenticationService service,
                                                                NIDPSession session,
                                                                NIDPPrincipal principal)
        throws CoreExceptionWithOutcome
    {
        IAuthenticationSource authSource =
                                         service.getConfigurationManager()
                                                .getAuthSource(principal.getAuthId());
        InstanceDataStore ids =
                              (null != authSource) ? authSource.getInstanceDataStore() : null;
        if (null == ids)
        {
            return (null);
        }
        return ids.readData(session, principal, UTSOAuthUserAnswers.getFactory());
    }

    /**
     * Write the data for the answer.
     * 
     * @param context
     *        The context. This value cannot be <code>null</code>.
     * @param entry
     *        The answer entry. This value cannot be empty.
     * @exception CoreExceptionWithOutcome
     *            Thrown to indicate the write failed.
     */
    public static void writeUserAnswer(OAuth2HandlerContext context,
                                       UTSOAuthUserAnswer entry)
        throws CoreExceptionWithOutcome
    {
        // Without a principal, nothing is read or written.
        NIDPPrincipal principal = context.getSession().getPrincipal();
        if (principal != null)
        {
            NIDPAuthenticationService service = context.getService();

            UTSOAuthUserAnswers answers =
                                        readUserAnswersForUpdate(service,
                                                                 context.getSession(),
                                                                 principal);
            if (answers != null)
            {
                // Any existing answer for the same client id is removed first, so at most one
                // answer per client is kept.
                answers.removeAnswer(entry.getClientId());
            }
            else
            {
                answers = new UTSOAuthUserAnswers();
            }
            answers.addValue(entry);
            // The whole answer set is rewritten, not just the one entry.
            writeUserAnswers(service, context.getSession(), principal, answers);
        }
    }

    /**
     * Determine whether a value identifies the application. The value matches
     * if it equals any of:
     * <ul>
     * <li>the {@link CFGOAuth2Application#getIssuerUri() issuer URI} of the
     * application
     * <li>the {@link CFGOAuth2Application#getClientId() client identifier} of
     * the application
     * <li>one of the enabled redirection URLs of the application
     * </ul>
     * 
     * @param value
     *        The value to match. Never <code>null</code>.
     * @param application
     *        an application to test
     */
    static boolean matchClientIssuer(String value,
                                     CFGOAuth2Application application)
    {
        // The issuer URI is compared only when it is defined. Then the client id is compared, then
        // each enabled redirect URL, and the first match wins.
        if (StringUtil.isDefined(application.getIssuerUri())
            && application.getIssuerUri().equals(value))
        {
            return (true);
        }
        else if (application.getClientId().equals(value))
        {
            return (true);
        }
        else
        {
            Collection<CFGOUrl> urls =
                                     application.getRedirectUrlList()
                                                .getEnabledUrls();
            for (CFGOUrl url : urls)
            {
                // Disabled redirect URLs are never considered a match.
                if (StringUtil.isDefined(url.getUrl())
                    && url.getUrl().equals(value))
                {
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Resolve the JWT Subject to the user principal.
     * 
     * @param rc
     *        The context. This value cannot be <code>null</code>.
     * @param sub
     *        The JWT subject to parse. May be empty or <code>null</code>.
     * @param guessEmail
     *        <code>true</code> if, in the absence of better markers for the
     *        username, the subject should be interpreted as an email (depending
     *        upon some heuristic).
     * @return The found matching principal. If an exact match cannot be found
     *         <code>null</code> is returned.
     * @exception HandlerException
     *            The subject could not be resolved to a single principal.
     */
    static NIDPPrincipal jwtSubToPrincipal(OAuth2HandlerContext rc,
                                           String sub,
                                           boolean guessEmail)
        throws HandlerException
    {
        // A null or empty subject resolves to no principal and no exception.
        if (!StringUtil.isDefined(sub))
        {
            // No subject to resolve.
            return null;
        }
        // A two-part subject is read as an authentication source id followed by an object
        // identifier within that source.
        String[] parsed = new JWTSubject(sub, false).parse();
        if (parsed.length == 2)
        {
            IAuthenticationSource authSource =
                                             rc.getService()
                                               .getConfigurationManager()
                                               .getAuthSource(parsed[0]);
            if (authSource != null)
            {
                try
                {
                    NIDPPrincipal result =
                                         authSource.getPrincipal(rc.getSession(),
                                                                 authSource.getObjectIdentifier(parsed[1]));
                    // A known source that has no such object is a hard request error. The email
                    // lookup below is not tried in that case.
                    if (result == null)
                    {
                        throw new HandlerException(rc,
                                                   "Requested subject not found in authentication source.",
                                                   new LocalizableMessage(rc.getService(),
                                                                          OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                                   XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
                                                   "invalid_request",
                                                   "noprincipal",
                                                   400);
                    }
                    return (result);
                }
                catch (CoreExceptionWithOutcome e)
                {
                    StackUtil.logThrowable("Unexpected error resolving JWT subject to principal",
                                           e,
                                           rc.getService().getLogging());
                }
            }
        }
        
        {
            String email = null;
            int index = sub.indexOf(':');
            if (index == "mailto".length()
                && "mailto".equalsIgnoreCase(sub.substring(0,
                                                           index)))
            {
                // CONSIDER A MAILTO:
                email = sub.substring(index + 1);
            }
            // Guessing the email format happens only when there is no explicit mailto and
            // guessEmail is true.
            if (!StringUtil.isDefined(email) && guessEmail)
            {
                String format = SAML2Util.guessNameFormat(sub);
                if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(format))
                {
                    email = sub;
                }
            }
            // An email can be resolved only against the authentication sources of the current
            // application. Without an application, null is returned.
            if (StringUtil.isDefined(email)
                && rc.getApplication() != null)
            {
                // Search the authentication sources of the application for
                // the email.
                NIDPAuthenticationService service = rc.getService();
                Collection<IAuthenticationSource> authSources =
                                                              service.getConfigurationManager()
                                                                     .getAuthSources(rc.getApplication()
                                                                                       .getAuthenticationSourceRefIds());
                if (!CollectionUtil.isEmpty(authSources))
                {
                    // Sources are tried in order, and the first source with exactly one match
                    // wins. A source with several matches throws and ends the search.
                    for (IAuthenticationSource authSource : authSources)
                    {
                        NIDPPrincipal user =
                                           findPrincipalByEmail(rc,
                                                                authSource,
                                                                email);
                        // The first source with a single match wins.
                        if (user != null)
                        {
                            return (user);
                        }
                    }
                }
            }
        }
        return (null);
    }

    /**
     * Resolve the JWT Subject to a username.
     * 
     * @param rc
     *        The context. This value cannot be <code>null</code>.
     * @param sub
     *        The JWT subject to parse. May be empty or <code>null</code>.
     * @param guessEmail
     *        <code>true</code> if, in the absence of better markers for the
     *        username, the subject should be interpreted as an email (depending
     *        upon some heuristic).
     * @return The found name of the user, the email found in the subject, or
     *         <code>sub</code> if neither can be resolved.
     * @exception HandlerException
     *            The subject could not be resolved to a single principal.
     */
    static String jwtSubToUsername(OAuth2HandlerContext rc,
                                   String sub,
                                   boolean guessEmail)
        throws HandlerException
    {
        if (!StringUtil.isDefined(sub))
        {
            // Relay an empty subject unresolved.
            return (sub);
        }
        // The subject is first resolved to a principal. Errors from that lookup, such as several
        // matching users, propagate from here.
        NIDPPrincipal user = jwtSubToPrincipal(rc, sub, guessEmail);
        if (user != null)
        {
            return (user.getUserName());
        }
        else
        {
            // When no principal is found, an email taken from the subject is returned if there is
            // one, and otherwise the subject as given.
            String email = null;
            int index = sub.indexOf(':');
            if (index == "mailto".length()
                && "mailto".equalsIgnoreCase(sub.substring(0,
                                                           index)))
            {
                // CONSIDER A MAILTO:
                email = sub.substring(index + 1);
            }
            if (!StringUtil.isDefined(email) && guessEmail)
            {
                String format = SAML2Util.guessNameFormat(sub);
                if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(format))
                {
                    email = sub;
                }
            }
            if (StringUtil.isDefined(email))
            {
                return (email);
            }
        }
        return (sub);
    }

    /**
     * Find the user by email on the auth source.
     * 
     * @param rc
     *        The context. This value can never be <code>null</code>.
     * @param source
     *        The authentication source to search. This value can never be
     *        <code>null</code>.
     * @return The principal that is associated with the email. If there is no
     *         match, <code>null</code> is returned.
     * @exception HandlerException
     *            Multiple matching users were found.
     */
    private static NIDPPrincipal findPrincipalByEmail(OAuth2HandlerContext rc,
                                                      IAuthenticationSource source,
                                                      String email)
        throws HandlerException
    {
        try
        {
            Collection<? extends NIDPPrincipal> principals =
                                                 AuthSourceUtil.findPrincipalByEmail(rc.getSession(),
                                                                                     source,
                                                                                     email);
            // More than one match is an error rather than a choice between them. No match returns
            // null.
            if (principals.size() > 1)
            {
                throw new HandlerException(rc,
                                           "Multiple matching users found.",
                                           new LocalizableMessage(rc.getService(),
                                                                  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
                                           "invalid_request",
                                           "multiplenoprincipals",
                                           400);
            }
            else if (principals.size() == 1)
            {
                return ((NIDPPrincipal) CollectionUtil.getFirst(principals));
            }
        }
        catch (CoreExceptionWithOutcome e)
        {
            // IGNORE THE ERROR, AND FAIL THE LOOKUP
            StackUtil.logThrowable("Unexpected error searching for user by email",
                                   e,
                                   rc.getService().getLogging());
        }
        return (null);
    }

    /**
     * Resolve the session for the request. Authorization code and implicit
     * requests get a persistent session; other requests a temporary one.
     * 
     * @param request
     *        The request. This value can never be <code>null</code>.
     * @return A non-<code>null</code> session for the request.
     * @exception Exception
     *            Thrown to indicate unexpected error with resolving the
     *            session.
     */
    @SuppressWarnings("resource")
    @Override
    public NIDPSession resolveSession(HttpServletRequest request)
        throws Exception
    {
        NIDPAuthenticationService service =
                                          getService();
        NIDPSession session;
        try (LogMessageBuilder builder =
                                         new LogMessageBuilder(Level.FINER,
                                                               Level.FINEST,
                                                               service.getLogging()))
        {
            NIDPSession.SessionType type = NIDPSession.SessionType.TEMPORARY;
            // For the grant command, Grant.getCommand runs against the request, but the session
            // type stays TEMPORARY.
            if (getCommand() == URLCOMMAND_OAUTH_GRANT)
            {
                Grant.getCommand(new RequestContextImpl(this));
            }
            else if (getCommand() == URLCOMMAND_OAUTH_AUTHCODE
                     || getCommand() == URLCOMMAND_OAUTH_IMPLICIT)
            {
                // Only authorization-code and implicit requests get a persistent session, because
                // those flows continue across browser round trips. Every other command gets a
                // temporary session.
                type = NIDPSession.SessionType.PERSISTENT;
            }
            session =
                    new NIDPSession(service,
                                    type,
                                    builder,
                                    0);
        }
        return session;
    }

    /**
     * Determine if the request context is handling an OpenID Connect operation.
     * 
     * @param context
     *        The context. This value cannot be <code>null</code>.
     * @return <code>true</code> if the request is an OpenID Connect operation;
     *         <code>false</code> if the request does not refer to an
     *         application, is for an application that does not support OpenID
     *         Connect, or is for an normal OAuth 2.0-only operation.
     */
    protected static boolean isOpenIdConnect(OAuth2HandlerContext context)
    {
        // All three conditions are required: a known application, OpenID Connect enabled for it,
        // and "openid" in the requested scope.
        return (context.getApplication() != null
                && context.getApplication().getOpenIdConnect().isEnabled()
                && StringUtil.isStringIn("openid",
                                         context.getScope()));
    }

    /**
     * Resolved redirection URL. This structure tracks either the implicit or
     * explicit fragment.
     */
    static class RedirectUriData
        implements HasBuildString
    {
        /** The URI. */
        private final String m_uri;

        /** Flag to signal an implicit/fragment-based flow. */
        private final boolean m_implicit;

        /**
         * Constructor
         * 
         * @param uri
         *        The URI to use.
         * @param implicit
         *        <code>true</code> to signal implicit.
         */
        RedirectUriData(String uri,
                        boolean implicit)
        {
            // Both fields are final, so an instance never changes after construction.
            m_uri = uri;
            m_implicit = implicit;
        }

        /**
         * Get the URI
         * 
         * @return Returns the uri.
         */
        public String getUri()
        {
            return m_uri;
        }

        /**
         * Determine if this is an implicit.
         * 
         * @return Returns <code>true</code> if implicit.
         */
        public boolean isImplicit()
        {
            return m_implicit;
        }

        /**
         * Append a description of this value to the builder.
         * 
         * @param builder
         *        The builder to append to.
         * @param indent
         *        non-negative indent.
         */
        @Override
        public StringBuilder buildString(StringBuilder builder,
                                         int indent)
        {
            StringUtil.toStringSimpleClass(builder, this, indent);
            StringUtil.toString(builder, "URI", getUri(), indent + 1);
            StringUtil.toString(builder,
                                "Implicit",
                                Boolean.valueOf(isImplicit()),
                                indent + 1);
            return (builder);
        }

        /**
         * Get a summarized string representation of this value.
         * 
         * @return A non-<code>null</code> string.
         */
        @Override
        public final String toString()
        {
            // The summary is built at indent 0 from buildString.
            return buildString(new StringBuilder(), 0).toString();
        }
    }
}
