/*
 * Binds the generic trusted identity provider configuration to SAML 2 access settings and plain
 * attributes. Instances are built in one of three ways: from an id and display name under the
 * SAML2TrustedIDP tag, as a copy of another instance, or from a parsed DOM element through the
 * static factory. The two overrides give the base class a way to create or copy
 * CFGSAML2IDPAccessSettings and to get the factory that parses them.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2TrustedIDP&gt;: an identity provider the identity service trusts over SAML 2.
 */
public class CFGSAML2TrustedIDP
        extends CFGTrustedIDP<CFGSAML2IDPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML2TrustedIDP";

    private static final XMLBaseFactory<CFGSAML2TrustedIDP> FACTORY = new CFGFactoryBase<CFGSAML2TrustedIDP>(TAG_NAME)
    {
        @Override
        public CFGSAML2TrustedIDP newInstance(Element element)
        {
            // The factory is the only route to the private element constructor.
            return new CFGSAML2TrustedIDP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2TrustedIDP> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML2TrustedIDP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML2TrustedIDP(CFGSAML2TrustedIDP that)
    {
        super(that);
    }

    private CFGSAML2TrustedIDP(Element element)
    {
        super(element);
    }

    @Override
    protected CFGSAML2IDPAccessSettings newAccessSettings(CFGSAML2IDPAccessSettings that)
    {
        return (null != that) ? new CFGSAML2IDPAccessSettings(that) : new CFGSAML2IDPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGSAML2IDPAccessSettings> getAccessSettingsFactory()
    {
        return CFGSAML2IDPAccessSettings.getFactory();
    }
}
