package internal.osp.oidp.configuration.auth.idp;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;IDPSelection&gt;.
 */
public class CFGIDPSelection
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "IDPSelection";

    /**
     * Kept as a class name string, so renaming the implementation class means changing this text
     * too.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.protocol.authentication.classes.IDPSelectionClass";

    /**
     * This element has no settings of its own, so reading, writing and copying are left entirely
     * to the base.
     */
    private static final XMLBaseFactory<CFGIDPSelection> FACTORY = new CFGFactoryBase<CFGIDPSelection>(TAG_NAME)
    {
        @Override
        public CFGIDPSelection newInstance(Element element)
        {
            return new CFGIDPSelection(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIDPSelection> getFactory()
    {
        return FACTORY;
    }

    public CFGIDPSelection(String id, String displayName)
    {
        // Passes an empty list and TAG_NAME, exactly as the element constructor below does.
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIDPSelection(CFGIDPSelection that)
    {
        // Nothing to copy beyond the base state, since the class adds no fields.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIDPSelection(Element element)
    {
        super(element, Collections.emptyList());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }
}
