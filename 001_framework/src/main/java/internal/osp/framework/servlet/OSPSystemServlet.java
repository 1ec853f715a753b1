/*
 * Exposes OSPSystemHandler at the "System" entry point under the mapping built from "s". It also
 * adds checkStopAllowed, which refuses a stop request when carrying it out would leave no other
 * tenant able to restart the component remotely. The check reads the request context bound to the
 * current thread and the global OSPContext tenant configuration.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.system.OSPSystemHandler;

import java.util.Collection;

public class OSPSystemServlet extends OSPServlet {

    @Override
    protected OSPHandler getHandler() throws CoreRequestException {
        return new OSPSystemHandler();
    }

    @Override
    public String getEntryPointName() {
        return "System";
    }

    /**
     * Throws OSPForbiddenException with a denial outcome, or returns normally. The check runs for
     * system and tenant contexts, and for a service context only when that service is the tenant's
     * auth service. Even then it applies only if the "System" entry point is controlled.
     */
    public void checkStopAllowed() throws OSPForbiddenException {
        boolean checkRequested = false;
        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

        if (requestContext.serviceExists()) {
            final boolean sysServiceContext = requestContext.getTenant().isAuthService(
                    requestContext.getService().getId());
            checkRequested = sysServiceContext;
        }
        else if (requestContext.tenantExists()) {
            // Tenant Context
            checkRequested = true;
        }
        else {
            // System Context
            checkRequested = true;
        }

        if (checkRequested && OSPContext.getOSPContext().isEntryPointControlled(getEntryPointName())) {
            // Starts true, so a stop is denied in the system context or whenever one or fewer
            // tenants are configured. Example: two tenants, where the other one has OSP admin
            // scope and a running auth service, gives false and the stop is allowed.
            boolean noOtherAdminTenant = true;
            if (requestContext.tenantExists()) {
                final Collection<CFGOOSP.TenantConfig> tenantConfigs =
                        OSPContext.getOSPContext().getConfig().getTenantConfigs();
                if (tenantConfigs.size() > 1) {
                    for (CFGOOSP.TenantConfig tc : tenantConfigs) {
                        /*
                           There are two conditions that have to be met to deny an incoming Stop request:
                             1. There's more than one tenant
                             2. There are no other admin tenants (OSP-admin scope). This means we will lose all
                                remote-access to restart this component.
                         */
                        if (requestContext.getTenant().getId().equals(tc.getId())
                                || tc.getAdminScope() != CFGOOSP.AdminScope.OSP) {
                            // Skips the requesting tenant itself and every tenant whose admin
                            // scope is not OSP.
                            continue;
                        }
                        // Only a running tenant with its authentication service can authorize a restart.
                        OSPTenant other = OSPContext.getOSPContext().getTenant(tc.getId());
                        if (other == null || other.getAuthService() == null) {
                            continue;
                        }

                        noOtherAdminTenant = false;
                        break;
                    }
                }
            }

            if (noOtherAdminTenant) {
                throw new OSPForbiddenException("Stop request is denied because after the stop there will " +
                        "be no way to remotely restart the stopped component.", XdasOutcome.XDAS_OUT_DENIAL);
            }
        }
    }

    @Override
    public String getServletMapping() {
        return buildServletMapping("s");
    }

}
