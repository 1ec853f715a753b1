/*
 * Models the identity service's WS-Federation identity provider role as two ordered child lists:
 * trusted service providers and templates for them. The element constructor fills the lists
 * through the inherited newCollection with each child type's factory. The copy constructor fills
 * them with new instances, and the add methods add one entry at a time. Both lists are read back
 * as read-only views. validate, createElement and buildString each handle the service providers
 * before the templates.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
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
 * Configuration element &lt;WsFedIDP&gt;: the identity service acting as WS-Federation identity provider, with the service providers it trusts.
 */
public class CFGWsFedIDP
        extends XMLBase
        implements TrustedSPSupplier<CFGWsFedSPAccessSettings, CFGWsFedTrustedSP, CFGWsFedTrustedSPTemplate, CFGAttribute>
{
    private static final String TAG_NAME = "WsFedIDP";

    private static final XMLBaseFactory<CFGWsFedIDP> FACTORY = new CFGFactoryBase<CFGWsFedIDP>(TAG_NAME)
    {
        @Override
        public CFGWsFedIDP newInstance(Element element)
        {
            return new CFGWsFedIDP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedIDP> getFactory()
    {
        return FACTORY;
    }

    /**
     * The add methods store the passed object itself, not a copy.
     */
    private final List<CFGWsFedTrustedSP> m_trustedSPs = new ArrayList<>();
    private final List<CFGWsFedTrustedSPTemplate> m_trustedSPTemplates = new ArrayList<>();

    public CFGWsFedIDP()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGWsFedIDP(CFGWsFedIDP that)
    {
        super(that);
        // Creates a new instance per entry, so the copy and the source never share list entries.
        for (CFGWsFedTrustedSP item : that.m_trustedSPs)
        {
            m_trustedSPs.add(new CFGWsFedTrustedSP(item));
        }
        for (CFGWsFedTrustedSPTemplate item : that.m_trustedSPTemplates)
        {
            m_trustedSPTemplates.add(new CFGWsFedTrustedSPTemplate(item));
        }
    }

    private CFGWsFedIDP(Element element)
    {
        super(element);
        m_trustedSPs.addAll(newCollection(element, CFGWsFedTrustedSP.getFactory()));
        m_trustedSPTemplates.addAll(newCollection(element, CFGWsFedTrustedSPTemplate.getFactory()));
    }

    public Collection<CFGWsFedTrustedSP> getTrustedSPs()
    {
        return Collections.unmodifiableList(m_trustedSPs);
    }

    public void addTrustedSP(CFGWsFedTrustedSP value)
    {
        // A null value is ignored rather than stored, so this path never puts null into the list.
        if (null != value)
        {
            m_trustedSPs.add(value);
        }
    }

    public Collection<CFGWsFedTrustedSPTemplate> getTrustedSPTemplates()
    {
        return Collections.unmodifiableList(m_trustedSPTemplates);
    }

    public void addTrustedSPTemplate(CFGWsFedTrustedSPTemplate value)
    {
        if (null != value)
        {
            m_trustedSPTemplates.add(value);
        }
    }

    @Override
    public CFGWsFedTrustedSP duplicate(CFGWsFedTrustedSP trustedSP)
    {
        // Returns a new instance built from the argument and does not add it to the trusted SP
        // list.
        return new CFGWsFedTrustedSP(trustedSP);
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_trustedSPs);
        validate(messages, m_trustedSPTemplates);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_trustedSPs);
        // Templates are appended after all service providers, so the output lists every service
        // provider element before the first template element.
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
