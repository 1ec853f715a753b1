// Replaces outside code: the library's settings of an XML encryption, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * The algorithms of an XML encryption: key transport (with its OAEP parameters) and content
 * encryption, the key identification and where the encrypted key goes. Defaults: RSA-OAEP
 * (MGF1 with SHA-1), AES-256-GCM, the certificate as key info, the key inside the data.
 */
public class XmlEncParameters
{
	/**
	 * The parameters of an RSA-OAEP key transport.
	 */
	public static class KeyManagementParameters
	{
		private final String m_digestMethod;

		private final String m_mgf;

		private final byte[] m_oaepParams;

		/**
		 * @param digestMethod The digest URI, may be null.
		 * @param mgf The mask generation function URI (xmlenc 1.1), may be null.
		 * @param oaepParams The OAEP parameters, may be null.
		 */
		public KeyManagementParameters(String digestMethod, String mgf, byte[] oaepParams)
		{
			m_digestMethod = digestMethod;
			m_mgf = mgf;
			m_oaepParams = oaepParams == null ? null : oaepParams.clone();
		}

		public String getDigestMethod()
		{
			return m_digestMethod;
		}

		public String getMGF()
		{
			return m_mgf;
		}

		public byte[] getOEAPparams()
		{
			return m_oaepParams == null ? null : m_oaepParams.clone();
		}
	}

	private final String m_keyManagementAlgorithm;

	private final String m_ceAlg;

	private final KeyManagementParameters m_keyManagementParameters;

	private final XmlKeyIdentification m_keyInfoMethod;

	private final XmlEncryptedKeyPlacement m_encryptedKeyPlacement;

	public XmlEncParameters()
	{
		this(null, null, null, null, null);
	}

	/**
	 * @param keyManagementAlgorithm The key transport URI, null for RSA-OAEP-MGF1P.
	 * @param ceAlg The content encryption URI, null for AES-256-GCM.
	 * @param keyManagementParameters The OAEP parameters, may be null.
	 * @param keyInfoMethod What the key info carries, null for the default.
	 * @param encryptedKeyPlacement Where the key goes, null for inside the data.
	 */
	public XmlEncParameters(String keyManagementAlgorithm, String ceAlg, KeyManagementParameters keyManagementParameters,
		XmlKeyIdentification keyInfoMethod, XmlEncryptedKeyPlacement encryptedKeyPlacement)
	{
		m_keyManagementAlgorithm = keyManagementAlgorithm != null ? keyManagementAlgorithm : XmlEnc.RSA_OAEP_MGF1P;
		m_ceAlg = ceAlg != null ? ceAlg : XmlEnc.AES256_GCM;
		m_keyManagementParameters = keyManagementParameters != null ? keyManagementParameters
			: new KeyManagementParameters(null, null, null);
		m_keyInfoMethod = keyInfoMethod != null ? keyInfoMethod : XmlKeyIdentification.DEFAULT;
		m_encryptedKeyPlacement = encryptedKeyPlacement != null ? encryptedKeyPlacement : XmlEncryptedKeyPlacement.DESCENDANT;
	}

	public String getKeyManagementAlgorithm()
	{
		return m_keyManagementAlgorithm;
	}

	public String getCeAlg()
	{
		return m_ceAlg;
	}

	public KeyManagementParameters getKeyManagementParameters()
	{
		return m_keyManagementParameters;
	}

	public XmlKeyIdentification getKeyInfoMethod()
	{
		return m_keyInfoMethod;
	}

	public XmlEncryptedKeyPlacement getEncryptedKeyPlacement()
	{
		return m_encryptedKeyPlacement;
	}
}
