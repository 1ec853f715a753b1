/*
 * Drives the OAuth 2.0 and OpenID Connect endpoints end to end, through a harness started once for
 * the class. Answers are read as status, headers, page forwards, request attributes or JSON. The
 * helpers build on each other: passwordGrant gets tokens for alice directly, authorize walks an
 * authorization request through the login page with a cookie map, and codeFlow adds a PKCE
 * challenge and redeems the resulting code. Tests pass those tokens to introspection, refresh,
 * userinfo, revocation, token exchange, logout and attribute endpoints. They decode JWT payloads
 * themselves to check claims, and compare published keys with the key received at startup.
 */
package internal.osp.oidp.service.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.oidp.service.WebAppHarness;
import internal.osp.oidp.service.WebAppHarness.Answer;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The OAuth 2.0 / OpenID Connect endpoints of the identity service, started from the web
 * application's configuration (demo-client, users alice and bob) and called through the main servlet.
 */
class OAuth2EndpointsTest
{
    /**
     * The base of every endpoint URL here, and the issuer that discovery must report.
     */
    private static final String ISSUER = "http://localhost:8080/osp/a/t1/idp/oauth2";
    /**
     * An HTTP Basic header: Base64 of the client id and secret joined by a colon. Unknown-client
     * and form-credential tests build their own credentials instead.
     */
    private static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString(
        "demo-client:demo-client-secret-0123456789".getBytes(StandardCharsets.UTF_8));

    @TempDir
    static Path s_webApp;

    /**
     * Forty-eight characters, all letters, digits or "-._~", which lies inside the 43 to 128 range
     * that PKCE allows for a verifier.
     */
    private static final String VERIFIER = "abcdefghijklmnopqrstuvwxyz0123456789-._~ABCDEFGH";

    private static RSAPublicKey s_signingKey;

    /**
     * The lambda inserts a dynamic-registration application template just before the TokenExchange
     * element. The cast assumes an RSA signing certificate; any other key type would fail here
     * with a ClassCastException.
     */
    @BeforeAll
    static void start() throws Exception
    {
        // A registration template without a storage provider for the registered clients.
        s_signingKey = (RSAPublicKey) WebAppHarness.start(s_webApp, idpcfg -> idpcfg.replace("<cfgo:TokenExchange ",
            "<cfgo:OAuth2ApplicationTemplate id=\"dyn\" displayName=\"Registered\" dynamicClientRegistration=\"true\"/><cfgo:TokenExchange "))
            .getPublicKey();
    }

    /** Sends a request to /osp/a/t1/idp/oauth2/{endpoint} on localhost:8080. */
    private static Answer call(String method, String endpoint, String authorization, String... params) throws Exception
    {
        // Each call gets a new empty cookie map, so no session carries over between calls; the
        // flows that need one use authorize or WebAppHarness.send directly.
        return WebAppHarness.send(method, ISSUER + "/" + endpoint, authorization, null, new HashMap<>(), params);
    }

    private static JsonNode passwordGrant() throws Exception
    {
        // A resource-owner password grant for alice with scope openid. The 200 check shows the
        // response body when it fails, so a server error is visible.
        Answer answer = call("POST", "token", CLIENT, "grant_type", "password", "username", "alice",
            "password", "alice-password", "scope", "openid");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        return answer.json();
    }

