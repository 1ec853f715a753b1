package internal.osp.oidp.configuration.protocol.saml2;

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

    private CFGSAML2IDPAccessSettings m_accessSettings;

    public CFGSAML2TrustedIDP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML2TrustedIDP(CFGSAML2TrustedIDP that)
    {
        super(that);
        m_accessSettings = (null != that.m_accessSettings) ? new CFGSAML2IDPAccessSettings(that.m_accessSettings) : null;
    }

    private CFGSAML2TrustedIDP(Element element)
    {
        super(element);
        m_accessSettings = newInstance(element, CFGSAML2IDPAccessSettings.getFactory());
    }

    public void setAccessSettings(CFGSAML2IDPAccessSettings value)
    {
        m_accessSettings = value;
    }

    /**
     * Retrieves the access settings of the provider; never <code>null</code>.
     */
    @Override
    public CFGSAML2IDPAccessSettings getAccessSettings()
    {
        if (null == m_accessSettings)
        {
            m_accessSettings = new CFGSAML2IDPAccessSettings();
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
