/*
 * Configures a selection authentication source that has no settings of its own. It fixes the
 * SelectionAuthenticationSource tag and the implementation class name, and leaves parsing, copying
 * and everything else to CFGAuthSourceBase.
 */
package internal.osp.oidp.configuration.authsource.selection;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SelectionAuthenticationSource&gt;.
 */
public class CFGSelectionAuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "SelectionAuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.selection.SelectionAuthenticationSource";

    /**
     * The only path to the private element constructor; the id/display-name constructor passes the
     * same tag to the base class.
     */
    private static final XMLBaseFactory<CFGSelectionAuthenticationSource> FACTORY = new CFGFactoryBase<CFGSelectionAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGSelectionAuthenticationSource newInstance(Element element)
        {
            return new CFGSelectionAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSelectionAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGSelectionAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSelectionAuthenticationSource(CFGSelectionAuthenticationSource that)
    {
        // No fields are declared here, so the base copy constructor does all the copying.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSelectionAuthenticationSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Returned as a plain string; nothing here loads or checks the class.
        return IMPLEMENTATION_CLASS;
    }
}
