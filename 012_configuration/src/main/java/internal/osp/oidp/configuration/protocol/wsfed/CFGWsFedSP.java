/*
 * Models the identity service's WS-Federation service provider role as one ordered list of trusted
 * identity providers. The element constructor fills the list through the inherited newCollection
 * with the CFGWsFedTrustedIDP factory. The copy constructor fills it with a new instance per
 * entry, and addTrustedIDP adds single entries. The list is read back as a read-only view.
 * validate, createElement and buildString each pass the whole list on after the base class call.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedSP&gt;: the identity service acting as WS-Federation service provider, with the identity providers it trusts.
 */
public class CFGWsFedSP
        extends XMLBase
{
    private static final String TAG_NAME = "WsFedSP";

    private static final XMLBaseFactory<CFGWsFedSP> FACTORY = new CFGFactoryBase<CFGWsFedSP>(TAG_NAME)
    {
        @Override
        public CFGWsFedSP newInstance(Element element)
        {
            return new CFGWsFedSP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedSP> getFactory()
    {
        return FACTORY;
    }

    /**
     * addTrustedIDP stores the passed object itself, so later changes to that object show up here.
     */
    private final List<CFGWsFedTrustedIDP> m_trustedIDPs = new ArrayList<>();

    public CFGWsFedSP()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGWsFedSP(CFGWsFedSP that)
    {
        super(that);
        for (CFGWsFedTrustedIDP item : that.m_trustedIDPs)
        {
            // A new instance per entry means the copy and the source never share identity provider
            // objects.
            m_trustedIDPs.add(new CFGWsFedTrustedIDP(item));
        }
    }

    private CFGWsFedSP(Element element)
    {
        super(element);
        m_trustedIDPs.addAll(newCollection(element, CFGWsFedTrustedIDP.getFactory()));
    }

    public Collection<CFGWsFedTrustedIDP> getTrustedIDPs()
    {
        // The view follows later addTrustedIDP calls but rejects changes made through itself.
        return Collections.unmodifiableList(m_trustedIDPs);
    }

    public void addTrustedIDP(CFGWsFedTrustedIDP value)
    {
        // Null is ignored, so this method never puts null into the list.
        if (null != value)
        {
            m_trustedIDPs.add(value);
        }
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_trustedIDPs);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_trustedIDPs);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Trusted idps", m_trustedIDPs, indent + 1);
        return sb;
    }
}
