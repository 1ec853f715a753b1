// Replaces outside code: the ID token claims (OpenID Connect Core 1.0 section 2) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.JWTClaims;

import java.util.Collection;

/**
 * The claims of an ID token. Times are milliseconds since the epoch; absent times read as -1.
 */
public interface OpenIdConnectClaims extends JWTClaims
{
    long getAuthTime();

    void setAuthTime(long millis);

    String getNonce();

    void setNonce(String nonce);

    /** The authentication context class reference ("acr"). */
    String getAuthenticationContextClassReference();

    void setAuthenticationContextClassReference(String acr);

    /** The authentication methods references ("amr"), empty when absent. */
    Collection<? extends String> getAuthenticationMethodsReferences();

    void setAuthenticationMethodsReferences(Collection<? extends String> amr);

    /** The authorized party ("azp"). */
    String getAuthorizedParty();

    void setAuthorizedParty(String azp);

    String getAccessTokenHash();

    void setAccessTokenHash(String atHash);

    String getCodeHash();

    void setCodeHash(String cHash);

    /** The session id ("sid"). */
    String getSessionId();

    void setSessionId(String sid);
}
