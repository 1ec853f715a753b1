package internal.osp.oidp.configuration.auth;

/**
 * Settings for validating X.509 certificates: revocation checking and certificate path checks.
 */
public interface X509CertificateCheckConfig
{
    /**
     * Decides which of the settings below apply. NONE means revocation is not checked.
     */
    X509RevocationCheckMethod getRevocationCheckMethod();

    /**
     * Indicates whether revocation is not checked for root certificate authorities.
     */
    boolean isDisableRootCARevocation();

    /**
     * Retrieves the CRL address used instead of the certificate's distribution points; may be undefined.
     */
    String getCRLUrl();

    /**
     * Credentials for fetching the CRL over LDAP. They may be null, as in the default settings.
     */
    String getCRLUsernameLDAP();

    String getCRLPasswordLDAP();

    /**
     * Retrieves the OCSP responder address used instead of the certificate's; may be undefined.
     */
    String getOCSPUrl();

    /**
     * Whether OCSP requests are signed. This is false in the default settings.
     */
    boolean isSignOCSPRequest();

    /**
     * Retrieves the name of a class that checks certificate paths further; may be undefined.
     */
    String getCertPathCheckClassName();
}
