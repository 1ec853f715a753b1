package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;ExternalHandler&gt;.
 */
public class CFGExternalHandler
        extends CFGHandlerClassBase
{
    private static final String TAG_NAME = "ExternalHandler";

    /**
     * The element constructor is private, so parsed instances come only from this factory.
     */
    private static final XMLBaseFactory<CFGExternalHandler> FACTORY = new CFGFactoryBase<CFGExternalHandler>(TAG_NAME)
    {
        @Override
        public CFGExternalHandler newInstance(Element element)
        {
            return new CFGExternalHandler(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGExternalHandler> getFactory()
    {
        return FACTORY;
    }

    public CFGExternalHandler(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGExternalHandler(CFGExternalHandler that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGExternalHandler(Element element)
    {
        super(element);
    }

    /**
     * Retrieves every set of named values of the handler.
     */
    public Collection<ConfigNamedValues> getAllNamedValuesTypes()
    {
        // Goes through getNamedValues, which creates and keeps an empty set when none is held.
        // From then on createElement also writes that empty element. The returned list holds
        // exactly one entry and cannot be changed.
        return Collections.singletonList(getNamedValues());
    }
}
