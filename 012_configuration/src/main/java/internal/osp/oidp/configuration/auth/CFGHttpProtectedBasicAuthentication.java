package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;HttpProtectedBasicAuthentication&gt;.
 */
public class CFGHttpProtectedBasicAuthentication
        extends CFGBasicAuthBase
{
    private static final String TAG_NAME = "HttpProtectedBasicAuthentication";

    /**
     * This is a plain string, so the compiler does not check it against the implementing class. A
     * rename there must be repeated here.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.ProtectedBasicClass";

    /**
     * Builds instances for elements named TAG_NAME. Outside this class, it is the only way to
     * reach the private element constructor.
     */
    private static final XMLBaseFactory<CFGHttpProtectedBasicAuthentication> FACTORY = new CFGFactoryBase<CFGHttpProtectedBasicAuthentication>(TAG_NAME)
    {
        @Override
        public CFGHttpProtectedBasicAuthentication newInstance(Element element)
        {
            return new CFGHttpProtectedBasicAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGHttpProtectedBasicAuthentication> getFactory()
    {
        return FACTORY;
    }

    public CFGHttpProtectedBasicAuthentication(String id, String displayName)
    {
        // Passing TAG_NAME ensures that elements written from this instance use the same name the
        // factory parses.
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGHttpProtectedBasicAuthentication(CFGHttpProtectedBasicAuthentication that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGHttpProtectedBasicAuthentication(Element element)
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
}
