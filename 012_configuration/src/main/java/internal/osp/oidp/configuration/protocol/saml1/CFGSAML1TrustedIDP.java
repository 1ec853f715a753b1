package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;

import java.util.Collections;

import org.w3c.dom.Document;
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

    private CFGSAML1IDPAccessSettings m_accessSettings;

    public CFGSAML1TrustedIDP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML1TrustedIDP(CFGSAML1TrustedIDP that)
    {
        super(that);
        m_accessSettings = (null != that.m_accessSettings) ? new CFGSAML1IDPAccessSettings(that.m_accessSettings) : null;
    }

    private CFGSAML1TrustedIDP(Element element)
    {
        super(element);
        m_accessSettings = newInstance(element, CFGSAML1IDPAccessSettings.getFactory());
    }

    public void setAccessSettings(CFGSAML1IDPAccessSettings value)
    {
        m_accessSettings = value;
    }

    /**
     * Retrieves the access settings of the provider; never <code>null</code>.
     */
    @Override
    public CFGSAML1IDPAccessSettings getAccessSettings()
    {
        if (null == m_accessSettings)
        {
            m_accessSettings = new CFGSAML1IDPAccessSettings();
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
