/*
 * Lists the revocation checking methods, each stored in XML under its own constant name.
 * Conversion between constants and those XML strings goes through the shared XMLEnum helpers.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * How certificate revocation is checked.
 */
public enum X509RevocationCheckMethod implements XMLEnum<X509RevocationCheckMethod>
{
    NONE("NONE"),
    CRL("CRL"),
    OCSP("OCSP"),
    CRL_OCSP("CRL_OCSP"),
    OCSP_CRL("OCSP_CRL");

    private final String m_xml;

    X509RevocationCheckMethod(String xml)
    {
        m_xml = xml;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public X509RevocationCheckMethod fromXml(String value)
    {
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public X509RevocationCheckMethod[] enumValues()
    {
        // values() returns a new array on every call, so callers may change the result freely.
        return values();
    }
}
