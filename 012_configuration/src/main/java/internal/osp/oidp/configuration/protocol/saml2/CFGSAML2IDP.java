/*
 * Holds the SAML 2 identity-provider settings: two boolean switches and two lists, one of trusted
 * service providers and one of templates for them. Besides what CFGSAML2ProviderBase provides, the
 * class acts as a TrustedSPSupplier and hands out copies of trusted entries through duplicate.
 * Parsing, copying, validation, XML writing and string output each call the superclass first. Each
 * then handles the switches before the service-provider list and the template list, in that order.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.TrustedSPSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2IDP&gt;: the identity service acting as SAML 2 identity provider: its bindings, artifacts and the service providers it trusts.
 */
public class CFGSAML2IDP
        extends CFGSAML2ProviderBase
        implements TrustedSPSupplier<CFGSAML2SPAccessSettings, CFGSAML2TrustedSP, CFGSAML2TrustedSPTemplate, CFGSAML2SPAttribute>
{
    private static final String TAG_NAME = "SAML2IDP";

    private static final String ATTR_HANDLE_EMPTY_SLO = "handleEmptySLO";

    private static final String ATTR_STORE_PERSISTENT_IDS = "storePersistentIds";

    /**
     * Declares the two attributes for validation with defaults false and true. These match the
     * field initializers, the parse defaults and the write defaults below.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_HANDLE_EMPTY_SLO).defaultValue(false),
            new AttrDefBoolean(ATTR_STORE_PERSISTENT_IDS).defaultValue(true));

    private static final XMLBaseFactory<CFGSAML2IDP> FACTORY = new CFGFactoryBase<CFGSAML2IDP>(TAG_NAME)
    {
        @Override
        public CFGSAML2IDP newInstance(Element element)
        {
            return new CFGSAML2IDP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2IDP> getFactory()
    {
        return FACTORY;
    }

    private boolean m_handleEmptySLO = false;
    /**
     * Defaults to true, unlike the other switch, so a missing attribute turns storing on.
     */
    private boolean m_storePersistentIds = true;
    /**
     * Both lists start empty, grow only through the constructors and the add methods, and are
     * exposed only as read-only live views.
     */
    private final List<CFGSAML2TrustedSP> m_trustedSPs = new ArrayList<>();
    private final List<CFGSAML2TrustedSPTemplate> m_trustedSPTemplates = new ArrayList<>();

    public CFGSAML2IDP()
    {
        super(TAG_NAME);
    }

    public CFGSAML2IDP(CFGSAML2IDP that)
    {
        super(that);
        m_handleEmptySLO = that.m_handleEmptySLO;
        m_storePersistentIds = that.m_storePersistentIds;
        // Each trusted entry and template is copied with its own copy constructor, so the two
        // configurations do not share child objects.
        for (CFGSAML2TrustedSP item : that.m_trustedSPs)
        {
            m_trustedSPs.add(new CFGSAML2TrustedSP(item));
        }
        for (CFGSAML2TrustedSPTemplate item : that.m_trustedSPTemplates)
        {
            m_trustedSPTemplates.add(new CFGSAML2TrustedSPTemplate(item));
        }
    }

    private CFGSAML2IDP(Element element)
    {
        super(element);
        m_handleEmptySLO = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_HANDLE_EMPTY_SLO, false);
        // The true default here has to match VALIDATION_ITEMS and createElement. Otherwise an
        // element without the attribute would be read differently from how it is described and
        // written.
        m_storePersistentIds = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_STORE_PERSISTENT_IDS, true);
        // Child elements of each kind are parsed through their factories, after the base has read
        // its own part.
        m_trustedSPs.addAll(newCollection(element, CFGSAML2TrustedSP.getFactory()));
        m_trustedSPTemplates.addAll(newCollection(element, CFGSAML2TrustedSPTemplate.getFactory()));
    }

    public boolean isHandleEmptySLO()
    {
        return m_handleEmptySLO;
    }

    public void setHandleEmptySLO(boolean value)
    {
        m_handleEmptySLO = value;
    }

    public boolean isStorePersistentIds()
    {
        return m_storePersistentIds;
    }

    public void setStorePersistentIds(boolean value)
    {
        m_storePersistentIds = value;
    }

    public Collection<CFGSAML2TrustedSP> getTrustedSPs()
    {
        return Collections.unmodifiableList(m_trustedSPs);
    }

    public void addTrustedSP(CFGSAML2TrustedSP value)
    {
        // A null argument is ignored, so the list holds no null entries.
        if (null != value)
        {
            m_trustedSPs.add(value);
        }
    }

    public Collection<CFGSAML2TrustedSPTemplate> getTrustedSPTemplates()
    {
        return Collections.unmodifiableList(m_trustedSPTemplates);
    }

    public void addTrustedSPTemplate(CFGSAML2TrustedSPTemplate value)
    {
        if (null != value)
        {
            m_trustedSPTemplates.add(value);
        }
    }

    @Override
    public CFGSAML2TrustedSP duplicate(CFGSAML2TrustedSP trustedSP)
    {
        // Returns a new object built by the copy constructor rather than the stored entry, so the
        // caller can change it without touching the entry passed in.
        return new CFGSAML2TrustedSP(trustedSP);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Same rule as in the base: items are added only when the collection returned by super is
        // not null.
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
        validate(messages, m_trustedSPs);
        validate(messages, m_trustedSPTemplates);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each switch is written with the same default used when parsing, false for one and true
        // for the other.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HANDLE_EMPTY_SLO, m_handleEmptySLO, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_STORE_PERSISTENT_IDS, m_storePersistentIds, true);
        // Trusted service providers are appended before templates, which sets their order in the
        // written XML.
        append(element, m_trustedSPs);
        append(element, m_trustedSPTemplates);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Handle empty slo", Boolean.valueOf(m_handleEmptySLO), indent + 1);
        StringUtil.toString(sb, "Store persistent ids", Boolean.valueOf(m_storePersistentIds), indent + 1);
        StringUtil.toString(sb, "Trusted sps", m_trustedSPs, indent + 1);
        StringUtil.toString(sb, "Trusted sptemplates", m_trustedSPTemplates, indent + 1);
        return sb;
    }
}
