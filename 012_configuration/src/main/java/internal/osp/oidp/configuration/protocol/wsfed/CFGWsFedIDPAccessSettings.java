/*
 * Binds the generic access settings to plain CFGAttribute entries for a trusted WS-Federation
 * identity provider. Instances are created empty under the WsFedIDPAccessSettings tag, copied from
 * another instance, or parsed from a DOM element through the static factory, which is the only
 * caller of the private element constructor. The two overrides let the base class copy attributes
 * and get the factory that parses them.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedIDPAccessSettings&gt;: how the identity service uses a trusted WS-Federation identity provider.
 */
public class CFGWsFedIDPAccessSettings
        extends CFGAccessSettings<CFGWsFedIDPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "WsFedIDPAccessSettings";

    private static final XMLBaseFactory<CFGWsFedIDPAccessSettings> FACTORY = new CFGFactoryBase<CFGWsFedIDPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGWsFedIDPAccessSettings newInstance(Element element)
        {
            return new CFGWsFedIDPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedIDPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    public CFGWsFedIDPAccessSettings()
    {
        super(TAG_NAME);
    }

    public CFGWsFedIDPAccessSettings(CFGWsFedIDPAccessSettings that)
    {
        super(that);
    }

    private CFGWsFedIDPAccessSettings(Element element)
    {
        super(element);
    }

    @Override
    protected CFGAttribute newAttribute(CFGAttribute that)
    {
        // Builds a new CFGAttribute from the given one through its copy constructor.
        return new CFGAttribute(that);
    }

    @Override
    protected XMLBaseFactory<CFGAttribute> getAttributeFactory()
    {
        return CFGAttribute.getFactory();
    }
}
