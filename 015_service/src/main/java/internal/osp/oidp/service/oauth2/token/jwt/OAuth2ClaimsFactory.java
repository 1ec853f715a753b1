/*
 * Defines which claims an OAuth2 token carries and builds claim sets that hold them. A fixed list
 * of definitions covers scopes, private data, revocation ids, a tracking id and three OpenID
 * Connect claims. The shared instance registers that list and also accepts claims outside it. The
 * protected constructor lets a subclass add its own definition collections, which aggregate places
 * after the base list. newInstance creates OAuth2ClaimsImpl objects bound to this factory.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.jwt.AbstractJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.claims.JWTArrayOfStrings;
import internal.atlaslite.jcce.jwt.claims.JWTByteArray;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTString;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

import java.util.Collection;

/**
 * This claims factory is really flavored for OAuth2 claims.
 */
public class OAuth2ClaimsFactory extends AbstractJWTClaimsFactory<OAuth2Claims> {

	private static final Collection<? extends JWTClaimDefinition<?>> OAUTH2_CLAIM_DEFS = CollectionUtil.finalCollection(new JWTClaimDefinition<?>[] {
			// Granted scopes.
			new JWTArrayOfStrings("scope"),
			
			// Private data.
			new JWTByteArray("_pvt"),
			
			// Revocation ids.
			new JWTArrayOfStrings("_revids"),
			
			// Tracking id.
			new JWTString("txn"),
			
			// User's authentication time and methods.
			OpenIdConnectClaimDefinition.AUTH_TIME,
			OpenIdConnectClaimDefinition.AMR,
			
			// Time when the user info was last updated.
			OpenIdConnectClaimDefinition.UPDATED_AT
	});
	
	/**
	 * Must stay declared after OAUTH2_CLAIM_DEFS, because static fields initialize in textual
	 * order. The private constructor reads that list, so declaring this field first would pass
	 * null.
	 */
	private static final OAuth2ClaimsFactory SINGLETON = new OAuth2ClaimsFactory();
	
	public static OAuth2ClaimsFactory getInstance() {
		return SINGLETON;
	}
	
	private OAuth2ClaimsFactory() {
		super(true, OAUTH2_CLAIM_DEFS);
	}
	
	@SuppressWarnings("unchecked")
	@SafeVarargs
	protected OAuth2ClaimsFactory(final boolean allowUndefined, final Collection<? extends JWTClaimDefinition<?>> ...myClaims) {
		super(allowUndefined, aggregate(myClaims));
	}
	
	@SuppressWarnings("unchecked")
	@SafeVarargs
	private static Collection<? extends JWTClaimDefinition<?>>[] aggregate(final Collection<? extends JWTClaimDefinition<?>> ...myClaims) {
		// With no extra collections the result is just the base list. With two extra collections
		// the array has three entries: the base list at index 0, then the two given ones in their
		// order.
		if (ArrayUtil.isEmpty(myClaims))
			return new Collection[] { OAUTH2_CLAIM_DEFS };
		final Collection<? extends JWTClaimDefinition<?>>[] aggregate = new Collection[myClaims.length + 1];
		aggregate[0] = OAUTH2_CLAIM_DEFS;
		for (int i = 0; i < myClaims.length; ++i)
			aggregate[1 + i] = myClaims[i];
		return aggregate;
	}

	@Override
	public OAuth2Claims newInstance() {
		return new OAuth2ClaimsImpl(this);
	}

}
