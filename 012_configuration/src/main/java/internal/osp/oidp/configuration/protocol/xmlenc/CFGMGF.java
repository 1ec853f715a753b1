package internal.osp.oidp.configuration.protocol.xmlenc;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;MGF&gt;: the mask generation function of RSA-OAEP key transport.
 */
public class CFGMGF
        extends CFGAlgorithmBase
{
    private static final String TAG_NAME = "MGF";

    /**
     * This factory is the only caller of the private element constructor. It builds one instance
     * for each parsed MGF element.
     */
    private static final XMLBaseFactory<CFGMGF> FACTORY = new CFGFactoryBase<CFGMGF>(TAG_NAME)
    {
        @Override
        public CFGMGF newInstance(Element element)
        {
            return new CFGMGF(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMGF> getFactory()
    {
        return FACTORY;
    }

    public CFGMGF(String algorithm)
    {
        super(TAG_NAME, algorithm);
    }

    public CFGMGF(CFGMGF that)
    {
        super(that);
    }

    private CFGMGF(Element element)
    {
        super(element);
    }

    /**
     * Creates an empty instance (no algorithm).
     */
    public CFGMGF()
    {
        // The cast selects the String constructor. A bare null would match the copy constructor as
        // well and would not compile.
        this((String) null);
    }
}
