package internal.osp.oidp.configuration.datasource.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;MSLiveDataSource&gt;.
 */
public class CFGMSLiveDataSource
        extends CFGOAuth2DataSourceBase<CFGMSLiveDataSource>
{
    /**
     * Element name used for both parsing and writing the element.
     */
    private static final String TAG_NAME = "MSLiveDataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.mslive.data.MSLiveDataSource";

    private static final XMLBaseFactory<CFGMSLiveDataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGMSLiveDataSource>(TAG_NAME, CFGMSLiveDataSource.class)
    {
        @Override
        public CFGMSLiveDataSource newInstance(Element element)
        {
            return new CFGMSLiveDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMSLiveDataSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Adds no settings of its own. Everything it holds comes from CFGOAuth2DataSourceBase, so
     * copying and parsing just delegate.
     */
    public CFGMSLiveDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGMSLiveDataSource(CFGMSLiveDataSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGMSLiveDataSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Returned as a name, not a loaded class, so this configuration has no compile-time link
        // to the implementation.
        return IMPLEMENTATION_CLASS;
    }
}
