package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.exception.CoreSigningException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.InclusiveNamespaces;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML object that can carry an enveloped XML signature: signing with a
 * private key, verifying with a public key, and recording which parts of a
 * document a verified signature covers (so callers can check that the data
 * they use was signed).
 */
public abstract class XMLSignable extends XMLBase {
    /**
     * DOM user data key marking the element covered by a verified signature.
     */
    private static final String SIGNED_DATA_MARKER = XMLSignable.class.getName() + ".signed";
    private static final String DEFAULT_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String DEFAULT_DIGEST = "http://www.w3.org/2001/04/xmlenc#sha256";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    private static final String ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
    private static final String[] ID_ATTRIBUTES = {"ID", "Id", "AssertionID", "RequestID", "ResponseID", "id"};

    static {
        Init.init();
    }

    private final Properties m_securityProperties;
    private Element m_root;

    /**
     * Constructor for a new object.
     *
     * @param localName          element name
     * @param namespace          element namespace
     * @param securityProperties security properties
     */
    protected XMLSignable(String localName, Namespace namespace, Properties securityProperties) {
        super(localName, namespace);
        m_securityProperties = securityProperties == null ? new Properties() : securityProperties;
    }

    /**
     * Constructor for an object read from an element.
     *
     * @param element            element
     * @param securityProperties security properties
     */
    protected XMLSignable(Element element, Properties securityProperties) {
        super(element);
        m_securityProperties = securityProperties == null ? new Properties() : securityProperties;
        m_root = element;
    }

    @Override
    public Properties getSecurityProperties() {
        return m_securityProperties;
    }

    /**
     * Returns the element the signature is in (the one built or read last).
     *
     * @return element
     */
    public Element getRoot() {
        return m_root != null ? m_root : getElement();
    }

    public void setRoot(Element root) {
        m_root = root;
    }

    /* Signature markers */

    /**
     * Makes an attribute of an element its ID attribute (so signature
     * references can find it).
     *
     * @param element  element
     * @param attrName attribute name
     */
    public static void registerResolverElement(Element element, String attrName) {
        if (element != null && attrName != null && element.hasAttributeNS(null, attrName)) {
            element.setIdAttributeNS(null, attrName, true);
        }
    }

    private static Element elementOf(XMLBase object) {
        if (object == null) {
            return null;
        }
        return object instanceof XMLSignable ? ((XMLSignable) object).getRoot() : object.getElement();
    }

    /**
     * Returns the marker of the verified signature covering an object.
     *
     * @param object object
     * @return marker, or <code>null</code> when no verified signature covers
     * it
     */
    public static String getSignedDataMarkerValue(XMLBase object) {
        for (Node node = elementOf(object); node != null; node = node.getParentNode()) {
            Object marker = node.getUserData(SIGNED_DATA_MARKER);
            if (marker != null) {
                return (String) marker;
            }
        }
        return null;
    }

