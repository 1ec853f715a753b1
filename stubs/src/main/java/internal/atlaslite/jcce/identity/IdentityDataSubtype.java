// Replaces outside code: the identity data subtype enumeration of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The subtype of identity data, with a stable small number (for binary forms) and an XML name.
 */
public enum IdentityDataSubtype implements XMLEnum<IdentityDataSubtype>
{
    UNKNOWN(0, "unknown"),
    NONE(1, "none"),
    USERNAME(2, "username"),
    GUID(3, "guid"),
    LOCATOR(4, "locator"),
    FULL_NAME(5, "fullName"),
    GIVEN_NAME(6, "givenName"),
    FAMILY_NAME(7, "familyName"),
    MIDDLE_NAME(8, "middleName"),
    NICKNAME(9, "nickname"),
    PREFERRED_NAME(10, "preferredName"),
    EMAIL(11, "email"),
    EMAIL_VERIFIED(12, "emailVerified"),
    TELEPHONE(13, "telephone"),
    PHONE_NUMBER_VERIFIED(14, "phoneNumberVerified"),
    MAILING_ADDRESS(15, "mailingAddress"),
    STREET_ADDRESS(16, "streetAddress"),
    LOCALITY(17, "locality"),
    REGION(18, "region"),
    POSTAL_CODE(19, "postalCode"),
    COUNTRY(20, "country"),
    IMAGE_URI(21, "imageUri"),
    PROFILE_URI(22, "profileUri"),
    PAGE_URI(23, "pageUri"),
    SEX(24, "sex"),
    BIRTHDATE(25, "birthdate"),
    TIMEZONE(26, "timezone"),
    LOCALE(27, "locale"),
    UPDATE_TIME(28, "updateTime"),
    ACCOUNT_STATUS(29, "accountStatus"),
    ACCOUNT_EXPIRATION(30, "accountExpiration");

    private final int    m_value;
    private final String m_xml;

    IdentityDataSubtype(int value, String xml)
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
    public IdentityDataSubtype fromIntValue(int value)
    {
        for (IdentityDataSubtype candidate : values())
        {
            if (candidate.m_value == value)
            {
                return candidate;
            }
        }
        return this;
    }

    @Override
    public IdentityDataSubtype[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return m_xml;
    }

    /** The value with the XML (or constant) name, ignoring case; this one when there is none. */
    public IdentityDataSubtype fromXml(String xml)
    {
        if (xml != null)
        {
            for (IdentityDataSubtype candidate : values())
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
