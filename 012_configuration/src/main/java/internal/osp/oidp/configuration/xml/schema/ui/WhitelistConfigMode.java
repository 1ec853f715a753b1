/*
 * Lists the ways a whitelist can be built. Each constant's XML text is its own name. AUTO is the
 * default that CFGWhitelistBase uses when the configMode attribute is missing or set to null.
 */
package internal.osp.oidp.configuration.xml.schema.ui;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * How the origin whitelist is built.
 */
public enum WhitelistConfigMode implements XMLEnum<WhitelistConfigMode>
{
    AUTO("AUTO"),
    MANUAL("MANUAL"),
    MIXED("MIXED");

    private final String m_xml;

    WhitelistConfigMode(String xml)
    {
        m_xml = xml;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public WhitelistConfigMode fromXml(String value)
    {
        // The receiver only serves as a reference for XMLEnumImpl, so the call works on any
        // constant.
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public WhitelistConfigMode[] enumValues()
    {
        return values();
    }
}
