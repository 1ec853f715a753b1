// Replaces outside code: the ID token claims base class of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.AbstractJWTClaims;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;

import java.util.Collection;

/**
 * ID token claims; validation requires the claims OpenID Connect makes mandatory (iss, sub, aud,
 * exp, iat).
 *
 * @param <C> The claims type.
 * @param <F> The factory type.
 */
public abstract class AbstractOpenIdConnectClaims<C extends OpenIdConnectClaims, F extends AbstractOpenIdConnectClaimsFactory<C>>
                      extends AbstractJWTClaims<C, F> implements OpenIdConnectClaims
{
    protected AbstractOpenIdConnectClaims(F factory)
    {
        super(factory);
    }

    @Override
    public long getAuthTime()
    {
        return getTimeClaim(OpenIdConnectClaimDefinition.AUTH_TIME);
    }

    @Override
    public void setAuthTime(long millis)
    {
        setTimeClaim(OpenIdConnectClaimDefinition.AUTH_TIME, millis);
    }

    @Override
    public String getNonce()
    {
        return getStringClaim(OpenIdConnectClaimDefinition.NONCE);
    }

    @Override
    public void setNonce(String nonce)
    {
        setStringClaim(OpenIdConnectClaimDefinition.NONCE, nonce);
    }

    @Override
    public String getAuthenticationContextClassReference()
    {
        return getStringClaim(OpenIdConnectClaimDefinition.ACR);
    }

    @Override
    public void setAuthenticationContextClassReference(String acr)
    {
        setStringClaim(OpenIdConnectClaimDefinition.ACR, acr);
    }

    @Override
    public Collection<? extends String> getAuthenticationMethodsReferences()
    {
        return getArrayOfStringsClaim(OpenIdConnectClaimDefinition.AMR);
    }

    @Override
    public void setAuthenticationMethodsReferences(Collection<? extends String> amr)
    {
        setArrayOfStringsClaim(OpenIdConnectClaimDefinition.AMR, amr);
    }

    @Override
    public String getAuthorizedParty()
    {
        return getStringClaim(OpenIdConnectClaimDefinition.AZP);
    }

    @Override
    public void setAuthorizedParty(String azp)
    {
        setStringClaim(OpenIdConnectClaimDefinition.AZP, azp);
    }

    @Override
    public String getAccessTokenHash()
    {
        return getStringClaim(OpenIdConnectClaimDefinition.AT_HASH);
    }

    @Override
    public void setAccessTokenHash(String atHash)
    {
        setStringClaim(OpenIdConnectClaimDefinition.AT_HASH, atHash);
    }

    @Override
    public String getCodeHash()
    {
        return getStringClaim(OpenIdConnectClaimDefinition.C_HASH);
    }

    @Override
    public void setCodeHash(String cHash)
    {
        setStringClaim(OpenIdConnectClaimDefinition.C_HASH, cHash);
    }

    @Override
    public String getSessionId()
    {
        return getStringClaim(OpenIdConnectClaimDefinition.SID);
    }

    @Override
    public void setSessionId(String sid)
    {
        setStringClaim(OpenIdConnectClaimDefinition.SID, sid);
    }

    @Override
    public void validate() throws JWValidationException
    {
        super.validate();
        for (String name : new String[] { "iss", "sub", "aud", "exp", "iat" })
        {
            if (!hasValue(name))
            {
                throw new JWMissingFieldsException(name);
            }
        }
    }
}