    /**
     * Returns whether an object lies within the data covered by a verified
     * signature.
     *
     * @param object object
     * @param marker marker of the signature
     * @return <code>true</code> if it does
     */
    public static boolean partOfSignedData(XMLBase object, String marker) {
        if (marker == null) {
            return false;
        }
        for (Node node = elementOf(object); node != null; node = node.getParentNode()) {
            if (marker.equals(node.getUserData(SIGNED_DATA_MARKER))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all signature markers from a document (for example from one
     * just parsed).
     *
     * @param document document
     */
    public static void resetSigningRequiredMarker(Document document) {
        clearMarkers(document.getDocumentElement());
    }

    private static void clearMarkers(Node node) {
        for (Node n = node; n != null; n = n.getNextSibling()) {
            n.setUserData(SIGNED_DATA_MARKER, null, null);
            if (n.getFirstChild() != null) {
                clearMarkers(n.getFirstChild());
            }
        }
    }

    /* Signing */

    private Element getSignatureElement() {
        Element root = getRoot();
        if (root == null) {
            return null;
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && Constants.SignatureSpecNS.equals(child.getNamespaceURI())
                    && Constants._TAG_SIGNATURE.equals(child.getLocalName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Returns whether the object carries a signature.
     *
     * @return <code>true</code> if it does
     */
    public boolean isSigned() {
        return getSignatureElement() != null;
    }

    /**
     * Removes the signature of the object.
     */
    public void clearSignature() {
        Element signature = getSignatureElement();
        if (signature != null) {
            signature.getParentNode().removeChild(signature);
        }
    }

    private static String idOf(Element element) {
        for (String name : ID_ATTRIBUTES) {
            if (element.hasAttributeNS(null, name)) {
                element.setIdAttributeNS(null, name, true);
                return element.getAttributeNS(null, name);
            }
        }
        return null;
    }

    /**
     * Signs the object with an enveloped signature placed after its issuer
     * (or first).
     *
     * @param key         private key
     * @param certificate certificate of the key (put in the key information
     *                    unless the parameters say otherwise); may be
     *                    <code>null</code>
     * @param parameters  signature parameters; may be <code>null</code>
     * @throws CoreSigningException if signing fails
     */
    public void sign(Key key, X509Certificate certificate, XmlDSigParameters parameters) throws CoreSigningException {
        Element root = getRoot();
        if (root == null) {
            throw new CoreSigningException(this, "Nothing to sign");
        }
        clearSignature();
        String sigAlg = parameters != null && parameters.getSigAlg() != null ? parameters.getSigAlg()
                : "EC".equalsIgnoreCase(key.getAlgorithm()) ? ECDSA_SHA256 : RSA_SHA256;
        String c14nAlg = parameters != null && parameters.getC14nAlg() != null ? parameters.getC14nAlg() : DEFAULT_C14N;
        String digestAlg = parameters != null && parameters.getDigestAlg() != null ? parameters.getDigestAlg()
                : DEFAULT_DIGEST;
        try {
            XMLSignature signature = new XMLSignature(root.getOwnerDocument(), "", sigAlg, c14nAlg);
            Node before = root.getFirstChild();
            while (before != null && !(before.getNodeType() == Node.ELEMENT_NODE
                    && "Issuer".equals(before.getLocalName()))) {
                before = before.getNextSibling();
            }
            before = before == null ? firstElement(root) : before.getNextSibling();
            root.insertBefore(signature.getElement(), before);
            Transforms transforms = new Transforms(root.getOwnerDocument());
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            String prefixes = inclusivePrefixes();
            if (c14nAlg.contains("xml-exc-c14n") && !prefixes.isEmpty()) {
                transforms.addTransform(c14nAlg,
                        new InclusiveNamespaces(root.getOwnerDocument(), prefixes).getElement());
            } else {
                transforms.addTransform(c14nAlg);
            }
            String id = idOf(root);
            signature.addDocument(id == null ? "" : '#' + id, transforms, digestAlg);
            // The root is resolved by itself: it may not be in its document yet (an assertion
            // signed while the response around it is being built).
            signature.addResourceResolver(new ResourceResolverSpi() {
                @Override
                public boolean engineCanResolveURI(ResourceResolverContext context) {
                    return id != null && ('#' + id).equals(context.uriToResolve);
                }

                @Override
                public XMLSignatureInput engineResolveURI(ResourceResolverContext context) {
                    XMLSignatureInput input = new XMLSignatureInput(root);
                    input.setExcludeComments(true);
                    return input;
                }
            });
            XmlKeyIdentification keyId = parameters == null ? null : parameters.getKeyIdentification();
            if (certificate != null && keyId != XmlKeyIdentification.NONE) {
                if (keyId == XmlKeyIdentification.KEY_VALUE) {
                    signature.addKeyInfo(certificate.getPublicKey());
                } else {
                    signature.addKeyInfo(certificate);
                }
            }
            signature.sign(key);
        } catch (XMLSecurityException e) {
            throw new CoreSigningException("Error signing " + root.getLocalName(), e);
        }
    }

    /**
     * Returns the namespaces whose declarations exclusive canonicalization
     * keeps when this object is signed (the prefixes of its
     * InclusiveNamespaces list); none by default.
     *
     * @return namespaces
     */
    protected Collection<? extends Namespace> getInclusiveNamespaces() {
        return Collections.emptyList();
    }

    private String inclusivePrefixes() {
        StringBuilder prefixes = new StringBuilder();
        Collection<? extends Namespace> namespaces = getInclusiveNamespaces();
        if (namespaces != null) {
            for (Namespace namespace : namespaces) {
                if (prefixes.length() > 0) {
                    prefixes.append(' ');
                }
                prefixes.append(namespace.getPrefix().isDefault() ? "#default" : namespace.getPrefix().getValue());
            }
        }
        return prefixes.toString();
    }

    private static Node firstElement(Element root) {
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return child;
            }
        }
        return null;
    }

    /* Verifying */

    private XMLSignature readSignature() throws XmlSecException {
        Element element = getSignatureElement();
        if (element == null) {
            throw new XmlSignatureMissingException("Digital signature is required.");
        }
        registerIds(getRoot());
        try {
            return new XMLSignature(element, "");
        } catch (XMLSecurityException e) {
            throw new XmlSignatureValidationException("Invalid signature.", e);
        }
    }

    private static void registerIds(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            for (String name : ID_ATTRIBUTES) {
                if (name.equals(attr.getLocalName() != null ? attr.getLocalName() : attr.getName())) {
                    element.setIdAttributeNode(attr, true);
                }
            }
        }
    }

    /**
     * Marks the data covered by a verified signature.
     */
    private void markSigned(XMLSignature signature) throws XMLSecurityException {
        String marker = UUID.randomUUID().toString();
        for (int i = 0; i < signature.getSignedInfo().getLength(); i++) {
            Reference reference = signature.getSignedInfo().item(i);
            String uri = reference.getURI();
            Element covered = uri == null || uri.isEmpty() ? getRoot().getOwnerDocument().getDocumentElement()
                    : getRoot().getOwnerDocument().getElementById(uri.startsWith("#") ? uri.substring(1) : uri);
            if (covered != null) {
                covered.setUserData(SIGNED_DATA_MARKER, marker, null);
            }
        }
    }

    /**
     * Verifies the signature with a key.
     *
     * @param key public key
     * @return <code>true</code> if the signature verifies
     * @throws XmlSecException if the object has no readable signature
     */
    public boolean verify(Key key) throws XmlSecException {
        XMLSignature signature = readSignature();
        try {
            if (key instanceof PublicKey ? signature.checkSignatureValue((PublicKey) key)
                    : signature.checkSignatureValue((javax.crypto.SecretKey) key)) {
                markSigned(signature);
                return true;
            }
            return false;
        } catch (XMLSecurityException | ClassCastException e) {
            throw new XmlSignatureValidationException("Signature validation failed.", e);
        }
    }

    /**
     * Verifies the signature with the keys of a signer.
     *
     * @param signer signer's keys
     * @return <code>true</code> if one of them verifies the signature
     * @throws XmlSecException if the object has no readable signature
     */
    public boolean verify(HasSignaturePublicKey signer) throws XmlSecException {
        KeyInfo keyInfo = readSignature().getKeyInfo();
        PublicKey named = keyInfo != null ? signer.getSignatureKey(keyInfo) : null;
        if (named != null && verify(named)) {
            return true;
        }
        for (PublicKey key : signer.getSignatureKeys()) {
            if (verify(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies the signature with the key its key information names.
     *
     * @return the key that verified the signature, or <code>null</code>
     * @throws XmlSecException if the object has no readable signature
     */
    public Key verify() throws XmlSecException {
        XMLSignature signature = readSignature();
        try {
            if (signature.getKeyInfo() == null) {
                return null;
            }
            X509Certificate cert = signature.getKeyInfo().getX509Certificate();
            PublicKey key = cert != null ? cert.getPublicKey() : signature.getKeyInfo().getPublicKey();
            if (key != null && signature.checkSignatureValue(key)) {
                markSigned(signature);
                return key;
            }
            return null;
        } catch (XMLSecurityException e) {
            throw new XmlSignatureValidationException("Signature validation failed.", e);
        }
    }

    /**
     * Signs a query string as the SAML HTTP-Redirect binding does: the parameter SigAlg is added,
     * the named parameters followed by SigAlg, as they stand in the query (URL-encoded), are
     * joined by '&amp;' and signed, and the signature is added, in Base64, as the parameter
     * Signature.
     *
     * @param uc                  the URI whose query is signed
     * @param nvpsToSignTogether  names of the signed parameters, in order
     * @param key                 private key
     * @param sigAlg              XML signature algorithm URI
     * @param provider            provider of the signature; <code>null</code> for the default
     * @return the URI with SigAlg and Signature added
     */
    public static UriConstructor signQuery(UriConstructor uc, Iterable<? extends String> nvpsToSignTogether, PrivateKey key,
            String sigAlg, Provider provider)
            throws XmlSecException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        String algorithm = XmlDSig.toJava(sigAlg);
        if (algorithm == null) {
            throw new XmlSecException("Unknown signature algorithm " + sigAlg);
        }
        uc.setQueryItem("SigAlg", sigAlg);
        String query = URI.create(uc.toString()).getRawQuery();
        Map<String, String> raw = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                raw.putIfAbsent(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        StringBuilder signed = new StringBuilder();
        for (String name : nvpsToSignTogether) {
            if (raw.containsKey(name)) {
                signed.append(name).append('=').append(raw.get(name)).append('&');
            }
        }
        signed.append("SigAlg=").append(raw.get("SigAlg"));
        Signature signature = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        signature.update(signed.toString().getBytes(StandardCharsets.UTF_8));
        return uc.setQueryItem("Signature", Base64.getEncoder().encodeToString(signature.sign()));
    }
}
