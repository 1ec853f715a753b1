/*
 * Base for the OAuth2 signed-JWT factories. Each subclass passes only its claims factory, and this
 * base pairs it with the shared signed-JWT header factory.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.jwt.AbstractSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaimsFactory;
import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

abstract class AbstractOAuth2JWTFactory<T extends OAuth2SignedJWT<C>, C extends OAuth2Claims> extends AbstractSignedJWTFactory<T, C> {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected AbstractOAuth2JWTFactory(JWTClaimsFactory<? extends C> claimsFactory) {
		// The raw cast drops the wildcard bound so the claims factory fits the superclass
		// parameter, which is why unchecked and rawtypes warnings are suppressed.
		super(SignedJWTHeaderFactory.getInstance(), (JWTClaimsFactory) claimsFactory, true);
	}
}
