package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SelectPrincipal&gt;.
 */
public class CFGSelectPrincipal
        extends CFGPrincipalSelection
{
    /**
     * Must match the element name used in stored configurations, since the factory is built from
     * this constant.
     */
    private static final String TAG_NAME = "SelectPrincipal";

    /**
     * Kept as a class name string, so renaming the implementation class means changing this text
     * too.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.SelectPrincipal";

    /**
     * The element constructor is private, so from outside this class, XML parsing reaches it only
     * through this factory.
     */
    private static final XMLBaseFactory<CFGSelectPrincipal> FACTORY = new CFGFactoryBase<CFGSelectPrincipal>(TAG_NAME)
    {
        @Override
        public CFGSelectPrincipal newInstance(Element element)
        {
            return new CFGSelectPrincipal(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSelectPrincipal> getFactory()
    {
        return FACTORY;
    }

    public CFGSelectPrincipal(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSelectPrincipal(CFGSelectPrincipal that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSelectPrincipal(Element element)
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
