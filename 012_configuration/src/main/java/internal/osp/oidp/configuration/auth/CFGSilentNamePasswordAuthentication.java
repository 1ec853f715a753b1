package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SilentNamePasswordAuthentication&gt;.
 */
public class CFGSilentNamePasswordAuthentication
        extends CFGPasswordClassBase
{
    /**
     * Must match the element name used in stored configurations, since the factory is built from
     * this constant.
     */
    private static final String TAG_NAME = "SilentNamePasswordAuthentication";

    /**
     * Kept as a class name string, so renaming the implementation class means changing this text
     * too.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.SilentUserNamePassword";

    /**
     * The element constructor is private, so from outside this class, instances are built from XML
     * only through this factory.
     */
    private static final XMLBaseFactory<CFGSilentNamePasswordAuthentication> FACTORY = new CFGFactoryBase<CFGSilentNamePasswordAuthentication>(TAG_NAME)
    {
        @Override
        public CFGSilentNamePasswordAuthentication newInstance(Element element)
        {
            return new CFGSilentNamePasswordAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSilentNamePasswordAuthentication> getFactory()
    {
        return FACTORY;
    }

    public CFGSilentNamePasswordAuthentication(String id, String displayName)
    {
        // TAG_NAME is passed on so the base class knows which element it represents.
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSilentNamePasswordAuthentication(CFGSilentNamePasswordAuthentication that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSilentNamePasswordAuthentication(Element element)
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
