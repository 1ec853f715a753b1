/*
 * Configures password checking for a principal found by name. Apart from the inherited user-name
 * attribute it adds no settings; it only fixes its tag name, implementation class, operations and
 * handled factors.
 */
package internal.osp.oidp.configuration.authsource.plugin;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validates the password of the account.
 */
public class CFGPasswordAuthPlugin
        extends CFGPrincipalNameAuthPluginBase
{
    private static final String TAG_NAME = "PasswordAuthPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.authplugin.PasswordAuthPlugin";

    /**
     * The only route to the private element constructor; the anonymous CFGFactoryBase subclass is
     * bound to the PasswordAuthPlugin tag.
     */
    private static final XMLBaseFactory<CFGPasswordAuthPlugin> FACTORY = new CFGFactoryBase<CFGPasswordAuthPlugin>(TAG_NAME)
    {
        @Override
        public CFGPasswordAuthPlugin newInstance(Element element)
        {
            return new CFGPasswordAuthPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPasswordAuthPlugin> getFactory()
    {
        return FACTORY;
    }

    public CFGPasswordAuthPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPasswordAuthPlugin(CFGPasswordAuthPlugin that)
    {
        // Nothing of its own to copy; the base copy constructor copies the user-name attribute.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPasswordAuthPlugin(Element element)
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

    @Override
    public Collection<? extends Operation> getOperations()
    {
        // Uses the inherited VALIDATE_FACTOR and PASSWORD_DESCRIPTION constants, the same pair
        // CFGJDBCProcAuthPlugin and CFGJDBCUserAuthPlugin return.
        return VALIDATE_FACTOR;
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return PASSWORD_DESCRIPTION;
    }
}
