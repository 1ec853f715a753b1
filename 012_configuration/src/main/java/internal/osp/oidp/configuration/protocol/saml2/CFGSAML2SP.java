/*
 * Models the service-provider side of the SAML 2 configuration by adding two ordered child lists,
 * accepted name identifier formats and trusted identity providers, to what CFGSAML2ProviderBase
 * holds. An instance comes from the shared factory when an element is parsed, from the copy
 * constructor, or empty from the public constructor and then filled through the add methods.
 * Validation, element creation and string building each run the superclass step first and then
 * handle the two lists, formats before providers.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2SP&gt;: the identity service acting as SAML 2 service provider: its bindings, artifacts and the identity providers it trusts.
 */
public class CFGSAML2SP
        extends CFGSAML2ProviderBase
{
    private static final String TAG_NAME = "SAML2SP";

    /**
     * The factory is the only route from a parsed DOM element to the private element constructor,
     * and each call builds a new instance.
     */
    private static final XMLBaseFactory<CFGSAML2SP> FACTORY = new CFGFactoryBase<CFGSAML2SP>(TAG_NAME)
    {
        @Override
        public CFGSAML2SP newInstance(Element element)
        {
            return new CFGSAML2SP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2SP> getFactory()
    {
        return FACTORY;
    }

    /**
     * The adders drop null values, and the order of each list is the order used for validation,
     * output and printing.
     */
    private final List<CFGSAML2AcceptIdFormat> m_acceptedIdFormats = new ArrayList<>();
    private final List<CFGSAML2TrustedIDP> m_trustedIDPs = new ArrayList<>();

    public CFGSAML2SP()
    {
        super(TAG_NAME);
    }

    /**
     * Each source entry is rebuilt through its own copy constructor into fresh lists, so later
     * additions to one instance's lists do not appear in the other.
     */
    public CFGSAML2SP(CFGSAML2SP that)
    {
        super(that);
        for (CFGSAML2AcceptIdFormat item : that.m_acceptedIdFormats)
        {
            m_acceptedIdFormats.add(new CFGSAML2AcceptIdFormat(item));
        }
        for (CFGSAML2TrustedIDP item : that.m_trustedIDPs)
        {
            m_trustedIDPs.add(new CFGSAML2TrustedIDP(item));
        }
    }

    private CFGSAML2SP(Element element)
    {
        super(element);
        m_acceptedIdFormats.addAll(newCollection(element, CFGSAML2AcceptIdFormat.getFactory()));
        m_trustedIDPs.addAll(newCollection(element, CFGSAML2TrustedIDP.getFactory()));
    }

    /**
     * Returns a read-only view rather than a copy: later calls to addAcceptedIdFormat show through
     * it, and attempts to modify it throw UnsupportedOperationException.
     */
    public Collection<CFGSAML2AcceptIdFormat> getAcceptedIdFormats()
    {
        return Collections.unmodifiableList(m_acceptedIdFormats);
    }

    public void addAcceptedIdFormat(CFGSAML2AcceptIdFormat value)
    {
        if (null != value)
        {
            m_acceptedIdFormats.add(value);
        }
    }

    public Collection<CFGSAML2TrustedIDP> getTrustedIDPs()
    {
        return Collections.unmodifiableList(m_trustedIDPs);
    }

    public void addTrustedIDP(CFGSAML2TrustedIDP value)
    {
        if (null != value)
        {
            m_trustedIDPs.add(value);
        }
    }

    /**
     * Retrieves the enabled name identifier formats accepted from identity providers.
     */
    public Collection<CFGSAML2AcceptIdFormat> getEnabledAcceptedIdFormats()
    {
        return ConfigUtil.getEnabledInstances(m_acceptedIdFormats);
    }

    /**
     * Superclass checks run first, then each accepted format and then each trusted provider is
     * validated into the same message collection.
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_acceptedIdFormats);
        validate(messages, m_trustedIDPs);
    }

    /**
     * The list children are appended after the content the superclass element already holds,
     * formats before providers, the same order in which the parsing constructor reads them.
     */
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_acceptedIdFormats);
        append(element, m_trustedIDPs);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Accepted id formats", m_acceptedIdFormats, indent + 1);
        StringUtil.toString(sb, "Trusted idps", m_trustedIDPs, indent + 1);
        return sb;
    }
}
