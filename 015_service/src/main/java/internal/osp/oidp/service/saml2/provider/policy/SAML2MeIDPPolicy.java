package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;

/**
 * Identity provider policy settings for this entity.
 * 
 */
public class SAML2MeIDPPolicy implements EntityPolicy {
	/**
	 * Whether We allow assertion queries from any requester (i.e. a SAML 2.0
	 * entity who is not registered as an entity who has access to the IdP
	 * services)
	 */
	private boolean m_allowAssertionQuery_any = false;

	/**
	 * Whether we allow requestors (SP's) to receive assertions via the SAML Web
	 * Browser SSO Profile with HTTP POST
	 */
	private boolean m_allowSSOPost = true;

	
	
	
	/**
	 * Whether we allow requestors (SP's) to send requests with an artifact not issued by the us in any lookup request (regardless of source location identifier
	 */
	private boolean m_allowAnyArtifact = true;
	
	/**
	 * Defaults to storing persistent identifiers.
	 */
	private boolean m_storePersistentIds = true;

	
	public SAML2MeIDPPolicy() {
		super();
	}
	
	/**
	 * Used to determine whether we allow assertion queries from any requester
	 * @return m_allowAssertionQuery_any
	 */
	public boolean isAllowAnyRequester_IDRequest() {
		return m_allowAssertionQuery_any;
	}
	
	
	/**
	 * @param b whether assertion queries from any requester are allowed
	 */
	public void setAllowAnyRequester_IDRequest(boolean b) {
		this.m_allowAssertionQuery_any = b;
	}
	
	/**
	 * @param b whether SSO POST is allowed
	 */
	public void setAllowSSOPost(boolean b) {
		this.m_allowSSOPost = b;
	}
	
	/**
	 * @return Whether to allow SSO POST
	 */
	public boolean getAllowSSOPost() {
		return this.m_allowSSOPost;
	}

	/**
	 * Defaults to true, so artifacts are accepted regardless of issuer unless this is turned off.
	 */
	public void setAllowAnyArtifact(boolean b) {
		this.m_allowAnyArtifact = b;
	}
	
	/**
	 * Whether to allow the retrieval of any artifact issued to any other SP.
	 * @return Whether to allow any artifact case
	 */
	public boolean getAllowAnyArtifact() {
		return this.m_allowAnyArtifact;
	}
	
	public boolean isStorePersistentIds() {
		return m_storePersistentIds;
	}
	
	public void setStorePersistentIds(boolean b) {
		this.m_storePersistentIds = b;
	}

	@Override
	public StringBuilder buildString(StringBuilder out, int level) {
		StringUtil.toStringSimpleClass(out, this, level);

		StringUtil.toString(out, "Allow SSO POST", Boolean.valueOf(getAllowSSOPost()), level + 1);
		// The persistent ID setting is not included in this output.
		StringUtil.toString(out, "Allow any artifact", Boolean.valueOf(getAllowAnyArtifact()), level + 1);

		StringUtil.toString(out, "Allow assertion query by any requester",
				Boolean.valueOf(isAllowAnyRequester_IDRequest()), level + 1);
		return out;
	}

	@Override
	public final String toString() {
		return buildString(new StringBuilder(256), 0).toString();
	}
	
}
