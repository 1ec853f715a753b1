package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

/**
 * Base for the factories that parse elements of the identity service's configuration, all of which
 * live in the configuration namespace.
 *
 * @param <T> the type of the objects made by the factory
 */
public abstract class CFGFactoryBase<T>
        extends XMLBaseFactoryImpl<T>
{
    /**
     * Creates a factory for elements with the given name in the configuration namespace.
     *
     * @param tagName the element name
     */
    public CFGFactoryBase(String tagName)
    {
        // Every subclass gets the configuration namespace. It only names the element and supplies
        // newInstance.
        super(CFGOConstants.CFGO_NS, tagName);
    }
}
