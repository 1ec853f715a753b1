/*
 * Configures a Kerberos authentication source that adds no settings. It only binds the
 * KerberosAuthenticationSource tag and the implementation class name to CFGAuthSourceBase, which
 * handles parsing, copying and the rest.
 */
package internal.osp.oidp.configuration.authsource.spnego;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;KerberosAuthenticationSource&gt;.
 */
public class CFGKerberosAuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "KerberosAuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.spnego.KerberosAuthenticationSource";

    /**
     * An anonymous CFGFactoryBase subclass, the only caller of the private element constructor.
     */
    private static final XMLBaseFactory<CFGKerberosAuthenticationSource> FACTORY = new CFGFactoryBase<CFGKerberosAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGKerberosAuthenticationSource newInstance(Element element)
        {
            return new CFGKerberosAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGKerberosAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGKerberosAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGKerberosAuthenticationSource(CFGKerberosAuthenticationSource that)
    {
        // With no fields declared here, copying is left wholly to the base class.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGKerberosAuthenticationSource(Element element)
    {
        // Parsing of the element is done entirely by CFGAuthSourceBase.
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // A fixed class name string, the same for every instance; it is not loaded or checked
        // here.
        return IMPLEMENTATION_CLASS;
    }
}
