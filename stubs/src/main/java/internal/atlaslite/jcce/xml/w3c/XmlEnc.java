// Replaces outside code: the library's XML encryption support (on Apache Santuario), written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.RetrievalMethod;
import org.apache.xml.security.keys.content.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML encryption of elements (a random content key, transported with the recipient's public
 * key) and decryption, with the algorithm URIs of XML-Enc 1.0 and 1.1 and their preference
 * order.
 */
public final class XmlEnc
{
	/** The XML-Enc namespace. */
	public static final Namespace XENC_NS = Namespace.get("http://www.w3.org/2001/04/xmlenc#", "xenc");

	/** The XML-Enc 1.1 namespace. */
	public static final Namespace XENC11_NS = Namespace.get("http://www.w3.org/2009/xmlenc11#", "xenc11");

	/** xenc11:MGF, the mask generation function of RSA-OAEP. */
	public static final QName MGF = new QName("MGF", XENC11_NS);

	/** xenc:OAEPparams. */
	public static final QName OAEP_PARAMS = new QName("OAEPparams", XENC_NS);

	public static final String RSA_1_5 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

	public static final String RSA_OAEP_MGF1P = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

	public static final String RSA_OAEP = "http://www.w3.org/2009/xmlenc11#rsa-oaep";

	public static final String ECDH_ES = "http://www.w3.org/2009/xmlenc11#ECDH-ES";

	public static final String AES128_CBC = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";

	public static final String AES192_CBC = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";

	public static final String AES256_CBC = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

	public static final String AES128_GCM = "http://www.w3.org/2009/xmlenc11#aes128-gcm";

	public static final String AES192_GCM = "http://www.w3.org/2009/xmlenc11#aes192-gcm";

	public static final String AES256_GCM = "http://www.w3.org/2009/xmlenc11#aes256-gcm";

	public static final String TRIPLEDES_CBC = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

	/** Key transport algorithms, most preferred first. */
	private static final List<String> KEY_MANAGEMENT = Arrays.asList(RSA_OAEP, RSA_OAEP_MGF1P, ECDH_ES, RSA_1_5);

	/** Content encryption algorithms, most preferred first. */
	private static final List<String> CONTENT_ENCRYPTION = Arrays.asList(AES256_GCM, AES192_GCM, AES128_GCM, AES256_CBC, AES192_CBC,
		AES128_CBC, TRIPLEDES_CBC);

	/** Orders key transport algorithm URIs, most preferred first; unknown ones last. */
	public static final Comparator<String> KEY_MANAGEMENT_ALG_COMPARATOR = byPreference(KEY_MANAGEMENT);

	/** Orders content encryption algorithm URIs, most preferred first; unknown ones last. */
	public static final Comparator<String> CONTENT_ENCRYPTION_ALG_COMPARATOR = byPreference(CONTENT_ENCRYPTION);

	static
	{
		Init.init();
	}

	private XmlEnc()
	{
	}

