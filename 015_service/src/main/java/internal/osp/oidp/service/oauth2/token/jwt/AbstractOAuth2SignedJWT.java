/*
 * Generic base for OAuth2 signed JWTs that ties a token type, its claims type and the factory that
 * built it to the library's signed-JWT base.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.jwt.AbstractSignedJWT;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

class AbstractOAuth2SignedJWT<T extends OAuth2SignedJWT<C>, C extends OAuth2Claims, F extends AbstractOAuth2JWTFactory<T, C>> extends AbstractSignedJWT<T, C, F> implements OAuth2SignedJWT<C> {

	protected AbstractOAuth2SignedJWT(F factory) {
		super(factory);
	}

}
