package internal.osp.oidp.service.authentication.classes.x509;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * OSP's cert path checker implementation used for customized handling of
 * extensions encountered during cert path validation.
 */
public class NIDPCertPathChecker
    extends PKIXCertPathChecker
{
    /**
     * The extensions we can handle internally/alone. All other critical
     * (i.e. mandatory per the service provider) extensions result in an
     * exception.
     */
    private static final Collection<? extends String> KEY_USAGE_EXTENSIONS =
        CollectionUtil.finalCollection(new String[] { "2.5.29.15", "2.5.29.37" });

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(
        final boolean forward)
            throws CertPathValidatorException
    {
        /* No implementation required/requested */
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForwardCheckingSupported()
    {
        // Returning false means the validator calls check() only in reverse order, from the trust
        // anchor towards the target certificate.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getSupportedExtensions()
    {
        /* Returning null indicates "no" additional extensions are supported */
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void check(
        final Certificate cert,
        final Collection<String> unresolvedCritExts)
            throws CertPathValidatorException
    {
        // An extension is accepted only if it is one of the two listed OIDs; any other critical
        // extension left unresolved fails validation, and the message lists every unresolved OID,
        // including the accepted ones.
        if (unresolvedCritExts.size() > 0)
        {
            // The set is copied because removeAll would otherwise change the validator's
            // collection, and the caller keeps its own record of the unresolved extensions.
            final Set<String> unresolved = new HashSet<String>(unresolvedCritExts);
            unresolved.removeAll(KEY_USAGE_EXTENSIONS);
            if (!unresolved.isEmpty())
            {
                // The cast assumes the path holds only X.509 certificates; any other certificate
                // type would throw ClassCastException at this point instead of
                // CertPathValidatorException.
                final X509Certificate x509Cert = (X509Certificate) cert;
    
                throw new CertPathValidatorException("Unsupported critical extension OID(s): " +
                                                     unresolvedCritExts.toString() + " in the cert with subject: " + 
                                                     x509Cert.getSubjectDN().toString());
            }
        }
    }
}
