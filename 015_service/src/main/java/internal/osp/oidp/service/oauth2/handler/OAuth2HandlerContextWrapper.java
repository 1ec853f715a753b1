/*
 * Abstract decorator for OAuth2HandlerContext that holds one wrapped context and forwards each
 * interface call to it through getDelegate, so a subclass overrides only the calls whose behavior
 * it changes. getPrincipal and toString are the exceptions: getPrincipal reads the principal out
 * of this object's own getPrincipalData, and toString renders through this object's buildString,
 * so overriding either of those also changes them. The setters write into the delegate, so a
 * resource indicator or token type set through a wrapper is kept by the wrapped context and seen
 * by anything else reading it.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.ResponseMode;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Properties;

abstract class OAuth2HandlerContextWrapper implements OAuth2HandlerContext {

  /**
   * The base {@link OAuth2HandlerContext} that this wrapper
   * wraps around and delegates to.
   */
  private final OAuth2HandlerContext m_delegate;

  /**
   * Creates a new wrapper instance with
   * the base {@link OAuth2HandlerContext}.
   * @param ctx The base {@link OAuth2HandlerContext}.
   */
  protected OAuth2HandlerContextWrapper(OAuth2HandlerContext ctx) {
    // The context is stored without a null check, so a null here only fails later, as a
    // NullPointerException on the first forwarded call.
    m_delegate = ctx;
  }

  /**
   * Get the base {@link OAuth2HandlerContext}
   * to delegate operations to.
   * @return The base {@link OAuth2HandlerContext}.
   */
  protected OAuth2HandlerContext getDelegate() {
    // Every forwarding method calls this getter rather than reading the field, so a subclass
    // overriding it redirects all calls at once.
    return m_delegate;
  }

  @Override
  public Properties getSecurityProperties() {
    return getDelegate().getSecurityProperties();
  }

  @Override
  public NIDPAuthenticationService getService() {
    return getDelegate().getService();
  }

  @Override
  public HttpServletRequest getRequest() {
    return getDelegate().getRequest();
  }

  @Override
  public HttpServletResponse getResponse() {
    return getDelegate().getResponse();
  }

  @Override
  public NIDPSession getSession() {
    return getDelegate().getSession();
  }

  @Override
  public NIDPSessionData getSessionData() {
    return getDelegate().getSessionData();
  }

  @Override
  public OAuth2Protocol getProtocol() {
    return getDelegate().getProtocol();
  }

  @Override
  public KeyLibrary getKeyLibrary() {
    return getDelegate().getKeyLibrary();
  }

  @Override
  public SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> getUnvalidatingJWTFactory() {
    return getDelegate().getUnvalidatingJWTFactory();
  }

  @Override
  public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> getClientJWTFactory() throws HandlerException {
    // Any HandlerException from the delegate propagates unchanged, with no fallback factory.
    return getDelegate().getClientJWTFactory();
  }

  @Override
  public SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> getJWTBearerFactory() {
    return getDelegate().getJWTBearerFactory();
  }

  @Override
  public Collection<? extends String> getScope() {
    return getDelegate().getScope();
  }

  @Override
  public CFGOAuth2Application getApplication() {
    return getDelegate().getApplication();
  }

  @Override
  public String getRedirectUri() {
    return getDelegate().getRedirectUri();
  }

  @Override
  public String getRedirectUriHash() {
    return getDelegate().getRedirectUriHash();
  }

  @Override
  public String getResponseType() {
    return getDelegate().getResponseType();
  }

  @Override
  public ResponseMode getResponseMode() {
    return getDelegate().getResponseMode();
  }

  @Override
  public String getPKCEChallenge() {
    return getDelegate().getPKCEChallenge();
  }

  @Override
  public String getPKCEChallengeMethod() {
    return getDelegate().getPKCEChallengeMethod();
  }

  @Override
  public String getContractUri() {
    return getDelegate().getContractUri();
  }

  @Override
  public String getState() {
    return getDelegate().getState();
  }

  @Override
  public OpenIdConnectData getOpenIdConnectData() {
    return getDelegate().getOpenIdConnectData();
  }

  @Override
  public PrincipalData getPrincipalData() {
    return getDelegate().getPrincipalData();
  }

  @Override
  public NIDPPrincipal getPrincipal() {

    // Try to get the principal data;
    // if available, grab and return the principal
    PrincipalData data = getPrincipalData();
    // This goes through this object's getPrincipalData rather than asking the delegate for the
    // principal, so a subclass that substitutes principal data also changes the principal
    // returned; null data yields a null principal instead of an exception.
    return ((data != null) ? data.getPrincipal() : null);
  }

  @Override
  public boolean isOpenIdConnect() {
    return getDelegate().isOpenIdConnect();
  }

  @Override
  public boolean supplyExtendedErrorInfo() {
    return getDelegate().supplyExtendedErrorInfo();
  }

  @Override
  public void forward(UriConstructor uriConstructor)
    throws HandlerException {

    // The delegate performs the forward; a HandlerException it raises reaches the caller
    // unchanged.
    getDelegate().forward(uriConstructor);
  }

  @Override
  public String mapParameterName(String paramName) {
    return getDelegate().mapParameterName(paramName);
  }

  @Override
  public AttrTransformation getAttrTransformation(String name)
      throws CoreRequestException {
    // A CoreRequestException from the delegate is not caught or wrapped here.
    return getDelegate().getAttrTransformation(name);
  }

  @Override
  public CFGOAuth2Application getApplication(String clientId) {
    return getDelegate().getApplication(clientId);
  }

  @Override
  public Collection<? extends TokenConfirmationMethod> getTokenConfirmationMethods() {
    return getDelegate().getTokenConfirmationMethods();
  }

  @Override
  public String getDPoPJkt() {
    return getDelegate().getDPoPJkt();
  }

  @Override
  public Collection<? extends String> getResourceIndicatorUris() {
    return getDelegate().getResourceIndicatorUris();
  }

  @Override
  public void setResourceIndicatorUris(Collection<? extends String> uris) {
    // The value is kept only in the delegate, so a later getResourceIndicatorUris on this wrapper
    // or on the delegate returns it.
    getDelegate().setResourceIndicatorUris(uris);
  }

  @Override
  public Collection<? extends String> getAccessTokenResourceIndicatorUris() {
    return getDelegate().getAccessTokenResourceIndicatorUris();
  }

  @Override
  public void setAccessTokenResourceIndicatorUris(Collection<? extends String> uris) {
    // As with the other setter, state goes to the delegate, not to the wrapper.
    getDelegate().setAccessTokenResourceIndicatorUris(uris);
  }

  @Override
  public String getResponseTokenType() {
    return getDelegate().getResponseTokenType();
  }

  @Override
  public void setResponseTokenType(String tokenType) {
    // The token type is stored by the delegate, so every wrapper over the same delegate reports
    // the new value.
    getDelegate().setResponseTokenType(tokenType);
  }

  @Override
  public StringBuilder buildString(StringBuilder str, int depth) {
    // The same builder and depth are passed through, so the output is exactly the delegate's text
    // and contains nothing identifying the wrapper unless a subclass overrides this.
    return getDelegate().buildString(str, depth);
  }

  @Override
  public final String toString() {
    // Final so every wrapper renders the same way: a fresh builder at depth 0, filled by whatever
    // buildString the runtime class provides.
    return buildString(new StringBuilder(), 0).toString();
  }
}
