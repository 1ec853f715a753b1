package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;HttpBasicAuthentication&gt;.
 */
public class CFGHttpBasicAuthentication
        extends CFGBasicAuthBase
{
    private static final String TAG_NAME = "HttpBasicAuthentication";

    /**
     * The class is named as a string, not referenced, so the compiler does not catch renaming or
     * moving it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.BasicClass";

    /**
     * Builds instances for elements named TAG_NAME. Outside this class, it is the only way to
     * reach the private element constructor.
     */
    private static final XMLBaseFactory<CFGHttpBasicAuthentication> FACTORY = new CFGFactoryBase<CFGHttpBasicAuthentication>(TAG_NAME)
    {
        @Override
        public CFGHttpBasicAuthentication newInstance(Element element)
        {
            return new CFGHttpBasicAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGHttpBasicAuthentication> getFactory()
    {
        return FACTORY;
    }

    public CFGHttpBasicAuthentication(String id, String displayName)
    {
        // Passing TAG_NAME ensures that elements written from this instance use the same name the
        // factory parses.
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGHttpBasicAuthentication(CFGHttpBasicAuthentication that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGHttpBasicAuthentication(Element element)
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
