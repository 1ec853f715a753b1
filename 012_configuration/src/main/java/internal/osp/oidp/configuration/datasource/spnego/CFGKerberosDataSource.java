package internal.osp.oidp.configuration.datasource.spnego;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;KerberosDataSource&gt;.
 */
public class CFGKerberosDataSource
        extends CFGSpnegoDataSource
{
    private static final String TAG_NAME = "KerberosDataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.spnego.KerberosDataSource";

    private static final XMLBaseFactory<CFGKerberosDataSource> FACTORY = new CFGFactoryBase<CFGKerberosDataSource>(TAG_NAME)
    {
        @Override
        public CFGKerberosDataSource newInstance(Element element)
        {
            return new CFGKerberosDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGKerberosDataSource> getFactory()
    {
        return FACTORY;
    }

    public CFGKerberosDataSource(String id, String displayName)
    {
        // Passes its own tag, so the shared SPNEGO base writes a KerberosDataSource element.
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGKerberosDataSource(CFGKerberosDataSource that)
    {
        // Adds no state; the realm, KDC, configuration paths and principals are copied by the
        // SPNEGO base.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGKerberosDataSource(Element element)
    {
        // All attributes and ServicePrincipal children are read by the SPNEGO base.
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
