package internal.osp.oidp.configuration.authsource.plugin.jdbci;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.plugin.CFGPrincipalNameAuthPluginBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validates the password by connecting to the database as the user.
 */
public class CFGJDBCUserAuthPlugin
        extends CFGPrincipalNameAuthPluginBase
{
    /**
     * Element name that the factory matches and that the constructors hand to the base class.
     */
    private static final String TAG_NAME = "JDBCUserAuthPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.jdbci.plugin.JdbcDbUserAuthPlugin";

    /**
     * Shared parser entry that builds instances through the private element constructor.
     */
    private static final XMLBaseFactory<CFGJDBCUserAuthPlugin> FACTORY = new CFGFactoryBase<CFGJDBCUserAuthPlugin>(TAG_NAME)
    {
        @Override
        public CFGJDBCUserAuthPlugin newInstance(Element element)
        {
            return new CFGJDBCUserAuthPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJDBCUserAuthPlugin> getFactory()
    {
        return FACTORY;
    }

    /**
     * Extends the principal-name base directly rather than the stored-procedure base. It therefore
     * has no procedure name or SQL template settings.
     */
    public CFGJDBCUserAuthPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGJDBCUserAuthPlugin(CFGJDBCUserAuthPlugin that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGJDBCUserAuthPlugin(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Returns the same operation and factor constants as the other password plug-ins, so it is
     * listed as a password validator.
     */
    @Override
    public Collection<? extends Operation> getOperations()
    {
        return VALIDATE_FACTOR;
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return PASSWORD_DESCRIPTION;
    }
}
