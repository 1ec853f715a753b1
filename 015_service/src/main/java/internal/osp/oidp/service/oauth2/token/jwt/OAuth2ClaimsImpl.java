/*
 * Claim set for OAuth2 tokens. Typed getters and setters map scope, excluded claims, private data,
 * revocation ids and tracking id onto the superclass's generic claim storage through the
 * claim-name constants of OAuth2Claims. getUnknownClaimNames reports every stored claim whose name
 * is not in the known list. validate adds an issuer check on top of the superclass checks and must
 * run on a thread whose request context holds the authentication service.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.AbstractJWTClaims;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class OAuth2ClaimsImpl extends AbstractJWTClaims<OAuth2Claims, OAuth2ClaimsFactory> implements OAuth2Claims {

	protected final static Collection<? extends String> KNOWN_CLAIM_NAMES = CollectionUtil.finalCollection(new String[] {
			"aud",
			"exp",
			"iat",
			"iss",
			"jti",
			"nbf",
			"sub",
			"_pvt",
			"_revids",
			"scope",
			"excluded",
			"txn"
	});
	
	OAuth2ClaimsImpl(OAuth2ClaimsFactory factory) {
		super(factory);
	}

	/**
	 * Subclasses can override this to widen the known set used by getUnknownClaimNames.
	 */
	protected Collection<? extends String> getKnownClaimNames() {
		return KNOWN_CLAIM_NAMES;
	}
	
	@Override
	final public Collection<? extends String> getUnknownClaimNames() {
		// Copies the stored names into a new set and removes the known ones, so callers get a
		// fresh set they can change without touching the claims. For example, stored names iss,
		// sub and foo give just foo.
		final Collection<? extends String> valueKeys = getValueNames();
		final Set<String> unknownClaims = new HashSet<String>(CollectionUtil.getHashInitialCapacity(valueKeys.size()));
		unknownClaims.addAll(valueKeys);
		unknownClaims.removeAll(getKnownClaimNames());
		return unknownClaims;
	}

	@Override
	public Collection<? extends String> getScope() {
		return getArrayOfStringsClaim(SCOPE);
	}

	@Override
	public void setScope(Collection<? extends String> scope) {
		setArrayOfStringsClaim(SCOPE, scope);
	}
	
	public Collection<? extends String> getExcludedClaims() {
		return getArrayOfStringsClaim(EXCLUDED);
	}
	
	@Override
	public void setExcludedClaims(Collection<? extends String> excluded) {
		setArrayOfStringsClaim(EXCLUDED, excluded);
	}

	@Override
	public byte[] getPrivateData() {
		return getByteArrayClaim(PRIVATE);
	}

	@Override
	public void setPrivateData(byte[] privateData) {
		setByteArrayClaim(PRIVATE, privateData);
	}

	@Override
	public Collection<? extends String> getRevocationIds() {
		return getArrayOfStringsClaim(REVOCATION_IDS);
	}

	@Override
	public void setRevocationIds(Collection<? extends String> revocationIds) {
		setArrayOfStringsClaim(REVOCATION_IDS, revocationIds);
	}
	
	@Override
	public String getTrackingId() {
		return getStringClaim(TRACKING_ID);
	}
	
	@Override
	public void setTrackingId(String txn) {
		setStringClaim(TRACKING_ID, txn);
	}
	
	@Override
	public void validate() throws JWValidationException {
		super.validate();
		final String iss = getIssuer();
		// A missing or empty issuer fails here, before the protocol lookup.
		if (!StringUtil.isDefined(iss))
			throw new JWMissingFieldsException("iss");
		// Gets the OAuth2 protocol descriptor through the service in the current thread's request
		// context; the issuer must be one of that protocol's configured issuer values.
		final OAuth2Protocol protocol = (OAuth2Protocol) ((NIDPAuthenticationService)OSPRequestContext.getThreadLocal().getService()).getDescriptor(OAuth2Protocol.getProtocolId());
		if (!protocol.getAllIssuerValues().contains(iss))
			throw new JWInvalidFieldValueException("iss", iss);
	}

}
