package internal.osp.oidp.configuration.internal;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The role an authentication method plays in a contract.
 */
public enum AuthMethodType implements XMLEnum<AuthMethodType>
{
    /** Not set; derived from the method's class type. */
    UNSPECIFIED("unspecified"),
    /** Authenticates the user. */
    USER_AUTHENTICATE("userAuthenticate"),
    /** Maps the user to a principal. */
    USER_MAP("userMap"),
    /** Provisions a principal for the user. */
    USER_PROVISION("userProvision"),
    /** A further authentication of a user already identified. */
    SECONDARY_AUTH("secondaryAuth"),
    /** Does not identify a user (role assignment, validation). */
    NON_USER("nonUser");

    /**
     * This token is the value toXml writes into configuration files, so changing it changes how
     * existing files name this constant.
     */
    private final String m_xml;

    AuthMethodType(String xml)
    {
        m_xml = xml;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public AuthMethodType fromXml(String value)
    {
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public AuthMethodType[] enumValues()
    {
        // Returns every constant in declaration order, so lookups over these values see all of
        // them.
        return values();
    }
}
