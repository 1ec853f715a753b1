/*
 * Resolves references against a whole framework configuration by searching its tenants, and their
 * services, in iteration order and keeping the first match. Both isResolvable methods are derived
 * from resolve: TRUE for a non-null result, FALSE otherwise, never UNDEFINED.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;
import internal.osp.framework.configuration.service.CFGOService;

public class FrameworkReferenceResolver implements ReferenceResolver {

	private final CFGOOSP m_cfgOSP;

	public FrameworkReferenceResolver(CFGOOSP cfgOSP) {
		super();
		this.m_cfgOSP = cfgOSP;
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
		Object result = null;
		// Null types, integer-keyed types and undefined ids skip the search, leaving result null
		// for the final call.
		if ((null != ref) && !ref.isInteger() && StringUtil.isDefined(d)) {
			switch (ref) {
			case SERVICE:
				// Service ids are looked up tenant by tenant, and the first tenant holding the id
				// wins.
				for (CFGOTenant tenant : m_cfgOSP.getAllTenants()) {
					result = tenant.getService(d);
					if (null != result) {
						break;
					}
				}
				break;
			case TENANT:
				result = m_cfgOSP.getTenantUnqualified(d);
				break;
			default:
				// Other types ask each tenant and then that tenant's services that implement
				// ReferenceResolver, through ReferenceUtil.returnOrDelegate. The null checks stop
				// further delegation once any of them returns a value.
				for (CFGOTenant tenant : m_cfgOSP.getAllTenants()) {
					if (null == result) {
						result = ReferenceUtil.returnOrDelegate(d, ref, clazz, result, tenant);
						if (null == result) {
							for (CFGOService service : tenant.getServices()) {
								if (service instanceof ReferenceResolver) {
									if (null == result) {
										result = ReferenceUtil.returnOrDelegate(d, ref, clazz, result,
												(ReferenceResolver) service);
									}
								}
							}
						}
					}
				}
				break;
			}
		}
		// Every path ends here with no delegate, so the value found above, or null, passes through
		// ReferenceUtil.returnOrDelegate before the cast.
		return (T) ReferenceUtil.returnOrDelegate(d, ref, clazz, result, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T resolve(int iRef, ReferenceType ref, Class<? extends T> clazz) {
		Object result = null;
		// Unlike the string form, the type is not checked, so every tenant and every resolving
		// service is asked for any type.
		for (CFGOTenant tenant : m_cfgOSP.getAllTenants()) {
			if (null == result) {
				result = ReferenceUtil.returnOrDelegate(iRef, ref, clazz, result, tenant);
				if (null == result) {
					for (CFGOService service : tenant.getServices()) {
						if (service instanceof ReferenceResolver) {
							if (null == result) {
								result = ReferenceUtil.returnOrDelegate(iRef, ref, clazz, result,
										(ReferenceResolver) service);
							}
						}
					}
				}
			}
		}
		return (T) ReferenceUtil.returnOrDelegate(iRef, ref, clazz, result, null);
	}

}
