// Replaces outside code: the OAuth 2.0 client (RFC 6749, RFC 8414 discovery, RFC 9449 DPoP, RFC 8705 binding) of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JwksUriKeySelector;
import internal.atlaslite.jcce.jose.SingleKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTHeader;
import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpExceptionFactory;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.net.content.StringResponseReader;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadataFactory;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/**
 * A client of one authorization server, found by its issuer: reads the server's metadata, checks
 * access tokens it issued against its published keys, and exchanges authorization codes for
 * tokens (with client_secret_basic or private_key_jwt authentication and optional DPoP).
 */
public class OAuth2Client
{
    private final String            m_issuer;
    private SSLSocketFactory        m_socketFactory;
    private String                  m_clientId;
    private char[]                  m_clientSecret;
    private String                  m_signingAlg;
    private PrivateKey              m_signingKey;
    private String                  m_signingKeyId;
    private volatile OpenIdProviderMetadata m_metadata;
    private volatile JwksUriKeySelector     m_keySelector;
    private KeyPair                 m_dpopKey;

    public OAuth2Client(String issuer)
    {
        if (issuer == null)
        {
            throw new IllegalArgumentException("No issuer");
        }
        m_issuer = issuer;
    }

    public String getIssuer()
    {
        return m_issuer;
    }

    /** The socket factory (trust) for the requests to the server. */
    public void setSocketFactory(SSLSocketFactory socketFactory)
    {
        m_socketFactory = socketFactory;
    }

    protected SSLSocketFactory getSocketFactory()
    {
        return m_socketFactory;
    }

    public String getClientId()
    {
        return m_clientId;
    }

    public void setClientId(String clientId)
    {
        m_clientId = clientId;
    }

    protected char[] getClientSecret()
    {
        return m_clientSecret;
    }

    /** The client secret (for client_secret_basic and HMAC-signed JWTs). */
    public void setClientSecret(char[] secret)
    {
        m_clientSecret = secret == null ? null : secret.clone();
    }

    /** The client's signing key (for private_key_jwt and signed request objects). */
    public void setSigningKey(String alg, PrivateKey key, String keyId)
    {
        m_signingAlg = alg;
        m_signingKey = key;
        m_signingKeyId = keyId;
    }

    protected String getSigningAlgorithm()
    {
        return m_signingAlg;
    }

    protected PrivateKey getSigningKey()
    {
        return m_signingKey;
    }

    protected String getSigningKeyId()
    {
        return m_signingKeyId;
    }

    /*************************************************************************************************************/

    /**
     * The server's metadata, read once from its discovery document (OpenID configuration, else
     * RFC 8414 authorization server metadata).
     */
    public OpenIdProviderMetadata getProviderMd() throws ProviderMetadataValidationException, IOException, HttpException
    {
        OpenIdProviderMetadata metadata = m_metadata;
        if (metadata == null)
        {
            String base = m_issuer.endsWith("/") ? m_issuer.substring(0, m_issuer.length() - 1) : m_issuer;
            String json;
            try
            {
                json = get(base + "/.well-known/openid-configuration", null);
            }
            catch (HttpException e)
            {
                java.net.URI uri = java.net.URI.create(base);
                json = get(uri.getScheme() + "://" + uri.getRawAuthority() + "/.well-known/oauth-authorization-server"
                           + (uri.getRawPath() == null ? "" : uri.getRawPath()), null);
            }
            try
            {
                metadata = OpenIdProviderMetadataFactory.getInstance().newInstance(json, m_issuer);
            }
            catch (JSONParseException e)
            {
                throw new ProviderMetadataValidationException("Invalid provider metadata", e);
            }
            m_metadata = metadata;
        }
        return metadata;
    }

    /** The selector of the server's published keys. */
    protected JOSEKeySelector getKeySelector() throws ProviderMetadataValidationException, IOException, HttpException
    {
        JwksUriKeySelector selector = m_keySelector;
        if (selector == null)
        {
            String jwksUri = getProviderMd().getJwksUri();
            if (jwksUri == null)
            {
                throw new ProviderMetadataValidationException("Provider metadata without jwks_uri");
            }
            selector = new JwksUriKeySelector(jwksUri, m_socketFactory, null, null, null);
            m_keySelector = selector;
        }
        return selector;
    }

