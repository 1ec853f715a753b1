/*
 * Supplies fixed certificate check settings for when none are configured: revocation checking is
 * off, both flags are false, and every address, LDAP credential and extra check class name is
 * null, so callers must treat null as unset.
 */
package internal.osp.oidp.configuration.auth;

/**
 * The certificate check settings used when none are configured: no revocation checking.
 */
public class DefaultX509CertificateCheckConfig
        implements X509CertificateCheckConfig
{
    public DefaultX509CertificateCheckConfig()
    {
    }

    @Override
    public X509RevocationCheckMethod getRevocationCheckMethod()
    {
        return X509RevocationCheckMethod.NONE;
    }

    @Override
    public boolean isDisableRootCARevocation()
    {
        return false;
    }

    @Override
    public String getCRLUrl()
    {
        // Null here means no CRL address replaces the certificate's own distribution points.
        return null;
    }

    @Override
    public String getCRLUsernameLDAP()
    {
        return null;
    }

    @Override
    public String getCRLPasswordLDAP()
    {
        return null;
    }

    @Override
    public String getOCSPUrl()
    {
        return null;
    }

    @Override
    public boolean isSignOCSPRequest()
    {
        return false;
    }

    @Override
    public String getCertPathCheckClassName()
    {
        return null;
    }
}
