package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;BearerTokenAuthentication&gt;.
 */
public class CFGBearerTokenAuthentication
        extends CFGBasicAuthBase
{
    private static final String TAG_NAME = "BearerTokenAuthentication";

    /**
     * This is a class name as a string, so renaming that class needs this value changed by hand;
     * nothing checks it at compile time.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.BearerTokenAuthenticationClass";

    /**
     * The factory is the only route to the private element constructor from outside this class.
     */
    private static final XMLBaseFactory<CFGBearerTokenAuthentication> FACTORY = new CFGFactoryBase<CFGBearerTokenAuthentication>(TAG_NAME)
    {
        @Override
        public CFGBearerTokenAuthentication newInstance(Element element)
        {
            return new CFGBearerTokenAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGBearerTokenAuthentication> getFactory()
    {
        return FACTORY;
    }

    /**
     * This element has no settings of its own; the realm and the password settings come from the
     * base classes.
     */
    public CFGBearerTokenAuthentication(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGBearerTokenAuthentication(CFGBearerTokenAuthentication that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGBearerTokenAuthentication(Element element)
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
