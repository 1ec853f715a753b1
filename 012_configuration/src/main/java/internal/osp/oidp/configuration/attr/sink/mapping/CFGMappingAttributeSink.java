/*
 * Binds the mapping attribute data, with its search filter and matching expression, to the
 * MappingAttributeSink element. It also names the service class that performs the sink, and adds
 * no fields of its own.
 */
package internal.osp.oidp.configuration.attr.sink.mapping;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;MappingAttributeSink&gt;.
 */
public class CFGMappingAttributeSink
        extends CFGMappingAttrDataBase
        implements CFGAttrSink
{
    /**
     * Shared by the factory, for matching parsed elements, and by the public constructor, for
     * writing new ones.
     */
    private static final String TAG_NAME = "MappingAttributeSink";

    /**
     * A class name as plain text, handed out by getJavaClass and not loaded here.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.mapping.MappingAttributeSink";

    /**
     * Single factory instance; parsing from XML has to go through it because the element
     * constructor is private.
     */
    private static final XMLBaseFactory<CFGMappingAttributeSink> FACTORY = new CFGFactoryBase<CFGMappingAttributeSink>(TAG_NAME)
    {
        @Override
        public CFGMappingAttributeSink newInstance(Element element)
        {
            return new CFGMappingAttributeSink(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMappingAttributeSink> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts enabled, with no data source reference, mapping, filter or expression.
     */
    public CFGMappingAttributeSink(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGMappingAttributeSink(CFGMappingAttributeSink that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGMappingAttributeSink(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Fixed for the class and independent of any setting.
        return IMPLEMENTATION_CLASS;
    }
}
