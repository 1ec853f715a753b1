/*
 * Exercises the identity service's federation endpoints end to end, through a harness started once
 * for the class: WS-Federation metadata, sign-in and sign-out, the WS-Trust security token
 * service, a SAML 1.1 post and the introduction redirect. Requests go through call, which maps a
 * bare endpoint name onto the WS-Federation base and a slash-led path onto the idp root. A login
 * in one call is seen by a later one only when both are given the same cookie map. Signed tokens
 * are checked by signedToken against the key of the certificate that start received, so every
 * signature check depends on start having run first.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.oidp.service.WebAppHarness.Answer;
import internal.osp.oidp.service.wsfed.protocol.WSFedRequestSecurityToken;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The WS-Federation identity provider, the security token service and the SAML 1.1 identity provider
 * of the identity service, started from the web application's configuration (relying party
 * http://localhost:8080/rp, SAML 1.1 service provider sp1, users alice and bob) with the target
 * whitelist on and an introduction domain, and called through the main servlet, as OAuth2EndpointsTest does.
 */
class FederationEndpointsTest
{
    /**
     * Ends with a slash so that call can append an endpoint name directly; the metadata test
     * expects the entity ID to be this value followed by "metadata".
     */
    private static final String BASE = "http://localhost:8080/osp/a/t1/idp/wsfed/";
    /**
     * Used both as the trusted realm and as the reply address; the sign-in test expects it back as
     * the post URL and as the token's Audience.
     */
    private static final String REALM = "http://localhost:8080/rp";
    /**
     * Namespace of the SAML 1.x assertion elements. Every element lookup uses it, so a token in
     * another namespace gives a null item(0) and a NullPointerException rather than a failed
     * assertion.
     */
    private static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

    /**
     * A static TempDir is created once and shared by every test in the class, so all tests run
     * against the same started web application.
     */
    @TempDir
    static Path s_webApp;

    /**
     * Standard Base64 of the DER encoding, without line breaks, which is why the metadata test
     * strips whitespace before searching for it.
     */
    private static String s_signingCertificate;
    private static PublicKey s_signingKey;

    @BeforeAll
    static void start() throws Exception
    {
        // The lambda edits the provider configuration text before startup. It adds spIntroDomain
        // to the Protocols element and appends an enabled TargetWhitelist inside
        // AuthenticationService. If either tag is absent, replace changes nothing without any
        // error, and the whitelist and introduction tests then fail instead.
        X509Certificate certificate = WebAppHarness.start(s_webApp, idpcfg -> idpcfg.replace("<cfgo:Protocols>",
            "<cfgo:Protocols spIntroDomain=\"localhost:8080\">").replace("</cfgo:AuthenticationService>",
            "<cfgo:TargetWhitelist enabled=\"true\"/></cfgo:AuthenticationService>"));
        s_signingCertificate = Base64.getEncoder().encodeToString(certificate.getEncoded());
        s_signingKey = certificate.getPublicKey();
    }

    /**
     * Sends a request to /osp/a/t1/idp/wsfed/{endpoint} (or, for a path starting with "/", to
     * /osp/a/t1/idp{path}) with the cookies of a jar, and a form (or, with a SOAP body, that body).
     */
    private static Answer call(String method, String endpoint, Map<String, String> cookies, String soap, String... params) throws Exception
    {
        String url = endpoint.startsWith("/") ? "http://localhost:8080/osp/a/t1/idp" + endpoint : BASE + endpoint;
        // No Authorization header is sent; soap, when not null, is passed as the request body
        // beside the name-value params.
        return WebAppHarness.send(method, url, null, soap, cookies, params);
    }

    @Test
    void metadataNamesTheTenantSigningCertificate() throws Exception
    {
        Answer answer = call("GET", "metadata", new HashMap<>(), null);
        assertEquals(200, answer.m_status);
        // Removes carriage-return character references and all whitespace, so a Base64 certificate
        // wrapped over several lines in the XML still matches as one unbroken string.
        String metadata = answer.m_body.toString(StandardCharsets.UTF_8).replaceAll("&#13;|\\s", "");
        assertTrue(metadata.contains("entityID=\"" + BASE + "metadata\""), metadata);
        assertTrue(metadata.contains(s_signingCertificate), metadata);
    }

