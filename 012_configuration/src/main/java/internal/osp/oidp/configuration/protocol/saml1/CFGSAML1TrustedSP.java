package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;

import java.util.Collections;

import org.w3c.dom.Document;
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

    private CFGSAML1SPAccessSettings m_accessSettings;

    public CFGSAML1TrustedSP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML1TrustedSP(CFGSAML1TrustedSP that)
    {
        super(that);
        m_accessSettings = (null != that.m_accessSettings) ? new CFGSAML1SPAccessSettings(that.m_accessSettings) : null;
    }

    private CFGSAML1TrustedSP(Element element)
    {
        super(element);
        m_accessSettings = newInstance(element, CFGSAML1SPAccessSettings.getFactory());
    }

    public void setAccessSettings(CFGSAML1SPAccessSettings value)
    {
        m_accessSettings = value;
    }

    /**
     * Retrieves the access settings of the provider; never <code>null</code>.
     */
    @Override
    public CFGSAML1SPAccessSettings getAccessSettings()
    {
        if (null == m_accessSettings)
        {
            m_accessSettings = new CFGSAML1SPAccessSettings();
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
