/*
 * Binds the base attribute data (enabled flag, data source reference and mapping) to the
 * SessionAttributeSource element. It names a service class from the session package as its
 * implementation, and adds no settings of its own.
 */
package internal.osp.oidp.configuration.attr.source.session;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.CFGAttrDataBase;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SessionAttributeSource&gt;.
 */
public class CFGSessionAttributeSource
        extends CFGAttrDataBase
        implements CFGAttrSource
{
    /**
     * Element name used both when matching parsed elements and when writing new instances.
     */
    private static final String TAG_NAME = "SessionAttributeSource";

    /**
     * Kept as a string only; getJavaClass returns it unchanged.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.session.SessionAttributeSource";

    /**
     * Static factory that is the only outside route to the private element constructor.
     */
    private static final XMLBaseFactory<CFGSessionAttributeSource> FACTORY = new CFGFactoryBase<CFGSessionAttributeSource>(TAG_NAME)
    {
        @Override
        public CFGSessionAttributeSource newInstance(Element element)
        {
            return new CFGSessionAttributeSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSessionAttributeSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Builds an enabled source with no data source reference and no mapping yet.
     */
    public CFGSessionAttributeSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSessionAttributeSource(CFGSessionAttributeSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSessionAttributeSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // One fixed name for every instance of this class.
        return IMPLEMENTATION_CLASS;
    }
}
