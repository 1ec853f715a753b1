// Replaces outside code: the OAuth 2.0 client with JWT request objects (RFC 9101) of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * An OAuth 2.0 client that sends authorization request parameters as a JWT request object.
 */
public class OAuth2ClientJwtBase extends OAuth2Client
{
    /** How a request object is secured. */
    public enum RequestObjectSignature
    {
        /** Unsecured ("alg": "none"). */
        NONE,
        /** Signed with the client's private key. */
        PRIVATE_KEY,
        /** HMAC with a key made from the client secret. */
        CLIENT_SECRET
    }

    public OAuth2ClientJwtBase(String issuer)
    {
        super(issuer);
    }

    /**
     * Makes a request object from the request parameters: the claims get the client as issuer,
     * the server as audience and an issue time, then are secured as asked.
     */
    public String createRequestObject(JWTClaims claims, RequestObjectSignature signature)
        throws JWValidationException, ProviderMetadataValidationException, IOException, HttpException
    {
        if (getClientId() != null)
        {
            claims.setIssuer(getClientId());
            if (!claims.hasValue("client_id"))
            {
                claims.setClientId(getClientId());
            }
        }
        claims.setAudience(getProviderMd().getIssuer());
        // No expiry of its own: a caller may hand the same object out again for as long as it keeps it.
        claims.setIssuedAt(System.currentTimeMillis());
        if (signature == null || signature == RequestObjectSignature.NONE)
        {
            return Base64Url.encode("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + '.'
                   + Base64Url.encode(JWObject.writeJson(claims).getBytes(StandardCharsets.UTF_8)) + '.';
        }
        SignedJWT<JWTClaims> jwt = GenericSignedJWTFactory.getInstance().newInstance();
        for (String name : claims.getValueNames())
        {
            jwt.getClaims().setGenericValue(name, ((JWObject) claims).getValue(name));
        }
        if (signature == RequestObjectSignature.PRIVATE_KEY)
        {
            if (getSigningKey() == null)
            {
                throw new JWAInvalidKeyException("No client signing key");
            }
            jwt.setSigningParameters(getSigningAlgorithm(), getSigningKey());
            if (getSigningKeyId() != null)
            {
                jwt.getHeader().setKeyId(getSigningKeyId());
            }
        }
        else
        {
            if (getClientSecret() == null)
            {
                throw new JWAInvalidKeyException("No client secret");
            }
            String alg = "HS256";
            Collection<? extends String> supported = getProviderMd().getRequestObjectSigningAlgValuesSupported();
            for (String candidate : supported == null ? Collections.<String>emptyList() : supported)
            {
                if (JWA.isMacAlgorithm(candidate))
                {
                    alg = candidate;
                    break;
                }
            }
            jwt.setSigningParameters(alg, IdTokenSecretKeyGenerator.keyFromSecret(getClientSecret(), alg));
        }
        jwt.getHeader().setType("oauth-authz-req+jwt");
        return jwt.getCompactSerialization();
    }
}
