/*
 * Carries OAuth 2.0 authorization request parameters across a browser round trip in a cookie. A
 * fresh instance gathers the response type and mode, state, PKCE values, OpenID Connect data and a
 * random private identifier from the current request. forward writes them to a cookie named by a
 * new package identifier and adds that identifier to the outgoing URI as the "irdpkg" query item.
 * On a later request the reconstructing constructor reads the cookie in either the version-0 text
 * format or the binary format, rebuilds the fields and matches the "privateId" parameter. The cnf
 * values and resource indicators travel through the handler context rather than through fields.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import internal.osp.framework.configuration.schema.base.HasCookieSameSite;
import internal.osp.framework.util.NameValuePairsEncoded;
import internal.osp.framework.util.NamedValues;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.ResourceIndicators;
import internal.osp.oidp.service.oauth2.ResponseMode;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

/**
 * Instances are immutable once built and come in two kinds: one is assembled from the current
 * request for forwarding and has a null package identifier, the other is rebuilt from a cookie and
 * has its identifier set; fromRequest tells them apart.
 */
public class InterRequestPackage implements HasBuildString
{
   /**
    * Orders package cookies by plain String comparison of their names.
    * deleteAbandonedInterRequestData uses this to find the oldest, which holds when the names
    * share the same prefix form and their millisecond fields have equal digit counts; for example
    * "x-oidp-oauth2-1-100-A" sorts before "x-oidp-oauth2-1-200-B".
    */
   private static final Comparator<? super Cookie> COOKIES_BY_NAME = new Comparator<Cookie>()
   {
      @Override
      public int compare(Cookie p_lhs, Cookie p_rhs)
      {  return p_lhs.getName().compareTo(p_rhs.getName());  }
   };

   /**
    * Name of the request parameter that carries the package identifier from forward's URI back to
    * getIdFromRequest on the following request.
    */
   public static final String REQUEST_PARAM_NAME = "irdpkg";
   
   // Keys of the values stored in the package cookie
   private static final String PRIVATE_ID = "i";
   /**
    * Each key is written by forward or v0Forward and read back under the same key by construct or
    * constructV0, so renaming a key leaves that value unreadable in cookies already issued.
    */
   private static final String REDIRECT_URI = "r";
   private static final String REDIRECT_URI_HASH = "h";
   private static final String STATE = "t";
   private static final String SCOPE = "c";
   private static final String RESPONSE_TYPE = "rt";
   private static final String RESPONSE_MODE = "rm";
   private static final String CODE_CHALLENGE = "cc";
   private static final String CODE_CHALLENGE_METHOD = "m";
   /**
    * Holds the JSON text of the token confirmation methods taken from the handler context.
    */
   private static final String CNF = "cf";
   /**
    * Written only when the context has resource indicator URIs.
    */
   private static final String RESOURCE_INDICATORS = "ri";
   
   /**
    * Every package cookie name starts with this prefix. deleteAbandonedInterRequestData uses it to
    * find all package cookies and strips it off again to get back the package identifier.
    */
   private static final String PACKAGE_PREFIX = "x-oidp-oauth2-";
   /**
    * Separates the encoded name/value pairs, and is used only by the version-0 text format.
    */
   private static final String PACKAGE_SEPARATOR = "-#-";
   
   // Versions of the cookie format
   public static final int VERSION_0 = 00;
   /**
    * The version decides three things: the cookie format, how the private identifier parameter is
    * encoded (hex for 0, Base64url otherwise), and whether the package identifier starts with a
    * version digit.
    */
   public static final int VERSION_1 = 01;
   
   /**
    * New packages get this version when the caller passes a negative version.
    */
   public static final int CURRENT_VERSION = VERSION_1;
   
   // Immutable
   private final int m_version;
   /**
    * Null for packages assembled from the current request; for rebuilt ones it is the identifier
    * taken from the request.
    */
   private final String m_packageId;
   /**
    * Random bytes that the browser must send back as the "privateId" parameter; the reconstructing
    * constructor compares them.
    */
   private final byte[] m_privateId;
   private final String m_redirectUri;
   /**
    * Held in memory as standard Base64 text; the binary format stores the decoded bytes instead.
    */
   private final String m_redirectUriHash;
   private final String m_responseType;
   /**
    * May hold INVALID, which validate rejects.
    */
   private final ResponseMode m_responseMode;
   private final String m_state;
   /**
    * When read back from a cookie, this is an unmodifiable collection split on spaces.
    */
   private final Collection<? extends String> m_scope;
   /**
    * Held as Base64url text; the binary format stores the decoded bytes.
    */
   private final String m_codeChallenge;
   private final String m_codeChallengeMethod;
   private final OpenIdConnectData m_oicData;

   /**
    * Reads the package identifier that forward placed in the URI; callers pass it to the
    * reconstructing constructor.
    */
   static String getIdFromRequest()
   {  return OSPRequestContext.getThreadLocal().getParameter(REQUEST_PARAM_NAME);  }
   
