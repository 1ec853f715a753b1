// Replaces outside code: the ID token factory base class of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jws.JWSHeaderFactory;
import internal.atlaslite.jcce.jwt.AbstractSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTEncryptedEnvelope;

/**
 * Makes, parses, verifies and validates ID tokens.
 *
 * @param <T> The ID token type.
 * @param <C> The claims type.
 */
public abstract class AbstractIdTokenFactory<T extends IdToken<C>, C extends OpenIdConnectClaims> extends AbstractSignedJWTFactory<T, C>
{
    protected AbstractIdTokenFactory(JWSHeaderFactory headerFactory, JWTClaimsFactory<C> claimsFactory, boolean immutable)
    {
        super(headerFactory, claimsFactory, immutable);
    }

    /** A new ID token about the subject ("sub"). */
    public T newInstance(String subject)
    {
        T token = newInstance();
        token.getClaims().setSubject(subject);
        return token;
    }

    /** A JWE that will hold the signed ID token (OpenID Connect Core 1.0 section 10.2). */
    public JWTEncryptedEnvelope encryptIdToken(T idToken)
    {
        return wrap(idToken);
    }
}