    private String get(String url, LogMessageBuilder log) throws IOException, HttpException
    {
        HttpRequest<String> request = new HttpRequest<String>(HttpUtil.HttpMethod.GET, url, new StringResponseReader(), m_socketFactory);
        request.setRequestHeader("Accept", MediaType.APPLICATION_JSON.toContentType());
        if (log != null)
        {
            request.setLogMessageBuilder(log);
        }
        return request.issue();
    }

    /*************************************************************************************************************/

    /**
     * Checks an access token (a JWT) issued by the server: signature by its published keys,
     * issuer, audience (when given), time window, and its binding ("cnf") to the presenter's TLS
     * client certificate ("x5t#S256") or DPoP key ("jkt").
     *
     * @param accessToken The token.
     * @param audience    The audience the token must have, or null.
     * @param request     The request that presented the token.
     * @return The token's claims.
     */
    public JWTClaims getAttrs(String accessToken, String audience, HasHttpRequestData request, LogMessageBuilder log, int indent)
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException
    {
        SignedJWT<JWTClaims> jwt = verify(GenericSignedJWTFactory.getNewInstance(), accessToken, log, indent);
        checkIssuerAndAudience(jwt.getClaims(), audience);
        checkBinding(jwt.getClaims(), request);
        return jwt.getClaims();
    }

    /** Parses and verifies a token with the server's keys (or the client secret for HMAC). */
    protected <J extends SignedJWT<C>, C extends JWTClaims> J verify(internal.atlaslite.jcce.jwt.SignedJWTFactory<J, C> factory, String token,
                                                                       LogMessageBuilder log, int indent)
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException
    {
        final JOSEKeySelector keys = getKeySelector();
        JOSEAlgValidator validator = alg -> JWA.isSignatureAlgorithm(alg) && (JWA.isAsymmetricKeyAlgorithm(alg) || m_clientSecret != null);
        JOSEKeySelector selector = keys;
        SignedJWTHeader header = JOSE.getProtectedHeader(token, SignedJWTHeaderFactory.getInstance());
        if (JWA.isMacAlgorithm(header.getAlgorithm()) && m_clientSecret != null)
        {
            selector = new SingleKeySelector(internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator.keyFromSecret(m_clientSecret, header.getAlgorithm()));
        }
        if (log != null)
        {
            StringUtil.messageVerbose(log, "Verifying token signed with " + header.getAlgorithm(), indent);
        }
        try
        {
            return factory.newInstance(token, validator, selector);
        }
        catch (internal.atlaslite.jcce.jws.JWSignatureValidationException e)
        {
            // The server may have rolled its keys: fetch them again once.
            if (selector == keys && keys.canRefreshKeys() && keys.refreshKeys())
            {
                return factory.newInstance(token, validator, selector);
            }
            throw e;
        }
    }

    protected void checkIssuerAndAudience(JWTClaims claims, String audience) throws JWValidationException
    {
        if (!m_issuer.equals(claims.getIssuer()))
        {
            throw new JWInvalidFieldValueException("iss", "Token not issued by " + m_issuer);
        }
        if (audience != null && !claims.getAudience().contains(audience))
        {
            throw new JWInvalidFieldValueException("aud", "Token not meant for " + audience);
        }
    }

    /** Checks the RFC 8705 certificate binding and the RFC 9449 DPoP key binding of a token. */
    protected void checkBinding(JWTClaims claims, HasHttpRequestData request) throws JWValidationException, JSONParseException
    {
        Map<String, Object> cnf = ((JWObject) claims).getObjectValue("cnf");
        if (cnf == null)
        {
            return;
        }
        Object x5t = cnf.get("x5t#S256");
        if (x5t instanceof String)
        {
            Collection<? extends X509Certificate> certs = request == null ? null : request.getTlsClientCerts();
            X509Certificate cert = certs == null || certs.isEmpty() ? null : certs.iterator().next();
            try
            {
                if (cert == null || !Arrays.equals(Base64Url.decode((String) x5t), JWA.digest("SHA-256", cert.getEncoded())))
                {
                    throw new JWInvalidFieldValueException("cnf", "Token not bound to the client certificate");
                }
            }
            catch (CertificateEncodingException e)
            {
                throw new JWInvalidFieldValueException("cnf", "Client certificate cannot be encoded");
            }
        }
        Object jkt = cnf.get("jkt");
        if (jkt instanceof String)
        {
            Collection<? extends String> proofs = request == null ? null : request.getHeaderValues("DPoP");
            if (proofs == null || proofs.size() != 1)
            {
                throw new JWInvalidFieldValueException("cnf", "Token needs exactly one DPoP proof");
            }
            String proof = proofs.iterator().next();
            SignedJWTHeader header = JOSE.getProtectedHeader(proof, SignedJWTHeaderFactory.getInstance());
            JWKey jwk = header.getJWK();
            if (jwk == null || jwk.getPublicKey() == null || !jkt.equals(jwk.getJKT()))
            {
                throw new JWInvalidFieldValueException("cnf", "DPoP proof not made with the bound key");
            }
            GenericSignedJWTFactory proofFactory = GenericSignedJWTFactory.getNewInstance();
            proofFactory.newInstance(proof, alg -> JWA.isAsymmetricKeyAlgorithm(alg), new SingleKeySelector(jwk.getPublicKey()));
        }
    }

