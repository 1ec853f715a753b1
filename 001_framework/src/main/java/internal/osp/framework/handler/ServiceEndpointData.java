package internal.osp.framework.handler;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;

import java.text.MessageFormat;

public class ServiceEndpointData
        extends EndpointData
        implements CanModifySysConfig
{
    private final boolean m_modifiesSysConfig;


    public ServiceEndpointData(ServiceEndpointDataSpecifier spec)
    {
        super(spec);

        m_modifiesSysConfig = spec.isModifiesSysConfig();
    }


    @Override
    public boolean isModifiesSysConfig()
    {
        return m_modifiesSysConfig;
    }


    @Override
    public String getEventDescription()
    {
        String eventDesc = super.getEventDescription();

        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

        // Can just create a MessageFormat of the eventdesc each time since we're logging or auditing anyway...
        // Can be more efficient later if needed.

        String tenantName = ctx.getTenant().getLoggableName();

        // When a service id is set, insert the service's name,
        // which is more friendly than the ID.
        String serviceNameOrId;
        // A service id may be set without a service name being wanted; only a defined id switches
        // to the service's loggable name, otherwise the raw first path element is used.
        if (StringUtil.isDefined(ctx.getServiceId()))
        {
            serviceNameOrId = ctx.getService().getLoggableName();
        }
        else
        {
            serviceNameOrId = ctx.getFirstPathElement();
        }

        // Placeholder {0} is the tenant and {1} the service, so descriptions must use that order.
        // MessageFormat treats single quotes as escapes, so literal quotes in descriptions must be
        // doubled.
        MessageFormat mf = new MessageFormat(eventDesc);

        Object[] forArgs = {tenantName, serviceNameOrId};
        return mf.format(forArgs);
    }
}
