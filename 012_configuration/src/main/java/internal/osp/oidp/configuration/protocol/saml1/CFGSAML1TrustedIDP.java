/*
 * Trusted SAML 1.1 identity-provider entry that pairs the CFGTrustedIDP base with
 * CFGSAML1IDPAccessSettings and CFGAttribute, adding no fields. It can be built from an id and
 * display name, copied, or parsed from an element through FACTORY. The two hooks tell the base how
 * to copy or create access settings and which factory parses them from XML.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1TrustedIDP&gt;: an identity provider the identity service trusts over SAML 1.1.
 */
public class CFGSAML1TrustedIDP
        extends CFGTrustedIDP<CFGSAML1IDPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1TrustedIDP";

    private static final XMLBaseFactory<CFGSAML1TrustedIDP> FACTORY = new CFGFactoryBase<CFGSAML1TrustedIDP>(TAG_NAME)
    {
        @Override
        public CFGSAML1TrustedIDP newInstance(Element element)
        {
            return new CFGSAML1TrustedIDP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1TrustedIDP> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML1TrustedIDP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML1TrustedIDP(CFGSAML1TrustedIDP that)
    {
        super(that);
    }

    private CFGSAML1TrustedIDP(Element element)
    {
        super(element);
    }

    @Override
    protected CFGSAML1IDPAccessSettings newAccessSettings(CFGSAML1IDPAccessSettings that)
    {
        // A null argument yields freshly built default settings rather than null, so this hook
        // never returns null.
        return (null != that) ? new CFGSAML1IDPAccessSettings(that) : new CFGSAML1IDPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGSAML1IDPAccessSettings> getAccessSettingsFactory()
    {
        return CFGSAML1IDPAccessSettings.getFactory();
    }
}
