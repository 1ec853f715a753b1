package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTArrayOfStrings;
import internal.atlaslite.jcce.jwt.claims.JWTByteArray;
import internal.atlaslite.jcce.jwt.claims.JWTString;

import java.util.Collection;

/**
 * The claims of an OAuth 2 token issued as a JWT.
 */
public interface OAuth2Claims
        extends JWTClaims
{
    /** The scopes granted (RFC 8693 "scope"). */
    JWTArrayOfStrings SCOPE = new JWTArrayOfStrings("scope");

    /** The claims excluded from the token. */
    JWTArrayOfStrings EXCLUDED = new JWTArrayOfStrings("excluded");

    /** The encrypted private data of the token. */
    JWTByteArray PRIVATE = new JWTByteArray("_pvt");

    /** The revocation IDs of the token. */
    JWTArrayOfStrings REVOCATION_IDS = new JWTArrayOfStrings("_revids");

    /** The tracking ID of the transaction that issued the token. */
    JWTString TRACKING_ID = new JWTString("txn");

    /**
     * Retrieves the names of the claims present that are not known to the token type.
     */
    Collection<? extends String> getUnknownClaimNames();

    Collection<? extends String> getScope();

    void setScope(Collection<? extends String> scope);

    Collection<? extends String> getExcludedClaims();

    void setExcludedClaims(Collection<? extends String> excluded);

    byte[] getPrivateData();

    void setPrivateData(byte[] privateData);

    Collection<? extends String> getRevocationIds();

    void setRevocationIds(Collection<? extends String> revocationIds);

    String getTrackingId();

    void setTrackingId(String trackingId);
}
