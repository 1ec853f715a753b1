/*
 * Runs the SAML 2.0 identity provider of a started web application through its HTTP endpoints and
 * checks the results with the standard XML signature and encryption libraries. A one-time setup
 * makes a service provider key pair and adds two trusted service providers to the configuration.
 * Tests build AuthnRequest, LogoutRequest and ArtifactResolve messages by hand, log alice in
 * through the shared cookie map, and verify the signatures, encryption and status codes of the
 * answers. Other tests build SAML2 metadata, attribute, subject id, authentication and response
 * objects directly against the running tenant "t1" service.
 */
package internal.osp.oidp.service.saml2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.Signable;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.crypto.SelfSignedKeyPairFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.WebAppHarness;
import internal.osp.oidp.service.WebAppHarness.Answer;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.XPathAttribute;
import internal.osp.oidp.service.saml2.authentication.SAML2Authentication;
import internal.osp.oidp.service.saml2.provider.metadata.AttributeAuthorityDescriptor;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnResponse;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2EntitiesDescriptor;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.utils.EncryptionConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAML 2.0 identity provider of the web application's configuration (trusted service provider
 * http://localhost:8080/sp), called through the main servlet as OAuth2EndpointsTest does.
 */
class SAML2IdPTest
{
    /**
     * Base URL of the identity provider endpoints; its entity ID is this base plus "metadata", as
     * the metadata test checks.
     */
    private static final String IDP = "http://localhost:8080/osp/a/t1/idp/saml2/";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    /**
     * Two more trusted service providers with the key pair the test makes, both signing their
     * requests, with logout and artifact endpoints: SP_ENC asks for encrypted assertions, SP_KEYS does not.
     */
    private static final String SP_ENC = "http://localhost:8080/spenc";
    /**
     * Both providers get the same certificate, so the one private key in s_spKey signs their
     * requests and decrypts what is encrypted for SP_ENC.
     */
    private static final String SP_KEYS = "http://localhost:8080/spkeys";

    /**
     * One directory for the whole class, since the field is static and filled before the BeforeAll
     * method runs.
     */
    @TempDir
    static Path s_webApp;

    /**
     * Certificate returned by the harness start; its public key verifies every signature the
     * identity provider makes in these tests.
     */
    private static X509Certificate s_certificate;

    /**
     * Private key of the generated service provider pair, used to sign LogoutRequest,
     * ArtifactResolve and redirect queries, and as key-encryption key to decrypt assertions.
     */
    private static PrivateKey s_spKey;

    /** The cookies the servlet has set (the cluster cookie carries the session). */
    private static final Map<String, String> COOKIES = new HashMap<>();

    /**
     * Must run before any test, because the trusted providers exist only in the configuration
     * handed to WebAppHarness.start.
     */
    @BeforeAll
    static void start() throws Exception
    {
        SelfSignedKeyPairFactory.KeyCertData sp = SelfSignedKeyPairFactory.getInstance()
            .generateKeyPair("CN=sp", "RSA", 2048, "SHA256withRSA", 30, 0, false);
        s_spKey = sp.getPrivateKey();
        // The true flag turns on assertion encryption for SP_ENC only; the two fragments are
        // concatenated so both land in the configuration.
        String trustedSPs = trustedSP(SP_ENC, sp.getCertificate(), true) + trustedSP(SP_KEYS, sp.getCertificate(), false);
        // The trusted providers are inserted just before the closing SAML2IDP tag, which makes
        // them children of that element; this relies on the configuration text containing that
        // exact closing tag.
        s_certificate = WebAppHarness.start(s_webApp, idpcfg -> idpcfg.replace("</cfgo:SAML2IDP>", trustedSPs + "</cfgo:SAML2IDP>"));
    }

