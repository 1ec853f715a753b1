// Replaces outside code: the library's XML digital signature support (on Apache Santuario), written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.crypto.HashAlgorithm;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.InclusiveNamespaces;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Enveloped XML signatures (sign and verify) over an element identified by an ID attribute,
 * with the algorithm URIs of XML-DSig and their Java names.
 */
public final class XmlDSig
{
	/** The XML-DSig namespace. */
	public static final Namespace DS_NS = Namespace.get("http://www.w3.org/2000/09/xmldsig#", "ds");

	/** ds:Signature. */
	public static final QName SIGNATURE = new QName("Signature", DS_NS);

	/** ds:KeyInfo. */
	public static final QName KEY_INFO = new QName("KeyInfo", DS_NS);

	/** ds:DigestMethod. */
	public static final QName DIGEST_METHOD = new QName("DigestMethod", DS_NS);

	/** Exclusive canonicalization without comments. */
	public static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/** RSA with SHA-256. */
	public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	private static final Map<String, String> DIGEST_TO_JAVA = new HashMap<>();

	private static final Map<String, String> SIGNATURE_TO_JAVA = new HashMap<>();

	private static final Map<String, String> SIGNATURE_TO_DIGEST = new HashMap<>();

	static
	{
		Init.init();
		DIGEST_TO_JAVA.put("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1");
		DIGEST_TO_JAVA.put("http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224");
		DIGEST_TO_JAVA.put("http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256");
		DIGEST_TO_JAVA.put("http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384");
		DIGEST_TO_JAVA.put("http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");
		DIGEST_TO_JAVA.put("http://www.w3.org/2001/04/xmldsig-more#md5", "MD5");
		signature("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA", "http://www.w3.org/2000/09/xmldsig#sha1");
		signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "SHA224withRSA", "http://www.w3.org/2001/04/xmldsig-more#sha224");
		signature(RSA_SHA256, "SHA256withRSA", "http://www.w3.org/2001/04/xmlenc#sha256");
		signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA", "http://www.w3.org/2001/04/xmldsig-more#sha384");
		signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA", "http://www.w3.org/2001/04/xmlenc#sha512");
		signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "SHA1withECDSA", "http://www.w3.org/2000/09/xmldsig#sha1");
		signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "SHA224withECDSA", "http://www.w3.org/2001/04/xmldsig-more#sha224");
		signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA", "http://www.w3.org/2001/04/xmlenc#sha256");
		signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "SHA384withECDSA", "http://www.w3.org/2001/04/xmldsig-more#sha384");
		signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "SHA512withECDSA", "http://www.w3.org/2001/04/xmlenc#sha512");
		signature("http://www.w3.org/2000/09/xmldsig#dsa-sha1", "SHA1withDSA", "http://www.w3.org/2000/09/xmldsig#sha1");
		signature("http://www.w3.org/2009/xmldsig11#dsa-sha256", "SHA256withDSA", "http://www.w3.org/2001/04/xmlenc#sha256");
	}

	private static void signature(String uri, String java, String digest)
	{
		SIGNATURE_TO_JAVA.put(uri, java);
		SIGNATURE_TO_DIGEST.put(uri, digest);
	}

	private XmlDSig()
	{
	}

	/**
	 * @param algorithm A digest or signature algorithm URI.
	 * @return Its Java name (e.g. SHA-256 or SHA256withRSA), or null when unknown.
	 */
	public static String toJava(String algorithm)
	{
		String digest = DIGEST_TO_JAVA.get(algorithm);
		return digest != null ? digest : SIGNATURE_TO_JAVA.get(algorithm);
	}

	/**
	 * @param signatureAlgorithm A signature algorithm URI.
	 * @return The digest URI of the same strength, or SHA-256 when unknown.
	 */
	public static String getDigestAlgorithm(String signatureAlgorithm)
	{
		String digest = SIGNATURE_TO_DIGEST.get(signatureAlgorithm);
		return digest != null ? digest : "http://www.w3.org/2001/04/xmlenc#sha256";
	}

	/**
	 * @param key The signing (or verifying) key; null is taken as RSA.
	 * @param digest The digest.
	 * @return The signature algorithm URI for the key type and digest, or null when there is none.
	 */
	public static String getSignatureAlgorithm(Key key, HashAlgorithm digest)
	{
		String keyType = key == null ? "RSA" : key.getAlgorithm();
		String suffix = "withRSA";
		if ("EC".equalsIgnoreCase(keyType) || "ECDSA".equalsIgnoreCase(keyType))
		{
			suffix = "withECDSA";
		}
		else if ("DSA".equalsIgnoreCase(keyType))
		{
			suffix = "withDSA";
		}
		else if (!"RSA".equalsIgnoreCase(keyType))
		{
			return null;
		}
		if (digest == null || digest.getName() == null)
		{
			return null;
		}
		String java = digest.getName().replace("-", "") + suffix;
		for (Map.Entry<String, String> entry : SIGNATURE_TO_JAVA.entrySet())
		{
			if (entry.getValue().equalsIgnoreCase(java))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Signs an element with an enveloped signature over its ID.
	 *
	 * @param element The element to sign.
	 * @param idAttribute The name of its ID attribute (e.g. "ID"); its value is the reference.
	 * @param key The private key.
	 * @param certificate The certificate of the key, may be null (then no X.509 key info).
	 * @param params The algorithms, null for the defaults.
	 * @param before The child the Signature is inserted before, null to append it.
	 * @param inclusiveNamespaces Namespaces whose prefixes exclusive canonicalization keeps (the
	 *     InclusiveNamespaces PrefixList), may be null.
	 * @return The Signature element.
	 * @throws XMLSecurityException When signing fails.
	 */
	public static Element sign(Element element, String idAttribute, Key key, X509Certificate certificate, XmlDSigParameters params,
		Node before, Collection<? extends Namespace> inclusiveNamespaces) throws XMLSecurityException
	{
		XmlDSigParameters p = params != null ? params : new XmlDSigParameters();
		String id = element.getAttributeNS(null, idAttribute);
		if (!id.isEmpty())
		{
			element.setIdAttributeNS(null, idAttribute, true);
		}
		XMLSignature signature = new XMLSignature(element.getOwnerDocument(), "", p.getSigAlg(), p.getC14nAlg());
		element.insertBefore(signature.getElement(), before);
		Transforms transforms = new Transforms(element.getOwnerDocument());
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		Set<String> prefixes = new TreeSet<>();
		if (inclusiveNamespaces != null)
		{
			for (Namespace ns : inclusiveNamespaces)
			{
				prefixes.add(ns.getPrefix().isDefault() ? "#default" : ns.getPrefix().getValue());
			}
		}
		if (prefixes.isEmpty())
		{
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		}
		else
		{
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS,
				new InclusiveNamespaces(element.getOwnerDocument(), prefixes).getElement());
		}
		signature.addDocument(id.isEmpty() ? "" : "#" + id, transforms, p.getDigestAlg());
		if (certificate != null)
		{
			switch (p.getKeyIdentification())
			{
				case NONE:
					break;
				case X509_ISSUER_SERIAL:
					X509Data data = new X509Data(element.getOwnerDocument());
					data.addIssuerSerial(certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber());
					signature.getKeyInfo().add(data);
					break;
				case KEY_VALUE:
					signature.addKeyInfo(certificate.getPublicKey());
					break;
				default:
					signature.addKeyInfo(certificate);
					break;
			}
		}
		signature.sign(key);
		return signature.getElement();
	}

	/**
	 * Checks a signature. ID-like attributes (ID, Id, id, AssertionID, ResponseID, RequestID) of
	 * the signed element are registered as IDs first, so the reference resolves.
	 *
	 * @param signatureElement The ds:Signature element.
	 * @param key The public key, or null to use the key or certificate in the KeyInfo.
	 * @return Whether the signature and its references are valid.
	 * @throws XMLSecurityException When the signature cannot be processed.
	 */
	public static boolean verify(Element signatureElement, PublicKey key) throws XMLSecurityException
	{
		Node parent = signatureElement.getParentNode();
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
		{
			registerIds((Element) parent);
		}
		XMLSignature signature = new XMLSignature(signatureElement, "");
		if (key != null)
		{
			return signature.checkSignatureValue(key);
		}
		KeyInfo info = signature.getKeyInfo();
		if (info == null)
		{
			return false;
		}
		X509Certificate certificate = info.getX509Certificate();
		if (certificate != null)
		{
			return signature.checkSignatureValue(certificate);
		}
		PublicKey publicKey = info.getPublicKey();
		return publicKey != null && signature.checkSignatureValue(publicKey);
	}

	private static void registerIds(Element element)
	{
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
			if (attr.getNamespaceURI() == null && ("ID".equals(name) || "Id".equals(name) || "id".equals(name)
				|| "AssertionID".equals(name) || "ResponseID".equals(name) || "RequestID".equals(name)))
			{
				element.setIdAttributeNode(attr, true);
			}
		}
	}
}