    /*************************************************************************************************************/

    /**
     * Exchanges an authorization code for tokens at the token endpoint. With DPoP, a server's
     * "use_dpop_nonce" answer is followed once with its nonce.
     *
     * @param code        The authorization code.
     * @param redirectUri The redirect URI of the authorization request, or null.
     * @param scope       The scope to request, or null.
     * @param additional  More parameters (PKCE verifier) and the DPoP choice, or null.
     * @throws OAuth2ErrorException The server answered with an error.
     */
    public AccessTokenResponse requestAccessToken(String code, String redirectUri, String scope, HasAdditionalParameters additional,
                                                  LogMessageBuilder log, int indent)
        throws OAuth2ErrorException, IOException, HttpException, ProviderMetadataValidationException
    {
        String endpoint = getProviderMd().getTokenEndpoint();
        if (endpoint == null)
        {
            throw new ProviderMetadataValidationException("Provider metadata without token_endpoint");
        }
        boolean dpop = additional != null && additional.isUseDPoP();
        String nonce = null;
        for (int attempt = 0;; attempt++)
        {
            FormUrlEncodedContentWriter form = new FormUrlEncodedContentWriter();
            form.addValue("grant_type", "authorization_code");
            form.addValue("code", code);
            if (redirectUri != null)
            {
                form.addValue("redirect_uri", redirectUri);
            }
            if (scope != null)
            {
                form.addValue("scope", scope);
            }
            Map<String, Collection<String>> headers = new java.util.LinkedHashMap<String, Collection<String>>();
            addClientAuthentication(form, headers, endpoint);
            if (additional != null)
            {
                additional.addParameters(form);
            }
            if (dpop)
            {
                headers.put("DPoP", Collections.singletonList(createDPoPProof("POST", endpoint, nonce)));
            }
            HttpRequest<String> request = new HttpRequest<String>(HttpUtil.HttpMethod.POST, endpoint, new StringResponseReader(), form,
                                                                  ERROR_FACTORY, headers, m_socketFactory, null);
            request.setSensitiveRequestHeaderNames(Arrays.asList("Authorization", "DPoP"));
            if (log != null)
            {
                StringUtil.messageVerbose(log, "Token request to " + endpoint, indent);
                request.setLogMessageBuilder(log);
                request.setLogIndentLevel(indent + 1);
            }
            try
            {
                return new AccessTokenResponse(request.issue());
            }
            catch (JSONParseException e)
            {
                throw new IOException("Invalid token response", e);
            }
            catch (TokenErrorException e)
            {
                String serverNonce = request.getResponseHeader("DPoP-Nonce");
                if (dpop && attempt == 0 && "use_dpop_nonce".equals(e.m_error) && serverNonce != null)
                {
                    nonce = serverNonce;
                    continue;
                }
                throw new OAuth2ErrorException(e.m_status, e.m_error, e.m_description, e.m_uri);
            }
        }
    }

