package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedIDPAccessSettings&gt;: how the identity service uses a trusted WS-Federation identity provider.
 */
public class CFGWsFedIDPAccessSettings
        extends CFGAccessSettings<CFGWsFedIDPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "WsFedIDPAccessSettings";

    private static final XMLBaseFactory<CFGWsFedIDPAccessSettings> FACTORY = new CFGFactoryBase<CFGWsFedIDPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGWsFedIDPAccessSettings newInstance(Element element)
        {
            return new CFGWsFedIDPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedIDPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    private final List<CFGAttribute> m_attributes = new ArrayList<>();

    public CFGWsFedIDPAccessSettings()
    {
        super(TAG_NAME);
    }

    public CFGWsFedIDPAccessSettings(CFGWsFedIDPAccessSettings that)
    {
        super(that);
        for (CFGAttribute item : that.m_attributes)
        {
            m_attributes.add(new CFGAttribute(item));
        }
    }

    private CFGWsFedIDPAccessSettings(Element element)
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

    /**
     * Retrieves the local names of the enabled attributes exchanged with the provider.
     */
    public Collection<String> getAttributeNames()
    {
        List<String> names = new ArrayList<>();
        for (CFGAttribute attribute : m_attributes)
        {
            if (attribute.isEnabled() && StringUtil.isDefined(attribute.getLocalAttrName()))
            {
                names.add(attribute.getLocalAttrName());
            }
        }
        return names;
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
