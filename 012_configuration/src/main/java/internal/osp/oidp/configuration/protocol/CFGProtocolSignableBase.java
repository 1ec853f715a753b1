/*
 * Keeps the signing and SOAP back-channel settings that signing protocols add to CFGProtocolBase:
 * the SOAP security method, signature digest algorithm, canonicalization URI and key
 * identification, plus an optional nested SOAPTlsClientAuth element. An instance can be built from
 * an id and names, copied from another instance, or parsed from an XML element. Each overridden
 * hook (getValidationItems, validate, createElement, buildString) runs the base class first and
 * then adds this class's part, so the inherited attributes and output come before these. The enum
 * defaults used when parsing are the same ones used when writing and declared for validation.
 */
package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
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
    /**
     * Attribute names, read and written without a namespace (Namespace.NULL) on the protocol
     * element.
     */
    private static final String ATTR_SOAPSECURITY_METHOD = "soapSecurityMethod";

    private static final String ATTR_SIGNATURE_DIGEST_ALGORITHM = "signatureDigestAlgorithm";

    private static final String ATTR_SIGNATURE_C14N_ALGORITHM = "signatureC14nAlgorithm";

    private static final String ATTR_SIGNATURE_KEY_IDENTIFICATION = "signatureKeyIdentification";

    /**
     * Definitions appended by getValidationItems. The defaults NONE, NONE and DEFAULT are also the
     * element constructor's fallbacks and the defaults createElement passes, so all three places
     * must change together. The canonicalization attribute is a plain string with no default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_SOAPSECURITY_METHOD, SoapSecurityMethod.NONE).defaultValue(SoapSecurityMethod.NONE),
            new AttrDefEnum(ATTR_SIGNATURE_DIGEST_ALGORITHM, HashAlgorithm.NONE).defaultValue(HashAlgorithm.NONE),
            new AttrDefString(ATTR_SIGNATURE_C14N_ALGORITHM),
            new AttrDefEnum(ATTR_SIGNATURE_KEY_IDENTIFICATION, XmlKeyIdentification.DEFAULT).defaultValue(XmlKeyIdentification.DEFAULT));

    /**
     * The initializers match the parse fallbacks, so an instance built from an id starts equal to
     * one parsed from an element without these attributes; m_tlsClientAuth starts null until set,
     * parsed or created by getTlsClientAuth.
     */
    private SoapSecurityMethod m_SOAPSecurityMethod = SoapSecurityMethod.NONE;
    private HashAlgorithm m_signatureDigestAlgorithm = HashAlgorithm.NONE;
    private String m_signatureC14nAlgorithm;
    private XmlKeyIdentification m_signatureKeyIdentification = XmlKeyIdentification.DEFAULT;
    private CFGSOAPTlsClientAuth m_tlsClientAuth;

    protected CFGProtocolSignableBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * The argument must not be null. Enum and string values are shared, but the TLS client
     * authentication settings get a new object, so changing them on the copy leaves the source
     * unchanged.
     */
    protected CFGProtocolSignableBase(CFGProtocolSignableBase<?, ?> that)
    {
        super(that);
        m_SOAPSecurityMethod = that.m_SOAPSecurityMethod;
        m_signatureDigestAlgorithm = that.m_signatureDigestAlgorithm;
        m_signatureC14nAlgorithm = that.m_signatureC14nAlgorithm;
        m_signatureKeyIdentification = that.m_signatureKeyIdentification;
        m_tlsClientAuth = (null != that.m_tlsClientAuth) ? new CFGSOAPTlsClientAuth(that.m_tlsClientAuth) : null;
    }

    protected CFGProtocolSignableBase(Element element)
    {
        super(element);
        // Each enum attribute falls back to its default when absent.
        m_SOAPSecurityMethod = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SOAPSECURITY_METHOD, SoapSecurityMethod.NONE);
        m_signatureDigestAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_DIGEST_ALGORITHM, HashAlgorithm.NONE);
        m_signatureC14nAlgorithm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_C14N_ALGORITHM);
        m_signatureKeyIdentification = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_KEY_IDENTIFICATION, XmlKeyIdentification.DEFAULT);
        // The TLS settings come from an optional child element parsed through
        // CFGSOAPTlsClientAuth's factory, so the field can stay null.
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

    public HashAlgorithm getSignatureDigestAlgorithm()
    {
        return m_signatureDigestAlgorithm;
    }

    public void setSignatureDigestAlgorithm(HashAlgorithm value)
    {
        m_signatureDigestAlgorithm = value;
    }

    public String getSignatureC14nAlgorithm()
    {
        return m_signatureC14nAlgorithm;
    }

    public void setSignatureC14nAlgorithm(String value)
    {
        m_signatureC14nAlgorithm = value;
    }

    public XmlKeyIdentification getSignatureKeyIdentification()
    {
        return m_signatureKeyIdentification;
    }

    public void setSignatureKeyIdentification(XmlKeyIdentification value)
    {
        m_signatureKeyIdentification = value;
    }

    /**
     * Stores the given object itself, null included; a null value is replaced by fresh empty
     * settings on the next getTlsClientAuth call.
     */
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
        // The created object is kept in the field, so changes made through the returned instance
        // stay with this protocol; validate and createElement read the field directly, so they see
        // nothing while it is still null.
        if (null == m_tlsClientAuth)
        {
            m_tlsClientAuth = new CFGSOAPTlsClientAuth();
        }
        return m_tlsClientAuth;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // When the base returns null, nothing is added and null is passed on; otherwise the four
        // definitions follow the inherited ones.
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
        // The nested settings are checked only when present, wrapped in a singleton set to fit the
        // inherited collection overload.
        if (null != m_tlsClientAuth)
        {
            validate(messages, Collections.singleton(m_tlsClientAuth));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        // The base creates the element with its own attributes first; these attributes are added
        // next and the TLS child is appended last.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SOAPSECURITY_METHOD, m_SOAPSecurityMethod, SoapSecurityMethod.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_DIGEST_ALGORITHM, m_signatureDigestAlgorithm, HashAlgorithm.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_C14N_ALGORITHM, m_signatureC14nAlgorithm);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_KEY_IDENTIFICATION, m_signatureKeyIdentification, XmlKeyIdentification.DEFAULT);
        appendIfNotEmpty(element, m_tlsClientAuth);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // One labelled line per setting, one indent level deeper than the base's lines.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Soapsecurity method", m_SOAPSecurityMethod, indent + 1);
        StringUtil.toString(sb, "Signature digest algorithm", m_signatureDigestAlgorithm, indent + 1);
        StringUtil.toString(sb, "Signature c14n algorithm", m_signatureC14nAlgorithm, indent + 1);
        StringUtil.toString(sb, "Signature key identification", m_signatureKeyIdentification, indent + 1);
        StringUtil.toString(sb, "Tls client auth", m_tlsClientAuth, indent + 1);
        return sb;
    }
}