    /** Sends an authorization request with the parameters given, logs alice in and gives the answer after the login. */
    private static Answer authorize(Map<String, String> cookies, String... params) throws Exception
    {
        // Without a session this returns the login page, whose url and cexid attributes the next
        // step needs.
        Answer login = WebAppHarness.send("GET", ISSUER + "/auth", null, null, cookies, params);
        // Posts alice's credentials to the login page's URL with the same cookies; its Location
        // resumes the authorization.
        Answer loggedIn = WebAppHarness.send("POST", (String) login.m_attributes.get("url"), null, null, cookies,
            "cexid", (String) login.m_attributes.get("cexid"), "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        // Following that Location finishes the authorization request. The caller reads the
        // callback from this answer's Location, or the post page for form_post.
        return WebAppHarness.send("GET", loggedIn.m_headers.get("location"), null, null, cookies);
    }

    /**
     * Runs the authorization-code flow with a PKCE challenge (S256 of {@link #VERIFIER}) through
     * alice's login page (with the cookies of the jar given) and redeems the code with a verifier.
     */
    private static Answer codeFlow(String verifier, Map<String, String> cookies) throws Exception
    {
        // The challenge is Base64url, without padding, of SHA-256 over the ASCII bytes of
        // VERIFIER. It is always computed from VERIFIER and never from the verifier argument, so
        // passing a different verifier produces a mismatch at the token endpoint.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
        String callback = authorize(cookies, "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "state", "xyz",
            "code_challenge", challenge, "code_challenge_method", "S256").m_headers.get("location");
        // The callback must carry the code first and state=xyz last, which is the layout the regex
        // below relies on.
        assertTrue(callback.startsWith("http://localhost:8080/callback?code=") && callback.endsWith("&state=xyz"), callback);
        return call("POST", "token", CLIENT, "grant_type", "authorization_code", "redirect_uri", "http://localhost:8080/callback",
            "code", callback.replaceAll(".*code=([^&]*).*", "$1"), "code_verifier", verifier);
    }

    @Test
    void authorizationCodeFlowWithPkceGivesTokensNamingTheUserWhoLoggedIn() throws Exception
    {
        Answer answer = codeFlow(VERIFIER, new HashMap<>());
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertTrue(answer.json().has("access_token"));
        // Splits the JWT into header, payload and signature. The payload at index 1 is read
        // without checking the signature.
        String[] idToken = answer.json().get("id_token").asText().split("\\.");
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(idToken[1]));
        // The sub claim is "users-alice", while introspection and attribute reads report the plain
        // "alice".
        assertEquals("users-alice", claims.get("sub").asText());
        assertEquals("demo-client", claims.get("aud").asText());
        // No nonce was sent in this flow, so none may appear in the ID token.
        assertTrue(!claims.has("nonce"), claims.toString());
    }

    @Test
    void aWrongPkceVerifierIsRefused() throws Exception
    {
        // VERIFIER has one lowercase 'a', so this gives "bbcdef…", which no longer hashes to the
        // challenge; the error must carry the service's pkceinvv sub_error.
        Answer answer = codeFlow(VERIFIER.replace('a', 'b'), new HashMap<>());
        assertEquals(400, answer.m_status);
        assertEquals("pkceinvv", answer.json().get("sub_error").asText());
    }

    @Test
    void discoveryNamesTheEndpointsUnderTheIssuer() throws Exception
    {
        // Resolved under ISSUER, so this is the issuer's discovery document.
        Answer answer = call("GET", ".well-known/openid-configuration", null);
        assertEquals(200, answer.m_status);
        JsonNode metadata = answer.json();
        assertEquals(ISSUER, metadata.get("issuer").asText());
        assertEquals(ISSUER + "/token", metadata.get("token_endpoint").asText());
        assertEquals(ISSUER + "/jwks", metadata.get("jwks_uri").asText());
    }

    @Test
    void jwksPublishesTheTenantSigningKey() throws Exception
    {
        Answer answer = call("GET", "jwks", null);
        assertEquals(200, answer.m_status);
        JsonNode key = answer.json().get("keys").get(0);
        // The n member is Base64url of the modulus as unsigned big-endian bytes. Signum 1 keeps
        // the value positive even when the top bit is set, so it compares equal to getModulus.
        assertEquals(s_signingKey.getModulus(), new BigInteger(1, Base64.getUrlDecoder().decode(key.get("n").asText())));
    }

    @Test
    void clientCredentialsGrantIssuesABearerToken() throws Exception
    {
        Answer answer = call("POST", "token", CLIENT, "grant_type", "client_credentials");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("Bearer", answer.json().get("token_type").asText());
        // The length check is only a lower bound on the token size, not an exact format.
        assertTrue(answer.json().get("access_token").asText().length() > 40);
    }

    @Test
    void theClientMayAuthenticateWithItsSecretInTheForm() throws Exception
    {
        // No Authorization header is sent; the client id and secret travel as form parameters
        // instead.
        Answer answer = call("POST", "token", null, "grant_type", "client_credentials", "client_id", "demo-client",
            "client_secret", "demo-client-secret-0123456789");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertTrue(answer.json().has("access_token"));
    }

