/*
 * Single shared factory for access-token JWTs. It pairs the OAuth2 claims factory with the common
 * header factory, and every JWT it creates holds a reference back to this factory.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

public class OAuth2AccessJWTFactory extends AbstractOAuth2JWTFactory<OAuth2AccessJWT, OAuth2Claims> {

	private static final OAuth2AccessJWTFactory SINGLETON = new OAuth2AccessJWTFactory();
	
	public static OAuth2AccessJWTFactory getInstance() {
		return SINGLETON;
	}
	
	private OAuth2AccessJWTFactory() {
		super(OAuth2ClaimsFactory.getInstance());
	}
	
	/**
	 * Both flags are fixed to false for every access JWT made here.
	 */
	public boolean isValidateTimeWindow() {
		return false;
	}
	
	public boolean isVerifyKeyPossession() {
		return false;
	}
	
	@Override
	public OAuth2AccessJWT newInstance() {
		return new OAuth2AccessJWT(this);
	}
}
