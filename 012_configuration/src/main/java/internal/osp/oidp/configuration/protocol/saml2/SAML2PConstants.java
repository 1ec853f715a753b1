/*
 * Holds fixed SAML 2 protocol identifiers: the qualified names of protocol messages in the samlp
 * namespace, plus lookup tables for authentication context classes and consent values. The static
 * block first builds an alias-to-URI map of context classes, its inverse through
 * SAML2Constants.invert, and a list of its URIs. It then builds an enum-keyed map from
 * authentication class types to context class URIs, and finally an alias-to-consent map. All
 * tables are published as read-only wrappers and cannot change after class initialization.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.configuration.auth.AuthClassType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants of the SAML 2 protocol: the protocol namespace and message names, the authentication
 * context classes and the consent identifiers with their configuration aliases.
 */
public final class SAML2PConstants
{
    /** The namespace of SAML 2 protocol messages. */
    public static final Namespace SAMLP_NS = Namespace.get("urn:oasis:names:tc:SAML:2.0:protocol", "samlp");

    public static final QName QNAME_AUTHN_REQUEST = new QName("AuthnRequest", SAMLP_NS);
    public static final QName QNAME_RESPONSE = new QName("Response", SAMLP_NS);
    public static final QName QNAME_LOGOUT_REQUEST = new QName("LogoutRequest", SAMLP_NS);
    public static final QName QNAME_LOGOUT_RESPONSE = new QName("LogoutResponse", SAMLP_NS);
    public static final QName QNAME_ARTIFACT_RESOLVE = new QName("ArtifactResolve", SAMLP_NS);
    /**
     * Not a separate name: the artifact request constant refers to the same QName object as
     * ArtifactResolve.
     */
    public static final QName QNAME_ARTIFACT_REQUEST = QNAME_ARTIFACT_RESOLVE;
    public static final QName QNAME_ARTIFACT_RESPONSE = new QName("ArtifactResponse", SAMLP_NS);
    public static final QName QNAME_STATUS_DETAIL = new QName("StatusDetail", SAMLP_NS);

    /** Authentication context class URI by alias. */
    public static final Map<String, String> AC_ALIAS_TO_AC_TYPE;

    /** Authentication context class alias by URI. */
    public static final Map<String, String> AC_TYPE_TO_AC_ALIAS;

    /** The authentication context class URIs. */
    public static final Collection<String> AUTHN_CONTEXT_TYPES;

    /** Authentication context class URI that stands for an authentication class type. */
    public static final Map<AuthClassType, String> AUTH_CLASS_TYPE_TO_SAML_AUTHN_TYPE;

    /** Consent URI by alias. */
    public static final Map<String, String> CONSENT_ALIAS_TO_CONSENT;

    /**
     * Shared prefix of every context class URI; each entry below appends a class name to it, so
     * "password" becomes urn:oasis:names:tc:SAML:2.0:ac:classes:Password.
     */
    private static final String AC_PREFIX = "urn:oasis:names:tc:SAML:2.0:ac:classes:";

    /**
     * Prefix of every consent URI. The aliases implicit and explicit map to the current-implicit
     * and current-explicit suffixes, so an alias is not always the URI suffix.
     */
    private static final String CONSENT_PREFIX = "urn:oasis:names:tc:SAML:2.0:consent:";

