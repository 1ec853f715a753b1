package internal.osp.oidp.configuration.authsource.idp;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;IDPAuthenticationSource&gt;.
 */
public class CFGIDPAuthenticationSource
        extends CFGAuthSourceBase
{
    /**
     * This tag is used both to parse the element and to write it, because it is passed as the tag
     * name to the base.
     */
    private static final String TAG_NAME = "IDPAuthenticationSource";

    /**
     * This is a class name, not a class reference, so the implementation is not needed on this
     * part's class path and a rename is not caught at compile time.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.protocol.TrustedProviderAuthenticationSource";

    private static final XMLBaseFactory<CFGIDPAuthenticationSource> FACTORY = new CFGFactoryBase<CFGIDPAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGIDPAuthenticationSource newInstance(Element element)
        {
            return new CFGIDPAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIDPAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGIDPAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIDPAuthenticationSource(CFGIDPAuthenticationSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIDPAuthenticationSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }
}
