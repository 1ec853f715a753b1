/*
 * Describes a template of settings for WS-Federation service providers. Unlike CFGWsFedTrustedSP
 * it adds no fields, so reading, writing and validation are left entirely to CFGTrustedSPTemplate.
 * Its own work is to fix the tag name and to tell the base how to copy and parse its access
 * settings, which are the same CFGWsFedSPAccessSettings type the trusted service provider uses.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedTrustedSPTemplate&gt;: settings shared by the WS-Federation service providers that reference the template.
 */
public class CFGWsFedTrustedSPTemplate
        extends CFGTrustedSPTemplate<CFGWsFedSPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "WsFedTrustedSPTemplate";

    /**
     * Bound to the tag name; parsed elements reach the private constructor only through this
     * factory.
     */
    private static final XMLBaseFactory<CFGWsFedTrustedSPTemplate> FACTORY = new CFGFactoryBase<CFGWsFedTrustedSPTemplate>(TAG_NAME)
    {
        @Override
        public CFGWsFedTrustedSPTemplate newInstance(Element element)
        {
            return new CFGWsFedTrustedSPTemplate(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedTrustedSPTemplate> getFactory()
    {
        return FACTORY;
    }

    public CFGWsFedTrustedSPTemplate(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGWsFedTrustedSPTemplate(CFGWsFedTrustedSPTemplate that)
    {
        super(that);
    }

    private CFGWsFedTrustedSPTemplate(Element element)
    {
        super(element);
    }

    /**
     * A null source gives fresh default settings, so this hook never returns null.
     */
    @Override
    protected CFGWsFedSPAccessSettings newAccessSettings(CFGWsFedSPAccessSettings that)
    {
        return (null != that) ? new CFGWsFedSPAccessSettings(that) : new CFGWsFedSPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGWsFedSPAccessSettings> getAccessSettingsFactory()
    {
        return CFGWsFedSPAccessSettings.getFactory();
    }
}
