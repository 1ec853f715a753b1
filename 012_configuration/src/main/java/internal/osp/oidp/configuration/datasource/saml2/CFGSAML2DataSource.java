package internal.osp.oidp.configuration.datasource.saml2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.datasource.CFGIDPDataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2DataSource&gt;.
 */
public class CFGSAML2DataSource
        extends CFGIDPDataSourceBase
{
    private static final String TAG_NAME = "SAML2DataSource";

    /**
     * The implementation is named as a string, so this class holds no compile-time reference to
     * it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.saml2.SAML2DataSource";

    private static final XMLBaseFactory<CFGSAML2DataSource> FACTORY = new CFGFactoryBase<CFGSAML2DataSource>(TAG_NAME)
    {
        @Override
        public CFGSAML2DataSource newInstance(Element element)
        {
            return new CFGSAML2DataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2DataSource> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML2DataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSAML2DataSource(CFGSAML2DataSource that)
    {
        // Adds no state of its own; the base copies everything.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSAML2DataSource(Element element)
    {
        // All attributes are read by the base.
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
