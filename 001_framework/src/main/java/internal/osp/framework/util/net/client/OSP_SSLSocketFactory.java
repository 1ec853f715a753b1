package internal.osp.framework.util.net.client;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.util.net.OSPTrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS socket factory trusting what the framework trusts: the trust of the
 * tenant of the current request, or the system's (see
 * {@link OSPTrustManager}). Its class name can be given to libraries that
 * create the factory through {@link #getDefault()}.
 */
public class OSP_SSLSocketFactory extends SSLSocketFactory {
    /**
     * Every socket and cipher-suite call goes to this factory, taken from an initialized
     * SSLContext.
     */
    private final SSLSocketFactory m_delegate;

    private OSP_SSLSocketFactory(SSLSocketFactory delegate) {
        m_delegate = delegate;
    }

    /**
     * Returns a factory trusting what the framework trusts for the current
     * thread.
     *
     * @return factory
     * @throws IllegalStateException if no trust is available
     */
    public static OSP_SSLSocketFactory getInstance() {
        try {
            // Each call builds a new SSLContext from the trust manager of that moment. The
            // diagnostics go to NULL_INSTANCE at indent 0. The checked exception becomes unchecked
            // because getDefault cannot declare it.
            return newInstance(OSPTrustManager.getInstance(), LogMessageBuilder.NULL_INSTANCE, 0);
        } catch (CoreInitializationException e) {
            throw new IllegalStateException("Unable to create the TLS socket factory", e);
        }
    }

    /**
     * Returns a factory trusting what the framework trusts (for libraries
     * that create socket factories by class name).
     *
     * @return factory
     */
    public static SocketFactory getDefault() {
        // This hides SocketFactory.getDefault. Libraries that load a socket factory by class name
        // call this static method reflectively, and each call returns a new factory.
        return getInstance();
    }

    /**
     * Creates a factory using a trust manager.
     *
     * @param trustManager trust manager
     * @param builder      diagnostics
     * @param indent       indentation level
     * @return factory
     * @throws CoreInitializationException if TLS is not available
     */
    public static OSP_SSLSocketFactory newInstance(TrustManager trustManager, LogMessageBuilder builder, int indent)
            throws CoreInitializationException {
        try {
            // "TLS" leaves the choice of protocol versions to the provider's defaults.
            SSLContext context = SSLContext.getInstance("TLS");
            // There are no key managers, so no client certificate is offered. A null random source
            // makes the context use its default one.
            context.init(null, new TrustManager[] {trustManager}, null);
            // This is reached only after init succeeds, so the trust manager line is written only
            // for a working context.
            StringUtil.toStringVerbose(builder, "Trust manager", trustManager.getClass().getName(), indent);
            return new OSP_SSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Covers both an unknown "TLS" algorithm and a failed init.
            throw new CoreInitializationException("Error initializing TLS", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is returned unconnected, and any timeout is left to the caller that connects
        // it.
        return m_delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return m_delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return m_delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return m_delegate.createSocket(address, port, localAddress, localPort);
    }
}
