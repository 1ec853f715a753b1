/*
 * Describes one attribute released to OAuth 2 clients: the local attribute name, the
 * client-visible name (stored as the base class's native name), an enabled flag, how the attribute
 * goes into access tokens, a value limit and an optional transformation. fromElement reads a
 * ClientAttribute element and appendTo writes one, and both use the same defaults: enabled true,
 * inclusion FALSE and max values 0. Only the local name is final; all other settings can be
 * changed after construction.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.service.attributes.MapEntry;

import org.w3c.dom.Element;

/**
 * An attribute released to OAuth 2 clients: the local attribute, the name the client sees, and
 * how it is put into tokens.
 */
public class CFGOAuth2AttributeMapEntry
        extends MapEntry
{
    static final String TAG_NAME = "ClientAttribute";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_LOCAL_ATTR_NAME = "localName";

    private static final String ATTR_CLIENT_ATTR_NAME = "clientName";

    private static final String ATTR_ACCESS_TOKEN_INCLUSION = "accessTokenInclusion";

    private static final String ATTR_MAX_VALUES = "maxValues";

    /**
     * The local name is set only by the constructors and cannot change later.
     */
    private final String m_localAttrName;
    private boolean m_enabled = true;
    private AccessTokenInclusion m_accessTokenInclusion = AccessTokenInclusion.FALSE;
    private int m_maxValues;
    private CFGAttrTransformation m_attrTransformation;

    /**
     * Creates an enabled entry that is not put into access tokens.
     *
     * @param localAttrName the local attribute name
     * @param clientAttrName the name the client sees
     */
    public static CFGOAuth2AttributeMapEntry newInstance(String localAttrName, String clientAttrName)
    {
        return new CFGOAuth2AttributeMapEntry(localAttrName, clientAttrName);
    }

    protected CFGOAuth2AttributeMapEntry(String localAttrName, String clientAttrName)
    {
        // The client-visible name is handed to MapEntry and read back via getNativeName.
        super(clientAttrName, true);
        m_localAttrName = localAttrName;
    }

    public CFGOAuth2AttributeMapEntry(CFGOAuth2AttributeMapEntry that)
    {
        super(that);
        m_localAttrName = that.m_localAttrName;
        m_enabled = that.m_enabled;
        m_accessTokenInclusion = that.m_accessTokenInclusion;
        m_maxValues = that.m_maxValues;
        // The transformation is deep-copied, so the two entries can be edited independently; the
        // enum and primitive fields need no copying.
        m_attrTransformation = (null != that.m_attrTransformation) ? new CFGAttrTransformation(that.m_attrTransformation) : null;
    }

    /**
     * Reads an entry from its element.
     */
    static CFGOAuth2AttributeMapEntry fromElement(Element element)
    {
        // Both names come straight from attributes; a missing attribute's value is passed through
        // to the constructor as returned.
        CFGOAuth2AttributeMapEntry entry = new CFGOAuth2AttributeMapEntry(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME),
                XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLIENT_ATTR_NAME));
        // Missing attributes take the defaults enabled true, inclusion FALSE and max values 0, the
        // same ones the field initialisers use.
        entry.m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        entry.m_accessTokenInclusion = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN_INCLUSION, AccessTokenInclusion.FALSE);
        entry.m_maxValues = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_VALUES, 0);
        // The transformation is an optional child in the CFGO namespace; if it is absent, the
        // field stays null.
        Element transformation = XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, "AttrTransformation");
        entry.m_attrTransformation = (null != transformation) ? CFGAttrTransformation.getFactory().newInstance(transformation) : null;
        return entry;
    }

    /**
     * Writes the entry as a child of the given element.
     */
    Element appendTo(Element parent)
    {
        Element element = XMLUtil.appendChildNS(parent, CFGOConstants.CFGO_NS, TAG_NAME);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCAL_ATTR_NAME, getLocalAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLIENT_ATTR_NAME, getClientAttrName());
        // Each attribute is written with the same default fromElement applies when reading, so a
        // written entry reads back with equal settings.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN_INCLUSION, getAccessTokenInclusion(), AccessTokenInclusion.FALSE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_VALUES, getMaxValues(), 0);
        // A transformation child is written only when one is set, matching fromElement's handling
        // of an absent child.
        if (null != m_attrTransformation)
        {
            m_attrTransformation.append(element);
        }
        return element;
    }

    public String getLocalAttrName()
    {
        return m_localAttrName;
    }

    /**
     * Retrieves the attribute name the client sees.
     */
    public String getClientAttrName()
    {
        return getNativeName();
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public AccessTokenInclusion getAccessTokenInclusion()
    {
        return m_accessTokenInclusion;
    }

    public void setAccessTokenInclusion(AccessTokenInclusion value)
    {
        // A null value is turned into FALSE, so this setter cannot leave the inclusion mode null.
        m_accessTokenInclusion = (null != value) ? value : AccessTokenInclusion.FALSE;
    }

    /**
     * Retrieves the maximum number of values released; 0 or less for no limit.
     */
    public int getMaxValues()
    {
        return m_maxValues;
    }

    public void setMaxValues(int value)
    {
        m_maxValues = value;
    }

    public CFGAttrTransformation getAttrTransformation()
    {
        return m_attrTransformation;
    }

    public void setAttrTransformation(CFGAttrTransformation value)
    {
        m_attrTransformation = value;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        super.buildString(sb, indent);
        StringUtil.toString(sb, "Local name", getLocalAttrName(), indent + 1);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Access token inclusion", getAccessTokenInclusion(), indent + 1);
        StringUtil.toString(sb, "Max values", Integer.valueOf(getMaxValues()), indent + 1);
        StringUtil.toString(sb, "Attribute transformation", getAttrTransformation(), indent + 1);
        return sb;
    }

    /**
     * Whether an attribute is put into the access tokens.
     */
    public enum AccessTokenInclusion
            implements XMLEnum<AccessTokenInclusion>
    {
        /** The attribute is not put into access tokens. */
        FALSE("false"),
        /** The attribute is put into every access token. */
        TRUE("true"),
        /** The attribute is put only into opaque access tokens. */
        OPAQUE("opaque"),
        /** The attribute is put only into JWT access tokens. */
        JWT("jwt");

        /**
         * This is the text each constant takes in the accessTokenInclusion attribute, and toXml
         * returns it.
         */
        private final String m_xml;

        AccessTokenInclusion(String xml)
        {
            m_xml = xml;
        }

        @Override
        public AccessTokenInclusion fromXml(String value)
        {
            // Parsing is delegated to XMLUtil.parseEnum with this constant as context; the result
            // is not tied to which constant it is called on.
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public AccessTokenInclusion[] enumValues()
        {
            return values();
        }
    }
}
