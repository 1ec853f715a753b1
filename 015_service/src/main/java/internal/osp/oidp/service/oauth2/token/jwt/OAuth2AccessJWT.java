/*
 * Access-token JWT with plain OAuth2 claims, created by OAuth2AccessJWTFactory.newInstance, which
 * passes itself in.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

public class OAuth2AccessJWT extends AbstractOAuth2SignedJWT<OAuth2AccessJWT, OAuth2Claims, OAuth2AccessJWTFactory> implements OAuth2SignedJWT<OAuth2Claims> {

	OAuth2AccessJWT(OAuth2AccessJWTFactory factory) {
		super(factory);
	}
}