    @Test
    void introspectionReadsBackAnIssuedTokenAndRefusesAnAlteredOne() throws Exception
    {
        String token = passwordGrant().get("access_token").asText();
        JsonNode active = call("POST", "introspect", CLIENT, "token", token).json();
        assertTrue(active.get("active").asBoolean(), active.toString());
        assertEquals("alice", active.get("username").asText());
        assertEquals("demo-client", active.get("client_id").asText());

        // Replaces the second-to-last character with 'B' if it was 'A', and with 'A' otherwise,
        // keeping the last character. For example, "…xQz" becomes "…xAz".
        char last = token.charAt(token.length() - 2);
        String altered = token.substring(0, token.length() - 2) + (last == 'A' ? 'B' : 'A') + token.charAt(token.length() - 1);
        // The altered token must introspect as inactive.
        assertTrue(!call("POST", "introspect", CLIENT, "token", altered).json().get("active").asBoolean());
    }

    @Test
    void refreshTokenOfAPasswordGrantGivesANewAccessToken() throws Exception
    {
        // Redeems the refresh token of a fresh password grant, so this test does not depend on the
        // other tests.
        JsonNode refreshed = call("POST", "token", CLIENT, "grant_type", "refresh_token",
            "refresh_token", passwordGrant().get("refresh_token").asText()).json();
        assertTrue(refreshed.has("access_token"), refreshed.toString());
    }

    @Test
    void userInfoNamesTheUserOfTheAccessToken() throws Exception
    {
        // The access token is sent as a Bearer Authorization header.
        Answer answer = call("GET", "userinfo", "Bearer " + passwordGrant().get("access_token").asText());
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("users-alice", answer.json().get("sub").asText());
    }

    @Test
    void authorizationRequestWithoutASessionShowsTheLoginPage() throws Exception
    {
        // No cookies are sent, so there is no session and the login page is shown.
        Answer answer = call("GET", "auth", null, "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "state", "s1");
        assertEquals("/jsp/login.jsp", answer.m_forward);
    }

    @Test
    void revocationTakesOnlyRefreshTokens() throws Exception
    {
        // An access token sent to the revoke endpoint is refused with 400 and
        // unsupported_token_type.
        Answer answer = call("POST", "revoke", CLIENT, "token", passwordGrant().get("access_token").asText());
        assertEquals(400, answer.m_status);
        assertEquals("unsupported_token_type", answer.json().get("error").asText());
    }

    @Test
    void anUnknownClientIsRefused() throws Exception
    {
        // A client unknown to the service gets 401 invalid_client, unlike the 400 invalid_grant
        // for a wrong user password below.
        Answer answer = call("POST", "token", "Basic " + Base64.getEncoder().encodeToString("nobody:x".getBytes(StandardCharsets.UTF_8)),
            "grant_type", "client_credentials");
        assertEquals(401, answer.m_status);
        assertEquals("invalid_client", answer.json().get("error").asText());
    }

    @Test
    void aWrongUserPasswordIsAnInvalidGrant() throws Exception
    {
        Answer answer = call("POST", "token", CLIENT, "grant_type", "password", "username", "alice", "password", "wrong");
        assertEquals(400, answer.m_status);
        assertEquals("invalid_grant", answer.json().get("error").asText());
    }

    @Test
    void logoutWithTheIdTokenHintEndsTheSessionAndReturnsToThePostLogoutUri() throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        // The same cookie map carries the session from the code flow into the logout and the later
        // authorization.
        String idToken = codeFlow(VERIFIER, cookies).json().get("id_token").asText();
        Answer logout = WebAppHarness.send("GET", ISSUER + "/logout", null, null, cookies, "id_token_hint", idToken,
            "post_logout_redirect_uri", "http://localhost:8080/callback", "state", "st");
        // The first logout step is a 303; if a page is shown instead, its forward appears in the
        // failure message.
        assertEquals(303, logout.m_status, String.valueOf(logout.m_forward));
        // Following that redirect ends the session and returns to the post-logout URI with the
        // state appended.
        Answer ended = WebAppHarness.send("GET", logout.m_headers.get("location"), null, null, cookies);
        assertEquals("http://localhost:8080/callback?state=st", ended.m_headers.get("location"));
        // The same cookies now lead to the login page again, which shows the session has ended.
        Answer again = WebAppHarness.send("GET", ISSUER + "/auth", null, null, cookies, "client_id", "demo-client",
            "response_type", "code", "redirect_uri", "http://localhost:8080/callback", "scope", "openid");
        assertEquals("/jsp/login.jsp", again.m_forward);
    }

