/*
 * Creates plain client sockets from the platform default SocketFactory, using one timeout from
 * SocketTimeout for both connecting and reading. Every createSocket variant follows the same
 * steps. It reads the timeout and creates the socket while catching any IOException. When full
 * logging is on, it reports counts, the timeout, the exception and the elapsed time to
 * MonitorSockets. On failure it closes the socket and rethrows. One lazily allocated instance is
 * shared.
 */
package internal.osp.framework.util.net.client;

import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorSockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class OSP_SocketFactory extends SocketFactory {
	
	/**
	 * Allocated on the first getInstance call; the private constructor makes this the only source
	 * of instances.
	 */
	private static final LazyAllocator<OSP_SocketFactory> SINGLETON = new LazyAllocator<OSP_SocketFactory>(new LazyAllocator.HasAllocate<OSP_SocketFactory>() {
		@Override
		public OSP_SocketFactory allocate() {
			return new OSP_SocketFactory();
		}
	});
	
	public static OSP_SocketFactory getInstance() { return SINGLETON.get(); }
	/**
	 * Same signature as SocketFactory.getDefault, so asking this class for its default yields the
	 * shared instance rather than the platform factory.
	 */
	public static SocketFactory getDefault() { return getInstance(); }
	
	/**
	 * Sockets come from this delegate unconnected and are bound and connected here, so the timeout
	 * can apply to the connect step.
	 */
	private final SocketFactory m_sf = SocketFactory.getDefault();
	
	private OSP_SocketFactory() {}
	
	/**
	 * A null socket, left when the delegate itself failed, is skipped. Any Throwable from close is
	 * dropped, so the caller sees the original IOException.
	 */
	private void socketCleanup(final Socket socket) {
		if (null != socket) {
			if (!socket.isClosed()) {
				try {
					socket.close();
				} catch (Throwable t) {}
			}
		}
	}
	
	@Override
	public Socket createSocket() throws IOException {
		Socket socket = null;
		IOException ioe = null;
		long createdSocketStart = 0;
		// Read once per call, so the value applied to the socket is the same one reported to the
		// monitor.
		final int timeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll()) {
			createdSocketStart = System.currentTimeMillis();
		}
		
		try {
			socket = m_sf.createSocket();
				// Only the read timeout is set, since this variant returns an unconnected socket.
				socket.setSoTimeout(timeout);
		} catch (IOException ioexp) {
			// Held instead of thrown, so the monitoring block below runs for failures as well as
			// successes.
			ioe = ioexp;
		}
		
		if (OSPLogging.isLoggableAll()) {
			final MonitorSockets monitor = MonitorSockets.getInstance();
			// No destination is known yet, so a placeholder label and port 0 are recorded.
			monitor.incSocketCreated("UnspecifiedClearText", 0);
			monitor.incTimeout(timeout);
			monitor.incException(ioe);
			
			monitor.addCreateSocket("UnspecifiedClearText", 0, System.currentTimeMillis() - createdSocketStart);
		}
		
		if (null != ioe) {
			socketCleanup(socket);
			throw ioe;
		}
		
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		Socket socket = null;
		IOException ioe = null;
		long createdSocketStart = 0L;
		final int timeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll()) {
			createdSocketStart = System.currentTimeMillis();
		}
		
		try {
			socket = m_sf.createSocket();
			// Binding to null lets the system pick an ephemeral local port and a valid local
			// address.
			socket.bind(null);
			// The connect attempt waits at most timeout milliseconds; with 30000 it fails after 30
			// s, and 0 means no limit.
			socket.connect(new InetSocketAddress(host, port), timeout);		
			// The same value becomes the read timeout, so each blocking read also gives up after
			// that many milliseconds.
			socket.setSoTimeout(timeout);
		} catch (IOException ioexp) {
			ioe = ioexp;
		}
		
		if (OSPLogging.isLoggableAll()) {
			final MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreated(host, port);
			monitor.incTimeout(timeout);
			monitor.incException(ioe);

			monitor.addCreateSocket(host, port, System.currentTimeMillis() - createdSocketStart);
		}
		
		if (null != ioe) {
			socketCleanup(socket);
			throw ioe;
		}
		
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket socket = null;
		IOException ioe = null;
		long createdSocketStart = 0L;
		final int timeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll()) {
			createdSocketStart = System.currentTimeMillis();
		}
		
		try {
			socket = m_sf.createSocket();
			socket.bind(null);
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
		} catch (IOException ioexp) {
			ioe = ioexp;
		}
		
		if (OSPLogging.isLoggableAll()) {
			final MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreated(host, port);
			monitor.incTimeout(timeout);
			monitor.incException(ioe);

			monitor.addCreateSocket(host, port, System.currentTimeMillis() - createdSocketStart);
		}
		
		if (null != ioe) {
			socketCleanup(socket);
			throw ioe;
		}
		
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		Socket socket = null;
		IOException ioe = null;
		long createdSocketStart = 0L;
		final int timeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll()) {
			createdSocketStart = System.currentTimeMillis();
		}
		
		try {
			socket = m_sf.createSocket();
			// Binds to the caller's local address and port before connecting, unlike the
			// two-argument variants.
			socket.bind(new InetSocketAddress(localHost, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			
		} catch (IOException ioexp) {
			ioe = ioexp;
		}
		
		if (OSPLogging.isLoggableAll()) {
			final MonitorSockets monitor = MonitorSockets.getInstance();
			// Counted separately from sockets without an explicit local binding.
			monitor.incSocketCreatedWithLocal(host, port);
			monitor.incTimeout(timeout);
			monitor.incException(ioe);

			monitor.addCreateSocket(host, port, System.currentTimeMillis() - createdSocketStart);
		}
		
		if (null != ioe) {
			socketCleanup(socket);
			throw ioe;
		}
		
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		Socket socket = null;
		IOException ioe = null;
		long createdSocketStart = 0L;
		final int timeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll()) {
			createdSocketStart = System.currentTimeMillis();
		}
		
		try {
			socket = m_sf.createSocket();
			socket.bind(new InetSocketAddress(localHost, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			
		} catch (IOException ioexp) {
			ioe = ioexp;
		}
		
		if (OSPLogging.isLoggableAll()) {
			final MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreatedWithLocal(host, port);
			monitor.incTimeout(timeout);
			monitor.incException(ioe);

			monitor.addCreateSocket(host, port, System.currentTimeMillis() - createdSocketStart);
		}
		
		if (null != ioe) {
			socketCleanup(socket);
			throw ioe;
		}
		
		return socket;
	}

}
