/*
 * Pairs an authentication class type with an optional default contract and an optional default
 * contract group, both set after construction and null until then. buildString prints the type and
 * adds each id line only when the matching default is set. Both toString forms go through
 * buildString, the no-argument one at indent 0.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContractGroup;

public class AuthenticationType implements HasBuildString {
	private final AuthClassType m_type;
	/**
	 * Null until setDefaultContract is called, and it may be replaced at any time.
	 */
	private AuthenticationContract m_defaultContract;
	private CFGAuthContractGroup m_defaultAuthContractGroup;

	public AuthenticationType(AuthClassType classType) {
		m_type = classType;
	}

	public AuthClassType getType() {
		return m_type;
	}

	public void setDefaultContract(AuthenticationContract contract) {
		m_defaultContract = contract;
	}

	public AuthenticationContract getDefaultContract() {
		return m_defaultContract;
	}

	public void setDefaultContractGroup(CFGAuthContractGroup group) {
		m_defaultAuthContractGroup = group;
	}

	public CFGAuthContractGroup getDefaultContractGroup() {
		return m_defaultAuthContractGroup;
	}

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent) {
		StringUtil.toStringSimpleClass(builder, this, indent);
		StringUtil.toString(builder, "Type", getType(), indent + 1);
		if (null != getDefaultContract()) {
			StringUtil.toString(builder, "Contract Id", getDefaultContract().getId(), indent + 1);	
		}
		if (null != getDefaultContractGroup()) {
			StringUtil.toString(builder, "Contract Group Id", getDefaultContractGroup().getId(), indent + 1);	
		}
		return builder;
    }
    
	/**
	 * Final, so subclasses can change the output only through buildString.
	 */
	public final String toString(int indent) {
		return buildString(new StringBuilder(), indent).toString();
	}
	
	@Override
	public final String toString() {
		return toString(0);
	}

}
