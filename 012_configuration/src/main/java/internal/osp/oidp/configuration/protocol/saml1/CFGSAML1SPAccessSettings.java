/*
 * Binds the generic SAML access-settings base to plain CFGAttribute values under the tag
 * SAML1SPAccessSettings and adds no state of its own. The two overridden hooks give the base a way
 * to copy an attribute and a factory that parses attributes. FACTORY is the path from a parsed
 * element to the private element constructor.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.protocol.saml.CFGSAMLAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1SPAccessSettings&gt;: how the identity service serves a trusted SAML 1.1 service provider.
 */
public class CFGSAML1SPAccessSettings
        extends CFGSAMLAccessSettings<CFGSAML1SPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1SPAccessSettings";

    private static final XMLBaseFactory<CFGSAML1SPAccessSettings> FACTORY = new CFGFactoryBase<CFGSAML1SPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGSAML1SPAccessSettings newInstance(Element element)
        {
            return new CFGSAML1SPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1SPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML1SPAccessSettings()
    {
        super(TAG_NAME);
    }

    public CFGSAML1SPAccessSettings(CFGSAML1SPAccessSettings that)
    {
        super(that);
    }

    private CFGSAML1SPAccessSettings(Element element)
    {
        super(element);
    }

    @Override
    protected CFGAttribute newAttribute(CFGAttribute that)
    {
        // Returns a new object built from the one passed in rather than the same reference.
        return new CFGAttribute(that);
    }

    @Override
    protected XMLBaseFactory<CFGAttribute> getAttributeFactory()
    {
        return CFGAttribute.getFactory();
    }
}
