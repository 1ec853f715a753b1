/*
 * Wraps another resolver and answers UNDEFINED for string references to services or tenants
 * instead of asking the delegate. Every other check and both resolve methods pass to the delegate
 * unchanged.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.DelegatingReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;

public class FrameworkAllowAllReferenceResolver extends DelegatingReferenceResolver {

	/**
	 * @param delegate The ReferenceResolver instance to which operations are delegated.
	 */
	public FrameworkAllowAllReferenceResolver(ReferenceResolver delegate) {
		super(delegate);
	}

	@Override
	public TernaryValue isResolvable(String refId, ReferenceType referenceType) {
		// Null types, integer-keyed types and undefined ids skip the switch, so the delegate
		// decides them.
		if ((null == referenceType) || referenceType.isInteger() || !StringUtil.isDefined(refId)) {
			return super.isResolvable(refId, referenceType);
		}
		switch (referenceType) {
		case SERVICE:
		case TENANT:
			// UNDEFINED means the reference is neither confirmed nor rejected. resolve is left
			// unchanged, so actually resolving such a reference still depends on the delegate.
			return TernaryValue.UNDEFINED;
		default:
			return super.isResolvable(refId, referenceType);
		}
	}

	@Override
	public TernaryValue isResolvable(int referenceId, ReferenceType referenceType) {
		return super.isResolvable(referenceId, referenceType);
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
