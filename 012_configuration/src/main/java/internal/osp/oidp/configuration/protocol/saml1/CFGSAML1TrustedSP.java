/*
 * Trusted SAML 1.1 service-provider entry that binds CFGTrustedSP to CFGSAML1SPAccessSettings and
 * CFGAttribute and adds no fields. Instances come from an id and display name, from a copy, or
 * from a parsed element through FACTORY. The hooks below supply the access-settings copy and the
 * access-settings factory to the base.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1TrustedSP&gt;: a service provider the identity service trusts over SAML 1.1.
 */
public class CFGSAML1TrustedSP
        extends CFGTrustedSP<CFGSAML1SPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1TrustedSP";

    private static final XMLBaseFactory<CFGSAML1TrustedSP> FACTORY = new CFGFactoryBase<CFGSAML1TrustedSP>(TAG_NAME)
    {
        @Override
        public CFGSAML1TrustedSP newInstance(Element element)
        {
            return new CFGSAML1TrustedSP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1TrustedSP> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML1TrustedSP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML1TrustedSP(CFGSAML1TrustedSP that)
    {
        super(that);
    }

    private CFGSAML1TrustedSP(Element element)
    {
        super(element);
    }

    @Override
    protected CFGSAML1SPAccessSettings newAccessSettings(CFGSAML1SPAccessSettings that)
    {
        // When there is nothing to copy, new default settings are returned instead of null.
        return (null != that) ? new CFGSAML1SPAccessSettings(that) : new CFGSAML1SPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGSAML1SPAccessSettings> getAccessSettingsFactory()
    {
        return CFGSAML1SPAccessSettings.getFactory();
    }
}
