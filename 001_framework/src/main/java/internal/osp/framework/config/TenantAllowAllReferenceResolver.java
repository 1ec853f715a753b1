/*
 * Wraps another resolver and reports UNDEFINED for string HTTP_INTERFACE references and integer
 * SYMMETRIC_KEY references without asking the delegate. All other checks and both resolve methods
 * pass through unchanged.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.DelegatingReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;

public class TenantAllowAllReferenceResolver extends DelegatingReferenceResolver {

	/**
	 * @param delegate The ReferenceResolver instance to which operations are delegated.
	 */
	public TenantAllowAllReferenceResolver(ReferenceResolver delegate) {
		super(delegate);
	}

	@Override
	public TernaryValue isResolvable(String refId, ReferenceType referenceType) {
		// A null type or undefined id goes to the delegate. Unlike the framework wrapper,
		// integer-keyed types are not filtered out before the switch.
		if ((null == referenceType) || !StringUtil.isDefined(refId)) {
			return super.isResolvable(refId, referenceType);
		}
		switch (referenceType) {
		case HTTP_INTERFACE:
			return TernaryValue.UNDEFINED;
		default:
			return super.isResolvable(refId, referenceType);
		}
	}

	@Override
	public TernaryValue isResolvable(int referenceId, ReferenceType referenceType) {
		// The integer form has no id check: any id, zero or negative included, is answered
		// UNDEFINED when the type is SYMMETRIC_KEY.
		if (null == referenceType) {
			return super.isResolvable(referenceId, referenceType);
		}
		switch (referenceType) {
		case SYMMETRIC_KEY:
			return TernaryValue.UNDEFINED;
		default:
			return super.isResolvable(referenceId, referenceType);
		}
	}

	@Override
	public <T> T resolve(String refId, ReferenceType referenceType, Class<? extends T> clazz) {
		return super.resolve(refId, referenceType, clazz);
	}

	@Override
	public <T> T resolve(int referenceId, ReferenceType referenceType, Class<? extends T> clazz) {
		return super.resolve(referenceId, referenceType, clazz);
	}

}
