package internal.osp.oidp.configuration;

import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;

import java.util.Collection;

/**
 * Base of the factories that supply the contract executable (authentication method)
 * configuration types of a part. The factories are found through the {@link java.util.ServiceLoader}
 * under this type, so each part registers its own in
 * <code>META-INF/services/internal.osp.oidp.configuration.ContractExecutableFactoryImpl</code>.
 */
public abstract class ContractExecutableFactoryImpl
        extends ExecutableFactoryImpl<CFGContractExecutable>
{
    /**
     * Creates a factory for the given element factories.
     *
     * @param factories the factories of the configuration types supplied
     */
    protected ContractExecutableFactoryImpl(Collection<? extends XMLBaseFactory<? extends CFGContractExecutable>> factories)
    {
        // ServiceLoader needs each concrete subclass to have a public no-argument constructor that
        // calls this with its factories.
        super(factories);
    }
}
