/*
 * Routes heartbeat requests to one of three endpoints, chosen by what this thread's request
 * context has resolved: a service handler, a tenant handler, or a system-level endpoint that can
 * also read tenant and service ids straight from the path. Every endpoint allows only GET and
 * shares one event taxonomy and event name. Each one delegates the user-request decision to
 * isUserRequestBasedOnAccept. Handling always ends in one of the OSPContext heartbeat overloads,
 * chosen by how much of tenant and service is known. Responses default to HTML.
 */
package internal.osp.framework.heartbeat;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPMethodNotAllowedException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.RequestHandlerBase;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;

/**
 * Handles requests for OSP heartbeat data at system, tenant and service level.
 */
public class OSPHeartbeatHandler extends OSPHandler
{
    /** Path token for the heartbeat handler. */
    public final static String URL_HANDLER_PATH_TOKEN = "h";

    /**
     * Serves both as the endpoint name and as the trailing path element that the routing code
     * tests for.
     */
    public final static String HEARTBEAT = "heartbeat";
    private final static XdasTaxonomy EVENT_TAXONOMY = XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT;
    private final static String EVENT_NAME = "Heartbeat";
    private static final int MAX_VERSION = 1;

    /**
     * Built once when the class loads and holds only the system-level endpoint.
     */
    private static final HandlerMap ENDPOINTS = new HandlerMap(
            new OSPHeartbeat());


    public OSPHeartbeatHandler()
            throws CoreRequestException
    {
    }


    @Override
    public int getMaxVersion()
    {
        return MAX_VERSION;
    }


    @Override
    protected HasRequestHandler resolveHandler()
            throws CoreRequestException
    {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

        // Service is tested before tenant, so the service handler wins when both are present in
        // the context.
        if (ctx.serviceExists())
        {
            return new ServiceHeartbeatHandler();
        }
        else if (ctx.tenantExists())
        {
            return new TenantHeartbeatHandler();
        }
        else if (HEARTBEAT.equals(ctx.getLastPathElement()))
        {
            // The argument is the path element count minus one; for example,
            // "/tenant_1/service_1/heartbeat" has 3 elements, so 2 is passed.
            return new EndpointWrapper(ENDPOINTS.getEndpoint(ctx.getPathElementCount() - 1));
        }
        else
        {
            // Any other path uses the map's no-argument lookup.
            return new EndpointWrapper(ENDPOINTS.getEndpoint());
        }
    }


    @Override
    protected MediaType getDefaultContentType()
    {
        return MediaType.TEXT_HTML;
    }


    public static class ServiceHeartbeatHandler
            extends RequestHandlerBase
    {
        private static final HandlerMap ENDPOINTS = new HandlerMap(new ServiceHeartbeat());

        ServiceHeartbeatHandler()
                throws OSPNotFoundException, OSPMethodNotAllowedException, OSPForbiddenException
        {
            // If the lookup returns null, the base constructor throws OSPNotFoundException.
            super(ENDPOINTS.getEndpoint());
        }

        private static class ServiceHeartbeat
                extends RequestEndpointImpl
        {
            /**
             * Built once per class. ServiceEndpointData fills {0} with the tenant's loggable name,
             * and {1} with the service name or the first path element. In MessageFormat a doubled
             * quote prints one literal quote.
             */
            private static final EndpointData ENDPOINT = new ServiceEndpointData(
                    new ServiceEndpointDataSpecifier()
                            .setName(HEARTBEAT)
                            .setTaxonomy(EVENT_TAXONOMY)
                            .setEventName(EVENT_NAME).setEventDescription(
                                    "Heartbeat data for service ''{1}'' under tenant ''{0}''")
                            .setAllowedMethods(HttpUtil.HttpMethod.GET))
            {
                @Override
                public boolean isUserRequest()
                {
                    return OSPHeartbeatHandler.isUserRequestBasedOnAccept();
                }
            };

            @Override
            public EndpointData getEndpointData()
            {
                return ENDPOINT;
            }

            @Override
            public void handle()
                    throws CoreRequestException
            {
                OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

                // Both ids come from the context, which resolveHandler has already confirmed holds
                // a service.
                OSPContext.getOSPContext().heartbeat(ctx.getTenant().getId(), ctx.getService().getId());
            }
        }
    }


