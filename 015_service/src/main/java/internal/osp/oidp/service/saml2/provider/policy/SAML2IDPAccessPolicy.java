package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.atlaslite.jcce.xml.w3c.XmlEncryptedKeyPlacement;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.saml2.HasArtifactLifetime;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGProtocolBinding;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;

import java.security.PublicKey;
import java.util.Collection;

/**
 * The SAML2IDPAccessPolicy class is used to store policy information regarding
 * the SAML2 identity provider services: encryption settings, consent handling,
 * artifact lifetimes and the bindings allowed for single sign on, single
 * logout and name management.
 * 
 */
public class SAML2IDPAccessPolicy extends SAMLIDPAccessPolicy
		implements HasXmlEncryptionParameters, HasArtifactLifetime {

	/**
	 * Communal store.
	 */
	private final SAML2AccessPolicyEncryptionHelper m_helper;

	/**
	 * Whether to ignore consent in authentication requests.
	 */
	private boolean m_ignoreConsent;

	/**
	 * Artifact lifetime in seconds.
	 */
	private int m_artifactTTL = 2 * 60;

	/**
	 * Cluster artifact wait in seconds.
	 */
	private int m_clusterArtifactWait = 5;

	/**
	 * Trivial constructor.
	 *
	 * @param auSvc
	 */
	public SAML2IDPAccessPolicy(NIDPAuthenticationService auSvc) {
		// The policy keeps no encryption state of its own. All of it lives in the helper.
		this.m_helper = new SAML2AccessPolicyEncryptionHelper(auSvc);
	}

	/**
	 * Communal access to get the common base for storing encryption settings.
	 *
	 * @return Extension not <code>null</code>.
	 */
	protected SAML2AccessPolicyEncryptionHelper getHelper() {
		return this.m_helper;
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 *
	 * @see HasXmlEncryptionParameters#getXmlSecParameters(PublicKey)
	 */
	@Override
	public XmlEncParameters getXmlSecParameters(PublicKey key) {
		return getHelper().getXmlSecParameters(key);
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 */
	public void setKeyManagementAlgorithms(Collection<? extends CFGKeyManagementAlgorithm> cMs) {
		getHelper().setKeyManagementAlgorithms(cMs);
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 */
	public void setContentEncryptionAlgorithm(String alg) {
		getHelper().setContentEncryptionAlgorithm(alg);
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 */
	public XmlKeyIdentification getEncryptionKeyIdentification() {
		return getHelper().getEncryptionKeyIdentification();
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 */
	public void setEncryptionKeyIdentification(XmlKeyIdentification encryptionKeyIdentification) {
		getHelper().setEncryptionKeyIdentification(encryptionKeyIdentification);
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 */
	public XmlEncryptedKeyPlacement getEncryptedKeyPlacement() {
		return getHelper().getEncryptedKeyPlacement();
	}

	/**
	 * Delegates to {@link SAML2AccessPolicyEncryptionHelper}.
	 */
	public void setEncryptedKeyPlacement(XmlEncryptedKeyPlacement encryptedKeyPlacement) {
		getHelper().setEncryptedKeyPlacement(encryptedKeyPlacement);
	}

	/**
	 * Whether to ignore consent in authentication requests.
	 *
	 * @return True if consent is ignored.
	 */
	public boolean isIgnoreConsent() {
		return m_ignoreConsent;
	}

	/**
	 * Whether to ignore consent in authentication requests.
	 *
	 * @param ignoreConsent
	 */
	public void setIgnoreConsent(boolean ignoreConsent) {
		this.m_ignoreConsent = ignoreConsent;
	}

	/**
	 * Override to ensure the HTTP artifact binding is explicitly allowed.
	 *
	 *
	 * @see EntityPolicy#isBindingAllowedForSSO(String)
	 */
	@Override
	public boolean isBindingAllowedForSSO(String binding) {

		CFGProtocolBinding b;

		// No entry for the binding means it was not configured explicitly.
		b = getBinding(binding);

		if (b == null) {
			// Artifact binding is denied unless a binding entry permits it. Every other
			// unconfigured binding is allowed.
			if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding)) {
				return false;
			}

			// Null still implies usage of built-in bindings
			return true;
		}

		return b.isAllowedForSSO();
	}

	/**
	 * Override to ensure the HTTP artifact binding is explicitly allowed.
	 *
	 *
	 * @see EntityPolicy#isBindingAllowedForSLO(String)
	 */
	@Override
	public boolean isBindingAllowedForSLO(String binding) {

		CFGProtocolBinding b;

		b = getBinding(binding);

		if (b == null) {
			// Same rule as for SSO: an unconfigured artifact binding is refused for logout.
			if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding)) {
				return false;
			}

			// Null still implies usage of built-in bindings
			return true;
		}

		return b.isAllowedForSLO();
	}

	/**
	 * Override to ensure the HTTP artifact binding is explicitly allowed.
	 *
	 *
	 * @see EntityPolicy#isBindingAllowedForNameManagement(String)
	 */
	@Override
	public boolean isBindingAllowedForNameManagement(String binding) {

		CFGProtocolBinding b;

		b = getBinding(binding);

		if (b == null) {
			// Same rule as for SSO: an unconfigured artifact binding is refused for name
			// management.
			if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding)) {
				return false;
			}

			// Null still implies usage of built-in bindings
			return true;
		}

		return b.isAllowedForNameManagement();
	}

	/**
	 * Artifact lifetime in seconds.
	 *
	 * @see HasArtifactLifetime#getArtifactTTL()
	 */
	@Override
	public int getArtifactTTL() {
		return m_artifactTTL;
	}

	/**
	 * @param artifactTTl the artifactTTl to set; values below 1 fall back to
	 *                    the default
	 */
	public void setArtifactTTL(int artifactTTl) {
		// Zero or negative lifetimes are replaced by the 120-second default rather than rejected.
		// For example, 0 is stored as 120.
		if (artifactTTl < 1) {
			artifactTTl = 2 * 60;
		}
		this.m_artifactTTL = artifactTTl;
	}

	/**
	 * Cluster artifact wait in seconds.
	 *
	 * @see HasArtifactLifetime#getClusterArtifactWait()
	 */
	@Override
	public int getClusterArtifactWait() {
		return m_clusterArtifactWait;
	}

	/**
	 * @param clusterArtifactWait the clusterArtifactWait to set; negative
	 *                            values fall back to the default
	 */
	public void setClusterArtifactWait(int clusterArtifactWait) {
		// Zero is kept and means no wait. Only negative values are reset to 5.
		if (clusterArtifactWait < 0) {
			clusterArtifactWait = 5;
		}
		this.m_clusterArtifactWait = clusterArtifactWait;
	}

	@Override
	public StringBuilder buildString(StringBuilder out, int level) {
		out = super.buildString(out, level);

		// The helper is printed only when its isEmpty() is false, so default encryption settings
		// add no output.
		StringUtil.toStringNotEmpty(out, getHelper(), level + 1);
		StringUtil.toString(out, "Ignore authn request consent", Boolean.valueOf(isIgnoreConsent()), level + 1);
		StringUtil.toString(out, "Artifact lifetime (seconds)", Integer.valueOf(getArtifactTTL()), level + 1);
		StringUtil.toString(out, "Cluster artifact wait (seconds)", Integer.valueOf(getClusterArtifactWait()),
				level + 1);

		return out;
	}
}
