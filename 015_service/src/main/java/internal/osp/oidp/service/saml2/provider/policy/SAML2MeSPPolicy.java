package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;

/**
 * Service provider policy settings for this entity.
 * 
 */
public class SAML2MeSPPolicy implements EntityPolicy {

	
	/**
	 * Whether we allow assertions to be sent via the SAML Web Browser SSO Profile with HTTP POST.
	 */
	private boolean m_allowSSOPost = true;
	
	
	/**
	 * Whether any artifact is allowed.
	 */
	private boolean m_allowAnyArtifact = true;
	

	public SAML2MeSPPolicy() {
		super();
	}
	

	
	public boolean getAllowSSOPost() {
		return this.m_allowSSOPost;
	}
	

	
	
	/**
	 * Defaults to true, like the identity provider policy.
	 */
	public boolean getAllowAnyArtifact() {
		return this.m_allowAnyArtifact;
	}
	
	
	
	
	public void setAllowSSOPost(boolean b) {
		this.m_allowSSOPost = b;
	}
	
	public void setAllowAnyArtifact(boolean b) {
		this.m_allowAnyArtifact = b;
	}
	

	@Override
	public StringBuilder buildString(StringBuilder out, int level) {
		// Every field of this class is printed, one level deeper than the class name.
		StringUtil.toStringSimpleClass(out, this, level);
		StringUtil.toString(out, "Allow SSO Post", Boolean.valueOf(getAllowSSOPost()), level + 1);
		StringUtil.toString(out, "Allow Any Artifact", Boolean.valueOf(getAllowAnyArtifact()), level + 1);
		return out;
	}

	@Override
	public final String toString() {
		return buildString(new StringBuilder(128), 0).toString();
	}
}
