/*
 * Three visibility states for a secret factor, each written to XML as exactly its constant name.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Initial visibility of a secret factor on a login page.
 */
public enum AuthFactorVisibility implements XMLEnum<AuthFactorVisibility>
{
    UNDEFINED("UNDEFINED"),
    SHOW("SHOW"),
    HIDE("HIDE");

    private final String m_xml;

    AuthFactorVisibility(String xml)
    {
        m_xml = xml;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public AuthFactorVisibility fromXml(String value)
    {
        // Delegates to XMLEnumImpl with this constant as the receiver, so any constant can be used
        // to look up another by its XML form.
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public AuthFactorVisibility[] enumValues()
    {
        return values();
    }
}
