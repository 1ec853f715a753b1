package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLEncryptableObject;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML object whose content is encrypted (XML Encryption): built from
 * content to encrypt for a certificate, or read from an element holding
 * encrypted data, decrypted on demand with the keys of a key resolver.
 */
public abstract class XMLEncryptable extends XMLBase {
    private static final String DEFAULT_CONTENT_ALG = XMLCipher.AES_256_GCM;
    private static final String DEFAULT_KEY_ALG = XMLCipher.RSA_OAEP;

    static {
        // Registers the library's algorithms before any XMLCipher is created.
        Init.init();
    }

    private final X509Certificate m_certificate;
    private final LibraryKeyResolver m_keyResolver;
    private final Properties m_securityProperties;
    private final Element m_encrypted;
    private boolean m_decrypted;

    /**
     * Constructor for content to encrypt.
     *
     * @param certificate        certificate of the recipient
     * @param localName          element name
     * @param namespace          element namespace
     * @param securityProperties security properties
     */
    protected XMLEncryptable(X509Certificate certificate, String localName, Namespace namespace,
            Properties securityProperties) {
        super(localName, namespace);
        m_certificate = certificate;
        m_keyResolver = null;
        // A null set becomes an empty one, so getSecurityProperties never returns null.
        m_securityProperties = securityProperties == null ? new Properties() : securityProperties;
        m_encrypted = null;
        // Content built for encryption is plain from the start; only the element constructor
        // starts out undecrypted.
        m_decrypted = true;
    }

    /**
     * Constructor for encrypted data read from an element.
     *
     * @param element            element holding the encrypted data
     * @param keyResolver        resolver of the decryption keys
     * @param securityProperties security properties
     */
    protected XMLEncryptable(Element element, LibraryKeyResolver keyResolver, Properties securityProperties) {
        super(element);
        m_certificate = null;
        m_keyResolver = keyResolver;
        m_securityProperties = securityProperties == null ? new Properties() : securityProperties;
        m_encrypted = element;
        m_decrypted = false;
    }

    /**
     * Reads the decrypted content.
     *
     * @param element element now holding the decrypted content
     */
    protected abstract void parse(Element element);

    /**
     * Returns the object whose content is encrypted.
     *
     * @return object
     */
    protected abstract XMLEncryptableObject getEncryptableObject();

    @Override
    public Properties getSecurityProperties() {
        return m_securityProperties;
    }

    public boolean isDecrypted() {
        return m_decrypted;
    }

    /**
     * Decrypts the encrypted data in place (with the first key of the
     * resolver that works) and reads the content.
     *
     * @throws XmlDecryptionException if no key decrypts the data
     */
    protected void doDecrypt() throws XmlDecryptionException {
        Element encryptedData = null;
        // Only direct children are searched. With several EncryptedData children, the last one is
        // used.
        for (Node child = m_encrypted.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && EncryptionConstants.EncryptionSpecNS.equals(child.getNamespaceURI())
                    && EncryptionConstants._TAG_ENCRYPTEDDATA.equals(child.getLocalName())) {
                encryptedData = (Element) child;
            }
        }
        if (encryptedData == null) {
            throw new XmlDecryptionException("No encrypted data in " + m_encrypted.getLocalName());
        }
        // An object built for encryption has no resolver, so it cannot decrypt.
        if (m_keyResolver == null) {
            throw new XmlDecryptionException("No decryption keys available.");
        }
        // Keys are tried in resolver order. Only the last failure is kept as the cause.
        Exception last = null;
        for (Key key : m_keyResolver.getDecryptionKeys()) {
            try {
                XMLCipher cipher = XMLCipher.getInstance();
                // No key is given for decrypt mode; the content key comes from the EncryptedKey in
                // the key information and is unwrapped with the KEK set next.
                cipher.init(XMLCipher.DECRYPT_MODE, null);
                cipher.setKEK(key);
                // Replaces the EncryptedData in the document with its plain content, so
                // m_encrypted then holds what parse reads.
                cipher.doFinal(m_encrypted.getOwnerDocument(), encryptedData);
                m_decrypted = true;
                parse(m_encrypted);
                return;
            } catch (Exception e) {
                last = e;
            }
        }
        throw new XmlDecryptionException("Unable to decrypt " + m_encrypted.getLocalName(), last);
    }

    /**
     * Writes the element with, for content to encrypt, the element of the
     * encryptable object (unless its element already has content), which
     * the subclass then encrypts. An object already written and signed
     * comes in as it was signed.
     */
    @Override
    public Element append(Node parent) {
        Element element = super.append(parent);
        XMLEncryptableObject content = getEncryptableObject();
        // Only objects built for encryption whose element is still empty get content; an element
        // read from encrypted data is never refilled.
        if (m_encrypted == null && element.getFirstChild() == null) {
            // A signed object is copied from its signed root rather than written again, so the
            // signature and the content it covers come in as they were signed.
            if (content instanceof XMLSignable && ((XMLSignable) content).isSigned()) {
                element.appendChild(element.getOwnerDocument().importNode(((XMLSignable) content).getRoot(), true));
            } else {
                append(element, content);
            }
        }
        return element;
    }

    /**
     * Encrypts an element in place for the recipient's certificate: the
     * element becomes encrypted data whose key is encrypted with the
     * certificate's public key.
     *
     * @param element    element to encrypt
     * @param parameters encryption parameters; may be <code>null</code>
     */
    protected void appendEncryption(Element element, XmlEncParameters parameters) {
        // Parameters left unset fall back to AES-256-GCM for the content and RSA-OAEP for the
        // content key.
        String contentAlg = parameters != null && parameters.getCeAlg() != null ? parameters.getCeAlg()
                : DEFAULT_CONTENT_ALG;
        String keyAlg = parameters != null && parameters.getKeyManagementAlgorithm() != null
                ? parameters.getKeyManagementAlgorithm() : DEFAULT_KEY_ALG;
        try {
            Document document = element.getOwnerDocument();
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // The AES key size follows the content algorithm URI: one containing "128" gets 128
            // bits, one containing "192" gets 192, and any other gets 256. For example, the
            // aes128-gcm URI gives 128.
            generator.init(contentAlg.contains("128") ? 128 : contentAlg.contains("192") ? 192 : 256);
            SecretKey contentKey = generator.generateKey();
            XMLCipher keyCipher = XMLCipher.getInstance(keyAlg);
            // The fresh content key is wrapped with the recipient's public key; only the matching
            // private key unwraps it.
            keyCipher.init(XMLCipher.WRAP_MODE, m_certificate.getPublicKey());
            EncryptedKey encryptedKey = keyCipher.encryptKey(document, contentKey);
            XMLCipher dataCipher = XMLCipher.getInstance(contentAlg);
            dataCipher.init(XMLCipher.ENCRYPT_MODE, contentKey);
            EncryptedData encryptedData = dataCipher.getEncryptedData();
            KeyInfo keyInfo = new KeyInfo(document);
            keyInfo.add(encryptedKey);
            encryptedData.setKeyInfo(keyInfo);
            // With false, the whole element, not only its content, is replaced by the
            // EncryptedData.
            dataCipher.doFinal(document, element, false);
        } catch (Exception e) {
            // Failures surface as unchecked exceptions carrying the element name.
            throw new IllegalStateException("Error encrypting " + element.getLocalName(), e);
        }
    }
}
