package internal.osp.oidp.service.source.oauth2.oidc;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTId;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.oauth2.client.HasAdditionalParameters;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientJwtBase;
import internal.atlaslite.jcce.oauth2.client.OAuth2ErrorException;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.util.PKCEUtil;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.authsource.oauth2.oidc.CFGOpenIdAuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.cache.CachedResource;
import internal.osp.oidp.service.cluster.CookieSessionStream;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.ClaimsParameter;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.oauth2.AuthCodeObjectIdentifier;
import internal.osp.oidp.service.source.oauth2.AuthCodeRequestData;

import java.io.IOException;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;

/**
 * Implementation of OpenID Connect authentication source.
 *
 */
public class OpenIdAuthenticationSource
  extends AuthenticationSourceBase<CFGOpenIdAuthenticationSource,OpenIdDataSource>
  implements IOpenIdAuthenticationSource
{
  /**
   * Key used to store serialized claims in authentication principal encoding.
   */
  public static final String KEY_CLAIMS = "{$claims}";

  /**
   * Attribute names for access, refresh and ID tokens, which must be protected from external access.
   */
  private static final Collection<? extends String> TOKEN_ATTRS =
    CollectionUtil.finalCollection(new String[]{"{$accessToken}", "{$refreshToken}", "{$idToken}"});

  /**
   * Claims that should not be associated with a scope and that must not be specified using the OpenID Connect
   * "claims" parameter.
   */
  private static final Collection<? extends String> SCOPELESS_CLAIMS =
    CollectionUtil.finalHashSet(new String[]{"aud", "exp", "iat", "iss", "jti", "nbf", "sub", "auth_time", "nonce",
                                             "acr", "amr", "azp", "at_hash", "c_hash"});

  /**
   * Digest algorithm used for nonce calculation.  This should be consistent with the code that validates the
   * nonce in ID Tokens.
   */
  private static final HashAlgorithm NONCE_ALG = HashAlgorithm.SHA_256;

  /**
   * Parameters that need to be sent as numeric JSON values in request objects.
   */
  private static final Collection<? extends String> REQUEST_NUMERIC_PARAMS =
    CollectionUtil.finalCollection(new String[]{"max_age"});

  /**
   * Time to live (in milliseconds) for request objects that are not cached for re-use.
   */
  private static final long EPHEMERAL_REQUEST_OBJECT_TTL = 1000 * 60 * 2;

  /**
   * Time to live (in milliseconds) for request objects that are cached for re-use.
   */
  private static final long CACHED_REQUEST_OBJECT_TTL = 1000 * 60 * 60 * 24;

  private final String   m_guidAttrName;
  private final String   m_usernameAttrName;
  private final Collection<? extends String> m_defaultRequestScopes;
  private final Collection<? extends String> m_defaultRequestClaims;
  private final HasToJson                      m_claimsJson;

  /**
   * Lock used to synchronize access to the cached request object map.  This will be non-{@code null}
   * <b>if and only if</b> a request object URI is configured for caching.
   */
  private final ReadWriteLock                                  m_cachedRequestObjectsLock;

  /**
   * Maps request object keys to IDs of cached request objects.  This is an empty, immutable map unless a request
   * object URI is configured for caching.
   */
  private final Map<String,String> m_cachedRequestObjectIds;

  private final OAuth2ClientJwtBase.RequestObjectSignature m_requestObjectSignatureMethod;

  /**
   * Constructor.
   *
   * @param service authentication service
   * @param cfgSource configuration data for the authentication source
   *
   * @throws CoreException if there is an error initializing the source
   */
  public OpenIdAuthenticationSource(NIDPAuthenticationService service, CFGOpenIdAuthenticationSource cfgSource)
    throws CoreException
  {
    super(service, cfgSource, Collections.singleton(OpenIdDataSource.class));
    String guidAttrName = getSource().getPrincipalGuidAttrName();
    String guidNativeAttrName = getAttributeMap().getLocalNameFromNativeName(guidAttrName);
    if (!StringUtil.isDefined(guidNativeAttrName)) {
      guidNativeAttrName = guidAttrName;
    }
    m_guidAttrName = guidNativeAttrName;
    String usernameAttrName = CollectionUtil.getFirst(getSource().getPrincipalNamingAttrNames());
    String usernameNativeAttrName = getAttributeMap().getLocalNameFromNativeName(usernameAttrName);
    if (!StringUtil.isDefined(usernameNativeAttrName)) {
      usernameNativeAttrName = usernameAttrName;
    }
    m_usernameAttrName = usernameNativeAttrName;

    // When principals are serialized using claims only, the principal GUID must be fetchable.  Ensure that the
    // GUID attribute is mapped and marked for search/read.
    if (getConfig().getPrincipalSerialization().isUseClaims() &&
        !getConfig().getPrincipalSerialization().isUseAccessToken() &&
        !getConfig().getPrincipalSerialization().isUseRefreshToken() &&
        !getConfig().getPrincipalSerialization().isUseIdToken()) {
      UserStoreMapEntry guidMapEntry = getAttributeMap().getEntry(getGuidAttrName());
      if (guidMapEntry == null) {
        // Creates a minimal entry that maps the GUID to its native name with search/read enabled.
        getAttributeMap().putEntry(getGuidAttrName(),
                                   new UserStoreMapEntry(guidAttrName, true, false));
      } else if (!guidMapEntry.isSearchRead()){
        // Rebuilds the entry with search/read enabled, keeping its other flags.
        getAttributeMap().putEntry(getGuidAttrName(),
                                   new UserStoreMapEntry(guidMapEntry.getNativeName(), true, guidMapEntry.isCachable(),
                                                         guidMapEntry.isPrivate(), guidMapEntry.isRequired(),
                                                         guidMapEntry.getIdentityData()));
      }
    }

    // Create scope and claim lists for attributes.  Scopes from the source will be used if they are specified
    // for a claim/attribute.  If the provider metadata indicates that claims parameter is supported then any
    // attributes without a scope to get them are managed via the claims parameter.
    Collection<String> requestScopes = new LinkedHashSet<String>();
    Collection<String> requestClaims = new LinkedHashSet<String>();
    for (UserStoreMapEntry entry : getAttributeMap().getSearchEntries().values()) {
      // Claims listed in SCOPELESS_CLAIMS are skipped and are never added to requestClaims.
      if (SCOPELESS_CLAIMS.contains(entry.getNativeName()))
        continue;    // These are obtained automatically and cannot be tied to a scope.
      String scope = getSource().getScopeForClaim(entry.getNativeName());
      if (StringUtil.isDefined(scope)) {
        requestScopes.add(scope);
      } else {
        // Attribute doesn't have a scope.  Get from OpenID Provider must be via claims parameter.  However,
        // OpenId providers may not support claims parameter (the OpenID Provider metadata will indicate that
        // support).
        try {
          // A mapped attribute with no scope can only be requested through the claims parameter.
          // If the provider does not support that parameter, construction fails.
          if (getSource().getClient().getProviderMd().isClaimsParameterSupported()) {
            requestClaims.add(entry.getNativeName());
          } else {
            // Have a map entry with no scope and claims not supported.
            throw new CoreInitializationException("Unable to request '"+entry.getNativeName()+
                                                  "' claim; no scope and claims parameter is not supported");
          }
        } catch (ProviderMetadataValidationException|IOException|HttpException e) {
          // Metadata is fetched while looping over mapped attributes, so a provider that cannot be
          // reached makes construction fail only if some attribute lacks a scope.
          throw new CoreInitializationException("Error getting provider '"+getSource().getConfig().getIssuer()+
                                                "' metadata", e);
        }
      }
    }
    m_defaultRequestScopes = requestScopes;
    if (!requestClaims.isEmpty()) {
      m_defaultRequestClaims = requestClaims;
    } else {
      m_defaultRequestClaims = Collections.emptyList();
    }

    // If we have a claims parameter create a JSON converter for it if we'll need it.
    HasToJson claimsJson = null;
    // The JSON form is needed only when claims go into a request object. Without a request object
    // the configured string is sent as a query item.
    if (getConfig().getRequestObjectMethod() != CFGOpenIdAuthenticationSource.RequestObjectMethod.NONE &&
        StringUtil.isDefined(getConfig().getValidatedClaimsParameter())) {
      claimsJson = new ClaimsParameter(getConfig().getValidatedClaimsParameter());
    }
    m_claimsJson = claimsJson;

    // Cached request object IDs are required only if the request object URI method is configured AND if we are
    // configured to cache request objects.  Operations that modify the request object cache must acquire a
    // write lock on the map.
    if (getConfig().getRequestObjectMethod() == CFGOpenIdAuthenticationSource.RequestObjectMethod.URI &&
        getConfig().isCacheRequestObject()) {
      m_cachedRequestObjectIds = new HashMap<String,String>();
      m_cachedRequestObjectsLock = new ReadWriteLock();
    }
    else {
      m_cachedRequestObjectIds = Collections.emptyMap();
      m_cachedRequestObjectsLock = null;
    }

    // Request object signature
    OAuth2ClientJwtBase.RequestObjectSignature requestObjectSignatureMethod =
      OAuth2ClientJwtBase.RequestObjectSignature.NONE;
    // The signature method stays NONE unless request objects are enabled. A configured signature
    // method that is not PRIVATE_KEY or CLIENT_SECRET also leaves it at NONE.
    if (getConfig().getRequestObjectMethod() != CFGOpenIdAuthenticationSource.RequestObjectMethod.NONE) {
      switch (getConfig().getRequestObjectSignatureMethod()) {
        case PRIVATE_KEY:
          requestObjectSignatureMethod = OAuth2ClientJwtBase.RequestObjectSignature.PRIVATE_KEY;
          break;
        case CLIENT_SECRET:
          requestObjectSignatureMethod = OAuth2ClientJwtBase.RequestObjectSignature.CLIENT_SECRET;
          break;
      }
    }
    m_requestObjectSignatureMethod = requestObjectSignatureMethod;
  }

  @Override
  public String getIssuer()
  {
    return getSource().getIssuer();
  }

  protected Map<String,String> getCachedRequestObjectIds()
  {
    return m_cachedRequestObjectIds;
  }

  protected ReadWriteLock getCachedRequestObjectsLock()
  {
    return m_cachedRequestObjectsLock;
  }

  protected OAuth2ClientJwtBase.RequestObjectSignature getRequestObjectSignatureMethod()
  {
    return m_requestObjectSignatureMethod;
  }

  /**
   * Gets the local attribute name that contains the user's principal name.
   *
   * @return local attribute name
   */
  protected String getUsernameAttrName()
  {
    return m_usernameAttrName;
  }

  /**
   * Gets the local attribute name that contains the user's GUID.
   *
   * @return local attribute name
   */
  protected String getGuidAttrName()
  {
    return m_guidAttrName;
  }

  /**
   * Gets the collection of scopes that are requested by default for the mapped attributes.
   *
   * @return scopes
   */
  protected Collection<? extends String> getDefaultRequestScopes()
  {
    return m_defaultRequestScopes;
  }

  /**
   * Gets the collection of claims for mapped attributes that have no scope and that are requested by default when
   * the OpenID Provider supports the claims parameter.
   *
   * @return claims
   */
  protected Collection<? extends String> getDefaultRequestClaims()
  {
    return m_defaultRequestClaims;
  }

  @Override
  public OpenIdProviderMetadata getProviderMd() throws CoreException
  {
    try {
      return getSource().getClient().getProviderMd();
    }
    catch (ProviderMetadataValidationException|IOException|HttpException e) {
      throw new CoreExceptionWithOutcome("Error obtaining metadata for provider '"+
                                         getSource().getConfig().getIssuer()+"'.", XdasOutcome.XDAS_OUT_FAILURE, e);
    }
  }

  /**
   * Builds the lookup key for a cached request object from the redirect URI and the additional parameters.
   */
  protected String getRequestObjectKey(String redirectUri,
                                  Collection<? extends Map.Entry<? extends String,? extends String>> additionalParams)
  {
    StringBuilder requestKey = new StringBuilder();
    if (StringUtil.isDefined(redirectUri)) {
      requestKey.append(redirectUri);
    }
    else {
      requestKey.append("<none>");
    }

    if (!CollectionUtil.isEmpty(additionalParams)) {
      requestKey.append("#");
      boolean first = true;
      for (Map.Entry<? extends String,? extends String> entry : additionalParams) {
        if (!first) requestKey.append(';');
        requestKey.append(entry.getKey()).append('=').append(entry.getValue());
        first = false;
      }
    }

    return requestKey.toString();
  }

  @Override
  public AuthCodeRequestData getAuthCodeRequestData(String redirectUri, String relayState,
                                                    Collection<? extends String> scopes,
                                                    Collection<? extends Map.Entry<? extends String,? extends String>>
                                                      additionalParams)
    throws CoreException
  {
    OpenIdProviderMetadata  providerMd = getProviderMd();
    GenericURI              authUriTemplate = new GenericURI(providerMd.getAuthorizationEndpoint());
    String                  cachedRequestObjectId = null;
    String                  requestObjectKey = null;
    RequestParameters       p;

    // Without a request object all parameters go directly into the authorization URI.
    if (getConfig().getRequestObjectMethod() == CFGOpenIdAuthenticationSource.RequestObjectMethod.NONE) {
      p = new UriRequestParameters(authUriTemplate);
    } else {
      // If request objects are cached, look for one matching this request.
      if (getConfig().getRequestObjectMethod() == CFGOpenIdAuthenticationSource.RequestObjectMethod.URI &&
          getConfig().isCacheRequestObject()) {
        // Lookup uses a read lock. Two requests can both miss and each create an object, and the
        // later put overwrites the earlier ID.
        requestObjectKey = getRequestObjectKey(redirectUri, additionalParams);
        try (ReadWriteLock.LockState readLock = getCachedRequestObjectsLock().lockForRead()) {
          cachedRequestObjectId = getCachedRequestObjectIds().get(requestObjectKey);
        }

        // If we have a request object ID, use it only if we find it in the cache.  Otherwise a new request
        // object is generated.
        if (cachedRequestObjectId != null &&
            getService().getCache().getResource(cachedRequestObjectId) == null) {
          // The cached object ID is not valid.  Remove it and generate a new one.
          try (ReadWriteLock.LockState writeLock = getCachedRequestObjectsLock().lockForWrite()) {
            // remove() is called with the object ID, while the map is keyed by the request key.
            // The entry under requestObjectKey stays in the map and is replaced later by the put
            // after a new object is created.
            getCachedRequestObjectIds().remove(cachedRequestObjectId);
          }
          cachedRequestObjectId = null;
        }
      }

      // If we don't have a cached request object ID, gather the request parameters into the claims of a new
      // request object.
      if (cachedRequestObjectId == null) {
        p = new RequestObjectParameters(authUriTemplate);
      } else {
        // A cached request object will be referenced; a request object won't be generated.  By using a null
        // parameter implementation here we avoid any further collection overhead for request parameters.
        p = new NullRequestObjectParameters(authUriTemplate);
      }
    }

    // Basic parameters
    authUriTemplate.addQueryItem("response_type", new String[]{"code"});
    authUriTemplate.addQueryItem("client_id", new String[]{getSource().getConfig().getClientId()});
    // form_post is requested only when both the session cookie and the OAuth2 SameSite settings
    // allow cross-site POSTs. Otherwise the browser would not send the cookie on the provider's
    // POST back.
    if (providerMd.getResponseModesSupported().contains("form_post")) {
      CookieSameSite cookieMode = CookieSessionStream.getSameSite(getService());
      CookieSameSite oauthMode = OAuth2Protocol.getSameSite(getService());
      if (cookieMode == CookieSameSite.NONE &&
          (oauthMode == null || oauthMode == CookieSameSite.NONE)) {
        p.setParameter("response_mode", "form_post");
      }
    }

    // Scopes
    Collection<String> allScopes = new LinkedHashSet<String>();
    allScopes.add("openid");
    allScopes.addAll(getDefaultRequestScopes());
    if (!CollectionUtil.isEmpty(scopes)) {
      allScopes.addAll(scopes);
    }
    // Scope always goes on the URI, with "openid" first. Example: "openid profile email".
    authUriTemplate.setQueryItem("scope", new String[]{StringUtil.toSingleString(allScopes, " ")});

    // Redirect URI
    if (StringUtil.isDefined(redirectUri)) {
      p.setParameter("redirect_uri", redirectUri);
    }

    // Relay state
    if (StringUtil.isDefined(relayState)) {
      p.setTransientParameter("state", relayState);
    }

    // PKCE
    String verifier = null;
    if (!CollectionUtil.isEmpty(providerMd.getCodeChallengeMethodsSupported()) &&
        providerMd.getCodeChallengeMethodsSupported().contains("S256")) {
      // The verifier is kept in the request state and sent as code_verifier during the token
      // exchange.
      verifier = PKCEUtil.generateVerifier(96);
      String challenge;
      try {
        challenge = PKCEUtil.createChallenge(verifier, HashAlgorithm.SHA_256);
      }
      catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException("Unexpected error creating PKCE code challenge", e);
      }
      p.setTransientParameter("code_challenge_method", "S256");
      p.setTransientParameter("code_challenge", challenge);
    }

    // Nonce.  A random byte array of twice the digest length is kept in the request state; its digest is sent
    // as the nonce and checked against the ID token during the code-for-token exchange.
    byte[] nonceBytes = RandomUtil.generateRandomByteArray(NONCE_ALG.getDigestLength()*2);
    byte[] nonceHash;
    try {
      nonceHash = HashDigests.digest(nonceBytes, NONCE_ALG);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("Unexpected error generating SHA-256 digest", e);
    }
    p.setTransientParameter("nonce", Base64Url.encode(nonceHash));

    // "claims" parameter
    // Set it if the provider supports it, otherwise discard the value and complain in the log.
    if (StringUtil.isDefined(getConfig().getValidatedClaimsParameter())) {
      if (!providerMd.isClaimsParameterSupported()) {
        getService().getLogging().logInfo("Warning: a claims parameter value is specified by the configuration but " +
                                          "provider metadata indicates that the claims parameter is not supported; " +
                                          "no claims parameter will be sent.");
      }
      else if (getConfig().getRequestObjectMethod() != CFGOpenIdAuthenticationSource.RequestObjectMethod.NONE) {
        // We have the claims parameter as a JSON object.  Add it as such to the request object.
        try {
          p.setParameter("claims", m_claimsJson);
        }
        catch (IOException e) {
          throw new IllegalStateException("Unexpected error adding claims parameter to request object", e);
        }
      }
      else {
        // We're not going to use a request object.  Send the original value from the configuration as is.
        authUriTemplate.addQueryItem("claims", new String[]{getConfig().getValidatedClaimsParameter()});
      }
    }

    // Configuration parameters.
    for (Map.Entry<? extends String,? extends String> paramEntry : getSource().getConfig().getRequestParameters()) {
      p.setParameter(paramEntry.getKey(), paramEntry.getValue());
    }

    // "additionalParams" can be used to override configuration values and to add parameters not associated with the
    // configuration or the original auth request.
    if (!CollectionUtil.isEmpty(additionalParams)) {
      for (Map.Entry<? extends String,? extends String> paramEntry : additionalParams) {
        p.setParameter(paramEntry.getKey(), paramEntry.getValue());
      }
    }

    // At this point we have all our parameters other than anything that requires a request object.  Now, we'll
    // assemble and encode a request object (if required) and fill in any additional required parameters.
    if (getConfig().getRequestObjectMethod() != CFGOpenIdAuthenticationSource.RequestObjectMethod.NONE) {
      // No cached request object is available, so create one.
      if (cachedRequestObjectId == null) {
        String requestObject;
        try {
          requestObject =
            getSource().getClient().createRequestObject(((RequestObjectParameters)p).getClaims(),
                                                        getRequestObjectSignatureMethod());
        }
        catch (JWValidationException | ProviderMetadataValidationException | IOException | HttpException e) {
          throw new IllegalStateException("Unexpected exception creating request object", e);
        }

        // With the "request" method the object is sent by value.  Otherwise the object is stored in the cache
        // under its JWT ID, and, if configured to do so, the ID is also added to the cached request object map
        // for re-use.
        if (getConfig().getRequestObjectMethod() == CFGOpenIdAuthenticationSource.RequestObjectMethod.REQUEST) {
          authUriTemplate.setQueryItem("request", new String[]{requestObject});
        } else {
          // The object's JWT ID doubles as the cache key and the final path segment of
          // request_uri.
          cachedRequestObjectId = ((RequestObjectParameters)p).getClaims().getJWTId();
          // Objects that are not reused expire after 2 minutes (120,000 ms); reused ones after 24
          // hours (86,400,000 ms). The last argument marks the non-reused objects.
          long ttl = getConfig().isCacheRequestObject() ? CACHED_REQUEST_OBJECT_TTL : EPHEMERAL_REQUEST_OBJECT_TTL;
          getService().getCache().addResource(cachedRequestObjectId,
                                              new CachedResource(StringUtil.toUTF8Bytes(requestObject),
                                                                 MediaType.APPLICATION_JWT,
                                                                 System.currentTimeMillis()+ttl,
                                                                 !getConfig().isCacheRequestObject()));

          // If we are caching request object URIs then add this object to the local cached lookup map.
          if (getConfig().isCacheRequestObject()) {
            try (ReadWriteLock.LockState writeLock = getCachedRequestObjectsLock().lockForWrite()) {
              getCachedRequestObjectIds().put(requestObjectKey, cachedRequestObjectId);
            }
          }
        }
      }

      if (getConfig().getRequestObjectMethod() == CFGOpenIdAuthenticationSource.RequestObjectMethod.URI) {
        // The request_uri references the local end-point that resolves cached request objects by ID.
        UriConstructor requestInterfaceUri = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
        requestInterfaceUri.appendPathComponent("resource").appendPathComponent(cachedRequestObjectId);
        authUriTemplate.setQueryItem("request_uri", new String[]{requestInterfaceUri.toString()});
      }
    }

    // Request state needed for the code-for-token exchange: redirect URI, PKCE verifier and nonce.
    AuthCodeState authCodeState = new AuthCodeState(redirectUri, verifier, nonceBytes);

    // The state is returned to the caller and must be handed back as requestDataObj when the code
    // is exchanged.
    return new AuthCodeRequestDataImpl(authUriTemplate.toString(), authCodeState.encode());
  }

  @Override
  public HasLogoutRedirect getEndSessionEndpoint()
    throws CoreException
  {
    try {
      return getSource().getEndSessionEndpoint();
    }
    catch (ProviderMetadataValidationException|IOException|HttpException e) {
      throw new CoreCommunicationException("Error obtaining the provider's end_session_endpoint", e);
    }
  }

  /**
   * Exchanges an authorization code for tokens.
   *
   * @param code authorization code
   * @param requestDataObj (optional) request state that was created when the authentication request started
   *
   * @return access token response
   *
   * @throws CoreException if there is an error from the provider
   * @throws OAuth2ErrorException if there is an OAuth2 protocol error
   */
  private AccessTokenResponse getTokensFromCode(String code, String requestDataObj)
    throws CoreException, OAuth2ErrorException
  {
    try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
      StringUtil.labelTerse(logMsg, "Exchange auth code for tokens", 0);

      // Restore the state from the incoming request data, or use an empty state.
      AuthCodeState authCodeState;
      // With no request state there is no redirect URI, PKCE verifier or nonce, so the nonce check
      // below is skipped.
      if (StringUtil.isDefined(requestDataObj)) {
        authCodeState = new AuthCodeState(requestDataObj);
      } else {
        authCodeState = new AuthCodeState(null, null, null);
      }

      AccessTokenResponse tokenResponse;
      try {
        tokenResponse = getSource().getClient().requestAccessToken(code, authCodeState.getRedirectUri(), null,
                                                                   authCodeState, logMsg, 1);
      }
      catch (OAuth2ErrorException e) {
        throw e;
      }
      catch (IOException|HttpException|ProviderMetadataValidationException e) {
        throw new CoreCommunicationException("Request error exchanging auth code for tokens", e);
      }

      if (logMsg.isLoggableDebug()) {
        StringUtil.toStringEllipsisVerbose(logMsg, "Access token", tokenResponse.getAccessToken(), 1);
        StringUtil.toStringEllipsisVerbose(logMsg, "Refresh token", tokenResponse.getRefreshToken(), 1);
        StringUtil.toStringEllipsisVerbose(logMsg, "ID token", tokenResponse.getIdToken(), 1);
      }
      else if (logMsg.isLoggableVerbose()) {
        StringUtil.toStringEllipsisVerbose(logMsg, "Access token", tokenResponse.getAccessToken(), 1);
        StringUtil.toStringEllipsisVerbose(logMsg, "Refresh token", tokenResponse.getRefreshToken(), 1);
        StringUtil.toStringEllipsisVerbose(logMsg, "ID token", tokenResponse.getIdToken(), 1);
      }

      // The nonce is checked only when one was recorded. The ID token must then be present and
      // carry the digest of the stored bytes.
      if (!ArrayUtil.isEmpty(authCodeState.getNonce())) {
        // A nonce was sent, so the ID token must be present and must carry the nonce digest.
        StringUtil.messageTerse(logMsg, "Validate nonce in ID token", 1);
        String idToken = tokenResponse.getIdToken();
        if (!StringUtil.isDefined(idToken)) {
          StringUtil.messageTerse(logMsg, "Missing nonce", 2);
          throw new CoreInvalidDataException("Missing ID Token in auth code exchange response");
        }
        String nonceDigest;
        try {
          nonceDigest = Base64Url.encode(HashDigests.digest(authCodeState.getNonce(), NONCE_ALG));
        }
        catch (NoSuchAlgorithmException e) {
          throw new IllegalStateException("Unexpected error calculating nonce digest", e);
        }
        try {
          getSource().validateIdToken(idToken, nonceDigest);
        }
        catch (JWValidationException e) {
          throw new CoreInvalidDataException("Received ID Token is invalid: "+e.toString(), e);
        }
      }

      return tokenResponse;
    }
  }

  protected Collection<? extends String> addOperationalAttrNames(Collection<? extends String> attributeNames)
  {
    Collection<String> internalAttrs = null;

    // Ensure that we include additional operational attributes, such as GUID and principal naming, in the set.
    if (StringUtil.isDefined(getGuidAttrName()) && !attributeNames.contains(getGuidAttrName())) {
      internalAttrs = new HashSet<String>(CollectionUtil.getHashInitialCapacity(attributeNames.size()+2));
      internalAttrs.add(getGuidAttrName());
    }
    if (StringUtil.isDefined(getUsernameAttrName()) && !attributeNames.contains(getUsernameAttrName())) {
      if (internalAttrs == null)
        internalAttrs = new HashSet<String>(CollectionUtil.getHashInitialCapacity(attributeNames.size()+2));
      internalAttrs.add(getUsernameAttrName());
    }

    if (internalAttrs != null) {
      // If we need to add operational attributes add them to existing collection.  We don't create a larger collection
      // until we need to since they may all be there.
      internalAttrs.addAll(attributeNames);
      return internalAttrs;
    }
    else {
      return attributeNames;
    }
  }

  @Override
  public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier id)
    throws CoreExceptionWithOutcome
  {
    // Only string identifiers are accepted. An auth code identifier is first replaced by one
    // holding the exchanged tokens.
    if (!(id instanceof StringObjectIdentifier)) {
      throw new CoreExceptionWithOutcome("Missing or invalid object identifier",
                                         XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
    }

    // If we have an authorization code, exchange it for tokens
    if (id instanceof AuthCodeObjectIdentifier) {
      try {
        id = new OpenIdObjectIdentifier(getTokensFromCode(((AuthCodeObjectIdentifier)id).getAuthCode(),
                                        ((AuthCodeObjectIdentifier)id).getRequestState()));
      }
      catch (CoreExceptionWithOutcome e) {
        throw e;
      }
      catch (OAuth2ErrorException|CoreException e) {
        throw new CoreExceptionWithOutcome("Error exchanging auth code for tokens",
                                           XdasOutcome.XDAS_OUT_FAILURE, e);
      }
    }

    try {
      // Get the attributes from the data source.
      Collection<? extends String> attrNames =
        addOperationalAttrNames(AttributesUtil.getNativeSearchReadAttrs(this));
      DataObject  attrs = getSource().getAttributes(null, id, attrNames);

      // Get operational attributes, such as username and GUID
      String guid =
        CollectionUtil.getFirst(attrs.getAttributes().get(getSource().getPrincipalGuidAttrName()));
      // Without a GUID attribute value, the identifier string is used instead.
      if (!StringUtil.isDefined(guid))
        guid = id.getStringIdentifier();
      String principalNamingAttr = CollectionUtil.getFirst(getSource().getPrincipalNamingAttrNames());
      UserStoreMapEntry identifierAttribute = getAttributeMap().getEntry(principalNamingAttr);
      if (identifierAttribute == null)
        identifierAttribute = getAttributeMap().getEntryByNativeName(principalNamingAttr);
      if (identifierAttribute == null) {
        identifierAttribute = getAttributeMap().getEntry(getUsernameAttrName());
        if (identifierAttribute == null)
          identifierAttribute = getAttributeMap().getEntryByNativeName(getUsernameAttrName());
      }

      String identifierNativeAttr;
      if (identifierAttribute != null) {
        identifierNativeAttr = identifierAttribute.getNativeName();
      } else {
        identifierNativeAttr = getUsernameAttrName();
      }
      String displayName = CollectionUtil.getFirst(attrs.getAttributes().get(identifierNativeAttr));
      if (!StringUtil.isDefined(displayName))
        displayName = "Unnamed User";

      // Get the tokens so we can store them (if we are persisting tokens in the principal).  Without an OpenID
      // object identifier the tokens are taken from the data object's attributes.
      String accessToken = attrs.getIdentifier().getStringIdentifier();
      String refreshToken, idToken;
      if (attrs.getIdentifier() instanceof OpenIdObjectIdentifier) {
        accessToken = ((OpenIdObjectIdentifier)attrs.getIdentifier()).getAccessToken();
        refreshToken = ((OpenIdObjectIdentifier)attrs.getIdentifier()).getRefreshToken();
        idToken = ((OpenIdObjectIdentifier)attrs.getIdentifier()).getIdToken();
      } else {
        refreshToken = CollectionUtil.getFirst(attrs.getAttributes().get("{$refreshToken}"));
        idToken = CollectionUtil.getFirst(attrs.getAttributes().get("{$idToken}"));
      }

      try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
        StringUtil.labelTerse(logMsg, "Principal from OIDC data", 0);
        StringUtil.toStringTerse(logMsg, "Name", displayName, 1);
        StringUtil.toStringVerbose(logMsg, "Identifier", guid, 1);

        OpenIdPrincipal principal =
          new OpenIdPrincipal(getService(), getId(), guid, displayName,
                              isPersistAccessToken(accessToken, refreshToken, idToken) ? accessToken : null);
        StringUtil.toStringVerbose(logMsg, "Type", principal.getClass().getSimpleName(), 1);
        StringUtil.toStringAbbreviatedVerbose(logMsg, "Auth source", this, 1);
        // Refresh and ID tokens are stored only when the identifier carries real tokens.
        if (attrs.getIdentifier() instanceof OpenIdObjectIdentifier) {
          if (isPersistRefreshToken(accessToken, refreshToken, idToken))
            principal.setRefreshToken(refreshToken);
          if (isPersistIdToken(accessToken, refreshToken, idToken))
            principal.setIdToken(idToken);
        }

        principal.getAttributeSource().addAttributes(AttributesUtil.toAttributeSourceValues(attrs, this,
                                                                                            getSource(), getSchema()),
                                                     logMsg, 1);
        return principal;
      }
    }
    catch(CoreExceptionWithOutcome e)
    {
      throw e;
    }
    catch(Throwable t)
    {
      throw new CoreExceptionWithOutcome("Error creating principal from OIDC tokens",
                                         XdasOutcome.XDAS_OUT_FAILURE, t);
    }
  }

  /**
   * Gets values for OpenID Connect attributes associated with a principal.
   *
   * @param session optional authentication session; the session may be needed if a principal is not specified
   * @param principal authenticated principal
   * @param attrNames names of attributes to get; these should be local attribute names
   *
   * @return values for attributes; this may be an empty collection
   *
   * @throws CoreExceptionWithOutcome if there is an error communicating with the data source or retrieving attribute
   *           values
   */
  @Override
  public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal,
                                                                  Collection<? extends String> attrNames)
    throws CoreExceptionWithOutcome
  {
    if (principal != null) {
      // Base implementation. We actually do some post-processing to filter results and ensure that certain attributes
      // are not released except when specifically requested.
      Collection<? extends AttributeSourceValue> attrValues =
        super.getAttributes(principal.getObjectIdentifier(getSource()), getDataSourceContext(session), attrNames);

      // Post processing.  Do not release tokens unless requested.  If we got fresh tokens, update the principal.
      OpenIdPrincipal openIdPrincipal = null;
      if (principal instanceof OpenIdPrincipal)
        openIdPrincipal = (OpenIdPrincipal)principal;
      String accessToken = null, refreshToken = null, idToken = null;
      for (Iterator<? extends AttributeSourceValue> attrIter = attrValues.iterator(); attrIter.hasNext(); ) {
        AttributeSourceValue attrValue = attrIter.next();
        String nativeName = attrValue.getName();
        UserStoreMapEntry mapEntry = getAttributeMap().getEntry(attrValue.getName());
        if (mapEntry != null) {
          nativeName = mapEntry.getNativeName();
        }

        boolean isToken = false;
        switch (nativeName) {
        case "{$accessToken}":
          accessToken = attrValue.getDataItemValue();
          isToken = true;
          break;
        case "{$refreshToken}":
          refreshToken = attrValue.getDataItemValue();
          isToken = true;
          break;
        case "{$idToken}":
          idToken = attrValue.getDataItemValue();
          isToken = true;
          break;
        default:
          // Nothing to do
        }

        if (isToken) {
          // Tokens are returned only when the caller asked for them by name. Values fetched
          // implicitly are still used below to update the principal.
          if (!attrNames.contains(attrValue.getName())) {
            // Throw away tokens fetched implicitly as these should never be released.
            attrIter.remove();
          }
        }
      }

      // Update the local principal.
      if (openIdPrincipal != null) {
        if (isPersistAccessToken(accessToken, refreshToken, idToken))
          openIdPrincipal.setAccessToken(accessToken);
        if (isPersistRefreshToken(accessToken, refreshToken, idToken))
          openIdPrincipal.setRefreshToken(refreshToken);
        if (isPersistIdToken(accessToken, refreshToken, idToken))
          openIdPrincipal.setIdToken(idToken);
      }

      return attrValues;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Gets values for OpenID Connect attributes.  This override prevents the release of tokens to external entities.
   *
   * @param id identifier for object; if not specified the session will be used to obtain context data
   * @param context data source context
   * @param attrNames native names of attributes to get
   *
   * @return values for attributes; this may be an empty collection
   *
   * @throws CoreExceptionWithOutcome if there is an error communicating with the data source
   */
  @Override
  protected Collection<? extends AttributeSourceValue>
    getAttributes(ObjectIdentifier id, DataSourceContext context, Collection<? extends String> attrNames)
    throws CoreExceptionWithOutcome
  {
    Collection<? extends AttributeSourceValue> attrValues = super.getAttributes(id, context, attrNames);

    for (Iterator<? extends AttributeSourceValue> attrIter = attrValues.iterator(); attrIter.hasNext(); ) {
      AttributeSourceValue attrValue = attrIter.next();
      // Anything the caller requested by name passes through. Only unrequested values that map to
      // one of the token attributes are removed.
      if (!attrNames.contains(attrValue.getName())) {
        String nativeAttrName = attrValue.getName();
        UserStoreMapEntry mapEntry = getAttributeMap().getEntry(attrValue.getName());
        if (mapEntry != null) {
          nativeAttrName = mapEntry.getNativeName();
        }

        if (TOKEN_ATTRS.contains(nativeAttrName)) {
          attrIter.remove();
        }
      }
    }

    return attrValues;
  }

  /**
   * Determines if a specified access token should be stored on the generated principal.  Principal serialization
   * requires that principals be serialized in a form that allows them to be restored; the tokens that are stored
   * follow the principal serialization configuration used by
   * {@link #toPrincipalEncoding(NIDPSession,NIDPPrincipal)} and {@link #fromPrincipalEncoding(NIDPSession,byte[])}.
   *
   * @param accessToken access token that <em>may</em> be stored on the principal
   * @param refreshToken refresh token
   * @param idToken ID token
   *
   * @return {@code true} if the access token should be stored; {@code false} if it can be obtained
   */
  protected boolean isPersistAccessToken(String accessToken, String refreshToken, String idToken)
  {
    // Taken together, these checks keep at least one defined token when claims are not used for
    // serialization. An access token is kept unless a defined token of the configured kind or
    // claims serialization makes it unneeded.
    if (!StringUtil.isDefined(accessToken))
      return false;

    // The access token is retained if:
    // 1. We are using the access token for serialization, or
    // 2. We are not using claims and no other defined token is used for serialization
    if (getConfig().getPrincipalSerialization().isUseAccessToken()) {
      return true;
    }
    else if (!getConfig().getPrincipalSerialization().isUseClaims() &&
             (!StringUtil.isDefined(refreshToken) || !getConfig().getPrincipalSerialization().isUseRefreshToken()) &&
             (!StringUtil.isDefined(idToken) || getSource().getConfig().isIgnoreIdToken() ||
              !getConfig().getPrincipalSerialization().isUseIdToken())) {
      return true;
    }

    return false;
  }

  /**
   * Determines if a specified refresh token should be stored on the generated principal.  The purpose of this method
   * is the same as {@link #isPersistAccessToken(String,String,String)}.
   *
   * @param accessToken access token to test
   * @param refreshToken refresh token that <em>may</em> be stored on the principal
   * @param idToken ID token
   *
   * @return {@code true} if the refresh token should be stored; {@code false} if it can be obtained
   */
  protected boolean isPersistRefreshToken(String accessToken, String refreshToken, String idToken)
  {
    if (!StringUtil.isDefined(refreshToken))
      return false;

    if (getConfig().getPrincipalSerialization().isUseRefreshToken()) {
      return true;
    }
    else if (!getConfig().getPrincipalSerialization().isUseClaims() &&
             (!StringUtil.isDefined(accessToken) || !getConfig().getPrincipalSerialization().isUseAccessToken()) &&
             (!StringUtil.isDefined(idToken) || getSource().getConfig().isIgnoreIdToken() ||
              !getConfig().getPrincipalSerialization().isUseIdToken())) {
      return true;
    }

    return false;
  }

  /**
   * Determines if a specified ID token should be stored on the generated principal.  The purpose of this method
   * is the same as {@link #isPersistAccessToken(String,String,String)}.
   * <p/>
   * The ID token is used only when {@link CFGOpenIdAuthenticationSource#isIgnoreIdToken()} returns {@code false}.
   *
   * @param accessToken access token to test
   * @param refreshToken refresh token
   * @param idToken ID token that <em>may</em> be stored on the principal
   *
   * @return {@code true} if the ID token should be stored; {@code false} if it can be obtained
   */
  protected boolean isPersistIdToken(String accessToken, String refreshToken, String idToken)
  {
    // An ignored ID token is never stored, which matches toPrincipalEncoding writing no ID token
    // in that case.
    if (!StringUtil.isDefined(idToken) || getSource().getConfig().isIgnoreIdToken())
      return false;

    if (getConfig().getPrincipalSerialization().isUseIdToken()) {
      return true;
    }
    else if (!getConfig().getPrincipalSerialization().isUseClaims() &&
             (!StringUtil.isDefined(accessToken) || !getConfig().getPrincipalSerialization().isUseAccessToken()) &&
             (!StringUtil.isDefined(refreshToken) || !getConfig().getPrincipalSerialization().isUseRefreshToken())) {
      return true;
    }

    return false;
  }

  /**
   * Gets a serialized principal.  The returned encoding can be used with the
   * {@link #fromPrincipalEncoding(NIDPSession,byte[])} method to restore the principal.
   * <p/>
   * <b>Note that the returned encoding will contain sensitive tokens so must be protected.</b>
   *
   * @param session authentication session
   * @param principal principal to encode
   *
   * @return serialized principal
   *
   * @throws CoreExceptionWithOutcome if the principal cannot be encoded
   */
  @Override
  public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal)
    throws CoreExceptionWithOutcome
  {
    if (!(principal instanceof OpenIdPrincipal)) {
      throw new CoreExceptionWithOutcome("Invalid principal type", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
    }

    OpenIdPrincipal openIdPrincipal = (OpenIdPrincipal)principal;

    byte[] encoding;
    try (MemoryOutputStream memOut = new MemoryOutputStream(1024)) {
      // Write encoded data into memory, then take the bytes from there.
      try (BinaryOutputStream binOut = new BinaryOutputStream(memOut)) {
        // Principal encoding version and tokens.  Tokens are encoded so that we are not storing printable data
        // in our encoded output (tokens are base-64 with '.' separators).
        binOut.write(1);
        writeToken(binOut, openIdPrincipal.getAccessToken());
        writeToken(binOut, openIdPrincipal.getRefreshToken());
        // When ID tokens are ignored, the ID token slot is written as "no token" (a 0 count)
        // instead of being dropped. This keeps the three-slot layout fixed for the reader.
        writeToken(binOut, getSource().getConfig().isIgnoreIdToken() ? null : openIdPrincipal.getIdToken());

        // Attributes, if we are configured to write them.
        if (getConfig().getPrincipalSerialization().isUseClaims()) {
          Collection<AttributeSourceValue> attrs =
            new ArrayList<AttributeSourceValue>(getAttributeMap().getSearchEntries().keySet().size());
          for (String attrName : getAttributeMap().getSearchEntries().keySet()) {
            AttributeSourceValue attrValue = principal.getAttributeSource().getAttribute(session, openIdPrincipal,
                                                                                         attrName);
            if (attrValue != null)
              attrs.add(attrValue);
          }
          // The count written here is only used by the reader as a non-zero flag.
          // AttributeSourceValue.decode then reads the collection on its own, and 0 means no
          // claims block follows.
          binOut.writeEncodedLength(attrs.size());
          AttributeSourceValue.encode(binOut, attrs);
        } else {
          binOut.writeEncodedLength(0);
        }
      }
      catch (IOException e) {
        throw new CoreExceptionWithOutcome("Unexpected error encoding principal",
                                           XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
      }

      encoding = memOut.toByteArray();
    }

    return encoding;
  }

  /**
   * Parses principal data from an encoding for local use.
   *
   * @param encoding encoded principal
   *
   * @return encoded data
   *
   * @throws CoreExceptionWithOutcome if there is an error decoding the data
   */
  private PrincipalData dataFromEncoding(byte[] encoding)
    throws CoreExceptionWithOutcome
  {
    String accessToken = null;
    String refreshToken = null;
    String idToken = null;
    Collection<? extends AttributeSourceValue> claims = null;
    try (MemoryInputStream memIn = new MemoryInputStream(encoding)) {
      try (BinaryInputStream binIn = new BinaryInputStream(memIn)) {
        int version = binIn.read();
        if (version != 1) {
          throw new CoreExceptionWithOutcome("Invalid principal encoding version "+version,
                                             XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
        }
        accessToken = readToken(binIn);
        refreshToken = readToken(binIn);
        idToken = readToken(binIn);

        // Claims (if defined)
        if (binIn.readEncodedLength() > 0) {
          claims = AttributeSourceValue.decode(binIn);
        }
        return new PrincipalData(accessToken, refreshToken, idToken, claims);
      }
    }
    catch (IOException e) {
      throw new CoreExceptionWithOutcome("Unexpected error decoding principal",
                                         XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
    }
  }

  /**
   * Creates a principal from a serialized principal.
   * <p/>
   * <b>Note that the encoded data will contain sensitive tokens so must be protected.</b>
   *
   * @param session authentication session
   * @param encoding return value from {@link #toPrincipalEncoding(NIDPSession, NIDPPrincipal)}, representing a
   *                 serialized principal obtained from this authentication source
   *
   * @return restored principal
   *
   * @throws CoreExceptionWithOutcome if the principal cannot be recreated
   */
  @Override
  public NIDPPrincipal
    fromPrincipalEncoding(NIDPSession session, byte[] encoding)
      throws CoreExceptionWithOutcome
  {
    PrincipalData data = dataFromEncoding(encoding);

    // Any one of the three tokens is enough to try a live lookup. Cached claims are used only if
    // that lookup fails or no token was stored.
    if (StringUtil.isDefined(data.getAccessToken()) || StringUtil.isDefined(data.getRefreshToken()) ||
        StringUtil.isDefined(data.getIdToken())) {
      try {
        OpenIdPrincipal principal =
          (OpenIdPrincipal)getPrincipal(session, new OpenIdObjectIdentifier(data.getAccessToken(),
                                                                            data.getRefreshToken(),
                                                                            data.getIdToken()));

        // If we have claims, add any claims that the attribute source cannot obtain itself.
        if (!CollectionUtil.isEmpty(data.getClaims())) {
          for (AttributeSourceValue claimValue : data.getClaims()) {
            // Cached claims only fill gaps. Attributes the source can fetch itself keep their live
            // values.
            if (!principal.getAttributeSource().isObtainableAttribute(claimValue.getName())) {
              principal.getAttributeSource().addAttribute(claimValue.getName(), claimValue, LogMessageBuilder.NULL_INSTANCE, 0);
            }
          }
        }
        return principal;
      }
      catch (CoreExceptionWithOutcome e) {
        // We can recover only if we have cached claims.
        if (CollectionUtil.isEmpty(data.getClaims())) {
          throw e;
        }
        StackUtil.logThrowable("Unable to get principal from OpenID Connect provider; using cached claims", e,
                               getService().getLogging());
      }
    }

    // No token data or we can't use it because of an error.  Create a principal from the cached claims.
    if (CollectionUtil.isEmpty(data.getClaims())) {
      throw new CoreExceptionWithOutcome("No data for OpenID Connect principal",
                                         XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
    }

    String guid = null;
    String userName = null;
    Iterator<? extends AttributeSourceValue> iter = data.getClaims().iterator();
    // The loop stops early once both values are found. If a name appears twice, the first matching
    // claim wins.
    while ((guid == null || userName == null) && iter.hasNext()) {
      AttributeSourceValue claim = iter.next();
      // Each claim is tested against the GUID name first, so if the GUID and username attribute
      // names are equal only guid is filled. userName then falls back to "Unknown".
      if (getGuidAttrName().equals(claim.getName())) {
        guid = claim.getDataItemValue();
      }
      else if (getUsernameAttrName().equals(claim.getName())) {
        userName = claim.getDataItemValue();
      }
    }

    // Stub values ensure that we don't get null pointer exceptions.
    if (guid == null)
      guid = "Unknown";
    if (userName == null)
      userName = "Unknown";

    // The principal is created from claims only, without tokens.
    OpenIdPrincipal principal = new OpenIdPrincipal(getService(), getId(), guid, userName, null);
    principal.getAttributeSource().addAttributes(data.getClaims());

    return principal;
  }

  /**
   * Parses a principal binary encoding into its attributes.  This method can be used to prepare data for claims
   * mapping.
   *
   * @param encoding encoded principal
   *
   * @return map of attributes in the principal encoding
   *
   * @throws CoreExceptionWithOutcome if there is an error parsing the encoded identifier
   */
  @Override
  public Map<String,String> fromPrincipalEncoding(byte[] encoding)
    throws CoreExceptionWithOutcome
  {
    PrincipalData data = dataFromEncoding(encoding);

    // Values go out under the standard token names. Claims are re-encoded in base64url under
    // KEY_CLAIMS.
    Map<String,String> results = new HashMap<String,String>(CollectionUtil.getHashInitialCapacity(3));
    if (StringUtil.isDefined(data.getAccessToken())) {
      results.put("access_token", data.getAccessToken());
    }
    if (StringUtil.isDefined(data.getRefreshToken())) {
      results.put("refresh_token", data.getRefreshToken());
    }
    if (StringUtil.isDefined(data.getIdToken())) {
      results.put("id_token", data.getIdToken());
    }

    if (!CollectionUtil.isEmpty(data.getClaims())) {
      try (MemoryOutputStream claimsOut = new MemoryOutputStream()) {
        try (BinaryOutputStream out = new BinaryOutputStream(claimsOut)) {
          AttributeSourceValue.encode(out, data.getClaims());
        }
        results.put(KEY_CLAIMS, Base64Url.encode(claimsOut.toByteArray()));
      }
      catch (IOException e) {
        throw new CoreExceptionWithOutcome("Unexpected error decoding principal",
                                           XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
      }
    }

    return results;
  }

  /**
   * Parses a principal binary encoding into its attributes.  This method can be used to prepare data for claims
   * mapping.  String values in the final collection will be of the form {@code <key>: <attribute value>}.
   *
   * @param encoding encoded principal
   *
   * @return a collection of strings in the form {@code <key>: <attribute value>}
   *
   * @throws CoreExceptionWithOutcome if there is an error parsing the encoded identifier
   */
  @Override
  public Collection<? extends String> toStringPrincipalEncoding(byte[] encoding)
    throws CoreExceptionWithOutcome
  {
    Map<String,String> attrs = fromPrincipalEncoding(encoding);

    String accessToken = attrs.get("access_token");
    String refreshToken = attrs.get("refresh_token");
    String idToken = attrs.get("id_token");
    Collection<String> stringValues = new ArrayList<String>(3);
    if (StringUtil.isDefined(accessToken)) {
      stringValues.add("access_token: "+accessToken);
    }
    if (StringUtil.isDefined(refreshToken)) {
      stringValues.add("refresh_token: "+refreshToken);
    }
    if (StringUtil.isDefined(idToken)) {
      stringValues.add("id_token: "+idToken);
    }

    String encodedClaims = attrs.get(KEY_CLAIMS);
    if (StringUtil.isDefined(encodedClaims)) {
      stringValues.add(KEY_CLAIMS+": "+encodedClaims);
    }
    return stringValues;
  }

  /**
   * Writes a token.  JWS (3 parts) and JWE (5 parts) tokens are written as their decoded parts; other tokens are
   * written as strings.  A leading byte holds the number of parts (0 for no token, 1 for a string).
   */
  private void writeToken(BinaryOutputStream out, String token)
    throws IOException
  {
    // Token layout: one byte holding the part count, then the parts. 0 means no token, 1 means a
    // plain string, 3 or 5 means that many octet strings. readToken relies on 0 and 1 never being
    // real part counts, and the string form writes count 1 even for a one-part token.
    if (StringUtil.isDefined(token)) {
      String[] parts = token.split("\\.");
      try {
        // Only the JWS (3 parts) and JWE (5 parts) shapes are decoded into parts. A two-part or
        // four-part dotted value falls through and is written whole as a string.
        if (parts.length == 3 || parts.length == 5) {
          byte[][] decodedParts = new byte[parts.length][];
          for (int i = 0; i < parts.length; i++) {
            decodedParts[i] = Base64Url.decode(parts[i]);
          }
          out.writeByte(decodedParts.length);
          for (int i = 0; i < decodedParts.length; i++) {
            out.writeOctetString(decodedParts[i]);
          }
          return;
        }
      }
      catch (IllegalArgumentException e) {
        // Not base-64 encoded parts; write the token as a string.
      }
      // Reached either for a token that is not dotted in 3 or 5 parts, or when a part fails
      // base64url decoding. Nothing has been written to the stream before this point, so the
      // fallback does not leave a partial record.
      out.writeByte(1);
      out.writeString(token);
    } else {
      out.writeByte(0);
    }
  }

  /**
   * Reads a token written by {@link #writeToken(BinaryOutputStream,String)}.
   */
  private String readToken(BinaryInputStream in)
    throws IOException
  {
    // The mask reads the count as unsigned, so it ranges from 0 to 255. A count of 2 or more is
    // rebuilt part by part, which matches what writeToken produces only for the values 3 and 5.
    int partCount = in.readByte() & 0xff;
    if (partCount == 0) {
      return null;
    }
    if (partCount == 1) {
      return in.readString();
    }
    StringBuilder token = new StringBuilder(1024);
    for (int i = 0; i < partCount; i++) {
      if (i > 0) {
        token.append('.');
      }
      // Re-encoding with Base64Url yields the original segment only if the original used the same
      // unpadded alphabet. A token that decoded but was written differently comes back in a
      // different text form.
      token.append(Base64Url.encode(in.readOctetString()));
    }
    return token.toString();
  }

  private static class AuthCodeRequestDataImpl
    implements AuthCodeRequestData
  {
    private final String m_url;
    private final String m_requestState;

    private AuthCodeRequestDataImpl(String url, String requestState)
    {
      m_url = url;
      m_requestState = requestState;
    }

    @Override
    public String getUri()
    {
      return m_url;
    }

    @Override
    public String getRequestState()
    {
      return m_requestState;
    }
  }

  private static class PrincipalData
  {
    private final String m_accessToken;
    private final String m_refreshToken;
    private final String m_idToken;
    private final Collection<? extends AttributeSourceValue> m_claims;

    private PrincipalData(String accessToken, String refreshToken, String idToken,
                          Collection<? extends AttributeSourceValue> claims)
    {
      m_accessToken = accessToken;
      m_refreshToken = refreshToken;
      m_idToken = idToken;
      m_claims = claims;
    }

    public String getAccessToken()
    {
      return m_accessToken;
    }

    public String getRefreshToken()
    {
      return m_refreshToken;
    }

    public String getIdToken()
    {
      return m_idToken;
    }

    public Collection<? extends AttributeSourceValue> getClaims()
    {
      return m_claims;
    }
  }

  private class AuthCodeState
    implements HasBuildString,HasAdditionalParameters
  {
    private static final int VERSION = 1;

    private final String m_redirectUri;
    private final String m_verifier;
    private final byte[] m_nonce;

    private AuthCodeState(String redirectUri, String verifier, byte[] nonce)
    {
      m_redirectUri = redirectUri;
      m_verifier = verifier;
      m_nonce = nonce;
    }

    private AuthCodeState(String requestData)
      throws CoreInvalidDataException
    {
      // Layout: version byte, redirect URI, verifier, nonce octets, all base64url-encoded. It must
      // mirror encode(). Malformed input raises CoreInvalidDataException.
      try (MemoryInputStream memIn = new MemoryInputStream(Base64Url.decode(requestData))) {
        try (BinaryInputStream binIn = new BinaryInputStream(memIn)) {
          int version = binIn.read();
          if (version != VERSION) {
            throw new CoreInvalidDataException("Invalid version for auth code request state; expected '"+VERSION+
                                               "' found '"+version+'\'');
          }
          m_redirectUri = binIn.readString();
          m_verifier = binIn.readString();
          m_nonce = binIn.readOctetString();
        }
      }
      catch(IllegalArgumentException | IOException e) {
        throw new CoreInvalidDataException("Unexpected error de-serializing auth code request state: "+e.toString(), e);
      }
    }

    public String getRedirectUri()
    {
      return m_redirectUri;
    }

    public String getVerifier()
    {
      return m_verifier;
    }

    public byte[] getNonce()
    {
      return m_nonce;
    }

    public String encode()
    {
      try (MemoryOutputStream memOut = new MemoryOutputStream()) {
        try (BinaryOutputStream binOut = new BinaryOutputStream(memOut)) {
          binOut.write(VERSION);
          binOut.writeString(getRedirectUri());
          binOut.writeString(getVerifier());
          binOut.writeOctetString(getNonce());
        }
        return Base64Url.encode(memOut.toByteArray());
      }
      catch (IOException e) {
        throw new IllegalStateException("Unexpected error serializing auth code request state", e);
      }
    }

    public void addParameters(FormUrlEncodedContentWriter writer)
    {
      if (StringUtil.isDefined(getVerifier())) {
        // The verifier is sent as a sensitive value.
        writer.addSensitiveValue("code_verifier", getVerifier());
      }

      // Add the configured request parameters to the token request.
      for (Map.Entry<? extends String,? extends String> paramEntry : getSource().getConfig().getRequestParameters()) {
        writer.addValue(paramEntry.getKey(), paramEntry.getValue());
      }
    }

    public boolean isUseDPoP()
    {
      return getSource().getConfig().isUseDPoP();
    }

    @Override
    public StringBuilder buildString(StringBuilder s, int indent)
    {
      StringUtil.toStringSimpleClass(s, this, indent);
      StringUtil.toString(s, "redirect_uri", getRedirectUri(),indent+1);
      StringUtil.toString(s, "PKCE verifier", getVerifier(), indent+1);
      if (!ArrayUtil.isEmpty(getNonce())) {
        StringUtil.toStringEllipsis(s, "nonce", HexUtil.bytesToHex(getNonce()), indent+1);
      }
      return s;
    }

    @Override
    public final String toString()
    {
      return buildString(new StringBuilder(256), 0).toString();
    }
  }

  private interface RequestParameters
  {
    public void setParameter(String key, String value);

    public void setParameter(String key, HasToJson jsonObject)
      throws IOException;

    public void setTransientParameter(String key, String value);
  }


  /**
   * Request object parameters used when a cached request object is referenced.  Regular parameters are ignored
   * ({@code setParameter} methods are no-ops); only transient parameters are applied.
   */
  private class NullRequestObjectParameters extends RequestObjectParameters
  {
    private NullRequestObjectParameters(UriConstructor authUri)
    {
      super(authUri);
    }

    @Override
    public void setParameter(String key, String value)
    {
      // no-op
    }

    @Override
    public void setParameter(String key, HasToJson jsonObject)
      throws IOException
    {
      // no-op
    }
  }


  /**
   * RequestParameters implementation used to generate an authorization URI using the URI query.  This
   * implementation is used when a request object is not being sent (and generated).
   */
  private static class UriRequestParameters
    implements RequestParameters
  {
    private final UriConstructor m_uri;

    private UriRequestParameters(UriConstructor uri)
    {
      m_uri = uri;
    }

    @Override
    public void setParameter(String key, String value)
    {
      m_uri.setQueryItem(key, new String[]{value});
    }

    @Override
    public void setParameter(String key, HasToJson jsonObject)
      throws IOException
    {
      StringWriter sb = new StringWriter();
      JSONSerializer jsonSerializer = new JSONSerializer(sb);
      jsonObject.toJson(jsonSerializer);
      sb.flush();
      setParameter(key, sb.toString());
    }

    @Override
    public void setTransientParameter(String key, String value)
    {
      // There's no distinction between transient and configured parameters in the URI; the distinction is used
      // in the request object case only.
      setParameter(key, value);
    }
  }

  /**
   * RequestParameters implementation used to manage parameters sent in a request object.
   * <p/>
   * Values for the parameters in {@code REQUEST_NUMERIC_PARAMS} (such as {@code max_age}) are parsed and set as
   * <b>numeric values</b> in the {@link JWTClaims} for the request object.  An {@code IllegalArgumentException}
   * is thrown if such a value is not a valid number.
   */
  private class RequestObjectParameters
    implements RequestParameters
  {
    private final JWTClaims m_claims = GenericJWTClaimsFactory.getInstance().newInstance();
    private final UriConstructor m_authUri;

    private RequestObjectParameters(UriConstructor authUri)
    {
      // Every new object gets a JWT ID, which is used as its cache key in the URI method.
      m_claims.setClaim((JWTClaim)new JWTId());
      m_authUri = authUri;
    }

    protected UriConstructor getAuthUri()
    {
      return m_authUri;
    }

    public JWTClaims getClaims()
    {
      return m_claims;
    }

    @Override
    public void setParameter(String paramName, String value)
    {
      // max_age must parse as a long. Otherwise the request fails with IllegalArgumentException.
      if (REQUEST_NUMERIC_PARAMS.contains(paramName)) {
          try {
            getClaims().setLongValue(paramName, Long.parseLong(value));
          }
          catch(NumberFormatException e) {
            throw new IllegalArgumentException("Error converting "+paramName+"\" parameter to number", e);
          }
      } else {
          getClaims().setStringValue(paramName, value);
      }
    }

    @Override
    public void setParameter(String paramName, HasToJson jsonObject)
      throws IOException
    {
      DOMProducer producer = DOMProducer.newInstance();
      jsonObject.toJson(producer);
      m_claims.setGenericValue(paramName, producer.getJSONResult());
    }

    @Override
    public void setTransientParameter(String key, String value)
    {
      // If we're not caching we add the request parameter to the request object.  If we ARE caching we
      // add the parameter to the URI as the cached request object is shared between requests.
      if (getConfig().getRequestObjectMethod() == CFGOpenIdAuthenticationSource.RequestObjectMethod.URI &&
          getConfig().isCacheRequestObject()) {
        getAuthUri().setQueryItem(key, new String[]{value});
      }
      else {
        setParameter(key, value);
      }
    }
  }

}
