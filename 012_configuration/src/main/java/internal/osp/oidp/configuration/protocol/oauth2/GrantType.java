package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

/**
 * The OAuth 2 grant types (the values of the grant_type parameter).
 */
public enum GrantType
        implements XMLEnum<GrantType>
{
    /** The authorization code grant (RFC 6749, 4.1). */
    AUTHORIZATION_CODE("authorization_code"),
    /** The implicit grant (RFC 6749, 4.2). */
    IMPLICIT("implicit"),
    /** The resource owner password credentials grant (RFC 6749, 4.3). */
    PASSWORD("password"),
    /** The client credentials grant (RFC 6749, 4.4). */
    CLIENT_CREDENTIALS("client_credentials"),
    /** Refreshing an access token (RFC 6749, 6). */
    REFRESH_TOKEN("refresh_token"),
    /** A JWT used as authorization grant (RFC 7523). */
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer"),
    /** Token exchange (RFC 8693). */
    TOKEN_EXCHANGE("urn:ietf:params:oauth:grant-type:token-exchange");

    /**
     * Holds the grant_type value. The last two are full URNs, not short names, so changing any of
     * these strings changes what configuration holds.
     */
    private final String m_xml;

    GrantType(String xml)
    {
        m_xml = xml;
    }

    @Override
    public GrantType fromXml(String value)
    {
        return XMLUtil.parseEnum(value, this);
    }

    @Override
    public String toXml()
    {
        // Returns the grant_type string, not the constant name. Renaming a constant leaves it
        // unchanged.
        return m_xml;
    }

    @Override
    public GrantType[] enumValues()
    {
        return values();
    }
}
