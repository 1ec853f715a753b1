// Replaces outside code: the trust-store based TLS socket factory of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS socket factory that trusts the certificates of one trust store, optionally also rejecting
 * expired or not yet valid certificates in the server's chain.
 */
public class TrustStoreSSLSocketFactory extends SSLSocketFactory
{
    /**
     * A trust manager that checks the validity dates of every certificate of the chain and then
     * asks the trust manager it wraps.
     */
    public static class CheckExpTrustManager extends X509ExtendedTrustManager
    {
        private final X509TrustManager m_delegate;

        public CheckExpTrustManager(X509TrustManager delegate)
        {
            m_delegate = delegate;
        }

        private static void checkValidity(X509Certificate[] chain) throws CertificateException
        {
            if (chain != null)
            {
                for (X509Certificate certificate : chain)
                {
                    certificate.checkValidity();
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            checkValidity(chain);
            m_delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            checkValidity(chain);
            m_delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
        {
            check(chain, authType, true, manager -> manager.checkClientTrusted(chain, authType, socket));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
        {
            check(chain, authType, false, manager -> manager.checkServerTrusted(chain, authType, socket));
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
        {
            check(chain, authType, true, manager -> manager.checkClientTrusted(chain, authType, engine));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
        {
            check(chain, authType, false, manager -> manager.checkServerTrusted(chain, authType, engine));
        }

        /** A check of the wrapped trust manager that takes the socket or engine. */
        private interface ExtendedCheck
        {
            void check(X509ExtendedTrustManager manager) throws CertificateException;
        }

        /**
         * Checks the validity dates, then asks the wrapped trust manager with the socket or engine,
         * or without them when it does not take them.
         */
        private void check(X509Certificate[] chain, String authType, boolean client, ExtendedCheck extended) throws CertificateException
        {
            checkValidity(chain);
            if (m_delegate instanceof X509ExtendedTrustManager)
            {
                extended.check((X509ExtendedTrustManager) m_delegate);
            }
            else if (client)
            {
                m_delegate.checkClientTrusted(chain, authType);
            }
            else
            {
                m_delegate.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return m_delegate.getAcceptedIssuers();
        }
    }

    private final SSLSocketFactory m_delegate;

    /** A factory trusting the certificates of the trust store (null: the JDK's default trust). */
    public TrustStoreSSLSocketFactory(KeyStore trustStore, boolean checkExpiry) throws GeneralSecurityException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        TrustManager[] managers = factory.getTrustManagers();
        if (checkExpiry)
        {
            for (int i = 0; i < managers.length; i++)
            {
                if (managers[i] instanceof X509TrustManager)
                {
                    managers[i] = new CheckExpTrustManager((X509TrustManager) managers[i]);
                }
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers, null);
        m_delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return m_delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return m_delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return m_delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return m_delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return m_delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return m_delegate.createSocket(address, port, localAddress, localPort);
    }
}