    /**
     * Adds the client authentication: private_key_jwt with a signing key, else the client secret
     * (client_secret_basic unless the server only takes client_secret_post), else the client id.
     */
    protected void addClientAuthentication(FormUrlEncodedContentWriter form, Map<String, Collection<String>> headers, String audience)
        throws ProviderMetadataValidationException, IOException, HttpException
    {
        if (m_clientId == null)
        {
            return;
        }
        if (m_signingKey != null)
        {
            SignedJWT<JWTClaims> assertion = GenericSignedJWTFactory.getInstance().newInstance();
            long now = System.currentTimeMillis();
            assertion.getClaims().setIssuer(m_clientId);
            assertion.getClaims().setSubject(m_clientId);
            assertion.getClaims().setAudience(audience);
            assertion.getClaims().setJWTId(UUID.randomUUID().toString());
            assertion.getClaims().setIssuedAt(now);
            assertion.getClaims().setExpiration(now + 300000L);
            try
            {
                assertion.setSigningParameters(m_signingAlg, m_signingKey);
                if (m_signingKeyId != null)
                {
                    assertion.getHeader().setKeyId(m_signingKeyId);
                }
                form.addValue("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                form.addSensitiveValue("client_assertion", assertion.getCompactSerialization());
            }
            catch (JWValidationException e)
            {
                throw new IOException("Cannot sign the client assertion: " + e.getMessage(), e);
            }
            return;
        }
        if (m_clientSecret != null)
        {
            Collection<? extends String> methods = getProviderMd().getTokenEndpointAuthMethodsSupported();
            if (!methods.isEmpty() && !methods.contains("client_secret_basic") && methods.contains("client_secret_post"))
            {
                form.addValue("client_id", m_clientId);
                form.addValue("client_secret", m_clientSecret);
            }
            else
            {
                String credentials = formEncode(m_clientId) + ':' + formEncode(new String(m_clientSecret));
                headers.put("Authorization", Collections.singletonList(
                    "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))));
            }
            return;
        }
        form.addValue("client_id", m_clientId);
    }

    private static String formEncode(String value)
    {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A DPoP proof (RFC 9449 section 4.2) signed with this client's DPoP key (EC P-256). */
    protected synchronized String createDPoPProof(String method, String uri, String nonce) throws IOException
    {
        try
        {
            if (m_dpopKey == null)
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                m_dpopKey = generator.generateKeyPair();
            }
            SignedJWT<JWTClaims> proof = GenericSignedJWTFactory.getInstance().newInstance();
            proof.setSigningParameters("ES256", m_dpopKey.getPrivate());
            proof.getHeader().setType("dpop+jwt");
            proof.getHeader().setJWK(new JWKey(m_dpopKey.getPublic(), false));
            proof.getClaims().setJWTId(UUID.randomUUID().toString());
            proof.getClaims().setStringValue("htm", method);
            proof.getClaims().setStringValue("htu", uri);
            proof.getClaims().setIssuedAt(System.currentTimeMillis());
            if (nonce != null)
            {
                proof.getClaims().setStringValue("nonce", nonce);
            }
            return proof.getCompactSerialization();
        }
        catch (GeneralSecurityException | JWValidationException e)
        {
            throw new IOException("Cannot make a DPoP proof: " + e.getMessage(), e);
        }
    }

    /** An OAuth 2.0 error response of the token endpoint. */
    private static final class TokenErrorException extends HttpException
    {
        private static final long serialVersionUID = 1L;

        final int    m_status;
        final String m_error;
        final String m_description;
        final String m_uri;

        TokenErrorException(int status, String error, String description, String uri)
        {
            super(status, "HTTP status " + status + (error != null ? ": " + error : ""));
            m_status = status;
            m_error = error;
            m_description = description;
            m_uri = uri;
        }
    }

    private static final HttpExceptionFactory<HttpException> ERROR_FACTORY = new HttpExceptionFactory<HttpException>()
    {
        @Override
        public Collection<? extends MediaType> getSupportedMediaTypes()
        {
            return Collections.singleton(MediaType.APPLICATION_JSON);
        }

        @Override
        public HttpException newException(int httpStatus, String contentTypeHeader, InputStream content, MediaType mediaType, Charset charset)
            throws IOException
        {
            String body = content == null ? "" : new String(content.readAllBytes(), charset != null ? charset : StandardCharsets.UTF_8);
            try
            {
                Map<String, Object> error = JWObject.parseObject(body);
                Object code = error.get("error");
                if (code instanceof String)
                {
                    Object description = error.get("error_description");
                    Object uri = error.get("error_uri");
                    return new TokenErrorException(httpStatus, (String) code, description instanceof String ? (String) description : null,
                                                   uri instanceof String ? (String) uri : null);
                }
            }
            catch (JSONParseException e)
            {
                // Not an OAuth 2.0 error body.
            }
            return new HttpException(httpStatus, "HTTP status " + httpStatus + (body.isEmpty() ? "" : ": " + body));
        }
    };
}
