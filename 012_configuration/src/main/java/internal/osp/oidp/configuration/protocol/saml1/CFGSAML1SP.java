/*
 * Keeps the SAML 1.1 service-provider settings as two lists, accepted name identifier formats and
 * trusted identity providers, on top of what CFGSAML1ProviderBase holds. An instance can be built
 * empty, copied in depth, or parsed by FACTORY, which is the only caller of the private element
 * constructor. validate, createElement and buildString each run the base step first and then
 * handle the accepted formats before the trusted providers, so the written XML lists the children
 * in that order.
 */
package internal.osp.oidp.configuration.protocol.saml1;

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
 * Configuration element &lt;SAML1SP&gt;: the identity service acting as SAML 1.1 service provider, with the identity providers it trusts.
 */
public class CFGSAML1SP
        extends CFGSAML1ProviderBase
{
    private static final String TAG_NAME = "SAML1SP";

    private static final XMLBaseFactory<CFGSAML1SP> FACTORY = new CFGFactoryBase<CFGSAML1SP>(TAG_NAME)
    {
        @Override
        public CFGSAML1SP newInstance(Element element)
        {
            return new CFGSAML1SP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1SP> getFactory()
    {
        return FACTORY;
    }

    /**
     * Both lists start empty and grow only through the constructors and the add methods. The
     * getters hand out read-only views of them.
     */
    private final List<CFGSAML1AcceptIdFormat> m_acceptedIdFormats = new ArrayList<>();
    private final List<CFGSAML1TrustedIDP> m_trustedIDPs = new ArrayList<>();

    public CFGSAML1SP()
    {
        super(TAG_NAME);
    }

    public CFGSAML1SP(CFGSAML1SP that)
    {
        super(that);
        // Each child is copied with its own copy constructor, so editing the copy's children
        // leaves the source's children untouched.
        for (CFGSAML1AcceptIdFormat item : that.m_acceptedIdFormats)
        {
            m_acceptedIdFormats.add(new CFGSAML1AcceptIdFormat(item));
        }
        for (CFGSAML1TrustedIDP item : that.m_trustedIDPs)
        {
            m_trustedIDPs.add(new CFGSAML1TrustedIDP(item));
        }
    }

    private CFGSAML1SP(Element element)
    {
        super(element);
        // The base constructor reads the element's own part first. Child elements of each kind are
        // then turned into objects by that child type's factory.
        m_acceptedIdFormats.addAll(newCollection(element, CFGSAML1AcceptIdFormat.getFactory()));
        m_trustedIDPs.addAll(newCollection(element, CFGSAML1TrustedIDP.getFactory()));
    }

    public Collection<CFGSAML1AcceptIdFormat> getAcceptedIdFormats()
    {
        // The view is live: entries added later through addAcceptedIdFormat show through it, but
        // callers cannot change the list with it.
        return Collections.unmodifiableList(m_acceptedIdFormats);
    }

    public void addAcceptedIdFormat(CFGSAML1AcceptIdFormat value)
    {
        // A null argument is dropped instead of being stored.
        if (null != value)
        {
            m_acceptedIdFormats.add(value);
        }
    }

    public Collection<CFGSAML1TrustedIDP> getTrustedIDPs()
    {
        return Collections.unmodifiableList(m_trustedIDPs);
    }

    public void addTrustedIDP(CFGSAML1TrustedIDP value)
    {
        if (null != value)
        {
            m_trustedIDPs.add(value);
        }
    }

    /**
     * Retrieves the enabled name identifier formats accepted from identity providers.
     */
    public Collection<CFGSAML1AcceptIdFormat> getEnabledAcceptedIdFormats()
    {
        // The filtering is done by ConfigUtil over the same list the getter exposes, so disabled
        // entries still appear in getAcceptedIdFormats.
        return ConfigUtil.getEnabledInstances(m_acceptedIdFormats);
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_acceptedIdFormats);
        validate(messages, m_trustedIDPs);
    }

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
