package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

/**
 * An attribute sent to or accepted from a trusted provider.
 */
public class CFGAttribute
        extends CFGAttributeBase<CFGAttribute>
{
    /**
     * There are no fields here. All attributes, copying, parsing and writing come from
     * CFGAttributeBase.
     */
    private static final String TAG_NAME = "Attribute";

    private static final XMLBaseFactory<CFGAttribute> FACTORY = new CFGFactoryBase<CFGAttribute>(TAG_NAME)
    {
        @Override
        public CFGAttribute newInstance(Element element)
        {
            return new CFGAttribute(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttribute> getFactory()
    {
        return FACTORY;
    }

    public CFGAttribute()
    {
        // The base class puts the element in the configuration namespace.
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttribute(CFGAttribute that)
    {
        // The base copy constructor copies every field, so nothing more is needed here.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttribute(Element element)
    {
        super(element);
    }
}
