// Replaces outside code: the library's X.509 certificate helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * X.509 certificate helpers.
 */
public final class CertificateUtil
{
	/** Bits of the key usage extension (RFC 5280 section 4.2.1.3). */
	public enum KeyUsage
	{
		DIGITAL_SIGNATURE,
		KEY_ENCIPHERMENT,
		DATA_ENCIPHERMENT,
		KEY_AGREEMENT;
	}

	/** Kinds of subject alternative names (RFC 5280 section 4.2.1.6), with their tag numbers. */
	public enum SubjectAltNameType
	{
		RFC_822_NAME(1),
		DNS_NAME(2),
		URI(6),
		IP_ADDRESS(7);

		private final int m_tag;

		private SubjectAltNameType(int tag) {
			m_tag = tag;
		}
	}

	private CertificateUtil() {
	}

	/**
	 * @param type Kind of name wanted.
	 * @param subjectAlternativeNames As {@link X509Certificate#getSubjectAlternativeNames()} gives them; may be null.
	 * @return The names of that kind.
	 */
	public static Collection<String> getSAN(SubjectAltNameType type, Collection<List<?>> subjectAlternativeNames) {
		List<String> result = new ArrayList<>();
		if (subjectAlternativeNames != null) {
			for (List<?> name : subjectAlternativeNames) {
				if (name.size() >= 2 && name.get(0) instanceof Integer && (Integer) name.get(0) == type.m_tag && name.get(1) instanceof String) {
					result.add((String) name.get(1));
				}
			}
		}
		return result;
	}

	/** @return The SHA-1 digest of the DER form of the certificate. */
	public static byte[] getSha1Thumbprint(X509Certificate certificate) {
		return thumbprint(certificate, "SHA-1");
	}

	/** @return The SHA-1 thumbprint of the first certificate (the end entity) of a chain, or null for an empty chain. */
	public static byte[] getSha1Thumbprint(Collection<X509Certificate> chain) {
		X509Certificate first = CollectionUtil.getFirst(chain);
		return first == null ? null : getSha1Thumbprint(first);
	}

	/** @return The SHA-256 digest of the DER form of the certificate. */
	public static byte[] getSha256Thumbprint(X509Certificate certificate) {
		return thumbprint(certificate, "SHA-256");
	}

	/** @return The SHA-256 thumbprint of the first certificate (the end entity) of a chain, or null for an empty chain. */
	public static byte[] getSha256Thumbprint(Collection<X509Certificate> chain) {
		X509Certificate first = CollectionUtil.getFirst(chain);
		return first == null ? null : getSha256Thumbprint(first);
	}

	private static byte[] thumbprint(Certificate certificate, String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
		} catch (CertificateEncodingException | NoSuchAlgorithmException e) {
			throw new IllegalStateException("Cannot compute the " + algorithm + " thumbprint", e);
		}
	}

	/** @return Whether both are null or have the same DER form. */
	public static boolean equals(Certificate a, Certificate b) {
		if (a == null || b == null) {
			return a == b;
		}
		try {
			return Arrays.equals(a.getEncoded(), b.getEncoded());
		} catch (CertificateEncodingException e) {
			return a.equals(b);
		}
	}

	/**
	 * @param text PEM text of one or more certificates, or the Base64 of the DER form of one.
	 * @return The certificates.
	 * @throws CertificateException If the text holds no certificate.
	 */
	public static Collection<X509Certificate> fromDERorPEM(String text) throws CertificateException {
		if (text == null || text.trim().isEmpty()) {
			throw new CertificateException("No certificate data");
		}
		byte[] octets;
		if (text.contains("-----BEGIN")) {
			octets = text.getBytes(StandardCharsets.US_ASCII);
		} else {
			try {
				octets = Base64Util.decode(text);
			} catch (IllegalArgumentException e) {
				throw new CertificateException("Certificate data is neither PEM nor Base64 DER", e);
			}
		}
		return generate(octets);
	}

	/**
	 * @param reader PEM text of one or more certificates.
	 * @return The certificates.
	 * @throws IOException On read failure.
	 * @throws CertificateException If the text holds no certificate.
	 */
	public static Collection<X509Certificate> fromPEM(Reader reader) throws IOException, CertificateException {
		return generate(readAll(reader).getBytes(StandardCharsets.US_ASCII));
	}

	private static Collection<X509Certificate> generate(byte[] octets) throws CertificateException {
		Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(octets));
		List<X509Certificate> result = new ArrayList<>();
		for (Certificate certificate : certificates) {
			result.add((X509Certificate) certificate);
		}
		if (result.isEmpty()) {
			throw new CertificateException("No certificate found");
		}
		return result;
	}

	/**
	 * @param reader PEM text of a public key (SubjectPublicKeyInfo, "BEGIN PUBLIC KEY").
	 * @param algorithm Key algorithm, such as "RSA".
	 * @return The key.
	 * @throws IOException On read failure.
	 * @throws GeneralSecurityException If the text is not such a key.
	 */
	public static PublicKey publicKeyFromPem(Reader reader, String algorithm) throws IOException, GeneralSecurityException {
		String pem = readAll(reader);
		int begin = pem.indexOf("-----BEGIN");
		int bodyStart = begin < 0 ? -1 : pem.indexOf('\n', begin);
		int end = pem.indexOf("-----END");
		if (bodyStart < 0 || end < bodyStart) {
			throw new GeneralSecurityException("Not a PEM public key");
		}
		byte[] der;
		try {
			der = Base64.getMimeDecoder().decode(pem.substring(bodyStart + 1, end));
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not a PEM public key", e);
		}
		return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(der));
	}

	/**
	 * @param chain Certificates.
	 * @return Their PEM text, one after the other.
	 * @throws CertificateEncodingException If a certificate cannot be encoded.
	 */
	public static String toPEM(Certificate[] chain) throws CertificateEncodingException {
		StringBuilder sb = new StringBuilder();
		Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] {'\n'});
		for (Certificate certificate : chain) {
			sb.append("-----BEGIN CERTIFICATE-----\n")
				.append(encoder.encodeToString(certificate.getEncoded()))
				.append("\n-----END CERTIFICATE-----\n");
		}
		return sb.toString();
	}

	/**
	 * @param dn A distinguished name.
	 * @return It as an LDAP name, which compares ignoring case, spacing and the order of attributes in an RDN.
	 * @throws InvalidNameException If it is not a distinguished name.
	 */
	public static LdapName toLdapName(String dn) throws InvalidNameException {
		return new LdapName(dn);
	}

	/**
	 * @param dn A distinguished name.
	 * @return The value of its most specific common name (CN), or null when it has none.
	 * @throws NamingException If it is not a distinguished name.
	 */
	public static String getPrincipalNameFromDn(String dn) throws NamingException {
		List<Rdn> rdns = toLdapName(dn).getRdns();
		for (int i = rdns.size() - 1; i >= 0; i--) {
			Rdn rdn = rdns.get(i);
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return String.valueOf(rdn.getValue());
			}
		}
		return null;
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) > 0) {
			sb.append(buffer, 0, n);
		}
		return sb.toString();
	}
}
