/*
 * Binds the base attribute data (enabled flag, data source reference and mapping) to the
 * IdentityAttributeStore element. It also names the service class that performs the store, with no
 * search filter, expression or contexts.
 */
package internal.osp.oidp.configuration.attr.store.identity;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.CFGAttrDataBase;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;IdentityAttributeStore&gt;.
 */
public class CFGIdentityAttributeStore
        extends CFGAttrDataBase
        implements CFGAttrStore
{
    /**
     * Element name shared by the factory and the public constructor, so parsed and new instances
     * use one tag.
     */
    private static final String TAG_NAME = "IdentityAttributeStore";

    /**
     * Plain class name text, returned as is by getJavaClass.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.identity.IdentityAttributeStore";

    /**
     * One shared factory, which parsing must use because the element constructor is private.
     */
    private static final XMLBaseFactory<CFGIdentityAttributeStore> FACTORY = new CFGFactoryBase<CFGIdentityAttributeStore>(TAG_NAME)
    {
        @Override
        public CFGIdentityAttributeStore newInstance(Element element)
        {
            return new CFGIdentityAttributeStore(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIdentityAttributeStore> getFactory()
    {
        return FACTORY;
    }

    /**
     * Creates an enabled store with no data source reference and no mapping until one is set or
     * requested.
     */
    public CFGIdentityAttributeStore(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIdentityAttributeStore(CFGIdentityAttributeStore that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIdentityAttributeStore(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Constant for the class, not derived from any setting.
        return IMPLEMENTATION_CLASS;
    }
}
