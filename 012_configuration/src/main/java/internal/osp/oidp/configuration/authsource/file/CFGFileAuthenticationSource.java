package internal.osp.oidp.configuration.authsource.file;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGPluginAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;FileAuthenticationSource&gt;.
 */
public class CFGFileAuthenticationSource
        extends CFGPluginAuthSourceBase
{
    /**
     * This tag is used both to parse the element and to write it, because it is passed as the tag
     * name to the base.
     */
    private static final String TAG_NAME = "FileAuthenticationSource";

    /**
     * This is a class name, not a class reference, so the implementation is not needed on this
     * part's class path and a rename is not caught at compile time.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.file.FileAuthenticationSource";

    private static final XMLBaseFactory<CFGFileAuthenticationSource> FACTORY = new CFGFactoryBase<CFGFileAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGFileAuthenticationSource newInstance(Element element)
        {
            return new CFGFileAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGFileAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGFileAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGFileAuthenticationSource(CFGFileAuthenticationSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGFileAuthenticationSource(Element element)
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