	private static Comparator<String> byPreference(final List<String> order)
	{
		return new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				int ia = order.indexOf(a);
				int ib = order.indexOf(b);
				ia = ia < 0 ? Integer.MAX_VALUE : ia;
				ib = ib < 0 ? Integer.MAX_VALUE : ib;
				return ia != ib ? Integer.compare(ia, ib) : String.valueOf(a).compareTo(String.valueOf(b));
			}
		};
	}

	/** @return The supported key transport algorithm URIs, most preferred first. */
	public static Collection<String> getKeyManagementAlgorithms()
	{
		return Collections.unmodifiableList(KEY_MANAGEMENT);
	}

	/** @return The supported content encryption algorithm URIs, most preferred first. */
	public static Collection<String> getContentEncryptionAlgorithms()
	{
		return Collections.unmodifiableList(CONTENT_ENCRYPTION);
	}

	public static boolean isKeyManagementAlgorithm(String algorithm)
	{
		return KEY_MANAGEMENT.contains(algorithm);
	}

	public static boolean isRSAAlgorithm(String algorithm)
	{
		return RSA_1_5.equals(algorithm) || RSA_OAEP_MGF1P.equals(algorithm) || RSA_OAEP.equals(algorithm);
	}

	public static boolean isECAlgorithm(String algorithm)
	{
		return ECDH_ES.equals(algorithm);
	}

	public static boolean isAESAlgorithm(String algorithm)
	{
		return algorithm != null && CONTENT_ENCRYPTION.contains(algorithm) && algorithm.contains("#aes");
	}

	/** @return Whether the algorithm is defined by XML-Enc 1.1. */
	public static boolean is11Alg(String algorithm)
	{
		return algorithm != null && algorithm.startsWith(XENC11_NS.getURI().getValue());
	}

	/**
	 * @param algorithm A content encryption algorithm URI.
	 * @return Its key size in bits, 0 when unknown.
	 */
	public static int getExactKeySize(String algorithm)
	{
		if (algorithm == null)
		{
			return 0;
		}
		if (algorithm.contains("aes128"))
		{
			return 128;
		}
		if (algorithm.contains("aes192") || TRIPLEDES_CBC.equals(algorithm))
		{
			return 192;
		}
		if (algorithm.contains("aes256"))
		{
			return 256;
		}
		return 0;
	}

	/**
	 * Encrypts an element in place: it is replaced by an xenc:EncryptedData whose content key
	 * is transported in an xenc:EncryptedKey for the recipient.
	 *
	 * @param element The element to encrypt.
	 * @param recipientKey The recipient's public key.
	 * @param certificate The recipient's certificate, may be null (then no X.509 key info).
	 * @param params The algorithms, null for the defaults.
	 * @return The EncryptedData element, and (for {@link XmlEncryptedKeyPlacement#PEER}) the
	 *     EncryptedKey element placed right after it.
	 * @throws Exception When encryption fails.
	 */
	public static Element[] encrypt(Element element, PublicKey recipientKey, X509Certificate certificate, XmlEncParameters params)
		throws Exception
	{
		XmlEncParameters p = params != null ? params : new XmlEncParameters();
		Document document = element.getOwnerDocument();
		Node parent = element.getParentNode();
		Node next = element.getNextSibling();

		KeyGenerator generator = KeyGenerator.getInstance(TRIPLEDES_CBC.equals(p.getCeAlg()) ? "DESede" : "AES");
		generator.init(TRIPLEDES_CBC.equals(p.getCeAlg()) ? 168 : getExactKeySize(p.getCeAlg()));
		Key contentKey = generator.generateKey();

		XmlEncParameters.KeyManagementParameters kmp = p.getKeyManagementParameters();
		XMLCipher keyCipher = XMLCipher.getInstance(p.getKeyManagementAlgorithm(), null, kmp.getDigestMethod());
		keyCipher.init(XMLCipher.WRAP_MODE, recipientKey);
		EncryptedKey encryptedKey = keyCipher.encryptKey(document, contentKey, kmp.getMGF(), kmp.getOEAPparams());
		if (certificate != null && p.getKeyInfoMethod() != XmlKeyIdentification.NONE)
		{
			KeyInfo keyInfo = new KeyInfo(document);
			if (p.getKeyInfoMethod() == XmlKeyIdentification.X509_ISSUER_SERIAL)
			{
				X509Data data = new X509Data(document);
				data.addIssuerSerial(certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber());
				keyInfo.add(data);
			}
			else if (p.getKeyInfoMethod() == XmlKeyIdentification.KEY_VALUE)
			{
				keyInfo.add(certificate.getPublicKey());
			}
			else
			{
				X509Data data = new X509Data(document);
				data.addCertificate(certificate);
				keyInfo.add(data);
			}
			encryptedKey.setKeyInfo(keyInfo);
		}

		XMLCipher cipher = XMLCipher.getInstance(p.getCeAlg());
		cipher.init(XMLCipher.ENCRYPT_MODE, contentKey);
		EncryptedData encryptedData = cipher.getEncryptedData();
		KeyInfo dataKeyInfo = new KeyInfo(document);
		Element keyElement = null;
		if (p.getEncryptedKeyPlacement() == XmlEncryptedKeyPlacement.PEER)
		{
			String id = "_" + UUID.randomUUID().toString().replace("-", "");
			encryptedKey.setId(id);
			keyElement = keyCipher.martial(document, encryptedKey);
			RetrievalMethod retrieval = new RetrievalMethod(document, "#" + id, null, "http://www.w3.org/2001/04/xmlenc#EncryptedKey");
			dataKeyInfo.add(retrieval);
		}
		else
		{
			dataKeyInfo.add(encryptedKey);
		}
		encryptedData.setKeyInfo(dataKeyInfo);
		cipher.doFinal(document, element, false);

		Node encryptedElement = next != null ? next.getPreviousSibling() : parent.getLastChild();
		if (keyElement != null)
		{
			parent.insertBefore(keyElement, encryptedElement.getNextSibling());
			keyElement.setIdAttributeNS(null, "Id", true);
			return new Element[] { (Element) encryptedElement, keyElement };
		}
		return new Element[] { (Element) encryptedElement };
	}

	/**
	 * Decrypts an xenc:EncryptedData in place; its content key is taken from an EncryptedKey in
	 * its KeyInfo, the one its RetrievalMethod references, or else the first EncryptedKey next
	 * to it.
	 *
	 * @param encryptedData The EncryptedData element.
	 * @param privateKey The recipient's private key.
	 * @return The decrypted element that replaced the EncryptedData.
	 * @throws Exception When decryption fails.
	 */
	public static Element decrypt(Element encryptedData, PrivateKey privateKey) throws Exception
	{
		Document document = encryptedData.getOwnerDocument();
		Node parent = encryptedData.getParentNode();
		Node previous = encryptedData.getPreviousSibling();
		Element keyElement = findEncryptedKey(encryptedData);
		if (keyElement == null)
		{
			throw new XMLEncryptionException("No EncryptedKey found for the EncryptedData.");
		}
		Element method = XMLUtil.getChildElementNS(encryptedData, XENC_NS, "EncryptionMethod");
		String contentAlgorithm = method == null ? null : method.getAttributeNS(null, "Algorithm");
		XMLCipher keyCipher = XMLCipher.getInstance();
		keyCipher.init(XMLCipher.UNWRAP_MODE, privateKey);
		EncryptedKey encryptedKey = keyCipher.loadEncryptedKey(document, keyElement);
		Key contentKey = keyCipher.decryptKey(encryptedKey, contentAlgorithm);
		XMLCipher cipher = XMLCipher.getInstance();
		cipher.init(XMLCipher.DECRYPT_MODE, contentKey);
		cipher.doFinal(document, encryptedData);
		Node first = previous != null ? previous.getNextSibling() : parent.getFirstChild();
		while (first != null && first.getNodeType() != Node.ELEMENT_NODE)
		{
			first = first.getNextSibling();
		}
		return (Element) first;
	}

	private static Element findEncryptedKey(Element encryptedData)
	{
		Element keyInfo = XMLUtil.getChildElementNS(encryptedData, XmlDSig.KEY_INFO);
		Element inside = XMLUtil.getChildElementNS(keyInfo, XENC_NS, "EncryptedKey");
		if (inside != null)
		{
			return inside;
		}
		Element retrieval = XMLUtil.getChildElementNS(keyInfo, XmlDSig.DS_NS, "RetrievalMethod");
		String uri = retrieval == null ? "" : retrieval.getAttributeNS(null, "URI");
		Node parent = encryptedData.getParentNode();
		for (Element candidate : XMLUtil.getChildElementsNS(parent, XENC_NS, "EncryptedKey"))
		{
			if (uri.isEmpty() || uri.equals("#" + candidate.getAttributeNS(null, "Id")))
			{
				return candidate;
			}
		}
		return null;
	}
}
