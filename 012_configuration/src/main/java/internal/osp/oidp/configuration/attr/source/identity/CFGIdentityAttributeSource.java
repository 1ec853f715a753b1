/*
 * Binds the base attribute data (enabled flag, data source reference and mapping) to the
 * IdentityAttributeSource element. It also names the service class that performs the source. It
 * has no search filter, expression or search contexts.
 */
package internal.osp.oidp.configuration.attr.source.identity;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.CFGAttrDataBase;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;IdentityAttributeSource&gt;.
 */
public class CFGIdentityAttributeSource
        extends CFGAttrDataBase
        implements CFGAttrSource
{
    /**
     * Element name used for both parsing and writing, so both produce the same tag.
     */
    private static final String TAG_NAME = "IdentityAttributeSource";

    /**
     * Implementation class named only as a string and returned unchanged by getJavaClass.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.identity.IdentityAttributeSource";

    /**
     * Static factory shared by all callers; it reaches the private element constructor for them.
     */
    private static final XMLBaseFactory<CFGIdentityAttributeSource> FACTORY = new CFGFactoryBase<CFGIdentityAttributeSource>(TAG_NAME)
    {
        @Override
        public CFGIdentityAttributeSource newInstance(Element element)
        {
            return new CFGIdentityAttributeSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIdentityAttributeSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Creates an enabled source with no data source reference and no mapping until one is set or
     * requested.
     */
    public CFGIdentityAttributeSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIdentityAttributeSource(CFGIdentityAttributeSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIdentityAttributeSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Every instance returns this same name.
        return IMPLEMENTATION_CLASS;
    }
}