    @Test
    void theLandingPadPassesTheCodeOnOnlyToAUrlOfThisService() throws Exception
    {
        // The state as the authentication classes encode it: the pairs, each value encoded, and then the whole.
        String own = "http://localhost:8080/osp/a/t1/idp/app/login?sid=0";
        Answer answer = call("GET", "landingpad", null, "code", "abc", "state", URLEncoder.encode(
            "redirect_uri=" + URLEncoder.encode(own, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        assertEquals(303, answer.m_status);
        // Because own already has "?sid=0", the state is appended after "&".
        assertTrue(answer.m_headers.get("location").startsWith(own + "&state="), answer.m_headers.get("location"));

        // The same request with a redirect_uri on a foreign host gets no Location header.
        answer = call("GET", "landingpad", null, "code", "abc", "state", URLEncoder.encode(
            "redirect_uri=" + URLEncoder.encode("http://example.com/x", StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        assertTrue(answer.m_headers.get("location") == null, answer.m_headers.get("location"));
    }

    @Test
    void hybridCodeIdTokenAnswersInTheFragmentWithAnIdTokenCarryingTheNonce() throws Exception
    {
        // The hybrid response type "code id_token" answers in the URL fragment after "#" rather
        // than in the query.
        String callback = authorize(new HashMap<>(), "client_id", "demo-client", "response_type", "code id_token",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "nonce", "n-1").m_headers.get("location");
        assertTrue(callback.startsWith("http://localhost:8080/callback#code="), callback);
        // Extracts the id_token value from the fragment, up to the next "&".
        String idToken = callback.replaceAll(".*id_token=([^&]*).*", "$1");
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]));
        assertEquals("n-1", claims.get("nonce").asText());
        assertEquals("users-alice", claims.get("sub").asText());
    }

    @Test
    void formPostResponseModeHandsTheCodeToThePostPage() throws Exception
    {
        // With response_mode form_post, the answer is a forward to the post page, carrying the
        // callback URL and a parameters map instead of a redirect.
        Answer answer = authorize(new HashMap<>(), "client_id", "demo-client", "response_type", "code", "response_mode", "form_post",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "state", "fp");
        assertEquals("/jsp/oauth2post.jsp", answer.m_forward);
        assertEquals("http://localhost:8080/callback", answer.m_attributes.get("url"));
        Map<?, ?> parameters = (Map<?, ?>) answer.m_attributes.get("parameters");
        assertEquals("fp", parameters.get("state"));
        assertTrue(((String) parameters.get("code")).length() > 40, parameters.toString());
    }

    @Test
    void dataSignedForTheClientPrefillsTheLoginOfAnAuthorizationRequest() throws Exception
    {
        // The sign endpoint wraps login_hint for this client; its data value is then passed as the
        // parameters of the authorization request.
        Answer signed = call("POST", "sign", CLIENT, "data", "{\"login_hint\":\"bob\"}");
        assertEquals(200, signed.m_status, signed.m_body.toString());
        Answer login = call("GET", "auth", null, "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "parameters", signed.json().get("data").asText());
        assertEquals("/jsp/login.jsp", login.m_forward);
        // The signed hint prefills the login page's user name with bob.
        assertEquals("bob", login.m_attributes.get("PreviousUserName"));
    }

    @Test
    void getAttributesReadsTheNamedAttributesOfTheTokenUser() throws Exception
    {
        // Asks only for uid; the answer is a JSON object keyed by attribute name.
        Answer answer = call("GET", "getattributes", "Bearer " + passwordGrant().get("access_token").asText(), "attributes", "uid");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("alice", answer.json().get("uid").asText());
    }

    @Test
    void aClientWithJwtAccessTokensGetsASignedTokenThatIntrospects() throws Exception
    {
        // A second client, whose client_credentials access token the test expects to be three
        // dot-separated parts.
        String client = "Basic " + Base64.getEncoder().encodeToString("jwt-client:jwt-client-secret-0123456789".getBytes(StandardCharsets.UTF_8));
        Answer answer = call("POST", "token", client, "grant_type", "client_credentials");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        String token = answer.json().get("access_token").asText();
        assertEquals(3, token.split("\\.").length, token);
        // Even though this token is self-contained, the issuing client can still introspect it.
        JsonNode active = call("POST", "introspect", client, "token", token).json();
        assertTrue(active.get("active").asBoolean(), active.toString());
        assertEquals("jwt-client", active.get("client_id").asText());
    }

    @Test
    void tokenExchangeTurnsAnAccessTokenIntoAnIdTokenForTheResource() throws Exception
    {
        // Without requested_token_type, the exchange issues an ID token, still returned under
        // access_token. Its aud is the resource and its azp is the requesting client.
        Answer answer = call("POST", "token", CLIENT, "grant_type", "urn:ietf:params:oauth:grant-type:token-exchange",
            "subject_token", passwordGrant().get("access_token").asText(), "subject_token_type", "urn:ietf:params:oauth:token-type:access_token",
            "resource", "http://localhost:8080/api");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("urn:ietf:params:oauth:token-type:id_token", answer.json().get("issued_token_type").asText());
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(answer.json().get("access_token").asText().split("\\.")[1]));
        assertEquals("users-alice", claims.get("sub").asText());
        assertEquals("http://localhost:8080/api", claims.get("aud").asText());
        assertEquals("demo-client", claims.get("azp").asText());
    }

    @Test
    void tokenExchangeTurnsAnAccessTokenIntoAnAccessTokenForTheResource() throws Exception
    {
        // Asking for an access token makes issued_token_type an access token, again with the
        // resource as aud.
        Answer answer = call("POST", "token", CLIENT, "grant_type", "urn:ietf:params:oauth:grant-type:token-exchange",
            "subject_token", passwordGrant().get("access_token").asText(), "subject_token_type", "urn:ietf:params:oauth:token-type:access_token",
            "resource", "http://localhost:8080/api", "requested_token_type", "urn:ietf:params:oauth:token-type:access_token");
        assertEquals(200, answer.m_status, answer.m_body.toString());
        assertEquals("urn:ietf:params:oauth:token-type:access_token", answer.json().get("issued_token_type").asText());
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(answer.json().get("access_token").asText().split("\\.")[1]));
        assertEquals("users-alice", claims.get("sub").asText());
        assertEquals("http://localhost:8080/api", claims.get("aud").asText());
        // The client that requested the exchange may introspect the exchanged token and sees alice
        // as its user.
        JsonNode introspected = call("POST", "introspect", CLIENT, "token", answer.json().get("access_token").asText()).json();
        assertTrue(introspected.get("active").asBoolean(), introspected.toString());
        assertEquals("alice", introspected.get("username").asText());
        // A client that is neither the token's client nor its audience learns nothing.
        assertTrue(!call("POST", "introspect", "Basic " + Base64.getEncoder().encodeToString("jwt-client:jwt-client-secret-0123456789"
            .getBytes(StandardCharsets.UTF_8)), "token", answer.json().get("access_token").asText()).json().get("active").asBoolean());
    }

    @Test
    void registrationWithoutAStorageProviderIsRefused() throws Exception
    {
        // The JSON registration request goes in the body slot of send, with no Authorization
        // header.
        Answer answer = WebAppHarness.send("POST", ISSUER + "/client-registration", null, "{\"grant_types\":[\"client_credentials\"]}", new HashMap<>());
        assertEquals(403, answer.m_status, answer.m_body.toString());
    }

    @Test
    void aNonceWithAccentedLettersComesBackWholeInTheIdTokenOfTheCode() throws Exception
    {
        // A nonce with non-ASCII letters has to survive the URL encoding of the request and the
        // JSON of the ID token.
        String callback = authorize(new HashMap<>(), "client_id", "demo-client", "response_type", "code",
            "redirect_uri", "http://localhost:8080/callback", "scope", "openid", "nonce", "café-ü").m_headers.get("location");
        // No code_verifier is sent, because this authorization request carried no PKCE challenge.
        Answer answer = call("POST", "token", CLIENT, "grant_type", "authorization_code", "redirect_uri", "http://localhost:8080/callback",
            "code", callback.replaceAll(".*code=([^&]*).*", "$1"));
        assertEquals(200, answer.m_status, answer.m_body.toString());
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(answer.json().get("id_token").asText().split("\\.")[1]));
        // The nonce must come back exactly, accents included.
        assertEquals("café-ü", claims.get("nonce").asText());
    }
}