    /** The configuration of a trusted service provider with its metadata inline. */
    private static String trustedSP(String entity, java.security.cert.Certificate certificate, boolean encrypt) throws Exception
    {
        // The same certificate serves for signing and encryption, the POST consumer at index 0 is
        // the default, and index 1 is the artifact endpoint chosen when a request asks for
        // HTTP-Artifact.
        String metadata = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entity + "\">"
            + "<md:SPSSODescriptor WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + keyDescriptor("signing", certificate) + keyDescriptor("encryption", certificate)
            + "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + entity + "/slo\"/>"
            + "<md:AssertionConsumerService index=\"0\" isDefault=\"true\" Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\""
            + entity + "/acs\"/><md:AssertionConsumerService index=\"1\" Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact\" Location=\""
            + entity + "/artifact\"/></md:SPSSODescriptor></md:EntityDescriptor>";
        // The id is the text after the last slash of the entity, so the SP_ENC entity gives
        // "spenc" and SP_KEYS gives "spkeys".
        return "<cfgo:SAML2TrustedSP id=\"" + entity.substring(entity.lastIndexOf('/') + 1) + "\" displayName=\"SP\" authSourceRefs=\"users\">"
            + "<cfgo:Metadata value=\"" + metadata.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"/>"
            + "<cfgo:SAML2SPAccessSettings encryptAssertions=\"" + encrypt + "\"><cfgo:IdFormat><cfgo:IdFormatAttribute attrName=\"uid\"/>"
            + "</cfgo:IdFormat></cfgo:SAML2SPAccessSettings></cfgo:SAML2TrustedSP>";
    }

    private static String keyDescriptor(String use, java.security.cert.Certificate certificate) throws Exception
    {
        // The certificate goes in as one Base64 line of its DER encoding, the form
        // ds:X509Certificate expects.
        return "<md:KeyDescriptor use=\"" + use + "\"><ds:KeyInfo xmlns:ds=\"" + DS + "\"><ds:X509Data><ds:X509Certificate>"
            + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>";
    }

    /** Sends a GET (query parameters) or POST (form parameters) to /osp/a/t1/idp/saml2/{endpoint}. */
    private static Answer call(String method, String endpoint, String query, String... form) throws Exception
    {
        // A null query adds no "?"; every call shares COOKIES, so a session set by one call
        // carries into the next until a test clears the map.
        return WebAppHarness.send(method, IDP + endpoint + (query == null ? "" : "?" + query), null, null, COOKIES, form);
    }

    /** The query of an unsigned AuthnRequest by HTTP-Redirect. */
    private static String authnRequest(String issuer)
    {
        return authnRequest(issuer, "");
    }

    /** The query of an unsigned AuthnRequest by HTTP-Redirect, with more attributes. */
    private static String authnRequest(String issuer, String attributes)
    {
        // System.nanoTime gives each request a fresh ID, and the IssueInstant is cut to whole
        // seconds.
        return redirect("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"" + attributes + " ID=\"_r" + System.nanoTime()
            + "\" Version=\"2.0\" IssueInstant=\"" + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "\" Destination=\"" + IDP + "sso\">"
            + "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer + "</saml:Issuer></samlp:AuthnRequest>");
    }

    /** The query of an unsigned request by HTTP-Redirect (deflated, Base64, URL encoded). */
    private static String redirect(String xml)
    {
        // The true argument makes a raw DEFLATE stream without the zlib header and checksum, which
        // is what the HTTP-Redirect binding carries.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // Only one deflate call is made, so the compressed request must fit in these 4096 bytes.
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        // Base64 output holds "+", "/" and "=", which must be URL encoded; the fixed RelayState
        // "rs1" is what tests expect to be echoed back.
        return "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(buffer, length)),
            StandardCharsets.UTF_8) + "&RelayState=rs1";
    }

    private static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, every getElementsByTagNameNS lookup in the tests would find
        // nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    @Test
    void metadataNamesTheEntityAndTheSigningCertificate() throws Exception
    {
        Document metadata = parse(call("GET", "metadata", null).m_body.toByteArray());
        assertEquals(IDP + "metadata", metadata.getDocumentElement().getAttribute("entityID"));
        // Takes the first certificate in document order, which the test expects to be the signing
        // one.
        String certificate = metadata.getElementsByTagNameNS(DS, "X509Certificate").item(0).getTextContent();
        // The MIME decoder and trim accept the line breaks and padding whitespace that may
        // surround the Base64 text in the metadata.
        assertArrayEquals(s_certificate.getEncoded(), Base64.getMimeDecoder().decode(certificate.trim()));
    }

