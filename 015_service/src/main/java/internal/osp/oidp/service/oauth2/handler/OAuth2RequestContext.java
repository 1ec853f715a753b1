package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

/**
 * Request-scoped view of the HTTP exchange, session and protocol services. Through its parent
 * interfaces it also provides security properties, a buildString representation and the
 * application lookup that tokens use.
 */
public interface OAuth2RequestContext
       extends HasSecurityProperties,
               HasBuildString,
               OAuth2Token.ApplicationSupplier {

  /**
   * Get the authentication service.
   * @return The authentication service.
   */
  NIDPAuthenticationService getService();

  /**
   * Get the HTTP request.
   * @return The HTTP request.
   */
  HttpServletRequest getRequest();

  /**
   * Get the HTTP response.
   * @return The HTTP response.
   */
  HttpServletResponse getResponse();

  /**
   * Get the session.
   * @return The session.
   */
  NIDPSession getSession();

  /**
   * Get the session data.
   * @return The session data.
   */
  NIDPSessionData getSessionData();

  /**
   * Get the OAuth 2.0 protocol.
   * @return The OAuth2 Protocol
   */
  OAuth2Protocol getProtocol();

  /**
   * Get the key library.
   * @return The key library.
   */
  KeyLibrary getKeyLibrary();

  /**
   * Determine whether extended error information is to be supplied.
   * @return <code>true</code> if extended error information is supplied;
   * <code>false</code> otherwise.
   */
  boolean supplyExtendedErrorInfo();

  /**
   * Get an unvalidating signed JWT factory.
   * @return The factory.
   */
  SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> getUnvalidatingJWTFactory();

  /**
   * Get a client JWT factory.
   * @return The factory, which may be <code>null</code>.
   * @throws HandlerException if the JWT factory cannot be obtained.
   */
  SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> getClientJWTFactory()
      throws HandlerException;

  /**
   * Get a JWT bearer JWT factory.
   * @return The factory, which may be <code>null</code>.
   */
  SignedJWTFactory<? extends SignedJWT<JWTClaims>, JWTClaims> getJWTBearerFactory();
}
