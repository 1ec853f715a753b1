// Replaces outside code: PKIX builder parameters over several trust stores of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * PKIX certificate path building parameters whose trust anchors come from several key stores.
 */
public class MultiStorePKIXBuilderParameters extends PKIXBuilderParameters
{
    public MultiStorePKIXBuilderParameters(Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException
    {
        super(trustAnchors, new X509CertSelector());
    }

    public MultiStorePKIXBuilderParameters(Collection<? extends KeyStore> keyStores)
        throws KeyStoreException, InvalidAlgorithmParameterException
    {
        this(getTrustAnchors(keyStores));
    }

    /** A trust anchor for each X.509 certificate entry (trusted certificate or key) of the stores. */
    public static Set<TrustAnchor> getTrustAnchors(Collection<? extends KeyStore> keyStores) throws KeyStoreException
    {
        Set<TrustAnchor> anchors = new LinkedHashSet<>();
        Set<X509Certificate> seen = new LinkedHashSet<>();
        if (keyStores != null)
        {
            for (KeyStore keyStore : keyStores)
            {
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
                {
                    Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                    if ((certificate instanceof X509Certificate) && seen.add((X509Certificate) certificate))
                    {
                        anchors.add(new TrustAnchor((X509Certificate) certificate, null));
                    }
                }
            }
        }
        return anchors;
    }
}
