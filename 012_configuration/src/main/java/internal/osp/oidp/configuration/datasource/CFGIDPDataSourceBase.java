/*
 * Adds three settings shared by data sources backed by an identity provider to the common data
 * source base: a protocol reference ID, a forward assertion window held as a long, and an
 * allow-replay flag. The class is abstract, so a subclass supplies the tag name and the Java
 * class. A subclass constructor must chain to the matching one here, so the three settings are
 * read, copied or defaulted together with the base's attribute info and synthetic attributes.
 * createElement, getValidationItems and buildString each run the base first and then add these
 * three settings.
 */
package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the data sources backed by a trusted identity provider.
 */
public abstract class CFGIDPDataSourceBase
        extends CFGDataSourceBase
{
    private static final String ATTR_PROTOCOL_REF_ID = "protocolRef";

    private static final String ATTR_FORWARD_ASSERTION_WINDOW = "forwardAssertionWindow";

    private static final String ATTR_ALLOW_REPLAY = "allowReplay";

    /**
     * forwardAssertionWindow accepts the whole long range, negative values included, and defaults
     * to 0. allowReplay defaults to false. protocolRef is a string with no declared default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_PROTOCOL_REF_ID),
            new AttrDefLong(ATTR_FORWARD_ASSERTION_WINDOW, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
            new AttrDefBoolean(ATTR_ALLOW_REPLAY).defaultValue(false));

    /**
     * Starts null when the instance is built from an ID, display name and tag; it is read without
     * a fallback when parsing.
     */
    private String m_protocolRefId;
    /**
     * The default 0 is the same value the validation item, the parser and createElement use; the
     * same holds for false on the next line.
     */
    private long m_forwardAssertionWindow = 0L;
    private boolean m_allowReplay = false;

    protected CFGIDPDataSourceBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGIDPDataSourceBase(CFGIDPDataSourceBase that)
    {
        super(that);
        m_protocolRefId = that.m_protocolRefId;
        m_forwardAssertionWindow = that.m_forwardAssertionWindow;
        // Copied after the base copy constructor has deep-copied the attribute info and synthetic
        // attributes.
        m_allowReplay = that.m_allowReplay;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGIDPDataSourceBase(Element element)
    {
        super(element);
        m_protocolRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROTOCOL_REF_ID);
        m_forwardAssertionWindow = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_FORWARD_ASSERTION_WINDOW, 0L);
        // Read after super(element) has parsed the base's settings and child elements. Missing
        // window and replay attributes fall back to 0 and false.
        m_allowReplay = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_REPLAY, false);
    }

    /**
     * Retrieves the protocol ref id setting.
     */
    public String getProtocolRefId()
    {
        return m_protocolRefId;
    }

    /**
     * Sets the protocol ref id setting.
     */
    public void setProtocolRefId(String value)
    {
        // Stored as given, null included; nothing here checks that the reference names an existing
        // protocol.
        m_protocolRefId = value;
    }

    /**
     * Retrieves the forward assertion window setting.
     */
    public long getForwardAssertionWindow()
    {
        return m_forwardAssertionWindow;
    }

    /**
     * Sets the forward assertion window setting.
     */
    public void setForwardAssertionWindow(long value)
    {
        // Any long is accepted, matching the full range the validation item declares.
        m_forwardAssertionWindow = value;
    }

    /**
     * Indicates the allow replay setting.
     */
    public boolean isAllowReplay()
    {
        return m_allowReplay;
    }

    /**
     * Sets the allow replay setting.
     */
    public void setAllowReplay(boolean value)
    {
        m_allowReplay = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            // super may return null; the guard then skips this class's items and returns the null.
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROTOCOL_REF_ID, getProtocolRefId());
        // Passes 0 and false as defaults, the same values the parser uses, so the settings survive
        // a round trip.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORWARD_ASSERTION_WINDOW, getForwardAssertionWindow(), 0L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_REPLAY, isAllowReplay(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Protocol ref id", getProtocolRefId(), indent + 1);
        // The long and the boolean are boxed for the formatter and placed one indent below the
        // base lines.
        StringUtil.toString(sb, "Forward assertion window", Long.valueOf(getForwardAssertionWindow()), indent + 1);
        StringUtil.toString(sb, "Allow replay", Boolean.valueOf(isAllowReplay()), indent + 1);
        return sb;
    }
}
