package internal.osp.oidp.configuration.protocol.xmlenc;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;DigestMethod&gt;: the digest algorithm of RSA-OAEP key transport.
 */
public class CFGDigestMethod
        extends CFGAlgorithmBase
{
    private static final String TAG_NAME = "DigestMethod";

    private static final XMLBaseFactory<CFGDigestMethod> FACTORY = new CFGFactoryBase<CFGDigestMethod>(TAG_NAME)
    {
        @Override
        public CFGDigestMethod newInstance(Element element)
        {
            return new CFGDigestMethod(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGDigestMethod> getFactory()
    {
        return FACTORY;
    }

    public CFGDigestMethod(String algorithm)
    {
        super(TAG_NAME, algorithm);
    }

    public CFGDigestMethod(CFGDigestMethod that)
    {
        super(that);
    }

    /**
     * Reached only through FACTORY, which passes in a parsed DigestMethod element.
     */
    private CFGDigestMethod(Element element)
    {
        super(element);
    }

    /**
     * Creates an empty instance (no algorithm).
     */
    public CFGDigestMethod()
    {
        // The cast selects the String constructor; a bare null would be ambiguous between the
        // String, CFGDigestMethod and Element constructors.
        this((String) null);
    }
}