    static
    {
        // Insertion order here fixes the iteration order of AC_ALIAS_TO_AC_TYPE,
        // AC_TYPE_TO_AC_ALIAS and AUTHN_CONTEXT_TYPES. Aliases are lower case, while the class
        // names in the URIs keep their mixed case.
        Map<String, String> acs = new LinkedHashMap<>();
        acs.put("unspecified", AC_PREFIX + "unspecified");
        acs.put("ip", AC_PREFIX + "InternetProtocol");
        acs.put("ippassword", AC_PREFIX + "InternetProtocolPassword");
        acs.put("kerberos", AC_PREFIX + "Kerberos");
        acs.put("password", AC_PREFIX + "Password");
        acs.put("protectedpassword", AC_PREFIX + "PasswordProtectedTransport");
        acs.put("previoussession", AC_PREFIX + "PreviousSession");
        acs.put("x509", AC_PREFIX + "X509");
        acs.put("pgp", AC_PREFIX + "PGP");
        acs.put("spki", AC_PREFIX + "SPKI");
        acs.put("xmldsig", AC_PREFIX + "XMLDSig");
        acs.put("smartcard", AC_PREFIX + "Smartcard");
        acs.put("smartcardpki", AC_PREFIX + "SmartcardPKI");
        acs.put("softwarepki", AC_PREFIX + "SoftwarePKI");
        acs.put("telephony", AC_PREFIX + "Telephony");
        acs.put("srp", AC_PREFIX + "SecureRemotePassword");
        acs.put("tlsclient", AC_PREFIX + "TLSClient");
        acs.put("timesynctoken", AC_PREFIX + "TimeSyncToken");
        acs.put("mobiletwofactorcontract", AC_PREFIX + "MobileTwoFactorContract");
        AC_ALIAS_TO_AC_TYPE = Collections.unmodifiableMap(acs);
        AC_TYPE_TO_AC_ALIAS = Collections.unmodifiableMap(SAML2Constants.invert(acs));
        AUTHN_CONTEXT_TYPES = Collections.unmodifiableCollection(new ArrayList<>(acs.values()));
        // EnumMap iterates in the declaration order of AuthClassType, not in the order of the put
        // calls below.
        Map<AuthClassType, String> types = new EnumMap<>(AuthClassType.class);
        // The mapping is many-to-one: PASSWORD and BASIC both give Password, TOKEN, TOTP and HOTP
        // all give TimeSyncToken, and KERBEROS and SPNEGO_KERBEROS both give Kerberos, so a URI
        // does not identify a single type.
        types.put(AuthClassType.PASSWORD, AC_PREFIX + "Password");
        types.put(AuthClassType.PROTECTED_PASSWORD, AC_PREFIX + "PasswordProtectedTransport");
        types.put(AuthClassType.BASIC, AC_PREFIX + "Password");
        types.put(AuthClassType.PROTECTED_BASIC, AC_PREFIX + "PasswordProtectedTransport");
        types.put(AuthClassType.TOKEN, AC_PREFIX + "TimeSyncToken");
        types.put(AuthClassType.TOTP, AC_PREFIX + "TimeSyncToken");
        types.put(AuthClassType.HOTP, AC_PREFIX + "TimeSyncToken");
        types.put(AuthClassType.SMARTCARD, AC_PREFIX + "Smartcard");
        types.put(AuthClassType.SMARTCARDPKI, AC_PREFIX + "SmartcardPKI");
        types.put(AuthClassType.KERBEROS, AC_PREFIX + "Kerberos");
        types.put(AuthClassType.SPNEGO_KERBEROS, AC_PREFIX + "Kerberos");
        // MobileOneFactorContract, MobileOneFactorUnregistered and MobileTwoFactorUnregistered
        // have no alias in the acs map above. AC_TYPE_TO_AC_ALIAS therefore has no entry for them,
        // and they are absent from AUTHN_CONTEXT_TYPES.
        types.put(AuthClassType.MOBILE_ONE_FACTOR_CONTRACT, AC_PREFIX + "MobileOneFactorContract");
        types.put(AuthClassType.MOBILE_ONE_FACTOR_UNREGISTERED, AC_PREFIX + "MobileOneFactorUnregistered");
        types.put(AuthClassType.MOBILE_TWO_FACTOR_CONTRACT, AC_PREFIX + "MobileTwoFactorContract");
        types.put(AuthClassType.MOBILE_TWO_FACTOR_UNREGISTERED, AC_PREFIX + "MobileTwoFactorUnregistered");
        types.put(AuthClassType.SOFTWARE_KEY, AC_PREFIX + "SoftwarePKI");
        types.put(AuthClassType.TELEPHONE, AC_PREFIX + "Telephony");
        types.put(AuthClassType.INTERNET_PROTOCOL, AC_PREFIX + "InternetProtocol");
        types.put(AuthClassType.PREVIOUS_SESSION, AC_PREFIX + "PreviousSession");
        // Types not put above have no entry, so looking them up returns null.
        AUTH_CLASS_TYPE_TO_SAML_AUTHN_TYPE = Collections.unmodifiableMap(types);
        // Consents get only a forward alias-to-URI map, with no inverse and no URI list as the
        // context classes have.
        Map<String, String> consents = new LinkedHashMap<>();
        consents.put("unspecified", CONSENT_PREFIX + "unspecified");
        consents.put("obtained", CONSENT_PREFIX + "obtained");
        consents.put("prior", CONSENT_PREFIX + "prior");
        consents.put("implicit", CONSENT_PREFIX + "current-implicit");
        consents.put("explicit", CONSENT_PREFIX + "current-explicit");
        consents.put("unavailable", CONSENT_PREFIX + "unavailable");
        consents.put("inapplicable", CONSENT_PREFIX + "inapplicable");
        CONSENT_ALIAS_TO_CONSENT = Collections.unmodifiableMap(consents);
    }

    private SAML2PConstants()
    {
    }
}
