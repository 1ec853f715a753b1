/*
 * Binds the mapping attribute data, with its search filter and matching expression, to the
 * MappingAttributeStore element. It also names the service class that performs the store, and adds
 * no fields of its own.
 */
package internal.osp.oidp.configuration.attr.store.mapping;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;MappingAttributeStore&gt;.
 */
public class CFGMappingAttributeStore
        extends CFGMappingAttrDataBase
        implements CFGAttrStore
{
    /**
     * Element name shared by the factory and the public constructor, so reading and writing use
     * the same tag.
     */
    private static final String TAG_NAME = "MappingAttributeStore";

    /**
     * Implementation class given by name only and returned as is.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.mapping.MappingAttributeStore";

    /**
     * Single shared factory; XML parsing goes through it because the element constructor is
     * private.
     */
    private static final XMLBaseFactory<CFGMappingAttributeStore> FACTORY = new CFGFactoryBase<CFGMappingAttributeStore>(TAG_NAME)
    {
        @Override
        public CFGMappingAttributeStore newInstance(Element element)
        {
            return new CFGMappingAttributeStore(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMappingAttributeStore> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts enabled, with no data source reference, mapping, filter or expression.
     */
    public CFGMappingAttributeStore(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGMappingAttributeStore(CFGMappingAttributeStore that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGMappingAttributeStore(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Fixed for the class and the same for every instance.
        return IMPLEMENTATION_CLASS;
    }
}
