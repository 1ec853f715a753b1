/*
 * Configures password validation through a stored procedure. All its settings come from
 * CFGJDBCProcPluginBase and the class above it; this class only fixes the tag name, implementation
 * class, default SQL template, operations and handled factors.
 */
package internal.osp.oidp.configuration.authsource.plugin.jdbci;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validates the password through a stored procedure.
 */
public class CFGJDBCProcAuthPlugin
        extends CFGJDBCProcPluginBase
{
    private static final String TAG_NAME = "JDBCProcAuthPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.jdbci.plugin.JdbcSpPasswordAuthPlugin";

    /**
     * Three ? markers, one more than the account-status plugin's template; both the
     * id/display-name constructor and the element constructor hand it to the base class.
     */
    private static final String DEFAULT_SQL_TEMPLATE = "'{'call {0}(?, ?, ?)'}'";

    /**
     * The only path to the private element constructor.
     */
    private static final XMLBaseFactory<CFGJDBCProcAuthPlugin> FACTORY = new CFGFactoryBase<CFGJDBCProcAuthPlugin>(TAG_NAME)
    {
        @Override
        public CFGJDBCProcAuthPlugin newInstance(Element element)
        {
            return new CFGJDBCProcAuthPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJDBCProcAuthPlugin> getFactory()
    {
        return FACTORY;
    }

    public CFGJDBCProcAuthPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, DEFAULT_SQL_TEMPLATE);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGJDBCProcAuthPlugin(CFGJDBCProcAuthPlugin that)
    {
        // The base classes copy the procedure name, the SQL template and its default, and the
        // user-name attribute; there is nothing else to copy.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGJDBCProcAuthPlugin(Element element)
    {
        super(element, DEFAULT_SQL_TEMPLATE);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    @Override
    public Collection<? extends Operation> getOperations()
    {
        // The same VALIDATE_FACTOR and PASSWORD_DESCRIPTION pair as the non-JDBC password plugin.
        return VALIDATE_FACTOR;
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return PASSWORD_DESCRIPTION;
    }
}
