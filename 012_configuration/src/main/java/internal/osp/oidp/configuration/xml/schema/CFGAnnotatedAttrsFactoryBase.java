package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseAnnotatedAttrsFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

/**
 * Base for the factories of configuration elements whose class marks some attributes with
 * annotations (such as password attributes), so that those attributes can be found from the
 * factory.
 *
 * @param <T> the type of the objects made by the factory
 */
public abstract class CFGAnnotatedAttrsFactoryBase<T>
        extends XMLBaseAnnotatedAttrsFactory<T>
{
    /**
     * Creates a factory for elements with the given name in the configuration namespace.
     *
     * @param tagName the element name
     * @param instanceClass the class whose annotated attribute constants are reported
     */
    public CFGAnnotatedAttrsFactoryBase(String tagName, Class<? extends T> instanceClass)
    {
        // The superclass takes the class first and the tag name last, the reverse of this
        // constructor's order. Every factory built here uses the configuration namespace.
        super(instanceClass, CFGOConstants.CFGO_NS, tagName);
    }
}
