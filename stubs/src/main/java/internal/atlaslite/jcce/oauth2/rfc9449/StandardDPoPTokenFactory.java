// Replaces outside code: the DPoP proof factory (RFC 9449 section 4.3 checks) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jose.SingleKeySelector;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.AbstractSignedJWTFactory;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWTHeader;
import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Parses DPoP proofs and checks them against the request: signature by the header key, type,
 * method, URI, age, nonce and access token hash.
 */
public class StandardDPoPTokenFactory extends AbstractSignedJWTFactory<DPoPToken, JWTClaims> implements DPoPTokenFactory
{
    /** Milliseconds; negative for no limit. */
    private long m_maxLifetime = -1L;

    public static StandardDPoPTokenFactory getNewInstance()
    {
        return new StandardDPoPTokenFactory();
    }

    private StandardDPoPTokenFactory()
    {
        super(SignedJWTHeaderFactory.getInstance(), GenericJWTClaimsFactory.getInstance(), false);
    }

    @Override
    public DPoPToken newInstance()
    {
        return new DPoPToken(this);
    }

    @Override
    public void setMaxLifetime(long minutes)
    {
        checkMutable();
        m_maxLifetime = minutes < 0 ? -1L : minutes * 60000L;
    }

    @Override
    public DPoPToken newInstance(String proof, HasDPoPNonce request) throws JWValidationException, JSONParseException
    {
        if (proof == null)
        {
            throw new JWValidationException("No DPoP proof");
        }
        SignedJWTHeader header = JOSE.getProtectedHeader(proof, getHeaderFactory());
        JWKey jwk = header.getJWK();
        if (jwk == null || jwk.getPublicKey() == null)
        {
            throw new internal.atlaslite.jcce.jw.JWMissingFieldsException("jwk");
        }
        DPoPToken token = newInstance(proof, alg -> JWA.isAsymmetricKeyAlgorithm(alg) && JWA.isSignatureAlgorithm(alg),
                                      new SingleKeySelector(jwk.getPublicKey()));
        JWTClaims claims = token.getClaims();

        if (request.getMethod() == null || !request.getMethod().name().equals(claims.getStringValue("htm")))
        {
            throw new JWInvalidFieldValueException("htm", "Method does not match the request");
        }
        if (!sameUri(claims.getStringValue("htu"), request.getUri()))
        {
            throw new JWInvalidFieldValueException("htu", "URI does not match the request");
        }
        long now = System.currentTimeMillis();
        long iat = claims.getIssuedAt();
        if (iat > now + getMaxClockSkew())
        {
            throw new JWInvalidFieldValueException("iat", "Proof issued in the future");
        }
        if (m_maxLifetime >= 0 && iat + m_maxLifetime + getMaxClockSkew() < now)
        {
            throw new JWInvalidFieldValueException("iat", "Proof too old");
        }
        String nonce = claims.getStringValue("nonce");
        if (request.isNonceRequired() && nonce == null)
        {
            throw new MissingDPoPNonceException("DPoP proof without the required nonce");
        }
        if (nonce != null && !request.isNonceValid(nonce))
        {
            throw new MissingDPoPNonceException("DPoP proof nonce not accepted");
        }
        checkAccessTokenHash(claims, request);
        return token;
    }

    /** With "Authorization: DPoP token", "ath" must be the SHA-256 hash of the token. */
    private static void checkAccessTokenHash(JWTClaims claims, HasDPoPNonce request) throws JWValidationException
    {
        Collection<? extends String> authorizations = request.getHeaderValues("Authorization");
        if (authorizations == null)
        {
            return;
        }
        for (String authorization : authorizations)
        {
            String value = authorization == null ? "" : authorization.trim();
            if (value.regionMatches(true, 0, "DPoP ", 0, 5))
            {
                String expected = Base64Url.encode(JWA.digest("SHA-256", value.substring(5).trim().getBytes(StandardCharsets.US_ASCII)));
                if (!expected.equals(claims.getStringValue("ath")))
                {
                    throw new JWInvalidFieldValueException("ath", "Access token hash does not match");
                }
            }
        }
    }

    /** Compares URIs without query and fragment, scheme and host case-insensitively, default ports ignored. */
    private static boolean sameUri(String htu, String uri)
    {
        if (htu == null || uri == null)
        {
            return false;
        }
        try
        {
            return normalize(new URI(htu)).equals(normalize(new URI(uri)));
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    private static String normalize(URI uri)
    {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        int port = uri.getPort();
        if (("https".equals(scheme) && port == 443) || ("http".equals(scheme) && port == 80))
        {
            port = -1;
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return scheme + "://" + (uri.getHost() == null ? "" : uri.getHost().toLowerCase()) + (port < 0 ? "" : ":" + port) + path;
    }
}
