package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.SoapSecurityMethod;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the protocols that sign their messages and talk to their trusted providers over SOAP.
 *
 * @param <I> the type of the identity provider settings
 * @param <S> the type of the service provider settings
 */
public abstract class CFGProtocolSignableBase<I, S>
        extends CFGProtocolBase
        implements CFGSigningProtocol
{
    private static final String ATTR_SOAPSECURITY_METHOD = "soapSecurityMethod";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_SOAPSECURITY_METHOD, SoapSecurityMethod.NONE).defaultValue(SoapSecurityMethod.NONE));

    private SoapSecurityMethod m_SOAPSecurityMethod = SoapSecurityMethod.NONE;
    private CFGSOAPTlsClientAuth m_tlsClientAuth;

    protected CFGProtocolSignableBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    protected CFGProtocolSignableBase(CFGProtocolSignableBase<?, ?> that)
    {
        super(that);
        m_SOAPSecurityMethod = that.m_SOAPSecurityMethod;
        m_tlsClientAuth = (null != that.m_tlsClientAuth) ? new CFGSOAPTlsClientAuth(that.m_tlsClientAuth) : null;
    }

    protected CFGProtocolSignableBase(Element element)
    {
        super(element);
        m_SOAPSecurityMethod = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SOAPSECURITY_METHOD, SoapSecurityMethod.NONE);
        m_tlsClientAuth = newInstance(element, CFGSOAPTlsClientAuth.getFactory());
    }

    public SoapSecurityMethod getSOAPSecurityMethod()
    {
        return m_SOAPSecurityMethod;
    }

    public void setSOAPSecurityMethod(SoapSecurityMethod value)
    {
        m_SOAPSecurityMethod = value;
    }

    public void setTlsClientAuth(CFGSOAPTlsClientAuth value)
    {
        m_tlsClientAuth = value;
    }

    /**
     * Retrieves the TLS client authentication settings of the protocol's SOAP back channel; never
     * <code>null</code>.
     */
    public CFGSOAPTlsClientAuth getTlsClientAuth()
    {
        if (null == m_tlsClientAuth)
        {
            m_tlsClientAuth = new CFGSOAPTlsClientAuth();
        }
        return m_tlsClientAuth;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        if (null != m_tlsClientAuth)
        {
            validate(messages, Collections.singleton(m_tlsClientAuth));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SOAPSECURITY_METHOD, m_SOAPSecurityMethod, SoapSecurityMethod.NONE);
        if (null != m_tlsClientAuth)
        {
            append(element, m_tlsClientAuth);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Soapsecurity method", m_SOAPSecurityMethod, indent + 1);
        StringUtil.toString(sb, "Tls client auth", m_tlsClientAuth, indent + 1);
        return sb;
    }
}