    @Test
    void theTrustedServiceProviderGetsASignedAssertionForTheUserWhoLogsIn() throws Exception
    {
        // COOKIES is static and test order is not fixed, so a session left by another test must be
        // dropped to reach the login page.
        COOKIES.clear();
        assertEquals("/jsp/login.jsp", call("GET", "sso", authnRequest("http://localhost:8080/sp")).m_forward);
        // Posts alice's credentials to the login form for session id 0, the sid the login flow
        // uses in these tests.
        call("POST", "sso", "sid=0", "cexid", "pwd", "option", "credential", "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        // With the login done, asking again for the same sid gives the page that posts the SAML
        // response to the provider.
        Answer answer = call("GET", "sso", "sid=0");
        assertEquals("/jsp/saml2post.jsp", answer.m_forward);
        assertEquals("http://localhost:8080/sp/acs", answer.m_attributes.get("url"));
        assertEquals("rs1", answer.m_attributes.get("RelayState"));

        // parmValue holds the Base64 SAML response that the POST page would submit.
        Document response = parse(Base64.getDecoder().decode((String) answer.m_attributes.get("parmValue")));
        Element assertion = (Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        assertEquals("alice", assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent());
        // The assertion itself must be signed, matching WantAssertionsSigned in the provider
        // metadata.
        assertSigned(assertion);
    }

    /** Sends the AuthnRequest without a session, logs alice in and returns the answer that carries the SAML response. */
    private static Answer logIn(String authnRequest) throws Exception
    {
        COOKIES.clear();
        call("GET", "sso", authnRequest);
        call("POST", "sso", "sid=0", "cexid", "pwd", "option", "credential", "Ecom_User_ID", "alice", "Ecom_Password", "alice-password");
        return call("GET", "sso", "sid=0");
    }

    /** Checks that the assertion carries a valid enveloped signature of the tenant's key. */
    private static void assertSigned(Element assertion) throws Exception
    {
        // Declares ID as an ID attribute so the signature's "#..." reference resolves to this
        // element; without it, validation cannot find what was signed.
        assertion.setIdAttribute("ID", true);
        Element signature = (Element) assertion.getElementsByTagNameNS(DS, "Signature").item(0);
        // The signature must be a direct child of the assertion, which is what an enveloped
        // signature means here.
        assertEquals(assertion, signature.getParentNode());
        DOMValidateContext validation = new DOMValidateContext(s_certificate.getPublicKey(), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation).validate(validation));
    }

    @Test
    void aServiceProviderThatAsksForEncryptionGetsTheAssertionEncryptedForItsKey() throws Exception
    {
        Answer answer = logIn(authnRequest(SP_ENC));
        assertEquals(SP_ENC + "/acs", answer.m_attributes.get("url"));

        Document response = parse(Base64.getDecoder().decode((String) answer.m_attributes.get("parmValue")));
        // No plain Assertion may remain anywhere in the response, only the encrypted form.
        assertEquals(0, response.getElementsByTagNameNS(SAML, "Assertion").getLength());
        Element encrypted = (Element) response.getElementsByTagNameNS(SAML, "EncryptedAssertion").item(0);
        XMLCipher cipher = XMLCipher.getInstance();
        // No data key is given because it is read from the EncryptedData; the KEK set next unwraps
        // that key with the provider's private key.
        cipher.init(XMLCipher.DECRYPT_MODE, null);
        cipher.setKEK(s_spKey);
        // doFinal replaces the EncryptedData element in the document with the decrypted content,
        // so the assertion then sits inside EncryptedAssertion.
        cipher.doFinal(response, (Element) encrypted.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, "EncryptedData").item(0));
        Element assertion = (Element) encrypted.getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertEquals("alice", assertion.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent());
        // Decrypting must leave the inner signature intact, so it still validates against the
        // identity provider certificate.
        assertSigned(assertion);
    }

