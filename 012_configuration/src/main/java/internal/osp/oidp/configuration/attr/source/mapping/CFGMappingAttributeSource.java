/*
 * Binds the mapping attribute data, with its search filter and matching expression, to the
 * MappingAttributeSource element. It also names the service class that performs the source, and
 * adds nothing else.
 */
package internal.osp.oidp.configuration.attr.source.mapping;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;MappingAttributeSource&gt;.
 */
public class CFGMappingAttributeSource
        extends CFGMappingAttrDataBase
        implements CFGAttrSource
{
    /**
     * Shared by the factory and the public constructor, so both read and write the same element
     * name.
     */
    private static final String TAG_NAME = "MappingAttributeSource";

    /**
     * Implementation class given only as a name and returned as is by getJavaClass.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.mapping.MappingAttributeSource";

    /**
     * Single factory; the element constructor is private, so XML parsing goes through it.
     */
    private static final XMLBaseFactory<CFGMappingAttributeSource> FACTORY = new CFGFactoryBase<CFGMappingAttributeSource>(TAG_NAME)
    {
        @Override
        public CFGMappingAttributeSource newInstance(Element element)
        {
            return new CFGMappingAttributeSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMappingAttributeSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts enabled, without a data source reference, mapping, filter or expression.
     */
    public CFGMappingAttributeSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGMappingAttributeSource(CFGMappingAttributeSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGMappingAttributeSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Same value for every instance, whatever the settings.
        return IMPLEMENTATION_CLASS;
    }
}
