/*
 * OAuth2 variant of the library's signed JWT, with claims limited to OAuth2Claims.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

public interface OAuth2SignedJWT<C extends OAuth2Claims> extends SignedJWT<C> {

}
