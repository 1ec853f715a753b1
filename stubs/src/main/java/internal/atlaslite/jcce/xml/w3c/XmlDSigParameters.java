// Replaces outside code: the library's settings of an XML signature, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * The algorithms and key identification of an XML signature. Defaults: RSA with SHA-256,
 * exclusive canonicalization, the digest of the signature algorithm, the certificate as key
 * info.
 */
public class XmlDSigParameters
{
	private final String m_sigAlg;

	private final String m_c14nAlg;

	private final String m_digestAlg;

	private final XmlKeyIdentification m_keyIdentification;

	public XmlDSigParameters()
	{
		this(null, null, null, null);
	}

	/**
	 * @param sigAlg The signature algorithm URI, null for RSA-SHA256.
	 * @param c14nAlg The canonicalization URI, null for exclusive canonicalization.
	 */
	public XmlDSigParameters(String sigAlg, String c14nAlg)
	{
		this(sigAlg, c14nAlg, null, null);
	}

	/**
	 * @param digestAlg The reference digest URI, null for the one of the signature algorithm.
	 * @param keyIdentification What the KeyInfo carries, null for the default.
	 */
	public XmlDSigParameters(String sigAlg, String c14nAlg, String digestAlg, XmlKeyIdentification keyIdentification)
	{
		m_sigAlg = sigAlg != null ? sigAlg : XmlDSig.RSA_SHA256;
		m_c14nAlg = c14nAlg != null ? c14nAlg : XmlDSig.EXC_C14N;
		m_digestAlg = digestAlg != null ? digestAlg : XmlDSig.getDigestAlgorithm(m_sigAlg);
		m_keyIdentification = keyIdentification != null ? keyIdentification : XmlKeyIdentification.DEFAULT;
	}

	public String getSigAlg()
	{
		return m_sigAlg;
	}

	public String getC14nAlg()
	{
		return m_c14nAlg;
	}

	public String getDigestAlg()
	{
		return m_digestAlg;
	}

	public XmlKeyIdentification getKeyIdentification()
	{
		return m_keyIdentification;
	}

	@Override
	public String toString()
	{
		return "signature " + m_sigAlg + ", c14n " + m_c14nAlg + ", digest " + m_digestAlg + ", key info " + m_keyIdentification;
	}
}
