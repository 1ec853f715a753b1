package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.protocol.saml.CFGSAMLAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1SPAccessSettings&gt;: how the identity service serves a trusted SAML 1.1 service provider.
 */
public class CFGSAML1SPAccessSettings
        extends CFGSAMLAccessSettings<CFGSAML1SPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1SPAccessSettings";

    private static final XMLBaseFactory<CFGSAML1SPAccessSettings> FACTORY = new CFGFactoryBase<CFGSAML1SPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGSAML1SPAccessSettings newInstance(Element element)
        {
            return new CFGSAML1SPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1SPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    private final List<CFGAttribute> m_attributes = new ArrayList<>();

    public CFGSAML1SPAccessSettings()
    {
        super(TAG_NAME);
    }

    public CFGSAML1SPAccessSettings(CFGSAML1SPAccessSettings that)
    {
        super(that);
        for (CFGAttribute item : that.m_attributes)
        {
            m_attributes.add(new CFGAttribute(item));
        }
    }

    private CFGSAML1SPAccessSettings(Element element)
    {
        super(element);
        m_attributes.addAll(newCollection(element, CFGAttribute.getFactory()));
    }

    public Collection<CFGAttribute> getAttributes()
    {
        return Collections.unmodifiableList(m_attributes);
    }

    public void addAttribute(CFGAttribute value)
    {
        if (null != value)
        {
            m_attributes.add(value);
        }
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_attributes);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_attributes);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Attributes", m_attributes, indent + 1);
        return sb;
    }
}