   /**
    * Using this ctor implies that this is the first instance pulling together the whole package for eventual
    * issuance to the browser (using the {@link #forward(OAuth2HandlerContext, UriConstructor)} method).
    */
   private InterRequestPackage(int p_version, OAuth2RequestContext p_context, String p_redirectUri, String p_redirectUriHash, Collection<? extends String> p_scope)
   throws HandlerException
   {
      // Parameters come from the thread-local request context, so this constructor must run on the
      // thread handling the authorization request.
      final OSPRequestContext irc = OSPRequestContext.getThreadLocal();
      
      // For example, a version of 0 or 1 is kept as given, while -1 becomes CURRENT_VERSION, which
      // is 1.
      m_version = (p_version >= VERSION_0) ? p_version : CURRENT_VERSION;  // Otherwise assume this is latest version to be generated
      
      // Instances so constructed pull together the package data as opposed to accepting it on construction
      m_packageId = null;
      
      // Ten random bytes. getPrivateIdParamValue renders them as 20 hex characters for version 0,
      // or as Base64url otherwise, and the next request must return that value.
      m_privateId = RandomUtil.generateRandomByteArray(10);
      
      m_redirectUri = p_redirectUri;
      m_redirectUriHash = p_redirectUriHash;
      
      // Parameters are copied as received; only the response mode is checked, and that check
      // happens later in validate.
      m_responseType = OSPRequestContext.getThreadLocal().getParameter("response_type");
      
      // OAuth 2.0 Multiple Response Type Encoding Practices
      final String responseModeString = OSPRequestContext.getThreadLocal().getParameter("response_mode");
      // An absent or empty response_mode leaves DEFAULT. Any other text goes through fromXml, and
      // an INVALID result is rejected by validate, not here.
      ResponseMode responseMode = ResponseMode.DEFAULT;
      if (StringUtil.isDefined(responseModeString))
         responseMode = ResponseMode.INVALID.fromXml(responseModeString);
      m_responseMode = responseMode;
      
      m_state = irc.getParameter("state");
      
      m_codeChallenge = irc.getParameter("code_challenge");
      m_codeChallengeMethod = irc.getParameter("code_challenge_method");
      
      // This data is later written into the cookie by OpenIdConnectData.set in forward or
      // v0Forward.
      m_oicData = new OpenIdConnectData(p_context);
      
      // The scope collection is kept as passed; the delegating constructors supply either the
      // parsed "scope" parameter or an empty list.
      m_scope = p_scope;
   }
   
   /**
    * Takes the scope from the current request's "scope" parameter.
    */
   InterRequestPackage(int p_version, OAuth2RequestContext p_context, String p_redirectUri, String p_redirectUriHash)
   throws HandlerException
   {  this(p_version, p_context, p_redirectUri, p_redirectUriHash, OAuth2Handler.parseScope(p_context, OSPRequestContext.getThreadLocal().getParameter("scope")));  }
   
   /**
    * Creates a package without redirect URI, redirect URI hash and scope.
    */
   InterRequestPackage(int p_version, OAuth2RequestContext p_context)
   throws HandlerException
   {  this(p_version, p_context, null, null, Collections.emptyList());  }
   
