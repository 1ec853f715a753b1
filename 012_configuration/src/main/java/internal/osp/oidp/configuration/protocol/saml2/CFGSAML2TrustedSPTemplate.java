package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;

import java.util.Collections;

import org.w3c.dom.Document;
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

    private CFGSAML2SPAccessSettings m_accessSettings;

    public CFGSAML2TrustedSPTemplate(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML2TrustedSPTemplate(CFGSAML2TrustedSPTemplate that)
    {
        super(that);
        m_accessSettings = (null != that.m_accessSettings) ? new CFGSAML2SPAccessSettings(that.m_accessSettings) : null;
    }

    private CFGSAML2TrustedSPTemplate(Element element)
    {
        super(element);
        m_accessSettings = newInstance(element, CFGSAML2SPAccessSettings.getFactory());
    }

    public void setAccessSettings(CFGSAML2SPAccessSettings value)
    {
        m_accessSettings = value;
    }

    /**
     * Retrieves the access settings of the provider; never <code>null</code>.
     */
    @Override
    public CFGSAML2SPAccessSettings getAccessSettings()
    {
        if (null == m_accessSettings)
        {
            m_accessSettings = new CFGSAML2SPAccessSettings();
        }
        return m_accessSettings;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        if (null != m_accessSettings)
        {
            validate(messages, Collections.singleton(m_accessSettings));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        appendIfNotEmpty(element, m_accessSettings);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Access settings", m_accessSettings, indent + 1);
        return sb;
    }
}
