package internal.osp.framework.handler;

import internal.osp.framework.OSPRequestContext;

import java.text.MessageFormat;

public class TenantEndpointData
        extends EndpointData
        implements CanModifySysConfig
{
    private final boolean m_modifiesSysConfig;


    public TenantEndpointData(TenantEndpointDataSpecifier spec)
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

        String pathName;
        // A missing tenant still gets logged, using the raw path name instead of a loggable tenant
        // name.
        if (ctx.tenantExists())
        {
            pathName = ctx.getTenant().getLoggableName();
        }
        else
        {
            // If the tenant doesn't exist, use the name in the path instead.
            pathName = ctx.getFirstPathElement();
        }

        // Only placeholder {0}, the tenant or path name, is filled in here.
        MessageFormat mf = new MessageFormat(eventDesc);

        Object[] forArgs = {pathName};
        return mf.format(forArgs);
    }
}
