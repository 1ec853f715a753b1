// Replaces outside code: the identity data type enumeration of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The type of identity data, with a stable small number (for binary forms) and an XML name.
 */
public enum IdentityDataType implements XMLEnum<IdentityDataType>
{
    UNKNOWN(0, "unknown"),
    NONE(1, "none"),
    SYSTEM(2, "system"),
    NAME(3, "name"),
    CONTACT(4, "contact"),
    LOCATION(5, "location"),
    IMAGE(6, "image"),
    STATUS(7, "status");

    private final int    m_value;
    private final String m_xml;

    IdentityDataType(int value, String xml)
    {
        m_value = value;
        m_xml = xml;
    }

    /** The stable number of this value (below 256). */
    public int toIntValue()
    {
        return m_value;
    }

    /** The value with the number; this one when there is none. */
    public IdentityDataType fromIntValue(int value)
    {
        for (IdentityDataType candidate : values())
        {
            if (candidate.m_value == value)
            {
                return candidate;
            }
        }
        return this;
    }

    @Override
    public IdentityDataType[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return m_xml;
    }

    /** The value with the XML (or constant) name, ignoring case; this one when there is none. */
    public IdentityDataType fromXml(String xml)
    {
        if (xml != null)
        {
            for (IdentityDataType candidate : values())
            {
                if (candidate.m_xml.equalsIgnoreCase(xml.trim()) || candidate.name().equalsIgnoreCase(xml.trim()))
                {
                    return candidate;
                }
            }
        }
        return this;
    }
}
