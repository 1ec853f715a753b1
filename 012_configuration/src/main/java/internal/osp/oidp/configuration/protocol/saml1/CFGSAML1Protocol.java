/*
 * Models the SAML 1.1 protocol entry, which can hold one identity provider part and one service
 * provider part, each possibly null. The element constructor reads each part through its factory,
 * and the copy constructor rebuilds whichever parts are present. validate checks the present parts
 * after the base's own checks, and createElement appends them after the base content. getType
 * reports "saml", and getDefaultJavaClass names an implementation class by its fully qualified
 * name.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.protocol.CFGProtocolSignableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1Protocol&gt;: the SAML 1.1 protocol of the identity service.
 */
public class CFGSAML1Protocol
        extends CFGProtocolSignableBase<CFGSAML1IDP, CFGSAML1SP>
{
    private static final String TAG_NAME = "SAML1Protocol";

    private static final XMLBaseFactory<CFGSAML1Protocol> FACTORY = new CFGFactoryBase<CFGSAML1Protocol>(TAG_NAME)
    {
        @Override
        public CFGSAML1Protocol newInstance(Element element)
        {
            return new CFGSAML1Protocol(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1Protocol> getFactory()
    {
        return FACTORY;
    }

    private CFGSAML1IDP m_SAML1IDP;
    private CFGSAML1SP m_SAML1SP;

    public CFGSAML1Protocol(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML1Protocol(CFGSAML1Protocol that)
    {
        super(that);
        // Null parts stay null in the copy. Present parts are rebuilt with their copy
        // constructors, so the two protocol objects never share a provider part object.
        m_SAML1IDP = (null != that.m_SAML1IDP) ? new CFGSAML1IDP(that.m_SAML1IDP) : null;
        m_SAML1SP = (null != that.m_SAML1SP) ? new CFGSAML1SP(that.m_SAML1SP) : null;
    }

    private CFGSAML1Protocol(Element element)
    {
        super(element);
        m_SAML1IDP = newInstance(element, CFGSAML1IDP.getFactory());
        m_SAML1SP = newInstance(element, CFGSAML1SP.getFactory());
    }

    public CFGSAML1IDP getSAML1IDP()
    {
        return m_SAML1IDP;
    }

    public void setSAML1IDP(CFGSAML1IDP value)
    {
        m_SAML1IDP = value;
    }

    public CFGSAML1SP getSAML1SP()
    {
        return m_SAML1SP;
    }

    public void setSAML1SP(CFGSAML1SP value)
    {
        m_SAML1SP = value;
    }

    @Override
    public String getType()
    {
        return "saml";
    }

    @Override
    protected String getDefaultJavaClass()
    {
        // The class name is returned as a plain string, so renaming or moving that class is not
        // caught by the compiler.
        return "internal.osp.oidp.service.saml.SAMLProtocol";
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Each present part is wrapped in a one-element set because the inherited validate helper
        // takes a collection, and absent parts are skipped.
        if (null != m_SAML1IDP)
        {
            validate(messages, Collections.singleton(m_SAML1IDP));
        }
        if (null != m_SAML1SP)
        {
            validate(messages, Collections.singleton(m_SAML1SP));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The identity provider part comes first and the service provider part second, the same
        // order in which the element constructor reads them.
        appendIfNotEmpty(element, m_SAML1IDP);
        appendIfNotEmpty(element, m_SAML1SP);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Saml1 idp", m_SAML1IDP, indent + 1);
        StringUtil.toString(sb, "Saml1 sp", m_SAML1SP, indent + 1);
        return sb;
    }
}
