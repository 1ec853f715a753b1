/*
 * Mutable builder for tenant endpoint settings that adds a flag saying whether the endpoint
 * modifies system configuration. The no-argument constructor defaults the required authorization
 * to administrators. The two copy constructors carry the flag over. The event-description
 * constructor sets neither the administrators default nor the flag here, so the flag starts false.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.common.audit.EventDescription;

public class TenantEndpointDataSpecifier
        extends AbstractEndpointDataSpecifier<TenantEndpointDataSpecifier>
        implements CanModifySysConfig
{
    private boolean m_modifiesSysConfig;


    public TenantEndpointDataSpecifier()
    {
        super();

        // tenant operations are restricted to administrators
        setRequiredAuthorization(HasRequiredAuthorization.ADMINISTRATORS);
    }


    public TenantEndpointDataSpecifier(TenantEndpointDataSpecifier toCopy)
    {
        super(toCopy);

        setModifiesSysConfig(toCopy.isModifiesSysConfig());
    }


    /**
     * Rebuilds a specifier from already built endpoint data, taking the flag from that data; the
     * superclass constructor may throw CoreRequestException.
     */
    public TenantEndpointDataSpecifier(TenantEndpointData data)
            throws CoreRequestException
    {
        super(data);

        setModifiesSysConfig(data.isModifiesSysConfig());
    }


    public TenantEndpointDataSpecifier(EventDescription eventDesc)
    {
        super(eventDesc);
    }


    @Override
    public boolean isModifiesSysConfig()
    { return m_modifiesSysConfig; }


    /**
     * Returns this so the call can be chained in one builder expression.
     */
    public TenantEndpointDataSpecifier setModifiesSysConfig(boolean modifiesSysConfig)
    {
        m_modifiesSysConfig = modifiesSysConfig;
        return this;
    }
}
