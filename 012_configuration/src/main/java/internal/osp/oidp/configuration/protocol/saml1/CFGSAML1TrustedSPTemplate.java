/*
 * Template for SAML 1.1 trusted service providers that binds CFGTrustedSPTemplate to
 * CFGSAML1SPAccessSettings and CFGAttribute and adds no state. Like the trusted-SP entry, it is
 * built from an id and display name, copied, or parsed through FACTORY. The hooks below use the
 * same access-settings class as CFGSAML1TrustedSP, so a template and an entry share one settings
 * format.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1TrustedSPTemplate&gt;: settings shared by the SAML 1.1 service providers that reference the template.
 */
public class CFGSAML1TrustedSPTemplate
        extends CFGTrustedSPTemplate<CFGSAML1SPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1TrustedSPTemplate";

    private static final XMLBaseFactory<CFGSAML1TrustedSPTemplate> FACTORY = new CFGFactoryBase<CFGSAML1TrustedSPTemplate>(TAG_NAME)
    {
        @Override
        public CFGSAML1TrustedSPTemplate newInstance(Element element)
        {
            return new CFGSAML1TrustedSPTemplate(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1TrustedSPTemplate> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML1TrustedSPTemplate(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML1TrustedSPTemplate(CFGSAML1TrustedSPTemplate that)
    {
        super(that);
    }

    private CFGSAML1TrustedSPTemplate(Element element)
    {
        super(element);
    }

    @Override
    protected CFGSAML1SPAccessSettings newAccessSettings(CFGSAML1SPAccessSettings that)
    {
        // A null source produces default settings, so the base always receives a usable object.
        return (null != that) ? new CFGSAML1SPAccessSettings(that) : new CFGSAML1SPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGSAML1SPAccessSettings> getAccessSettingsFactory()
    {
        return CFGSAML1SPAccessSettings.getFactory();
    }
}
