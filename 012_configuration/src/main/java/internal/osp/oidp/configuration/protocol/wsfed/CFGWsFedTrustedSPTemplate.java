package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedTrustedSPTemplate&gt;: settings shared by the WS-Federation service providers that reference the template.
 */
public class CFGWsFedTrustedSPTemplate
        extends CFGTrustedSPTemplate<CFGWsFedSPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "WsFedTrustedSPTemplate";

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

    private CFGWsFedSPAccessSettings m_accessSettings;

    public CFGWsFedTrustedSPTemplate(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGWsFedTrustedSPTemplate(CFGWsFedTrustedSPTemplate that)
    {
        super(that);
        m_accessSettings = (null != that.m_accessSettings) ? new CFGWsFedSPAccessSettings(that.m_accessSettings) : null;
    }

    private CFGWsFedTrustedSPTemplate(Element element)
    {
        super(element);
        m_accessSettings = newInstance(element, CFGWsFedSPAccessSettings.getFactory());
    }

    public void setAccessSettings(CFGWsFedSPAccessSettings value)
    {
        m_accessSettings = value;
    }

    /**
     * Retrieves the access settings of the provider; never <code>null</code>.
     */
    @Override
    public CFGWsFedSPAccessSettings getAccessSettings()
    {
        if (null == m_accessSettings)
        {
            m_accessSettings = new CFGWsFedSPAccessSettings();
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
