/*
 * Binds the generic trusted service provider template to SAML 2 SP access settings and SAML 2 SP
 * attributes, the same pair of types that CFGSAML2TrustedSP uses. A template is built from an id
 * and display name under the SAML2TrustedSPTemplate tag, copied from another template, or parsed
 * from a DOM element through the static factory. That factory is the only caller of the private
 * element constructor. The overrides let the base class copy or create CFGSAML2SPAccessSettings
 * and get their parsing factory.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2TrustedSPTemplate&gt;: settings shared by the SAML 2 service providers that reference the template.
 */
public class CFGSAML2TrustedSPTemplate
        extends CFGTrustedSPTemplate<CFGSAML2SPAccessSettings, CFGSAML2SPAttribute>
{
    private static final String TAG_NAME = "SAML2TrustedSPTemplate";

    private static final XMLBaseFactory<CFGSAML2TrustedSPTemplate> FACTORY = new CFGFactoryBase<CFGSAML2TrustedSPTemplate>(TAG_NAME)
    {
        @Override
        public CFGSAML2TrustedSPTemplate newInstance(Element element)
        {
            return new CFGSAML2TrustedSPTemplate(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2TrustedSPTemplate> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML2TrustedSPTemplate(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML2TrustedSPTemplate(CFGSAML2TrustedSPTemplate that)
    {
        super(that);
    }

    private CFGSAML2TrustedSPTemplate(Element element)
    {
        super(element);
    }

    @Override
    protected CFGSAML2SPAccessSettings newAccessSettings(CFGSAML2SPAccessSettings that)
    {
        // A null argument yields fresh default settings instead of a copy.
        return (null != that) ? new CFGSAML2SPAccessSettings(that) : new CFGSAML2SPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGSAML2SPAccessSettings> getAccessSettingsFactory()
    {
        return CFGSAML2SPAccessSettings.getFactory();
    }
}