    /** Verifies the signature of the SAML 1.1 assertion in a message and returns the message. */
    private static Document signedToken(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for every getElementsByTagNameNS lookup here and in the tests; without it those
        // lookups find nothing.
        factory.setNamespaceAware(true);
        Document token = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element assertion = (Element) token.getElementsByTagNameNS(SAML, "Assertion").item(0);
        // A DOM parsed without a schema does not know that AssertionID is an ID, so the
        // signature's same-document reference could not be resolved without this.
        assertion.setIdAttribute("AssertionID", true);
        // Validation starts from the first Signature inside the first Assertion and uses the key
        // from the signing certificate.
        DOMValidateContext context = new DOMValidateContext(s_signingKey, assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // validate returns false on a bad signature, which fails the test; otherwise the whole
        // parsed message is returned so callers can read its other elements.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        return token;
    }

    @Test
    void signInFromTheTrustedRealmPostsASignedTokenNamingTheUser() throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        // With no session, a sign-in from the trusted realm forwards to the login page. That
        // page's target URL carries sid=0, which the next two calls reuse to continue the same
        // sign-in.
        Answer login = call("GET", "idp", cookies, null, "wa", "wsignin1.0", "wtrealm", REALM, "wreply", REALM, "wctx", "c1");
        assertEquals("/jsp/login.jsp", login.m_forward, login.m_body.toString());
        assertEquals(BASE + "idp?sid=0", login.m_attributes.get("url"));
        // Posts alice's credentials with the same cookie map, so the service can tie the login to
        // sign-in 0.
        Answer credentials = call("POST", "idp", cookies, null, "sid", "0", "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        assertTrue(credentials.m_body.toString().contains(BASE + "idp?sid=0"), credentials.m_body.toString());
        // Resuming sid 0 after the login gives the WS-Federation post page, carrying the realm as
        // the target and the wctx value c1 as ctx.
        Answer post = call("GET", "idp", cookies, null, "sid", "0");
        assertEquals("/jsp/wsfedpost.jsp", post.m_forward);
        assertEquals(REALM, post.m_attributes.get("url"));
        assertEquals("c1", post.m_attributes.get("ctx"));
        String xml = (String) post.m_attributes.get("xml");
        // The token arrives HTML-escaped for the form. "&amp;" is undone last so that an escaped
        // "&amp;lt;" becomes "&lt;" and not "<".
        Document token = signedToken(xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        assertEquals("alice", token.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
        assertEquals(REALM, token.getElementsByTagNameNS(SAML, "Audience").item(0).getTextContent());
    }

    @Test
    void signInWithTheCredentialOptionAsksALoggedInUserForCredentials() throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        // Logs alice in first, so that a session already exists when the sign-in request arrives.
        call("POST", "/app/login", cookies, null, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        // Even with a session, option=credential makes the sign-in show the login page again.
        Answer login = call("GET", "idp", cookies, null, "wa", "wsignin1.0", "wtrealm", REALM, "option", "credential");
        assertEquals("/jsp/login.jsp", login.m_forward, login.m_body.toString());
    }

    @Test
    void signInFromAnUnknownRealmIsRefused() throws Exception
    {
        // An untrusted wtrealm gives no page forward; the body points back to the application page
        // with first=false instead.
        Answer answer = call("GET", "idp", new HashMap<>(), null, "wa", "wsignin1.0", "wtrealm", "http://localhost:8080/other", "wreply", REALM);
        assertNull(answer.m_forward);
        assertTrue(answer.m_body.toString().contains("/osp/a/t1/idp/app?first=false"), answer.m_body.toString());
    }

    /** Asks the security token service for a token for the relying party with alice's name and the password given. */
    private static String issue(String password) throws Exception
    {
        // A SOAP 1.2 WS-Trust Issue request carrying a WS-Security UsernameToken. The password is
        // inserted without escaping, so it must contain no XML special characters. The MessageID
        // m1 is expected back in RelatesTo.
        String rst = "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:a='http://www.w3.org/2005/08/addressing'"
            + " xmlns:o='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'><s:Header>"
            + "<a:Action>http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action><a:MessageID>urn:uuid:m1</a:MessageID>"
            + "<o:Security><o:UsernameToken><o:Username>alice</o:Username><o:Password>" + password + "</o:Password></o:UsernameToken></o:Security>"
            + "</s:Header><s:Body><t:RequestSecurityToken xmlns:t='http://schemas.xmlsoap.org/ws/2005/02/trust'>"
            + "<wsp:AppliesTo xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy'><a:EndpointReference><a:Address>" + REALM
            + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
            + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType></t:RequestSecurityToken></s:Body></s:Envelope>";
        // The WS-Trust envelope goes in the body slot, and contractId travels as a form parameter
        // beside it.
        Answer answer = call("POST", "soap", new HashMap<>(), rst, "contractId", "silentcontract");
        return answer.m_body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void securityTokenServiceIssuesForTheRightPasswordAndFaultsForAWrongOne() throws Exception
    {
        String response = issue("alice-password");
        // A successful reply must not carry the soap-prefixed envelope that the fault uses, and it
        // must echo the MessageID in RelatesTo.
        assertTrue(!response.contains("<soap:Envelope") && response.contains("<a:RelatesTo>urn:uuid:m1</a:RelatesTo>"), response);
        Document token = signedToken(response);
        assertEquals("alice", token.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
        // The same request with a wrong password gets a SOAP fault body.
        String fault = issue("wrong");
        assertTrue(fault.contains("<soap:Body><soap:Fault>"), fault);
    }

    @Test
    void securityTokenServiceSignsWithRsaSha256AsTheSignInDoes() throws Exception
    {
        // Checks the SignatureMethod and DigestMethod URIs of an issued token, so both the
        // signature and its digest must use SHA-256 with RSA.
        Document token = signedToken(issue("alice-password"));
        Element signature = (Element) token.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
            ((Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0)).getAttribute("Algorithm"));
        assertEquals("http://www.w3.org/2001/04/xmlenc#sha256",
            ((Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod").item(0)).getAttribute("Algorithm"));
    }

    @Test
    void requestedClaimsAreWrittenInsideTheClaimsElement() throws Exception
    {
        // Builds a request locally, without calling the service, to check how a claim is
        // serialized.
        WSFedRequestSecurityToken rst = new WSFedRequestSecurityToken(new Properties());
        rst.addClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name", null);
        String xml = rst.toDocumentString();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Element claims = (Element) root.getElementsByTagNameNS("http://schemas.xmlsoap.org/ws/2005/02/trust", "Claims").item(0);
        // Exactly one ClaimType, in any namespace, must sit inside a Claims element in the
        // WS-Trust namespace.
        assertTrue(claims != null && claims.getElementsByTagNameNS("*", "ClaimType").getLength() == 1, xml);
    }

    @Test
    void introductionGoesBackOnlyToAnAllowedRelayState() throws Exception
    {
        // A RelayState on the service's own application URL is answered with a 303 redirect to it.
        Answer own = call("GET", "/saml2/getintro", new HashMap<>(), null, "RelayState", "http://localhost:8080/osp/a/t1/idp/app");
        assertEquals(303, own.m_status);
        assertTrue(own.m_headers.get("location").startsWith("http://localhost:8080/osp/a/t1/idp/app"), own.m_headers.get("location"));
        // A RelayState on a foreign host gets a 400 answer and no Location header at all.
        Answer other = call("GET", "/saml2/getintro", new HashMap<>(), null, "RelayState", "http://elsewhere.example/x");
        assertEquals(400, other.m_status);
        assertNull(other.m_headers.get("location"));
    }

    @Test
    void saml1TransferPostsASignedResponseNamingTheUser() throws Exception
    {
        assertEquals(200, call("GET", "/saml/metadata", new HashMap<>(), null).m_status);
        Map<String, String> cookies = new HashMap<>();
        Answer login = call("POST", "/app/login", cookies, null, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        // Starts the transfer to sp1 by its card id, with the session from the login above.
        Answer post = call("GET", "/app/its", cookies, null, "tpAuthCardId", "saml-sp1-$default-sp-card$");
        assertEquals("/jsp/saml1post.jsp", post.m_forward, post.m_body.toString());
        assertEquals("http://localhost:8080/sp1", post.m_attributes.get("url"));
        // SAMLResponse is Base64 of the XML response. It is decoded as UTF-8 and its assertion
        // signature is checked the same way as a WS-Federation token.
        Document response = signedToken(new String(Base64.getDecoder().decode((String) post.m_attributes.get("SAMLResponse")), StandardCharsets.UTF_8));
        assertEquals("alice", response.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
    }

    @Test
    void signOutWithAReplyEndsTheSessionAndGoesOnToTheReply() throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        call("POST", "/app/login", cookies, null, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "bob", "Ecom_Password", "bob-password");
        // With bob's session, a sign-out whose wreply is the trusted realm redirects there; the
        // status and body are shown if it does not.
        Answer out = call("GET", "idp", cookies, null, "wa", "wsignout1.0", "wreply", REALM);
        assertEquals(REALM, out.m_headers.get("location"), out.m_status + " " + out.m_body);
        // A sign-out with a foreign reply and no session gets no Location header.
        Answer other = call("GET", "idp", new HashMap<>(), null, "wa", "wsignout1.0", "wreply", "http://elsewhere.example/x");
        assertNull(other.m_headers.get("location"));
    }
}
