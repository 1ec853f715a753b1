/*
 * Starts either a whole tenant with reloaded configuration or one service of a tenant that is
 * already present. handle reads the thread-local request context and picks the branch from whether
 * a tenant exists and from the shape of the path. The tenant branch resolves a tenant
 * configuration and re-reads it by id from the configuration cache's current system configuration.
 * It then marks that configuration all dirty, installs the system configuration in the global
 * context and starts the tenant by id. The service branch checks that the service is not running
 * and is configured, then delegates to ServiceStartHandler.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPConflictException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.tenant.service.ServiceStartHandler;

public class TenantStartHandler extends RequestEndpointImpl
{
    public TenantStartHandler()
    {
        super();
        return;
    }

    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException
    {
        final OSPRequestContext ctx;
        
        ctx = OSPRequestContext.getThreadLocal();

        // Example: with tenant T present, the path S/start has two elements ending in start, so
        // the test fails and the service branch below starts S; the path start alone, or any path
        // with no tenant present, starts the tenant instead.
        if (!ctx.tenantExists() ||
             ctx.getPathElementCount() != 2 ||
            !"start".equals(ctx.getLastPathElement()))
        {
            // Start the tenant itself.
            if (ctx.tenantExists() &&
                OSPContext.OSPComponentState.STATE_STOPPED != ctx.getTenant().getState())
            {
                // Only a stopped tenant may be started; this conflict is thrown outside the try,
                // so it is neither logged nor wrapped.
                throw new OSPConflictException("Tenant " + ctx.getTenant().getLoggableName() + " is already running.");
            }

            final OSPTenant tenant;
            final CFGOOSP.TenantConfig tentenant;

            tenant = ctx.tenantExists() ? ctx.getTenant() : null;

            if (tenant != null)
            {
                tentenant = tenant.getConfig();
            }
            else if (ctx.getPathElementCount() == 2 &&
                     "start".equals(ctx.getLastPathElement()))
            {
                final String serviceName;

                // With no tenant loaded, the first element names the tenant to look up in the live
                // global configuration, for example T in T/start.
                serviceName = ctx.getNthPathElement(0);

                tentenant = OSPContext.getOSPContext().getConfig().getTenantConfig(serviceName);
                if (tentenant == null)
                {
                    throw new OSPNotFoundException("Not found: " + serviceName);
                }
            }
            else
            {
                // Bad path
                tentenant = null;
            }

            final OSPConfigurationCache cache;

            cache = SetConfigurationUtil.getConfigCache();

            try
            {
                // The bad-path case surfaces here as invalid input, inside the try so that it is
                // logged before being rethrown.
                if (tentenant == null)
                {
                    throw new CoreRequestException("No tenant configuration",
                                                   XdasOutcome.XDAS_OUT_INVALID_INPUT);
                }

                final SystemConfiguration config;
                final CFGOOSP.TenantConfig tenantConfig;

                // The configuration is fetched again by id from the cache's current copy, so what
                // gets started is that copy, not the one resolved above.
                config = cache.get(OSPConfigurationCache.CURRENT);
                tenantConfig = config.getSystem().getTenantConfig(tentenant.getId());
                if (tenantConfig == null)
                {
                    throw new CoreRequestException("Unexpected error reloading tenant configuration.",
                                                   XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                                   500);
                }
                // Mark the entire tenant configuration as changed.
                tenantConfig.getConfig().markAllDirty();

                // The system configuration is installed before start, which receives only the
                // tenant id.
                OSPContext.getOSPContext().setConfig(config);
                // Start new config in context of tenant.
                OSPContext.getOSPContext().start(tenantConfig.getId());

                UIResponder.response(new OSPResponse("start"),
                                     MediaType.APPLICATION_XML);
                return;
            }
            catch (final CoreRequestException cre)
            {
                // Request exceptions, including the two raised in this block, are logged and
                // rethrown unchanged to keep their outcome and status; without this catch the
                // later catches would wrap them.
                StackUtil.logThrowable("Error starting tenant", cre,
                                       OSPLogging.getLogger());
                throw cre;
            }
            catch (final CoreExceptionWithOutcome ce)
            {
                // Other outcome-bearing failures are wrapped, keeping their reason as the outcome.
                StackUtil.logThrowable("Error starting tenant", ce,
                                       OSPLogging.getLogger());
                throw new CoreRequestException("Error starting tenant",
                                               ce.getReason(),
                                               ce);
            }
            catch (final Throwable t)
            {
                StackUtil.logThrowable("Error starting tenant", t,
                                       OSPLogging.getLogger());
                throw new CoreRequestException(t);
            }
        }

        // Start a single service of the tenant.
        final OSPTenant tenant;
        final OSPService service;
        final String serviceName;

        tenant = ctx.getTenant();
        // Here the first element is the service name, S in S/start.
        serviceName = ctx.getNthPathElement(0);

        service = tenant.getService(serviceName);
        // A service object already on the tenant counts as running, so starting it again is a
        // conflict; a name missing from the tenant configuration is reported as not found.
        if (service != null)
        {
            throw new OSPConflictException("Service " + service.getLoggableName() + " is already running.");
        }
        if (tenant.getTenantConfiguration().getService(serviceName) == null)
        {
            throw new OSPNotFoundException("Not found: " + serviceName);
        }

        final ServiceStartHandler handler;

        // The start itself is done by a new ServiceStartHandler, which is given no arguments and
        // runs on this request's thread.
        handler = new ServiceStartHandler();
        handler.handle();

        return;
    }

    /**
     * MessageFormat syntax: the doubled quotes render as literal single quotes around argument 0.
     */
    public static final String TENANT_STARTHANDLER_DESCRIPTION = "Start tenant ''{0}'' with new configuration.";
    
    private static final EndpointData ENDPOINT;
    static
    {
        final TenantEndpointDataSpecifier spec;

        spec = new TenantEndpointDataSpecifier();
        spec.setName("start");
        spec.setTaxonomy(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE);
        spec.setEventDescription(TENANT_STARTHANDLER_DESCRIPTION);
        spec.setAllowedMethods(HttpUtil.HttpMethod.PUT);

        ENDPOINT = new TenantEndpointData(spec);
    }
}
