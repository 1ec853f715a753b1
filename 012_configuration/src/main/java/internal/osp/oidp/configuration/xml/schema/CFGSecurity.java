/*
 * Holds the service's security settings: phishing and client IP spoofing check modes, a min and a
 * max delay, and a list of custom HTTP header names that are disabled. The factory parses an
 * element through the private constructor, reading four namespace-less attributes and one repeated
 * DisabledHttpCustomHeader child; createElement writes the same data back, and getValidationItems
 * and buildString cover the same fields. Both mode setters turn null into NONE, and
 * isHttpCustomHeaderEnabled compares a header name against the disabled list without regard to
 * case. Each mode is an XMLEnum with NONE, LOG and DENY whose XML text matches the constant name.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Security settings of the service.
 */
public class CFGSecurity
        extends XMLBase
{
    private static final String TAG_NAME = "Security";

    private static final String ATTR_PHISHING_CHECK_MODE = "phishingCheckMode";

    private static final String ATTR_CLIENT_IP_SPOOFING_CHECK_MODE = "clientIpSpoofingCheck";

    private static final String ATTR_MIN_DELAY = "minDelay";

    private static final String ATTR_MAX_DELAY = "maxDelay";

    /**
     * Both modes default to NONE and both delays to 0; the delay rules allow the full long range,
     * so no bound is checked here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_PHISHING_CHECK_MODE, PhishingCheckMode.NONE).defaultValue(PhishingCheckMode.NONE),
            new AttrDefEnum(ATTR_CLIENT_IP_SPOOFING_CHECK_MODE, ClientSpoofingCheckMode.NONE).defaultValue(ClientSpoofingCheckMode.NONE),
            new AttrDefLong(ATTR_MIN_DELAY, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
            new AttrDefLong(ATTR_MAX_DELAY, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L));

    /**
     * Shared by every caller of getFactory; newInstance forwards to the private parsing
     * constructor.
     */
    private static final XMLBaseFactory<CFGSecurity> FACTORY = new CFGFactoryBase<CFGSecurity>(TAG_NAME)
    {
        @Override
        public CFGSecurity newInstance(Element element)
        {
            return new CFGSecurity(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSecurity> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts at NONE; the setters also store NONE for null, matching the parse, write and rule
     * defaults.
     */
    private PhishingCheckMode m_phishingCheckMode = PhishingCheckMode.NONE;
    private ClientSpoofingCheckMode m_clientIpSpoofingCheckMode = ClientSpoofingCheckMode.NONE;
    /**
     * The two delays are read, stored and written independently; nothing here compares them.
     */
    private long m_minDelay = 0L;
    private long m_maxDelay = 0L;
    /**
     * This instance's own list; callers see it only through a read-only view.
     */
    private final List<String> m_disabledHttpCustomHeaders = new ArrayList<>();

    public CFGSecurity()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSecurity(CFGSecurity that)
    {
        super(that);
        m_phishingCheckMode = that.m_phishingCheckMode;
        m_clientIpSpoofingCheckMode = that.m_clientIpSpoofingCheckMode;
        m_minDelay = that.m_minDelay;
        m_maxDelay = that.m_maxDelay;
        // Copies the entries into this instance's own list, so the two lists stay separate.
        m_disabledHttpCustomHeaders.addAll(that.m_disabledHttpCustomHeaders);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSecurity(Element element)
    {
        super(element);
        // A missing attribute gives NONE, or 0 for the delays.
        m_phishingCheckMode = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_PHISHING_CHECK_MODE, PhishingCheckMode.NONE);
        m_clientIpSpoofingCheckMode = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CLIENT_IP_SPOOFING_CHECK_MODE, ClientSpoofingCheckMode.NONE);
        m_minDelay = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MIN_DELAY, 0L);
        m_maxDelay = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_DELAY, 0L);
        // Each child element adds one header name, in document order.
        m_disabledHttpCustomHeaders.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "DisabledHttpCustomHeader"));
    }

    /**
     * Retrieves the phishing check mode setting.
     */
    public PhishingCheckMode getPhishingCheckMode()
    {
        return m_phishingCheckMode;
    }

    /**
     * Sets the phishing check mode setting; <code>null</code> restores the default.
     */
    public void setPhishingCheckMode(PhishingCheckMode value)
    {
        // Turns null into NONE, so passing null restores the default.
        m_phishingCheckMode = (null != value) ? value : PhishingCheckMode.NONE;
    }

    /**
     * Retrieves the client ip spoofing check mode setting.
     */
    public ClientSpoofingCheckMode getClientIpSpoofingCheckMode()
    {
        return m_clientIpSpoofingCheckMode;
    }

    /**
     * Sets the client ip spoofing check mode setting; <code>null</code> restores the default.
     */
    public void setClientIpSpoofingCheckMode(ClientSpoofingCheckMode value)
    {
        m_clientIpSpoofingCheckMode = (null != value) ? value : ClientSpoofingCheckMode.NONE;
    }

    /**
     * Retrieves the min delay setting.
     */
    public long getMinDelay()
    {
        return m_minDelay;
    }

    /**
     * Sets the min delay setting.
     */
    public void setMinDelay(long value)
    {
        m_minDelay = value;
    }

    /**
     * Retrieves the max delay setting.
     */
    public long getMaxDelay()
    {
        return m_maxDelay;
    }

    /**
     * Sets the max delay setting.
     */
    public void setMaxDelay(long value)
    {
        m_maxDelay = value;
    }

    /**
     * Retrieves the disabled http custom headers.
     */
    public Collection<String> getDisabledHttpCustomHeaders()
    {
        // A read-only view of the live list; changes go through setDisabledHttpCustomHeaders.
        return Collections.unmodifiableList(m_disabledHttpCustomHeaders);
    }

    /**
     * Replaces the disabled http custom headers.
     */
    public void setDisabledHttpCustomHeaders(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_disabledHttpCustomHeaders, values);
    }

    /**
     * Indicates whether the service sends the given custom HTTP header (all are sent unless disabled).
     */
    public boolean isHttpCustomHeaderEnabled(String headerName)
    {
        // A linear scan: an empty list means every header is enabled.
        for (String disabled : m_disabledHttpCustomHeaders)
        {
            // Ignores case: if "X-Custom" is disabled, asking about "x-custom" returns false. A
            // null headerName matches nothing, so it returns true.
            if (disabled.equalsIgnoreCase(headerName))
            {
                return false;
            }
        }
        // Reached only when no disabled entry matched.
        return true;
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
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Passes each default (NONE, 0) alongside the value, the same defaults the parser uses.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PHISHING_CHECK_MODE, getPhishingCheckMode(), PhishingCheckMode.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_IP_SPOOFING_CHECK_MODE, getClientIpSpoofingCheckMode(), ClientSpoofingCheckMode.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MIN_DELAY, getMinDelay(), 0L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_DELAY, getMaxDelay(), 0L);
        // Each disabled header becomes one child element, in list order.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "DisabledHttpCustomHeader", m_disabledHttpCustomHeaders);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Field lines follow the base text, one indent level deeper.
        StringUtil.toString(sb, "Phishing check mode", getPhishingCheckMode(), indent + 1);
        StringUtil.toString(sb, "Client ip spoofing check mode", getClientIpSpoofingCheckMode(), indent + 1);
        StringUtil.toString(sb, "Min delay", Long.valueOf(getMinDelay()), indent + 1);
        StringUtil.toString(sb, "Max delay", Long.valueOf(getMaxDelay()), indent + 1);
        StringUtil.toString(sb, "Disabled http custom headers", StringUtil.toSingleString(m_disabledHttpCustomHeaders), indent + 1);
        return sb;
    }

    /**
     * The XML text of each constant equals its name; NONE is the default used throughout this
     * class.
     */
    public static enum ClientSpoofingCheckMode implements XMLEnum<ClientSpoofingCheckMode>
    {
        NONE("NONE"),
        LOG("LOG"),
        DENY("DENY");

        private final String m_xml;

        ClientSpoofingCheckMode(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public ClientSpoofingCheckMode fromXml(String value)
        {
            // Delegates the lookup to XMLEnumImpl, passing this constant so it can reach the
            // enum's values.
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public ClientSpoofingCheckMode[] enumValues()
        {
            // Exposes the constants for the generic XMLEnum code.
            return values();
        }
    }

    /**
     * Same three constants and XML texts as the spoofing mode, but a separate type, so the two
     * settings cannot be swapped by mistake.
     */
    public static enum PhishingCheckMode implements XMLEnum<PhishingCheckMode>
    {
        NONE("NONE"),
        LOG("LOG"),
        DENY("DENY");

        private final String m_xml;

        PhishingCheckMode(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public PhishingCheckMode fromXml(String value)
        {
            // Delegates the lookup to XMLEnumImpl with this constant.
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public PhishingCheckMode[] enumValues()
        {
            return values();
        }
    }
}
