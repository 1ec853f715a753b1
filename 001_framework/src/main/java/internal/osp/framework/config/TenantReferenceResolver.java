/*
 * Resolves references within a single tenant configuration by passing them to
 * ReferenceUtil.returnOrDelegate with the tenant as delegate. isResolvable is TRUE exactly when
 * resolve returns non-null. In ConfigurationValidator it sits behind
 * FrameworkAllowAllReferenceResolver, so string service and tenant references are answered
 * UNDEFINED before they reach it.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;

public class TenantReferenceResolver implements ReferenceResolver {

	private final CFGOTenant m_cfgTenant;

	public TenantReferenceResolver(CFGOTenant cfgOTenant) {
		super();
		this.m_cfgTenant = cfgOTenant;
	}

	@Override
	public TernaryValue isResolvable(String sRef, ReferenceType ref) {
		return (null == resolve(sRef, ref, Object.class)) ? TernaryValue.FALSE : TernaryValue.TRUE;
	}

	@Override
	public TernaryValue isResolvable(int iRef, ReferenceType ref) {
		return (null == resolve(iRef, ref, Object.class)) ? TernaryValue.FALSE : TernaryValue.TRUE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T resolve(String d, ReferenceType ref, Class<? extends T> clazz) {
		// String ids are looked up only for non-integer types. A null type, an integer type or an
		// undefined id gives null, and so FALSE.
		if ((null != ref) && !ref.isInteger() && StringUtil.isDefined(d)) {
			return (T) ReferenceUtil.returnOrDelegate(d, ref, clazz, null, m_cfgTenant);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T resolve(int iRef, ReferenceType ref, Class<? extends T> clazz) {
		// Integer ids are looked up only for integer-keyed types; a null type gives null.
		if ((null != ref) && ref.isInteger()) {
			return (T) ReferenceUtil.returnOrDelegate(iRef, ref, clazz, null, m_cfgTenant);
		}
		return null;
	}

}