    @Test
    void theServiceProviderLogsTheUserOutWithASignedLogoutRequest() throws Exception
    {
        // Logging in through SP_KEYS first creates the session the LogoutRequest is meant to end.
        assertEquals(SP_KEYS + "/acs", logIn(authnRequest(SP_KEYS)).m_attributes.get("url"));

        // The same redirect helper deflates and encodes the LogoutRequest and adds RelayState
        // "rs1" before SigAlg is appended.
        String query = redirect("<samlp:LogoutRequest xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"_l"
            + System.nanoTime() + "\" Version=\"2.0\" IssueInstant=\"" + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
            + "\" Destination=\"" + IDP + "slo\"><saml:Issuer>" + SP_KEYS + "</saml:Issuer><saml:NameID>alice</saml:NameID></samlp:LogoutRequest>")
            + "&SigAlg=" + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", StandardCharsets.UTF_8);
        // For the HTTP-Redirect binding the signature covers the exact query text SAMLRequest,
        // RelayState and SigAlg in that order; changing the order or encoding of those bytes makes
        // it fail.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(s_spKey);
        signature.update(query.getBytes(StandardCharsets.UTF_8));
        // The Signature parameter is added after signing, so it is not part of the signed bytes.
        Answer answer = call("GET", "slo", query + "&Signature="
            + URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), StandardCharsets.UTF_8));

        // The LogoutResponse goes back to the service provider's logout endpoint by HTTP-Redirect.
        String location = answer.m_headers.get("location");
        assertTrue(location.startsWith(SP_KEYS + "/slo?SAMLResponse="), location);
        // The response query is checked against the identity provider's public key over the
        // parameters it lists.
        assertTrue(Signable.verifyQueryString(location.substring(location.indexOf('?') + 1), List.of("SAMLResponse", "RelayState"),
            s_certificate.getPublicKey()));
        // The regular expression keeps only the value of the SAMLResponse parameter, which is then
        // URL decoded before Base64 decoding.
        String samlResponse = URLDecoder.decode(location.replaceAll(".*SAMLResponse=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        // True again means raw DEFLATE, matching how the redirect binding compresses messages.
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getDecoder().decode(samlResponse));
        // A single inflate call into 8192 bytes, so the logout response must expand to no more
        // than that.
        byte[] xml = new byte[8192];
        Document response = parse(java.util.Arrays.copyOf(xml, inflater.inflate(xml)));
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success",
            ((Element) response.getElementsByTagNameNS(SAMLP, "StatusCode").item(0)).getAttribute("Value"));
        // The session has ended: the next request of the service provider meets the login page.
        assertEquals("/jsp/login.jsp", call("GET", "sso", authnRequest(SP_KEYS)).m_forward);
    }

    @Test
    void theServiceProviderResolvesTheArtifactItGetsWithASignedArtifactResolve() throws Exception
    {
        // The ProtocolBinding attribute asks for HTTP-Artifact, so the identity provider uses the
        // index 1 artifact endpoint instead of the default POST one.
        Answer answer = logIn(authnRequest(SP_KEYS, " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact\""));
        assertEquals(SP_KEYS + "/artifact", answer.m_attributes.get("url"));
        // In this binding parmValue carries the artifact, not a response, and that value is
        // resolved below.
        assertEquals("SAMLart", answer.m_attributes.get("parmName"));

        String id = "_ar" + System.nanoTime();
        Document resolve = parse(("<samlp:ArtifactResolve xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id
            + "\" Version=\"2.0\" IssueInstant=\"" + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "\" Destination=\""
            + IDP + "soap\"><saml:Issuer>" + SP_KEYS + "</saml:Issuer><samlp:Artifact>" + answer.m_attributes.get("parmValue")
            + "</samlp:Artifact></samlp:ArtifactResolve>").getBytes(StandardCharsets.UTF_8));
        Element root = resolve.getDocumentElement();
        // Marks ID as an ID attribute so the "#" reference built next points at the root element.
        root.setIdAttribute("ID", true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the signature out of its own digest, and exclusive
        // canonicalization fixes the bytes that get hashed.
        Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
            List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        factory.newXMLSignature(factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
            (C14NMethodParameterSpec) null), factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference)), null)
            .sign(new DOMSignContext(s_spKey, root, root.getLastChild()));
        StringWriter xml = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The XML declaration is dropped because this text is embedded in a SOAP body, where a
        // declaration would make the envelope malformed.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(resolve), new StreamResult(xml));

        // A new empty cookie map is used since the back-channel resolve comes from the provider,
        // not from the browser session.
        Answer soap = WebAppHarness.send("POST", IDP + "soap", null, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body>" + xml + "</soap:Body></soap:Envelope>", new HashMap<>());
        Element artifactResponse = (Element) parse(soap.m_body.toByteArray()).getElementsByTagNameNS(SAMLP, "ArtifactResponse").item(0);
        // InResponseTo must name the ArtifactResolve ID, tying the answer to the signed request.
        assertEquals(id, artifactResponse.getAttribute("InResponseTo"));
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success",
            ((Element) artifactResponse.getElementsByTagNameNS(SAMLP, "StatusCode").item(0)).getAttribute("Value"));
        Element response = (Element) artifactResponse.getElementsByTagNameNS(SAMLP, "Response").item(0);
        // The Response held in the ArtifactResponse is the one issued at login, so its subject is
        // alice.
        assertEquals("alice", response.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent());
    }

    @Test
    void anUnknownServiceProviderIsRefused() throws Exception
    {
        // Cleared so the refusal is judged without any session from earlier tests.
        COOKIES.clear();
        Answer answer = call("GET", "sso", authnRequest("http://localhost:8080/other"));
        // No login page and no SAML response: the browser is sent to the identity service's main page.
        assertNull(answer.m_forward);
        assertTrue(answer.m_body.toString().contains(".href='http://localhost:8080/osp/a/t1/idp/app?first=false'"), answer.m_body.toString());
    }

    @Test
    void xpathAttributeNamesWithPrefixesOfOneNamespaceAreEqual() throws Exception
    {
        // Two XPath attributes with the same path and namespace URI but different prefixes.
        XPathAttribute p = new XPathAttribute("/x/p:b", Namespace.get("urn:n", "p"), null, new Properties());
        XPathAttribute q = new XPathAttribute("/x/q:b", Namespace.get("urn:n", "q"), null, new Properties());
        // Name equality is expected to follow the namespace URI, not the prefix text.
        assertTrue(p.nameEquals(q));
    }

    @Test
    void aParsedAttributeValueKeepsItsXsiTypeWhenWrittenAgain() throws Exception
    {
        // The value is declared with xsi:type "xs:integer" through prefixes bound on the Attribute
        // element.
        Element parsed = parse(("<saml:Attribute xmlns:saml=\"" + SAML + "\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Name=\"age\"><saml:AttributeValue xsi:type=\"xs:integer\">42"
            + "</saml:AttributeValue></saml:Attribute>").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        // The attribute is parsed into a SAML2Attribute and then written again into the same
        // document.
        Element written = SAML2Attribute.createAttribute(parsed, null, new Properties()).createElement(parsed.getOwnerDocument());
        assertEquals("xs:integer", ((Element) written.getElementsByTagNameNS(SAML, "AttributeValue").item(0))
            .getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type"));
    }

    /** The identity service of the started configuration. */
    private static NIDPAuthenticationService service()
    {
        // Looks up the "idp" service of tenant "t1", the one the harness started.
        return (NIDPAuthenticationService) OSPContext.getOSPContext().getTenant("t1").getService("idp");
    }

    /** The root element of metadata whose md prefix the root element declares. */
    private static Element parseMetadata(String xml) throws Exception
    {
        // The md namespace is added at the first ">", the end of the root start tag;
        // "<md:EntitiesDescriptor>" becomes "<md:EntitiesDescriptor xmlns:md=...>". This needs a
        // root tag that is not self-closing and no ">" before its end.
        return parse(xml.replaceFirst(">", " xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">")
            .getBytes(StandardCharsets.UTF_8)).getDocumentElement();
    }

    /** The local names of the element children. */
    private static List<String> children(Element element)
    {
        List<String> names = new ArrayList<>();
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Only element nodes are kept, so whitespace and text between children do not appear
            // in the list.
            if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
                names.add(child.getLocalName());
            }
        }
        return names;
    }

    @Test
    void anAttributeAddedToTheAttributeAuthorityShowsInTheMetadata() throws Exception
    {
        SAML2Attribute[] mail = { SAML2Attribute.createAttribute(parse(("<saml:Attribute xmlns:saml=\"" + SAML + "\" Name=\"mail\"/>")
            .getBytes(StandardCharsets.UTF_8)).getDocumentElement(), service(), new Properties()) };
        ((SAML2Protocol) service().getConfigurationManager().getProtocolDescriptor("saml2")).addAttributeAuthorityDescriptor(mail);
        ((SAMLProtocol) service().getConfigurationManager().getProtocolDescriptor("saml")).addAttributeAuthorityDescriptor(mail);

        // The first AttributeAuthorityDescriptor in the served metadata must now list "mail" as
        // its first attribute.
        Element authority = (Element) parse(call("GET", "metadata", null).m_body.toByteArray())
            .getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:metadata", "AttributeAuthorityDescriptor").item(0);
        assertEquals("mail", ((Element) authority.getElementsByTagNameNS(SAML, "Attribute").item(0)).getAttribute("Name"));
    }

    @Test
    void aSubjectIdMadeWithTheTenantsOwnKeyIsDecoded() throws Exception
    {
        KeyLibrary keys = OSPContext.getOSPContext().getTenant("t1").getKeyLibrary();
        // The tenant key library must hold this alias for the subject id round trip below.
        assertTrue(keys.containsAlias("AES-t1-120"));
        // An id encoded for alice of source "users" and provider SP_KEYS is decoded with the same
        // provider, keys and tenant, and must give the source and principal back.
        SubjectId decoded = new SubjectId(new SubjectId("users", "alice", SP_KEYS, keys, "t1").getId(), SP_KEYS, keys, "t1");
        assertEquals("users", decoded.getAuthSourceId());
        assertEquals("alice", decoded.getPrincipalId());
    }

    @Test
    void attributeAuthorityMetadataIsWrittenInTheSchemaOrder() throws Exception
    {
        // The input children follow the schema order: AttributeService, then NameIDFormat, then
        // AttributeProfile.
        Element parsed = parseMetadata("<md:AttributeAuthorityDescriptor protocolSupportEnumeration=\"" + SAMLP + "\">"
            + "<md:AttributeService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\" Location=\"http://localhost:8080/aa\"/>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
            + "<md:AttributeProfile>urn:oasis:names:tc:SAML:2.0:profiles:attribute:basic</md:AttributeProfile>"
            + "</md:AttributeAuthorityDescriptor>");
        // The descriptor is read by its factory and written again; the check is on the order of
        // the child elements written.
        Element written = AttributeAuthorityDescriptor.getFactory(service(), new Properties()).newInstance(parsed)
            .createElement(parsed.getOwnerDocument());
        assertEquals(List.of("AttributeService", "NameIDFormat", "AttributeProfile"), children(written));
    }

    @Test
    void aGroupOfEntitiesIsWrittenWithItsEntities() throws Exception
    {
        Element parsed = parseMetadata("<md:EntitiesDescriptor><md:EntityDescriptor entityID=\"" + SP_KEYS + "\">"
            + "<md:SPSSODescriptor protocolSupportEnumeration=\"" + SAMLP + "\"><md:AssertionConsumerService index=\"0\""
            + " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + SP_KEYS + "/acs\"/>"
            + "</md:SPSSODescriptor></md:EntityDescriptor></md:EntitiesDescriptor>");
        // The group is read and written by its factory; the checks that follow require the nested
        // EntityDescriptor and its SPSSODescriptor to be written too.
        Element written = SAML2EntitiesDescriptor.getFactory(service(), new Properties()).newInstance(parsed)
            .createElement(parsed.getOwnerDocument());
        assertEquals(List.of("EntityDescriptor"), children(written));
        // getFirstChild must be the EntityDescriptor element itself, so no text node may come
        // before it.
        assertEquals(List.of("SPSSODescriptor"), children((Element) written.getFirstChild()));
    }

    @Test
    void aProviderAuthenticationWithADefaultRefreshTimeIsRefreshedOnlyOnceItHasPassed() throws Exception
    {
        SAML2Protocol protocol = (SAML2Protocol) service().getConfigurationManager().getProtocolDescriptor("saml2");
        // The last argument is 15 minutes in milliseconds (15 * 60 * 1000 = 900000).
        SAML2Authentication authentication = new SAML2Authentication(service(), null, true, new NIDPIdentity("alice"),
            "http://localhost:8080/idp2", protocol.getPrimaryHTTPInterface(), "s1", 0, 15 * 60 * 1000);
        long now = System.currentTimeMillis();
        // One authentication context dated at now is added.
        authentication.addAuthnContext(new NIDPAuthnContext(service(), null, null, now, 0, null, Collections.emptyMap()));
        // One minute later (now + 60000 ms) is before the 900000 ms mark, so no refresh is due.
        assertFalse(authentication.isTimeToRefresh(now + 60 * 1000));
        // Sixteen minutes later (now + 960000 ms) is past the 900000 ms mark, so a refresh is due.
        assertTrue(authentication.isTimeToRefresh(now + 16 * 60 * 1000));
    }

    @Test
    void aResponseWithoutBindingIsReadBackFromItsSerializationBundle() throws Exception
    {
        SAML2Protocol protocol = (SAML2Protocol) service().getConfigurationManager().getProtocolDescriptor("saml2");
        // The request context is held per thread; the finally block removes it so later tests on
        // this thread do not inherit it.
        OSPRequestContext context = new OSPRequestContext(service(), OSPContext.getOSPContext().getTenant("t1"));
        try
        {
            // The primary HTTP interface is set on the context before the response is built
            // against that interface.
            context.setRequestInterface(protocol.getPrimaryHTTPInterface());
            byte[] xml = ("<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"_s1\" Version=\"2.0\""
                + " IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>http://localhost:8080/idp2</saml:Issuer><samlp:Status>"
                + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status></samlp:Response>")
                .getBytes(StandardCharsets.UTF_8);
            // The response is built for the identity provider's own service provider side, with no
            // binding given.
            SAML2AuthnResponse response = SAML2AuthnResponse.getFactory(protocol.getMeSP(protocol.getPrimaryHTTPInterface()), null,
                service(), new Properties()).newInstance(parse(xml).getDocumentElement());
            // The original bytes are set before the serialization bundle is taken from the
            // response.
            response.setOriginalDocument(xml);
            String bundle = response.getSerializationBundle();

            // The object is rebuilt through the reflective constructor path: the constructor
            // signature and the parameters made from the bundle.
            SAML2AuthnResponse read = SAML2AuthnResponse.class.getConstructor(SAML2AuthnResponse.getConstructorSignature())
                .newInstance(SAML2AuthnResponse.getConstructorParameters(service(), bundle, new Properties()));
            // The post-constructor step is called with the same bundle to finish the rebuilt
            // object.
            read.setPostConstructorParameters(service(), bundle, new Properties());
            assertEquals("_s1", read.getId());
            // No binding was set, and the rebuilt response must keep that as null.
            assertNull(read.getBinding());
        }
        finally
        {
            context.removeThreadLocal();
        }
    }
}
