package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The class (kind) of an authentication method, with the trust level it gives to an
 * authentication.
 */
public enum AuthClassType implements XMLEnum<AuthClassType>
{
    /**
     * Each constant holds its XML form, its trust level and whether it is an authentication
     * method. The four non-method classes at the end and INVALID have level 0; every method has
     * level 1 to 5.
     */
    INVALID("invalid", 0, false),
    OTHER("other", 1, true),
    PASSWORD("password", 1, true),
    PROTECTED_PASSWORD("protectedPassword", 2, true),
    BASIC("basic", 1, true),
    PROTECTED_BASIC("protectedBasic", 2, true),
    TOTP("totp", 3, true),
    HOTP("hotp", 3, true),
    TOKEN("token", 3, true),
    X509("x509", 4, true),
    SMARTCARD("smartcard", 4, true),
    SMARTCARDPKI("smartcardpki", 5, true),
    KERBEROS("kerberos", 3, true),
    SPNEGO_KERBEROS("spnegoKerberos", 3, true),
    MOBILE_ONE_FACTOR_CONTRACT("mobileOneFactorContract", 3, true),
    MOBILE_ONE_FACTOR_UNREGISTERED("mobileOneFactorUnregistered", 2, true),
    MOBILE_TWO_FACTOR_CONTRACT("mobileTwoFactorContract", 4, true),
    MOBILE_TWO_FACTOR_UNREGISTERED("mobileTwoFactorUnregistered", 3, true),
    MOBILE_TEST("mobileTest", 1, true),
    BIOMETRIC("biometric", 3, true),
    BIOMETRIC_FACE("biometricFace", 3, true),
    BIOMETRIC_FINGERPRINT("biometricFingerprint", 3, true),
    BIOMETRIC_IRIS("biometricIris", 3, true),
    BIOMETRIC_RETINA("biometricRetina", 3, true),
    BIOMETRIC_VOICEPRINT("biometricVoiceprint", 3, true),
    HARDWARE_KEY("hardwareKey", 4, true),
    SOFTWARE_KEY("softwareKey", 3, true),
    TELEPHONE("telephone", 2, true),
    SMS("sms", 2, true),
    PIN("pin", 1, true),
    KNOWLEDGE_BASED("knowledgeBased", 1, true),
    GEOLOCATION("geolocation", 1, true),
    INTERNET_PROTOCOL("internetProtocol", 1, true),
    RISK_BASED("riskBased", 2, true),
    USER_PRESENCE("userPresence", 1, true),
    MULTI_CHANNEL("multiChannel", 4, true),
    PREVIOUS_SESSION("previousSession", 1, true),
    OUT_OF_BOUND_REDIRECTION("outOfBoundRedirection", 1, true),
    DYNAMIC("dynamic", 1, true),
    VALIDATION("validation", 0, false),
    ROLE_ASSIGNMENT("roleAssignment", 0, false),
    MAPPING("mapping", 0, false),
    PROVISIONING("provisioning", 0, false);

    /**
     * The XML form is what fromValue, getValue, toXml and the attribute lists use, so changing it
     * makes stored configurations name a different class or none.
     */
    private final String m_xml;

    private final int m_trustLevel;

    private final boolean m_authMethod;

    AuthClassType(String xml, int trustLevel, boolean authMethod)
    {
        m_xml = xml;
        m_trustLevel = trustLevel;
        m_authMethod = authMethod;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public AuthClassType fromXml(String value)
    {
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public AuthClassType[] enumValues()
    {
        return values();
    }

    /**
     * Retrieves the type named by a value (its XML form or its constant name, in any case).
     *
     * @param value the value; may be <code>null</code>
     * @return the type; {@link #INVALID} if the value names none
     */
    public static AuthClassType fromValue(String value)
    {
        // A value that is not defined never matches, so it gives INVALID.
        if (StringUtil.isDefined(value))
        {
            for (AuthClassType type : values())
            {
                // The first match in declaration order wins. A new constant whose XML form equals
                // another constant's name, ignoring case, would shadow it. For example, "
                // spnegokerberos " and "SPNEGO_KERBEROS" both give SPNEGO_KERBEROS.
                if (type.m_xml.equalsIgnoreCase(value.trim()) || type.name().equalsIgnoreCase(value.trim()))
                {
                    return type;
                }
            }
        }
        return INVALID;
    }

    /**
     * Retrieves the value naming this type (its XML form).
     */
    public String getValue()
    {
        return m_xml;
    }

    /**
     * Retrieves the trust level an authentication of this class gives; higher is stronger.
     */
    public int getTrustLevel()
    {
        return m_trustLevel;
    }

    /**
     * Indicates whether this class authenticates a user (rather than mapping, provisioning, assigning
     * roles or validating).
     */
    public boolean isAuthMethod()
    {
        return m_authMethod;
    }

    /**
     * Retrieves the class an authentication of this class has when it was made over HTTPS: the
     * protected form of password and basic authentication, this class otherwise.
     */
    public AuthClassType promoteForHttps()
    {
        // Only PASSWORD and BASIC have protected forms. Promotion raises their level from 1 to 2,
        // and promoting a second time changes nothing.
        switch (this)
        {
            case PASSWORD:
                return PROTECTED_PASSWORD;
            case BASIC:
                return PROTECTED_BASIC;
            default:
                return this;
        }
    }

    /**
     * Reads a space-separated list of types from an attribute.
     *
     * @return the types named (unknown names are skipped); empty if the attribute is absent
     */
    public static Collection<AuthClassType> fromXml(Element element, Namespace namespace, String attrName)
    {
        List<AuthClassType> result = new ArrayList<>();
        String value = XMLUtil.getAttributeNS(element, namespace, attrName);
        if (StringUtil.isDefined(value))
        {
            // Trimming first matters: " totp x509".split("\\s+") would start with an empty item.
            for (String item : value.trim().split("\\s+"))
            {
                AuthClassType type = INVALID.fromXml(item);
                // A result of INVALID is dropped, so the list never holds INVALID. Duplicates and
                // their order are kept.
                if (INVALID != type)
                {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /**
     * Writes the types as a space-separated list to an attribute; nothing is written for an empty list.
     */
    public static void toXml(Element element, Namespace namespace, String attrName, Collection<? extends AuthClassType> types)
    {
        // For a null or empty collection the attribute is left as it is, neither written nor
        // removed.
        if (null != types && !types.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (AuthClassType type : types)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(type.toXml());
            }
            XMLUtil.setAttributeNS(element, namespace, attrName, sb.toString());
        }
    }
}