    public static class TenantHeartbeatHandler
            extends RequestHandlerBase
    {
        private static final HandlerMap ENDPOINTS = new HandlerMap(new TenantHeartbeat());

        TenantHeartbeatHandler()
                throws OSPNotFoundException, OSPMethodNotAllowedException, OSPForbiddenException
        {
            // Uses the same index rule as resolveHandler: when the last element is "heartbeat",
            // the lookup gets the element count minus one; otherwise it uses the no-argument
            // lookup.
            super(HEARTBEAT.equals(OSPRequestContext.getThreadLocal().getLastPathElement()) ?
                    ENDPOINTS.getEndpoint(OSPRequestContext.getThreadLocal().getPathElementCount() - 1) :
                    ENDPOINTS.getEndpoint());
        }

        private static class TenantHeartbeat
                extends RequestEndpointImpl
        {
            /**
             * TenantEndpointData fills {0} with the tenant's loggable name, or with the first path
             * element when no tenant exists.
             */
            private static final EndpointData ENDPOINT = new TenantEndpointData(
                    new TenantEndpointDataSpecifier()
                            .setName(HEARTBEAT)
                            .setTaxonomy(EVENT_TAXONOMY)
                            .setEventName(EVENT_NAME)
                            .setEventDescription("Heartbeat data for tenant ''{0}''")
                            .setAllowedMethods(HttpUtil.HttpMethod.GET))
            {
                @Override
                public boolean isUserRequest()
                {
                    return OSPHeartbeatHandler.isUserRequestBasedOnAccept();
                }
            };

            @Override
            public EndpointData getEndpointData()
            {
                return ENDPOINT;
            }

            @Override
            public void handle()
                    throws CoreRequestException
            {
                OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
                OSPTenant tenant = ctx.getTenant();

                String serviceId = null;
                // With exactly two path elements, element 0 is taken as a service id and must
                // exist in the resolved tenant's configuration, otherwise the request fails with
                // not found. Any other count falls through to a tenant-level heartbeat.
                if (ctx.getPathElementCount() == 2)
                {
                    serviceId = ctx.getNthPathElement(0);
                    if (tenant.getTenantConfiguration().getService(serviceId) == null)
                    {
                        throw new OSPNotFoundException("Not found: " + serviceId);
                    }
                }

                if (serviceId != null)
                {
                    // Service sub-path e.g. "/tenant_1/service_1/heartbeat"
                    OSPContext.getOSPContext().heartbeat(tenant.getId(), serviceId);
                }
                else
                {
                    // Tenant-level path e.g. "/tenant_1/heartbeat"
                    OSPContext.getOSPContext().heartbeat(tenant.getId());
                }
            }
        }
    }


    protected static class OSPHeartbeat
            extends RequestEndpointImpl
    {
        /**
         * Administrators is set explicitly here, as the tenant and service specifier constructors
         * do for their own endpoints.
         */
        private static final EndpointData ENDPOINT = new EndpointData(
                new EndpointDataSpecifier()
                        .setName(HEARTBEAT)
                        .setTaxonomy(EVENT_TAXONOMY)
                        .setEventName(EVENT_NAME)
                        .setEventDescription("Heartbeat data for the system.")
                        .setRequiredAuthorization(OSPHandler.ADMINISTRATORS)
                        .setAllowedMethods(HttpUtil.HttpMethod.GET))
        {
            @Override
            public boolean isUserRequest()
            {
                return OSPHeartbeatHandler.isUserRequestBasedOnAccept();
            }
        };

        @Override
        public EndpointData getEndpointData()
        {
            return ENDPOINT;
        }

        @Override
        public void handle()
                throws CoreRequestException
        {
            OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

            // A path of 2 or 3 elements ending in "heartbeat" carries its ids in the path. For
            // example, in "/tenant_1/service_1/heartbeat" element 0 is the tenant and element 1 is
            // the service. A lone "heartbeat", or any other shape, gets the system-level
            // heartbeat.
            if ((ctx.getPathElementCount() == 2 || ctx.getPathElementCount() == 3) &&
                    HEARTBEAT.equals(ctx.getLastPathElement()))
            {
                // Tenant-level or service sub-path handling.

                String tenantId = ctx.getNthPathElement(0);

                // The tenant is looked up in the global configuration, because resolveHandler only
                // reaches this endpoint when the context holds no tenant.
                CFGOOSP.TenantConfig tenant = OSPContext.getOSPContext().getConfig()
                        .getTenantConfigUnqualified(tenantId);
                if (tenant == null)
                {
                    throw new OSPNotFoundException("Not found: " + tenantId);
                }

                String serviceId = null;
                if (ctx.getPathElementCount() == 3)
                {
                    serviceId = ctx.getNthPathElement(1);
                    // An unknown service under a known tenant is rejected before any heartbeat
                    // call is made.
                    if (tenant.getConfig().getService(serviceId) == null)
                    {
                        throw new OSPNotFoundException("Not found: " + serviceId);
                    }
                }

                if (serviceId == null)
                {
                    // Tenant-level path e.g. "/tenant_1/heartbeat"
                    OSPContext.getOSPContext().heartbeat(tenantId);
                }
                else
                {
                    // Service sub-path e.g. "/tenant_1/service_1/heartbeat"
                    OSPContext.getOSPContext().heartbeat(tenantId, serviceId);
                }
            }
            else
            {
                // System-level handling.
                OSPContext.getOSPContext().heartbeat();
            }
        }
    }
}
