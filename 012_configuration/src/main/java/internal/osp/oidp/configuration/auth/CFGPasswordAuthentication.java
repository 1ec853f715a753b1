package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;PasswordAuthentication&gt;.
 */
public class CFGPasswordAuthentication
        extends CFGPasswordClassBase
{
    private static final String TAG_NAME = "PasswordAuthentication";

    /**
     * The implementing class is given by name only, so the compiler does not link this string to
     * that class.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.PasswordClass";

    /**
     * Builds instances for elements named TAG_NAME. Outside this class, it is the only way to
     * reach the private element constructor.
     */
    private static final XMLBaseFactory<CFGPasswordAuthentication> FACTORY = new CFGFactoryBase<CFGPasswordAuthentication>(TAG_NAME)
    {
        @Override
        public CFGPasswordAuthentication newInstance(Element element)
        {
            return new CFGPasswordAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPasswordAuthentication> getFactory()
    {
        return FACTORY;
    }

    public CFGPasswordAuthentication(String id, String displayName)
    {
        // Maximum length, caching and the forgotten-password link all come from the base. Only the
        // tag and the implementing class are set here.
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPasswordAuthentication(CFGPasswordAuthentication that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPasswordAuthentication(Element element)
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