   /**
    * Reconstructs the package from the cookie named by the given package identifier.
    *
    * @throws HandlerException if there's an error validating the inter-request cookie data delivered
    */
   InterRequestPackage(String p_packageId, OAuth2HandlerContext p_context, boolean p_skipPrivateIdCheck)
   throws HandlerException
   {
      // A non-empty identifier makes fromRequest true, so cleanup later expires this package's
      // cookie.
      m_packageId = p_packageId;
      
      // The log builder is closed by try-with-resources when reconstruction ends, including when
      // it throws.
      try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINEST, p_context.getService().getLogging()))
      {
         StringUtil.label(lmb, "Inter-request data", 0);
         StringUtil.toString(lmb, "Package identifier", p_packageId, 1);
         
         // The name of the cookie is "x-oidp-oauth2-<PACKAGE_ID>" where...
         //
         //    version 0:  <PACKAGE_ID>: <current time in milliseconds> "-" <base 64 guid>
         //
         // Versions thereafter:  <PACKAGE_ID>: <V> "-" <current time in milliseconds> "-" <base 64 guid>
         byte version = -1;  // Empty or undefined
         // The identifier is split on "-", and a first part of exactly one hex character is taken
         // as the version. For example, "1-123-abc" gives version 1, while the version-0
         // identifier "123-abc" has a three-character first part and gives 0. An undefined
         // identifier leaves -1.
         if (StringUtil.isDefined(p_packageId))
         {
            final String[] versionCheck = p_packageId.split("-");
            if (versionCheck.length > 1
             && versionCheck[0].length() == 1 && HexUtil.isHexChar(versionCheck[0].charAt(0)))  // [0-9a-f]
                version = HexUtil.hexToByte(versionCheck[0].charAt(0));
            else
                version = VERSION_0;
         }
         // Assigned before a reader is chosen, because getVersion reads this field.
         m_version = version;
         StringUtil.toStringTerse(lmb,  "Version", (int) version, 1);
         
         // Versions below 1, including the -1 left for an undefined identifier, read the text
         // format; all others read the binary format.
         final CtorValues cv = (getVersion() < VERSION_1) ? constructV0(p_context, p_packageId, lmb, 1)
                                                          : construct(p_context, p_packageId, lmb, 1);
         // These four values are assigned before the check below, because that check reads them
         // through the getters.
         m_privateId = cv.getPrivateId();
         m_redirectUri = cv.getRedirectUri();
         m_redirectUriHash = cv.getRedirectUriHash();
         m_responseType = cv.getResponseType();
         m_responseMode = cv.getResponseMode();
         
         // A cookie lacking the private identifier, redirect URI or redirect URI hash is reported
         // as a server-side format error with status 500, not as a client error.
         if (ArrayUtil.isEmpty(getPrivateId())
          || !StringUtil.isDefined(getRedirectUri())
          || !StringUtil.isDefined(getRedirectUriHash()))
            throw new HandlerException(p_context,
                                                    "Invalid inter-request package data.",
                                                    new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                                    XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                                    "server_error",
                                                    "intdata",
                                                    500);
      
         // The private identifier delivered with the request must match the one stored in the cookie
         if (!p_skipPrivateIdCheck)
         {
            // The browser must return the private identifier issued with the package; callers
            // passing p_skipPrivateIdCheck as true bypass this whole block.
            final String privateIdString = OSPRequestContext.getThreadLocal().getParameter("privateId");
            String error = null;
         
            if (!StringUtil.isDefined(privateIdString))
               error = "Missing required private identifier.";
         
            // Decoding mirrors getPrivateIdParamValue: Base64url for versions above 0, hex for
            // version 0.
            final byte[] privateId = ((getVersion() > VERSION_0) ? Base64Url.decode(privateIdString) : HexUtil.hexToBytes(privateIdString));
            // Compares array contents; a mismatch replaces any earlier message.
            if (!Arrays.equals(getPrivateId(), privateId))
               error = "Private identifiers do not match.";
         
            // Either failure is reported as a client error ("invalid_request") rather than a
            // server error.
            if (error != null)
               throw new HandlerException(p_context,
                                          error,
                                          new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                                          XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                          "invalid_request",
                                          "intdata");
         }
      
         // The remaining fields are assigned only after the private identifier check passes.
         m_state = cv.getState();
      
         m_scope = cv.getScope();
      
         m_codeChallenge = cv.getCodeChallenge();
         m_codeChallengeMethod = cv.getCodeChallengeMethod();
      
         m_oicData = cv.getOicData();
      
         final Collection cnf;
         // A cnf value that cannot be parsed fails reconstruction with a server error that carries
         // the parse exception.
         try
         {  cnf = TokenConfirmationMethod.fromJSON(cv.getCnfJson());  }
         catch(final JSONParseException jpe)
         {
            throw new HandlerException(p_context,
                                                    "Error parsing cnf values from cookie: " + jpe.toString(),
                                                    new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                                    "server_error",
                                                    "intdata",
                                                    500,
                                                    jpe);
         }
         // Puts the cnf values back into the handler context, which is where forward read them
         // from through RequestHandler.getCnf.
         RequestHandler.putCnf(p_context, cnf);
         final String ris = cv.getResourceIndicatorsJson();
         // Resource indicators are restored only when the cookie holds them, since forward omits
         // the key when the context had none.
         if (StringUtil.isDefined(ris))
            p_context.setResourceIndicatorUris(new ResourceIndicators(ris).getUris());
      }
   }

   /**
    * Reads the binary format written by the private forward and converts the stored bytes back to
    * the text forms held in memory.
    */
   private static InterRequestPackage.CtorValues construct(OAuth2RequestContext p_context, String p_packageId, LogMessageBuilder p_lmb, int p_indent)
   throws HandlerException
   {
      byte[] cookieData;
      // The cookie is fetched as octets under the same symmetric key identifier that forward uses
      // when setting it.
      try
      {  cookieData = OSPRequestContext.getThreadLocal().getRequestCookieOctets(PACKAGE_PREFIX + p_packageId, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST, p_lmb, p_indent);  }
      catch(final CoreRequestException cre)
      {
         throw new HandlerException(p_context,
                                    "Error obtaining inter-request package data cookie.",
                                    new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                    XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                    "server_error",
                                    "intdata",
                                    500,
                                    cre);
      }
      // An empty or absent cookie is a client error ("nointrpkg"), unlike the read failure above,
      // which is a server error.
      if (ArrayUtil.isEmpty(cookieData))
         throw new HandlerException(p_context,
                                                 "Inter-request package data cookie not found.",
                                                 new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                                 XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                                                 "invalid_request",
                                                 "nointrpkg");
      final CtorValues retval = new CtorValues();

      final NamedValues cookieContents;
      // Both streams are closed by try-with-resources, and any IOException while parsing becomes a
      // server error.
      try (MemoryInputStream mis = new MemoryInputStream(cookieData))
      {
         try (BinaryInputStream bis = new BinaryInputStream(mis))
         {  cookieContents = new NamedValues(bis);  }
      }
      catch(final IOException ioe)
      {
         throw new HandlerException(p_context,
                                    "Error parsing inter-request package data cookie.",
                                    new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                    XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                    "server_error",
                                    "intdata",
                                    500,
                                    ioe);
      }

      // The private identifier is stored as raw bytes in this format.
      retval.setPrivateId(cookieContents.getOctetValue(PRIVATE_ID));
      retval.setRedirectUri(cookieContents.getStringValue(REDIRECT_URI));
      // The hash is stored as raw bytes and is encoded again here with the basic Base64 encoder,
      // matching the decode in forward.
      retval.setRedirectUriHash(Base64Util.encode(cookieContents.getOctetValue(REDIRECT_URI_HASH), Base64Util.EncoderType.Basic));
      retval.setResponseType(cookieContents.getStringValue(RESPONSE_TYPE));
      
      // Absent or empty means the default response mode
      ResponseMode responseMode = ResponseMode.DEFAULT;
      final String responseModeString = cookieContents.getStringValue(RESPONSE_MODE);
      // Only the first character is used, matching the atom string forward writes for non-default
      // modes.
      if (StringUtil.isDefined(responseModeString))
         responseMode = ResponseMode.DEFAULT.fromAtom(responseModeString.charAt(0));
      retval.setResponseMode(responseMode);
      
      retval.setState(cookieContents.getStringValue(STATE));
      // The space-joined scope string is split back into values and wrapped as unmodifiable.
      retval.setScope(Collections.unmodifiableCollection(StringUtil.fromSingleString(cookieContents.getStringValue(SCOPE), " ")));

      String codeChallenge = null;
      // Empty or absent challenge bytes give a null challenge; otherwise the bytes are Base64url
      // encoded back to the text form received in the request.
      final byte[] raw = cookieContents.getOctetValue(CODE_CHALLENGE);
      if (!ArrayUtil.isEmpty(raw))
         codeChallenge = Base64Url.encode(raw);
      retval.setCodeChallenge(codeChallenge);
      
      retval.setCodeChallengeMethod(cookieContents.getStringValue(CODE_CHALLENGE_METHOD));
      
      // OpenIdConnectData reads its own keys from the same NamedValues.
      retval.setOicData(new OpenIdConnectData(cookieContents));

      retval.setCnfJson(cookieContents.getStringValue(CNF));
      
      retval.setResourceIndicatorsJson(cookieContents.getStringValue(RESOURCE_INDICATORS));
      
      return retval;
   }
   
   /**
    * Reads the version-0 text format, in which every value is a string and the private identifier
    * is hex.
    */
   @Deprecated
   private static InterRequestPackage.CtorValues constructV0(OAuth2RequestContext p_context, String p_packageId, LogMessageBuilder p_lmb, int p_indent)
   throws HandlerException
   {
      String cookieData;
      // Any exception while reading the cookie, not just CoreRequestException, becomes a server
      // error, and the cause is not attached.
      try
      {  cookieData = OSPRequestContext.getThreadLocal().getRequestCookie(PACKAGE_PREFIX + p_packageId, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST, p_lmb, p_indent);  }
      catch(final Exception unexpected)
      {
         throw new HandlerException(p_context, 
                                                 "Error obtaining inter-request package data cookie.",
                                                 new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
                                                 XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                                 "server_error",
                                                 "intdata",
                                                 500);
      }
      if (!StringUtil.isDefined(cookieData))
         throw new HandlerException(p_context,
                                                 "Inter-request package data cookie not found.",
                                                 new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                                 XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                                                 "invalid_request",
                                                 "nointrpkg");
      final CtorValues retval = new CtorValues();

      // Names and values are Base64 decoded and split on PACKAGE_SEPARATOR, the same settings
      // v0Forward uses to encode.
      final NameValuePairsEncoded cookieContents = new NameValuePairsEncoded(EncodingType.BASE64, EncodingType.BASE64, PACKAGE_SEPARATOR, cookieData);

      // Version 0 stores the private identifier as hex text, so it is converted back to bytes
      // here.
      retval.setPrivateId(HexUtil.hexToBytes(cookieContents.getValue(PRIVATE_ID)));
      retval.setRedirectUri(cookieContents.getValue(REDIRECT_URI));
      // This format keeps the hash as text, so it is taken unchanged, unlike construct.
      retval.setRedirectUriHash(cookieContents.getValue(REDIRECT_URI_HASH));
      retval.setResponseType(cookieContents.getValue(RESPONSE_TYPE));
      
      // Absent or empty means the default response mode
      ResponseMode responseMode = ResponseMode.DEFAULT;
      final String responseModeString = cookieContents.getValue(RESPONSE_MODE);
      if (StringUtil.isDefined(responseModeString))
         responseMode = ResponseMode.DEFAULT.fromAtom(responseModeString.charAt(0));
      retval.setResponseMode(responseMode);
      
      retval.setState(cookieContents.getValue(STATE));
      retval.setScope(Collections.unmodifiableCollection(StringUtil.fromSingleString(cookieContents.getValue(SCOPE), " ")));

      // The challenge is stored and read as text in this format.
      retval.setCodeChallenge(cookieContents.getValue(CODE_CHALLENGE));
      retval.setCodeChallengeMethod(cookieContents.getValue(CODE_CHALLENGE_METHOD));

      retval.setOicData(new OpenIdConnectData(cookieContents));
      
      retval.setCnfJson(cookieContents.getValue(CNF));
      
      retval.setResourceIndicatorsJson(cookieContents.getValue(RESOURCE_INDICATORS));
      
      return retval;
   }
   
   /**
    * Rejects a package whose response mode is INVALID, which the first constructor can produce
    * from the request's response_mode parameter; nothing else is checked here.
    */
   void validate(OAuth2HandlerContext p_context)
   throws HandlerException
   {
            if (getResponseMode() == ResponseMode.INVALID)
               throw new HandlerException(p_context, 
                                                       "Invalid 'response_mode' value.",
                                                       new LocalizableMessage(p_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                                       XdasOutcome.XDAS_OUT_INVALID_INPUT, 
                                                       "invalid_request",
                                                       "invrspm");
   }

   /**
    * Generates a cookie containing this package's data and adds a query item delivering this package's identifier
    * to the given constructor.  This data is re-instantiated by a following request.
    *
    * @throws HandlerException if there's an unexpected error generating the OAuth 2.0 cookie data
    */
   void forward(final OAuth2HandlerContext p_context, final UriConstructor p_constructor)
   throws HandlerException
   {
      try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINEST, p_context.getService().getLogging()))
      {
         // Any failure, including runtime errors from the writers, is wrapped in a
         // HandlerException.
         try
         {
            StringUtil.messageTerse(lmb, "Constructing OAuth2 browser request state package", 0);
            
            // The identifier layout is, for version 1, "1-" plus the current milliseconds, "-",
            // and the Base64url form of a new tenant UUID; version 0 omits the leading digit and
            // dash. The reconstructing constructor depends on this layout to detect the version.
            final StringBuilder _pkgIdSb = new StringBuilder();
            if (getVersion() > VERSION_0)
               _pkgIdSb.append(getVersion()).append('-');
            // Using milliseconds gives later packages larger time values, which the oldest-first
            // pruning relies on.
            _pkgIdSb.append(System.currentTimeMillis())
                    .append('-')
                    .append(Base64Url.encode(p_context.getService().getTenant().newUUID()));
            final String pkgId = _pkgIdSb.toString();
            StringUtil.toStringTerse(lmb, "Package identifier", pkgId, 1);
            
            // Old cookies are pruned before the new one is set, so the configured maximum counts
            // the new cookie.
            deleteAbandonedInterRequestData(p_context, lmb, 1);
            
            Cookie cookie;
            if (getVersion() < VERSION_1)
               cookie = v0Forward(p_context, pkgId, lmb, 1);
            else
               cookie = forward(p_context, pkgId, lmb, 1);
            
            // The SameSite attribute is applied to the cookie returned by setResponseCookie, using
            // getSameSite and the browser of the current request.
            HasCookieSameSite.setSameSite(cookie, getSameSite(p_context), OSPRequestContext.getThreadLocal().getBrowser());

            // Only the package identifier goes into the URI; the private identifier is not added
            // here.
            p_constructor.setQueryItem(REQUEST_PARAM_NAME, pkgId);
         }
         catch(final Throwable unexpected)
         {  throw new HandlerException(p_context, unexpected);  }
      }
   }
   
   /**
    * Writes the binary format that construct reads.
    */
   private Cookie forward(final OAuth2HandlerContext p_context, final String p_packageId, final LogMessageBuilder p_lmb, final int p_indent)
   throws CoreRequestException
   {
      final NamedValues cookieContents = new NamedValues();
      
      // OpenIdConnectData writes its own keys first, and they share this one NamedValues with the
      // keys below.
      getOpenIdConnectData().set(cookieContents);
      
      cookieContents.addValue(RESPONSE_TYPE, getResponseType());
      
      // The default mode is omitted, and construct treats its absence as DEFAULT.
      if (getResponseMode() != ResponseMode.DEFAULT)  // Absent means the default response mode
         cookieContents.addValue(RESPONSE_MODE, getResponseMode().getAtomString());
      
      cookieContents.addValue(PRIVATE_ID, getPrivateId());
      // Requires a redirect URI and hash, so packages built without them cannot be forwarded by
      // this method.
      cookieContents.addValue(REDIRECT_URI, getRedirectUri().toString());
      // The standard Base64 hash text is stored as decoded bytes, and construct encodes it again.
      cookieContents.addValue(REDIRECT_URI_HASH, Base64Util.decode(getRedirectUriHash(), Base64Util.EncoderType.Basic));
      cookieContents.addValue(STATE, getState());
      
      cookieContents.addValue(SCOPE, StringUtil.toSingleString(getScope(), " "));

      byte[] _cc = null;
      // A challenge that is not valid Base64url raises IllegalStateException, which the
      // package-level forward wraps in a HandlerException.
      if (StringUtil.isDefined(getCodeChallenge()))
      {
         try
         {  _cc = Base64Url.decode(getCodeChallenge());  }
         catch(final IllegalArgumentException iae)
         {  throw new IllegalStateException("Unexpected error decoding code_challenge value", iae);  }
      }
      // A null value is added when there is no challenge; construct maps empty or absent bytes
      // back to null.
      cookieContents.addValue(CODE_CHALLENGE, _cc);
      
      cookieContents.addValue(CODE_CHALLENGE_METHOD, getCodeChallengeMethod());
      
      // The cnf values come from the handler context, not from a field, and reconstruction puts
      // them back there.
      cookieContents.addValue(CNF, TokenConfirmationMethod.toJson(RequestHandler.getCnf(p_context)));
      
      if (!CollectionUtil.isEmpty(p_context.getResourceIndicatorUris()))
         cookieContents.addValue(RESOURCE_INDICATORS, new ResourceIndicators(p_context.getResourceIndicatorUris()).toJson());
      
      // Serializes into memory, and the resulting bytes become the cookie value.
      final byte[] octets;
      try (MemoryOutputStream mos = new MemoryOutputStream())
      {
         try (BinaryOutputStream bos = new BinaryOutputStream(mos))
         {  cookieContents.serialize(bos);  }
         catch(final IOException ioe)
         {  throw new IllegalStateException("Unexpected error serializing OAuth2 state cookie.", ioe);  }  // should never happen
         octets = mos.toByteArray();
      }
      
      StringUtil.labelTerse(p_lmb, "Setting new state package cookie for current request", 1);
      // The cookie path comes from the protocol configuration, and deleteInterRequestData passes
      // the same path when expiring the cookie.
      return OSPRequestContext.getThreadLocal()
                                                   .setResponseCookie(PACKAGE_PREFIX + p_packageId,
                                                                     octets,
                                                                     p_context.getProtocol().getConfiguration().getCookiePath(),
                                                                     -1,
                                                                     SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST,
                                                                     p_lmb,
                                                                     p_indent + 1);
   }
   
   /**
    * Writes the version-0 text format that constructV0 reads; the private identifier is hex, and
    * the hash and challenge stay as text.
    */
   @Deprecated
   private Cookie v0Forward(final OAuth2HandlerContext p_context, final String p_packageId, final LogMessageBuilder p_lmb, final int p_indent)
   throws CoreRequestException
   {
      final NameValuePairsEncoded cookieContents = new NameValuePairsEncoded(EncodingType.BASE64, EncodingType.BASE64, PACKAGE_SEPARATOR);
      
      getOpenIdConnectData().set(cookieContents);
      
      cookieContents.add(RESPONSE_TYPE, getResponseType());
      
      if (getResponseMode() != ResponseMode.DEFAULT)  // Absent means the default response mode
         cookieContents.add(RESPONSE_MODE, getResponseMode().getAtomString());
      
      // Hex text, which constructV0 and the version-0 "privateId" check both decode with HexUtil.
      cookieContents.add(PRIVATE_ID, HexUtil.bytesToHex(getPrivateId()));
      cookieContents.add(REDIRECT_URI, getRedirectUri().toString());
      cookieContents.add(REDIRECT_URI_HASH, getRedirectUriHash());
      cookieContents.add(STATE, getState());
      
      cookieContents.add(SCOPE, StringUtil.toSingleString(getScope(), " "));

      cookieContents.add(CODE_CHALLENGE, getCodeChallenge());
      cookieContents.add(CODE_CHALLENGE_METHOD, getCodeChallengeMethod());
      
      cookieContents.add(CNF, TokenConfirmationMethod.toJson(RequestHandler.getCnf(p_context)));
      
      if (!CollectionUtil.isEmpty(p_context.getResourceIndicatorUris()))
         cookieContents.add(RESOURCE_INDICATORS, new ResourceIndicators(p_context.getResourceIndicatorUris()).toJson());
      
      StringUtil.labelTerse(p_lmb, "Setting new state package cookie for current request", 1);
      // The string form of the encoded pairs becomes the cookie value.
      return OSPRequestContext.getThreadLocal()
                                                   .setResponseCookie(PACKAGE_PREFIX + p_packageId,
                                                                     cookieContents.toString(),
                                                                     p_context.getProtocol().getConfiguration().getCookiePath(),
                                                                     -1,
                                                                     SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST,
                                                                     p_lmb,
                                                                     p_indent + 1);
   }
   
   /**
    * Overridable; the default defers to the protocol configuration through the static overload.
    */
   protected CookieSameSite getSameSite(OAuth2RequestContext p_context)
   {  return getSameSite(p_context.getProtocol());  }
   
   /**
    * If the protocol setting is not DEFAULT, it is returned as is. If it is DEFAULT and there is
    * no request interface, or the interface's own setting is also DEFAULT, the result is NONE. If
    * it is DEFAULT and the interface has its own setting, the result stays DEFAULT.
    */
   public static CookieSameSite getSameSite(OAuth2Protocol p_protocol)
   {
      CookieSameSite sameSite = p_protocol.getConfiguration().getCookieSameSite();
      if (sameSite == CookieSameSite.DEFAULT)
      {
         final CFGOHTTPInterface iface = OSPRequestContext.getThreadLocal().getRequestInterface();
         if (iface == null || iface.getCookieSameSite() == CookieSameSite.DEFAULT)
            sameSite = CookieSameSite.NONE;
      }
      return sameSite;
   }

   /**
    * Removes the cookie containing this package's data if this package was reconstructed from a request.
    */
   void cleanup(OAuth2RequestContext p_context)
   {
      // Packages assembled for forwarding have no package identifier and so have no cookie to
      // remove.
      if (fromRequest())
      {
         try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINEST, p_context.getService().getLogging()))
         {
            StringUtil.toString(lmb, "Removing OAuth2 request state package cookie", getPackageId(), 0);
            // Failures while removing the cookie are logged rather than thrown.
            try
            {  deleteInterRequestData(p_context, getPackageId(), lmb, 1);  }
            catch(final Throwable unexpected)
            {  StackUtil.logThrowable(lmb, "Error removing cookie", unexpected, 1);  }
         }
      }
   }

   protected int getVersion()
   {  return m_version;  }
   
   protected String getPackageId()
   {  return m_packageId;  }
   
   /**
    * True only for packages rebuilt from a request, because only the reconstructing constructor
    * sets the identifier.
    */
   boolean fromRequest()
   {  return StringUtil.isDefined(getPackageId());  }

   protected byte[] getPrivateId()
   {  return m_privateId;  }
   
   /**
    * For example, the ten random bytes become 20 hex characters for version 0; other versions use
    * Base64url.
    */
   String getPrivateIdParamValue()
   {  return (getVersion() > VERSION_0) ? Base64Url.encode(getPrivateId()) : HexUtil.bytesToHex(getPrivateId());  }

   String getRedirectUri()
   {  return m_redirectUri;  }
   
   String getRedirectUriHash()
   {  return m_redirectUriHash;  }
   
   String getResponseType()
   {  return m_responseType;  }
   
   ResponseMode getResponseMode()
   {  return m_responseMode;  }
   
   String getState()
   {  return m_state;  }

   Collection<? extends String> getScope()
   {  return m_scope;  }

   String getCodeChallenge()
   {  return m_codeChallenge;  }
   
   String getCodeChallengeMethod()
   {  return m_codeChallengeMethod;  }
   
   OpenIdConnectData getOpenIdConnectData()
   {  return m_oicData;  }
   
   /**
    * Invoked only in the course of {@link #forward(OAuth2HandlerContext, UriConstructor)}.
    */
   private static void deleteAbandonedInterRequestData(OAuth2RequestContext p_context, LogMessageBuilder p_lmb, int p_indent)
   throws CoreRequestException
   {
      // Removes the oldest package cookies so that, together with the one being added, the configured maximum
      // is not exceeded
      StringUtil.messageTerse(p_lmb, 
                              "Examining existing state package cookies for abandonment",
                              p_indent);
      
      // Counts all request cookies whose names start with the package prefix, whichever version
      // wrote them.
      final Collection<? extends Cookie> nvps = OSPRequestContext.getThreadLocal().getRequestCookies(PACKAGE_PREFIX, p_lmb, p_indent + 1);
      if (!CollectionUtil.isEmpty(nvps))
      {
         // For example, a maximum of 5 gives 4 here. With 6 existing cookies excessCount is 2, so
         // the two lowest-sorting names are expired and 4 remain, plus the new one.
         final int maxLeavingRoom = p_context.getProtocol().getConfiguration().getMaxCookies() - 1;  // Leave room for the cookie that's being added
         if (nvps.size() > maxLeavingRoom)
         {
            StringUtil.toStringVerbose(p_lmb,
                                       "Maximum number allowed",
                                       maxLeavingRoom + 1,
                                       p_indent + 1);
            
            final int excessCount = (nvps.size() - maxLeavingRoom);
            StringUtil.messageTerse(p_lmb, 
                                    "Removing oldest " + excessCount + " package state cookie(s)",
                                    p_indent + 1);
            
            final List<Cookie> sortedList = new ArrayList<>(nvps);
            sortedList.sort(COOKIES_BY_NAME);  // Package identifiers embed the creation time, so the oldest come first
            for(int ii = 0; ii < excessCount; ++ii)
            {
               // Stripping the prefix yields the package identifier, which deleteInterRequestData
               // prefixes again.
               final String packageId = sortedList.get(ii).getName().substring(PACKAGE_PREFIX.length());
               deleteInterRequestData(p_context, packageId, p_lmb, p_indent + 2);
            }
         }
         else
         {
            StringUtil.messageTerse(p_lmb,
                                    "Current number of package state cookies does not exceed allowed maximum",
                                    p_indent + 1);
         }
      }
      else
         StringUtil.messageTerse(p_lmb, "None found", p_indent + 1);
   }

   /**
    * Expires a package cookie by setting it with an empty value, the configured cookie path, and 0
    * where forward passes -1. The path must match the one used when the cookie was set.
    */
   private static void deleteInterRequestData(OAuth2RequestContext p_context, final String p_packageId, LogMessageBuilder p_lmb, int p_indent)
   throws CoreRequestException
   {
      OSPRequestContext.getThreadLocal().setResponseCookie(PACKAGE_PREFIX + p_packageId,
                                                           "",
                                                           p_context.getProtocol().getConfiguration().getCookiePath(),
                                                           0,
                                                           -1,
                                                           p_lmb,
                                                           p_indent);
   }

   /**
    * Describes the package for logging; the cnf values and resource indicators are not included
    * because they are not fields.
    */
   @Override
   public StringBuilder buildString(StringBuilder p_sb, int p_indent)
   {
      StringUtil.toStringSimpleClass(p_sb, this, p_indent);
      
      StringUtil.toString(p_sb, "Redirect URI", getRedirectUri(), p_indent + 1);
      StringUtil.toString(p_sb, "Redirect URI hash", getRedirectUriHash(), p_indent + 1);

      StringUtil.toString(p_sb, "Private Id", getPrivateId(), p_indent + 1);
      
      StringUtil.toString(p_sb, "Response type", getResponseType(), p_indent + 1);
      StringUtil.toString(p_sb, "Response mode", getResponseMode().toXml(), p_indent + 1);

      StringUtil.toString(p_sb, "Scope", getScope(), p_indent + 1);
      StringUtil.toString(p_sb, "State", getState(), p_indent + 1);

      StringUtil.toString(p_sb, "PKCE challenge", getCodeChallenge(), p_indent + 1);
      StringUtil.toString(p_sb, "PKCE challenge method", getCodeChallengeMethod(), p_indent + 1);
      
      // OpenID Connect data is printed only when it is present and non-empty.
      if (getOpenIdConnectData() != null && !getOpenIdConnectData().isEmpty())
         StringUtil.toString(p_sb, getOpenIdConnectData(), p_indent + 1);

      return p_sb;
   }

   /**
    * Final, so subclasses change the output only through buildString.
    */
   @Override
   public final String toString()
   {  return buildString(new StringBuilder(), 0).toString();  }
   
   /**
    * Holds the values read from the package cookie
    */
   private static class CtorValues
   {
      /**
       * A mutable holder that construct or constructV0 fills and the reconstructing constructor
       * then copies into final fields. The cnf and resource indicator JSON stay as raw text for
       * that constructor to parse.
       */
      private byte[] m_privateId;
      private String m_redirectUri;
      private String m_redirectUriHash;
      private String m_responseType;
      private ResponseMode m_responseMode;
      private String m_state;
      /**
       * The readers wrap the scope as unmodifiable before storing it here.
       */
      Collection<? extends String> m_scope;
      private String m_codeChallenge;
      private String m_codeChallengeMethod;
      private OpenIdConnectData m_oicData;
      private String m_cnfJson;
      private String m_resourceIndicatorsJson;

      public byte[] getPrivateId()
      {  return m_privateId;  }

      public void setPrivateId(byte[] privateId)
      {  m_privateId = privateId;  }

      public String getRedirectUri()
      {  return m_redirectUri;  }

      public void setRedirectUri(String redirectUri)
      {  m_redirectUri = redirectUri;  }

      public String getRedirectUriHash()
      {  return m_redirectUriHash;  }

      public void setRedirectUriHash(String p_redirectUriHash)
      {  m_redirectUriHash = p_redirectUriHash;  }
      
      public String getResponseType()
      {  return m_responseType;  }

      public void setResponseType(String p_responseType)
      {  m_responseType = p_responseType;  }
      
      public ResponseMode getResponseMode()
      {  return m_responseMode;  }

      public void setResponseMode(ResponseMode p_responseMode)
      {  m_responseMode = p_responseMode;  }

      public String getState()
      {  return m_state;  }

      public void setState(String p_state)
      {  m_state = p_state;  }

      public Collection<? extends String> getScope()
      {  return m_scope;  }

      public void setScope(Collection<? extends String> p_scope)
      {  m_scope = p_scope;  }

      public String getCodeChallenge()
      {  return m_codeChallenge;  }

      public void setCodeChallenge(String p_codeChallenge)
      {  m_codeChallenge = p_codeChallenge;  }

      public String getCodeChallengeMethod()
      {  return m_codeChallengeMethod;  }

      public void setCodeChallengeMethod(String p_codeChallengeMethod)
      {  m_codeChallengeMethod = p_codeChallengeMethod;  }

      public OpenIdConnectData getOicData()
      {  return m_oicData;  }

      public void setOicData(OpenIdConnectData p_oicData)
      {  m_oicData = p_oicData;  }

      public String getCnfJson()
      {  return m_cnfJson;  }

      public void setCnfJson(String cnfJson)
      {  m_cnfJson = cnfJson;  }

      public String getResourceIndicatorsJson()
      {  return m_resourceIndicatorsJson;  }

      /**
       * The parameter shares the field's name, so "this." is needed to assign the field.
       */
      public void setResourceIndicatorsJson(String m_resourceIndicatorsJson)
      {  this.m_resourceIndicatorsJson = m_resourceIndicatorsJson;  }
   }
}
