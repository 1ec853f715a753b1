/*
 * Holds the identity provider side of SAML 1.1: the flags from the SAML 1.1 provider base plus two
 * child lists, trusted service providers and trusted service provider templates. Both lists follow
 * the same path. The element constructor fills them from child elements through each child type's
 * factory, and the copy constructor rebuilds every entry. validate and createElement hand the
 * lists to inherited helpers after the base's own work, and buildString prints them.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.TrustedSPSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1IDP&gt;: the identity service acting as SAML 1.1 identity provider, with the service providers it trusts.
 */
public class CFGSAML1IDP
        extends CFGSAML1ProviderBase
        implements TrustedSPSupplier<CFGSAML1SPAccessSettings, CFGSAML1TrustedSP, CFGSAML1TrustedSPTemplate, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1IDP";

    private static final XMLBaseFactory<CFGSAML1IDP> FACTORY = new CFGFactoryBase<CFGSAML1IDP>(TAG_NAME)
    {
        @Override
        public CFGSAML1IDP newInstance(Element element)
        {
            return new CFGSAML1IDP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1IDP> getFactory()
    {
        return FACTORY;
    }

    /**
     * Callers see these final lists only through read-only views, and additions go through
     * addTrustedSP and addTrustedSPTemplate.
     */
    private final List<CFGSAML1TrustedSP> m_trustedSPs = new ArrayList<>();
    private final List<CFGSAML1TrustedSPTemplate> m_trustedSPTemplates = new ArrayList<>();

    public CFGSAML1IDP()
    {
        super(TAG_NAME);
    }

    public CFGSAML1IDP(CFGSAML1IDP that)
    {
        super(that);
        // Each entry is rebuilt with its copy constructor, so the copy holds its own entry objects
        // instead of sharing them with the source.
        for (CFGSAML1TrustedSP item : that.m_trustedSPs)
        {
            m_trustedSPs.add(new CFGSAML1TrustedSP(item));
        }
        for (CFGSAML1TrustedSPTemplate item : that.m_trustedSPTemplates)
        {
            m_trustedSPTemplates.add(new CFGSAML1TrustedSPTemplate(item));
        }
    }

    private CFGSAML1IDP(Element element)
    {
        super(element);
        // Service providers are read before templates, and createElement appends them in the same
        // order.
        m_trustedSPs.addAll(newCollection(element, CFGSAML1TrustedSP.getFactory()));
        m_trustedSPTemplates.addAll(newCollection(element, CFGSAML1TrustedSPTemplate.getFactory()));
    }

    public Collection<CFGSAML1TrustedSP> getTrustedSPs()
    {
        return Collections.unmodifiableList(m_trustedSPs);
    }

    public void addTrustedSP(CFGSAML1TrustedSP value)
    {
        // A null argument is ignored rather than added.
        if (null != value)
        {
            m_trustedSPs.add(value);
        }
    }

    public Collection<CFGSAML1TrustedSPTemplate> getTrustedSPTemplates()
    {
        return Collections.unmodifiableList(m_trustedSPTemplates);
    }

    public void addTrustedSPTemplate(CFGSAML1TrustedSPTemplate value)
    {
        if (null != value)
        {
            m_trustedSPTemplates.add(value);
        }
    }

    @Override
    public CFGSAML1TrustedSP duplicate(CFGSAML1TrustedSP trustedSP)
    {
        // Supplies the copy that the TrustedSPSupplier contract asks for, using the same copy
        // constructor as the copy constructor of this class.
        return new CFGSAML1TrustedSP(trustedSP);
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // The base's checks run first, and then both lists go to the inherited collection validate
        // with the same message collection.
        super.validate(messages);
        validate(messages, m_trustedSPs);
        validate(messages, m_trustedSPTemplates);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_trustedSPs);
        append(element, m_trustedSPTemplates);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Trusted sps", m_trustedSPs, indent + 1);
        StringUtil.toString(sb, "Trusted sptemplates", m_trustedSPTemplates, indent + 1);
        return sb;
    }
}
