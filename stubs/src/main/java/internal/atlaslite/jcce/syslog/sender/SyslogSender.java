// Replaces outside code: internal.atlaslite.jcce.syslog.sender.SyslogSender, written from its callers.
package internal.atlaslite.jcce.syslog.sender;

import internal.atlaslite.jcce.delivery.OctetStringElement;
import internal.atlaslite.jcce.delivery.SenderFactory;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.driver.shared.impl.StatusRecorder;
import internal.atlaslite.jcce.syslog.HasSyslogDestination;
import internal.atlaslite.jcce.syslog.SyslogMessageFraming;
import internal.atlaslite.jcce.syslog.SyslogProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends syslog messages to their destination: one datagram per message over UDP (RFC 5426), a
 * framed stream over TCP (RFC 6587, framing as configured) or TLS (RFC 5425, octet counting, the
 * server checked against the JVM's trust store), or lines appended to a file. A sender connects
 * when it first sends and again after a failure; every send is recorded.
 */
public class SyslogSender implements SenderFactory.Sender<OctetStringElement>
{
	private static final int CONNECT_TIMEOUT = 10000;

	private final HasSyslogDestination m_destination;
	private final DriverContext m_context;
	private final StatusRecorder<Integer, ?> m_recorder;
	private DatagramSocket m_datagramSocket;
	private Socket m_socket;
	private OutputStream m_out;

	protected SyslogSender(HasSyslogDestination destination, DriverContext context, StatusRecorder<Integer, ?> recorder)
	{
		m_destination = destination;
		m_context = context;
		m_recorder = recorder;
	}

	/**
	 * @return a factory of senders to the destination that record into the recorder.
	 */
	public static SenderFactory<OctetStringElement> getFactory(final HasSyslogDestination destination, final DriverContext context,
			final StatusRecorder<Integer, ?> recorder)
	{
		return () -> new SyslogSender(destination, context, recorder);
	}

	@Override
	public synchronized void send(OctetStringElement element) throws IOException
	{
		byte[] message = element.toOctetString();
		try
		{
			SyslogProtocol protocol = m_destination.getSyslogProtocol();
			if (protocol == SyslogProtocol.UDP)
			{
				if (m_datagramSocket == null)
					m_datagramSocket = new DatagramSocket();
				m_datagramSocket.send(new DatagramPacket(message, message.length, InetAddress.getByName(m_destination.getHost()), port(protocol)));
			}
			else
			{
				if (m_out == null)
					open(protocol);
				m_out.write(frame(protocol).frame(message));
				m_out.flush();
			}
			m_recorder.recordSent(Integer.valueOf(message.length));
		}
		catch (IOException | RuntimeException e)
		{
			close();
			m_recorder.recordFailure(e);
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}

	private SyslogMessageFraming frame(SyslogProtocol protocol)
	{
		if (protocol == SyslogProtocol.FILE)
			return SyslogMessageFraming.TERMINATE_LF;
		if (protocol == SyslogProtocol.TLS)
			return SyslogMessageFraming.OCTET_COUNTING;
		SyslogMessageFraming framing = m_destination.getSyslogMessageFraming();
		return (framing == null || framing == SyslogMessageFraming.INVALID) ? SyslogMessageFraming.OCTET_COUNTING : framing;
	}

	private int port(SyslogProtocol protocol)
	{
		return (m_destination.getPort() > 0) ? m_destination.getPort() : protocol.getDefaultPort();
	}

	private void open(SyslogProtocol protocol) throws IOException
	{
		if (protocol == SyslogProtocol.FILE)
		{
			File file;
			try
			{
				file = m_destination.getDestinationFile(m_context.getWorkDirectory());
			}
			catch (CoreInitializationException e)
			{
				throw new IOException(e.getMessage(), e);
			}
			m_out = new FileOutputStream(file, true);
			return;
		}
		Socket socket;
		if (protocol == SyslogProtocol.TLS)
		{
			SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			ssl.connect(new InetSocketAddress(m_destination.getHost(), port(protocol)), CONNECT_TIMEOUT);
			javax.net.ssl.SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			socket = ssl;
		}
		else
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(m_destination.getHost(), port(protocol)), CONNECT_TIMEOUT);
		}
		socket.setKeepAlive(true);
		m_socket = socket;
		m_out = socket.getOutputStream();
	}

	@Override
	public synchronized void close()
	{
		if (m_datagramSocket != null)
			m_datagramSocket.close();
		m_datagramSocket = null;
		try
		{
			if (m_out != null)
				m_out.close();
			if (m_socket != null)
				m_socket.close();
		}
		catch (IOException e)
		{
			// the connection is dropped either way
		}
		m_out = null;
		m_socket = null;
	}
}
