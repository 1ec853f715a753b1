/*
 * Lists the user-agent kinds a user interface setting can apply to. Each constant's XML text is
 * its own name. CFGHtmlMeta uses ALL as its default target.
 */
package internal.osp.oidp.configuration.xml.schema.ui;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The kind of user agent a user interface setting applies to.
 */
public enum CFGUITarget implements XMLEnum<CFGUITarget>
{
    ALL("ALL"),
    DESKTOP("DESKTOP"),
    MOBILE("MOBILE");

    private final String m_xml;

    CFGUITarget(String xml)
    {
        m_xml = xml;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public CFGUITarget fromXml(String value)
    {
        // The receiver only serves as a reference constant for XMLEnumImpl, so any constant can
        // parse any value.
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public CFGUITarget[] enumValues()
    {
        return values();
    }
}
