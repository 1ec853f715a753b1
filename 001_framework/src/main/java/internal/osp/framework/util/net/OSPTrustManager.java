package internal.osp.framework.util.net;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.net.MultiStorePKIXBuilderParameters;
import internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OSPTrustManager implements X509TrustManager {
    protected OSPTrustManager(final KeyStore ks) throws CoreInitializationException {
        this(Collections.singleton(ks), false);
    }

    /**
     * A null or empty keystores collection is replaced by one empty keystore, which yields no
     * trust anchors and so a TrustNoOne delegate.
     */
    protected OSPTrustManager(final Collection<? extends KeyStore> keystores, final boolean checkCertExpiry) throws CoreInitializationException {
        final X509TrustManager x509TrustManager;

        final Collection<? extends KeyStore> ks;

        if (CollectionUtil.isEmpty(keystores)) {
            try {
                KeyStore defaultSSL = KeyStore.getInstance(KeyStore.getDefaultType());     // empty keystore of the default type
                // Loading from a null stream is what initializes an empty keystore; without load
                // the keystore cannot be enumerated.
                defaultSSL.load(null, "NIDPTrustStore".toCharArray());

                ks = Collections.singleton(defaultSSL);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                throw new CoreInitializationException("Error initializing OSPTrustManager.", e);
            }
        } else {
            ks = keystores;
        }
        try {
            final Set<TrustAnchor> trustAnchors = MultiStorePKIXBuilderParameters.getTrustAnchors(ks);

            // A PKIX builder cannot be made from an empty anchor set, so that case gets a delegate
            // that rejects every chain.
            if (trustAnchors.isEmpty()) {
                // If the truststore is empty, just return a TrustManager that doesn't trust anyone...
                x509TrustManager = new TrustNoOne();
            } else {
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                final MultiStorePKIXBuilderParameters params = new MultiStorePKIXBuilderParameters(trustAnchors);
                final TrustManager[] trustManagers;

                // Revocation checking is off unless the system property
                // com.sun.net.ssl.checkRevocation is set to true.
                params.setRevocationEnabled(PropertiesUtil.getBooleanProperty(System.getProperties(), "com.sun.net.ssl.checkRevocation", false));

                factory.init(new CertPathTrustManagerParameters(params));

                // Only X509 managers are wrapped for expiry checks; any other TrustManager is kept
                // as it is, in the same order.
                if (checkCertExpiry) {
                    final Collection<TrustManager> tms = new ArrayList<TrustManager>(factory.getTrustManagers().length);

                    for (TrustManager tm : factory.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            tm = new TrustStoreSSLSocketFactory.CheckExpTrustManager((X509TrustManager)tm);
                        }
                        tms.add(tm);
                    }
                    trustManagers = tms.toArray(new TrustManager[tms.size()]);
                } else {
                    trustManagers = factory.getTrustManagers();
                }

                x509TrustManager = getX509TrustManager(trustManagers);
            }
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            throw new CoreInitializationException("Error obtaining default x509TrustManager implementation", e);
        } catch (KeyStoreException e) {
            throw new CoreInitializationException("Unexpected error enumerating truststore aliases", e);
        }

        // Reached when the factory returns no X509TrustManager; construction fails rather than
        // leaving a null delegate.
        if (x509TrustManager == null) {
            throw new CoreInitializationException("No default X509TrustManager implementation.");
        }
        m_delegate = x509TrustManager;
        m_checkCertExpiry = checkCertExpiry;
    }

    protected X509TrustManager getDelegate() {
        return m_delegate;
    }
    private final X509TrustManager m_delegate;

    protected boolean isCheckCertExpiry() {
        return m_checkCertExpiry;
    }
    private final boolean m_checkCertExpiry;

    /**
     * Lookup order: the trust manager of the current request thread, then the context-wide trust,
     * then the platform default trust store.
     */
    public static X509TrustManager getInstance() throws CoreInitializationException {
        X509TrustManager result = null;
        OSPRequestContext threadlocal = OSPRequestContext.getThreadLocal();

        if (threadlocal != null) {
            result = threadlocal.getTrustManager();
        } else {
            OSPContext ospContext = OSPContext.getOSPContext();

            if (ospContext != null && ospContext.getTrust() != null) {
                result = ospContext.getTrust().getTrustManager();
            } else {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                    // A null KeyStore makes the factory use the platform default trust store.
                    factory.init((KeyStore)null);
                    result = getX509TrustManager(factory.getTrustManagers());
                    if (result == null) {
                        throw new CoreInitializationException("No default x509TrustManager implementation.");
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException e) {
                    throw new CoreInitializationException("Unexpected error getting default x509TrustManager implementation.", e);
                }
            }
        }

        return result;
    }

	/**
	 * @param ks well-formed KeyStore from which trust is to be derived.
	 *
	 * @return an OSPTrustManager wrapper based on the default X509TrustManager implementation which trusts the specified KeyStore.
	 *
	 * @throws CoreInitializationException
	 */
    public static X509TrustManager newInstance(final KeyStore ks) throws CoreInitializationException {
    	return newInstance(ks, false);
    }

	/**
	 * @param ks well-formed KeyStore from which trust is to be derived.
	 * @param checkCertExpiry true if this implementation of checkServerTrusted and checkClientTrusted should verify expiration of each Cert in the validated cert chain
	 *
	 * @return an OSPTrustManager wrapper based on the default X509TrustManager implementation which trusts the specified KeyStore.
	 *
	 * @throws CoreInitializationException
	 */
    public static X509TrustManager newInstance(final KeyStore ks, final boolean checkCertExpiry) throws CoreInitializationException {
        return newInstance(Collections.singleton(ks), checkCertExpiry);
    }

	/**
	 * @param ks well-formed KeyStores from which trust is to be derived.
	 * @param checkCertExpiry true if this implementation of checkServerTrusted and checkClientTrusted should verify expiration of each Cert in the validated cert chain
	 *
	 * @return an OSPTrustManager wrapper based on the default X509TrustManager implementation which trusts the specified KeyStores.
	 *
	 * @throws CoreInitializationException
	 */
    public static X509TrustManager newInstance(final Collection<? extends KeyStore> ks, final boolean checkCertExpiry) throws CoreInitializationException {
    	return new OSPTrustManager(ks, checkCertExpiry);
    }

    @Override
    public synchronized X509Certificate[] getAcceptedIssuers() {
        return getDelegate().getAcceptedIssuers();
    }

    @Override
    public synchronized void checkClientTrusted(final X509Certificate[] chain, final String authType) throws IllegalArgumentException, CertificateException {
        getDelegate().checkClientTrusted(chain, authType);

        if (isCheckCertExpiry()) {
            for (X509Certificate cert : chain) {
                cert.checkValidity();
            }
        }
    }

	@Override
	public synchronized void checkServerTrusted(final X509Certificate[] chain, final String authType) throws IllegalArgumentException, CertificateException {
		getDelegate().checkServerTrusted(chain, authType);

        if (isCheckCertExpiry()) {
            for (X509Certificate cert : chain) {
                cert.checkValidity();
            }
        }
	}

	/**
	 * Used if a truststore is empty and there are no certificates in it to trust...
	 */
    private static class TrustNoOne implements X509TrustManager {
		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			throw new CertificateException("All certificates are untrusted by this trust manager");
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			throw new CertificateException("All certificates are untrusted by this trust manager");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns an empty array, as no issuer is trusted.
			return new X509Certificate[0];
		}
	}

	/**
	 * Returns the first X509TrustManager in the array, or null when none is present.
	 */
	private static X509TrustManager getX509TrustManager(final TrustManager[] manager) {
		for (TrustManager tm : manager) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		return null;
	}
}
