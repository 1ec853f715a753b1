package internal.osp.oidp.configuration.authsource.jdbc;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGPluginAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;JDBCIAuthenticationSource&gt;.
 */
public class CFGJDBCIAuthenticationSource
        extends CFGPluginAuthSourceBase
{
    /**
     * This tag is used both to parse the element and to write it, because it is passed as the tag
     * name to the base; plug-ins come from the base.
     */
    private static final String TAG_NAME = "JDBCIAuthenticationSource";

    /**
     * This is a class name, not a class reference, so the implementation is not needed on this
     * part's class path and a rename is not caught at compile time.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.jdbci.JDBCIAuthenticationSource";

    private static final XMLBaseFactory<CFGJDBCIAuthenticationSource> FACTORY = new CFGFactoryBase<CFGJDBCIAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGJDBCIAuthenticationSource newInstance(Element element)
        {
            return new CFGJDBCIAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJDBCIAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGJDBCIAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGJDBCIAuthenticationSource(CFGJDBCIAuthenticationSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGJDBCIAuthenticationSource(Element element)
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
