/*
 * Keeps the encryption settings of a SAML2 access policy and, for each public key algorithm,
 * builds and caches the XmlEncParameters used to encrypt to keys of that type. getXmlSecParameters
 * first checks the cache under a read lock, then under the write lock fills each gap in order:
 * configured key management values for the key type first, then the protocol's own parameters for
 * the key when their key management algorithm matches, then protocol defaults for that algorithm.
 * Cached entries are never rebuilt, so the setters must run before the first lookup for a given
 * key algorithm.
 */
package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.atlaslite.jcce.xml.w3c.XmlEncryptedKeyPlacement;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.saml2.SAML2Protocol;

import java.security.PublicKey;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A helper class implementing all {@link HasXmlEncryptionParameters}
 * functionality.
 *
 */
class SAML2AccessPolicyEncryptionHelper
		implements HasXmlEncryptionParameters, HasBuildString, HasIsEmpty {

	/**
	 * Guards the m_algParameters cache: reads take the read lock and filling a missing entry takes
	 * the write lock.
	 */
	private final ReadWriteLock m_lock;
	private final NIDPAuthenticationService m_service;
	/**
	 * Keyed case-insensitively by CFGKeyManagementAlgorithm.getKeyType(), so a lookup by
	 * PublicKey.getAlgorithm() such as "RSA" also finds an entry stored as "rsa".
	 */
	private final Map<String, CFGKeyManagementAlgorithm> m_kmAlgs;
	/**
	 * Initialized {@link XmlEncParameters} for particular {@link PublicKey}s.
	 * <p>
	 * This map's keys are the result of {@link PublicKey#getAlgorithm()}.
	 */
	private final Map<String, XmlEncParameters> m_algParameters;
	/**
	 * When undefined, getXmlSecParameters takes the content encryption algorithm from the
	 * protocol's parameters for the key instead.
	 */
	private String m_ceAlg;
	private XmlKeyIdentification m_encryptionKeyIdentification;
	private XmlEncryptedKeyPlacement m_encryptedKeyPlacement;

	/**
	 * The null arguments make the setters store their defaults, X509_CERTIFICATE and DESCENDANT.
	 */
	SAML2AccessPolicyEncryptionHelper(NIDPAuthenticationService au) {
		this.m_lock = new ReadWriteLock();
		this.m_kmAlgs = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
		this.m_algParameters = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
		this.m_service = au;
		setEncryptionKeyIdentification(null);
		setEncryptedKeyPlacement(null);
	}

	protected ReadWriteLock getLock() {
		return this.m_lock;
	}

	protected NIDPAuthenticationService getService() {
		return this.m_service;
	}

	/**
	 * The protocol supplies both the per-key fallback parameters and the per-algorithm defaults
	 * used in getXmlSecParameters.
	 */
	protected SAML2Protocol getProtocol() {
		return (SAML2Protocol) getService().getDescriptor(SAML2Protocol.getProtocolId());
	}

	/**
	 * Returns true when the map has no entries or every entry reports itself empty; one non-empty
	 * entry among empty ones gives false.
	 */
	protected boolean areKeyManagementAlgsEmpty() {
		if (!CollectionUtil.isEmpty(m_kmAlgs)) {
			for (final CFGKeyManagementAlgorithm alg : m_kmAlgs.values()) {
				if (!alg.isEmpty()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Key identification defaults to X509_CERTIFICATE, so a new helper counts as empty only after
	 * it is set to NONE.
	 */
	public boolean isEmpty() {
		return getEncryptionKeyIdentification() == XmlKeyIdentification.NONE
				&& !StringUtil.isDefined(m_ceAlg) && CollectionUtil.isEmpty(m_algParameters)
				&& areKeyManagementAlgsEmpty();
	}

	@Override
	public XmlEncParameters getXmlSecParameters(PublicKey key) {

		XmlEncParameters ret;

		try (ReadWriteLock.LockState l = getLock().lockForRead()) {
			ret = m_algParameters.get(key.getAlgorithm());
		}

		if (ret == null) {
			// The lookup is repeated under the write lock because another thread may have cached
			// this algorithm between releasing the read lock and acquiring the write lock.
			try (ReadWriteLock.LockState l = getLock().lockForWrite()) {
				ret = m_algParameters.get(key.getAlgorithm());
				if (ret == null) {
					XmlEncParameters def;
					String kma, dm, mgf;
					byte[] oaep;
					final CFGKeyManagementAlgorithm kmAlg;

					def = null;
					kma = dm = mgf = null;
					oaep = null;

					// Null when no configured key management algorithm matches this key type, in
					// which case every value below is taken from the protocol.
					kmAlg = m_kmAlgs.get(key.getAlgorithm());

					if (kmAlg != null) {
						kma = kmAlg.getAlgorithm();
						dm = kmAlg.getDigestMethod().getAlgorithm();
						mgf = kmAlg.getMGF().getAlgorithm();
						oaep = kmAlg.getOAEPparams().getParams();
					}

					/*
					 * Attempt to set the key management algorithm.
					 */
					if (!StringUtil.isDefined(kma)) {
						// def is fetched at most once and reused by the later steps.
						def = getProtocol().getXmlSecParameters(key);
						kma = def.getKeyManagementAlgorithm();
					}

					/*
					 * Attempt to set the digest method.
					 */
					if (!StringUtil.isDefined(dm)) {
						if (def == null) {
							def = getProtocol().getXmlSecParameters(key);
						}
						boolean undecided = true;
						// The protocol's digest is reused only when its key management algorithm
						// equals the chosen one, ignoring case; if the configuration names a
						// different kma, the protocol default for that kma is used instead.
						if (kma.equalsIgnoreCase(def.getKeyManagementAlgorithm())) {
							if (StringUtil.isDefined(def.getKeyManagementParameters().getDigestMethod())) {
								dm = def.getKeyManagementParameters().getDigestMethod();
								undecided = false;
							}
						}
						if (undecided) {
							dm = getProtocol().getDefaultKeyManagementDigestMethod(kma);
						}
					}

					/*
					 * Attempt to set the MGF.
					 */
					if (!StringUtil.isDefined(mgf)) {
						if (def == null) {
							def = getProtocol().getXmlSecParameters(key);
						}
						boolean undecided = true;
						if (kma.equalsIgnoreCase(def.getKeyManagementAlgorithm())) {
							if (StringUtil.isDefined(def.getKeyManagementParameters().getMGF())) {
								mgf = def.getKeyManagementParameters().getMGF();
								undecided = false;
							}
						}

						if (undecided) {
							mgf = getProtocol().getDefaultKeyManagementMGF(kma);
						}
					}

					/*
					 * Attempt to set the OAEP byte array.
					 */
					if (ArrayUtil.isEmpty(oaep)) {
						if (def == null) {
							def = getProtocol().getXmlSecParameters(key);
						}
						boolean undecided = true;
						if (kma.equalsIgnoreCase(def.getKeyManagementAlgorithm())) {
							if (def.getKeyManagementParameters().getOEAPparams() != null) {
								oaep = def.getKeyManagementParameters().getOEAPparams();
								undecided = false;
							}
						}
						if (undecided) {

							oaep = getProtocol().getDefaultKeyManagementOAEPparams(kma);
						}
					}

					// Copied to a local so the fallback does not overwrite the configured field.
					String ceAlg = this.m_ceAlg;

					if (!StringUtil.isDefined(ceAlg)) {
						if (def == null) {
							def = getProtocol().getXmlSecParameters(key);
						}
						ceAlg = def.getCeAlg();
					}
					/*
					 * Initialize and cache.
					 */
					ret = new XmlEncParameters(kma, ceAlg,
							new XmlEncParameters.KeyManagementParameters(dm, mgf, oaep),
							getEncryptionKeyIdentification(), getEncryptedKeyPlacement());

					// Stored with the key and placement settings current at this moment; later
					// setter calls do not change this entry.
					m_algParameters.put(key.getAlgorithm(), ret);
				}
			}
		}

		return ret;
	}

	public void setKeyManagementAlgorithms(Collection<? extends CFGKeyManagementAlgorithm> cMs) {
		// Replaces the whole set; when two entries share a key type, the later one wins.
		m_kmAlgs.clear();

		if (!CollectionUtil.isEmpty(cMs)) {
			for (final CFGKeyManagementAlgorithm cM : cMs) {
				m_kmAlgs.put(cM.getKeyType(), cM);
			}
		}
	}

	public void setContentEncryptionAlgorithm(String alg) {
		// StringUtil.notEmpty normalises the value, so an undefined algorithm leads
		// getXmlSecParameters to fall back to the protocol.
		this.m_ceAlg = StringUtil.notEmpty(alg);
	}

	public void setEncryptionKeyIdentification(XmlKeyIdentification keyIdentification) {
		this.m_encryptionKeyIdentification = keyIdentification != null ? keyIdentification
				: XmlKeyIdentification.X509_CERTIFICATE;
	}

	public XmlKeyIdentification getEncryptionKeyIdentification() {
		return this.m_encryptionKeyIdentification;
	}

	public XmlEncryptedKeyPlacement getEncryptedKeyPlacement() {
		return this.m_encryptedKeyPlacement;
	}

	public void setEncryptedKeyPlacement(XmlEncryptedKeyPlacement placement) {
		this.m_encryptedKeyPlacement = placement != null ? placement : XmlEncryptedKeyPlacement.DESCENDANT;
	}

	@Override
	public StringBuilder buildString(StringBuilder out, int level) {
		StringUtil.label(out, "Encryption", level);

		if (!areKeyManagementAlgsEmpty()) {
			StringUtil.label(out, "Key management algorithms", level + 1);
			for (final CFGKeyManagementAlgorithm kM : m_kmAlgs.values()) {
				StringUtil.toString(out, kM, level + 2);
			}
		}

		if (!CollectionUtil.isEmpty(m_algParameters)) {
			StringUtil.label(out, "Encryption parameters", level + 1);
			for (final XmlEncParameters p : m_algParameters.values()) {
				StringUtil.toString(out, p, level + 2);
			}
		}

		StringUtil.toString(out, "Content encryption algorithm", m_ceAlg, level + 1);
		// The casts rely on both enum types implementing XMLEnum, which selects the matching
		// toString overload.
		StringUtil.toString(out, "Key identification", (XMLEnum) getEncryptionKeyIdentification(), level + 1);
		StringUtil.toString(out, "Encrypted key placement", (XMLEnum) getEncryptedKeyPlacement(), level + 1);
		return out;
	}

	@Override
	public final String toString() {
		return buildString(new StringBuilder(128), 0).toString();
	}
}
