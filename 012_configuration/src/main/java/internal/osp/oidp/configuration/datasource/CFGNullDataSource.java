package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;NullDataSource&gt;.
 */
public class CFGNullDataSource
        extends CFGDataSourceBase
{
    private static final String TAG_NAME = "NullDataSource";

    /**
     * The class is named as a string. Renaming or moving that class requires changing this value
     * by hand, because nothing checks it at compile time.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.NullDataSource";

    private static final XMLBaseFactory<CFGNullDataSource> FACTORY = new CFGFactoryBase<CFGNullDataSource>(TAG_NAME)
    {
        @Override
        public CFGNullDataSource newInstance(Element element)
        {
            return new CFGNullDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGNullDataSource> getFactory()
    {
        return FACTORY;
    }

    public CFGNullDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGNullDataSource(CFGNullDataSource that)
    {
        // Adds no settings of its own. Everything it carries comes from CFGDataSourceBase.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGNullDataSource(Element element)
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
