package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.service.ServiceFactory;

import java.util.Collection;

/**
 * Supplies the configuration type of the identity service to the tenant, which finds service
 * factories through the {@link java.util.ServiceLoader} (registered in
 * <code>META-INF/services/internal.osp.framework.configuration.service.ServiceFactory</code>).
 */
public class AuthenticationServiceFactory
        extends ExecutableFactoryImpl<CFGOService>
        implements ServiceFactory
{
    /**
     * The service configuration types of this part.
     */
    private static final Collection<? extends XMLBaseFactory<? extends CFGOService>> ITEM_FACTORIES = CollectionUtil.finalCollection(
            CFGAuthenticationService.getFactory());

    /**
     * ServiceLoader needs a public no-argument constructor to create this provider.
     */
    public AuthenticationServiceFactory()
    {
        // Only the identity service's configuration type is offered to the tenant.
        super(ITEM_FACTORIES);
    }
}
