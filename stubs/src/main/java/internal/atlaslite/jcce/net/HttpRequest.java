// Replaces outside code: the HTTP client request (on java.net.HttpURLConnection) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request, sent with {@link #issue()} over java.net.HttpURLConnection (HTTPS with the given
 * socket factory, so with its trust store, and host name verifier). The body is written by a
 * {@link ContentWriter}; a successful response body is read by the {@link ResponseReader}, an error
 * response becomes the exception of the {@link HttpExceptionFactory}. When a log message builder
 * is set, the request and response are logged, with sensitive header values masked.
 *
 * @param <R> The object the response reader makes.
 */
public class HttpRequest<R>
{
    /** Makes a plain HttpException whose message holds the start of the error body. */
    public static final HttpExceptionFactory<HttpException> DEFAULT_EXCEPTION_FACTORY = new DefaultExceptionFactory();

    private static final String MASK = "********";
    private static final int    MAX_ERROR_TEXT = 2000;

    private final HttpUtil.HttpMethod                     m_method;
    private String                                        m_url;
    private final ResponseReader<?>                       m_reader;
    private final ContentWriter                           m_content;
    private final HttpExceptionFactory<? extends HttpException> m_exceptionFactory;
    private final Map<String, List<String>>               m_requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Collection<String>                      m_sensitiveHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final SSLSocketFactory                        m_sslFactory;
    private final HostnameVerifier                        m_hostnameVerifier;
    private int                                           m_connectTimeout = -1;
    private int                                           m_readTimeout = -1;
    private LogMessageBuilder                             m_log;
    private int                                           m_logIndent;
    private Map<String, List<String>>                     m_responseHeaders;
    private int                                           m_responseStatus = -1;
    private InetAddress                                   m_localAddress;
    private int                                           m_localPort = -1;
    private InetAddress                                   m_remoteAddress;
    private int                                           m_remotePort = -1;

    public HttpRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader) throws MalformedURLException
    {
        this(method, url, reader, null, null, null, null, null);
    }

    public HttpRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader, SSLSocketFactory sslFactory)
        throws MalformedURLException
    {
        this(method, url, reader, null, null, null, sslFactory, null);
    }

    /**
     * @param method           The method.
     * @param url              The absolute http or https URL.
     * @param reader           Reads a successful response body (null to ignore the body).
     * @param content          Writes the request body (null for none).
     * @param exceptionFactory Makes the exception for an error response (null for the default).
     * @param headers          Request headers (null for none).
     * @param sslFactory       Socket factory for https (null for the default one).
     * @param hostnameVerifier Host name verifier for https (null for the default one).
     */
    public HttpRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader, ContentWriter content,
                       HttpExceptionFactory<? extends HttpException> exceptionFactory,
                       Map<? extends String, ? extends Collection<? extends String>> headers,
                       SSLSocketFactory sslFactory, HostnameVerifier hostnameVerifier)
        throws MalformedURLException
    {
        if (method == null)
        {
            throw new IllegalArgumentException("No HTTP method");
        }
        m_method = method;
        setURL(url);
        m_reader = reader;
        m_content = content;
        m_exceptionFactory = (exceptionFactory != null) ? exceptionFactory : DEFAULT_EXCEPTION_FACTORY;
        m_sslFactory = sslFactory;
        m_hostnameVerifier = hostnameVerifier;
        if (headers != null)
        {
            for (Map.Entry<? extends String, ? extends Collection<? extends String>> header : headers.entrySet())
            {
                m_requestHeaders.put(header.getKey(), new ArrayList<>(header.getValue()));
            }
        }
    }

    // ---- setup

    /** Replaces the URL; it must be an absolute http or https URL. */
    public void setURL(String url) throws MalformedURLException
    {
        if (url == null)
        {
            throw new IllegalArgumentException("No URL");
        }
        String protocol = new URL(url).getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
        {
            throw new MalformedURLException("Not an http or https URL: " + url);
        }
        m_url = url;
    }

    public ResponseReader<?> getResponseReader()
    {
        return m_reader;
    }

    public ContentWriter getContent()
    {
        return m_content;
    }

    /** Replaces the header by the given values. */
    public void setRequestHeader(String name, String value, String... moreValues)
    {
        List<String> values = new ArrayList<>();
        values.add(value);
        if (moreValues != null)
        {
            values.addAll(Arrays.asList(moreValues));
        }
        m_requestHeaders.put(name, values);
    }

    /** Adds a value to the header. */
    public void addRequestHeader(String name, String value)
    {
        m_requestHeaders.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    protected boolean hasRequestHeader(String name)
    {
        return m_requestHeaders.containsKey(name);
    }

    public void removeRequestHeader(String name)
    {
        m_requestHeaders.remove(name);
    }

    /** Sends the Authorization header of the given credentials (null removes it). */
    public void setAuthorization(HttpUtil.HttpAuthorization authorization)
    {
        if (authorization == null)
        {
            removeRequestHeader("Authorization");
        }
        else
        {
            setRequestHeader("Authorization", authorization.toString());
        }
        m_sensitiveHeaders.add("Authorization");
    }

    /** Headers whose values are masked in the log (Authorization and Cookie always are). */
    public void setSensitiveRequestHeaderNames(Collection<? extends String> names)
    {
        m_sensitiveHeaders.clear();
        if (names != null)
        {
            m_sensitiveHeaders.addAll(names);
        }
    }

    /** Connect timeout in milliseconds (-1: the JDK default). */
    public void setConnectTimeout(int timeout)
    {
        m_connectTimeout = timeout;
    }

    public int getConnectTimeout()
    {
        return m_connectTimeout;
    }

    /** Read timeout in milliseconds (-1: the JDK default). */
    public void setReadTimeout(int timeout)
    {
        m_readTimeout = timeout;
    }

    public void setLogMessageBuilder(LogMessageBuilder log)
    {
        m_log = log;
    }

    public void setLogIndentLevel(int indent)
    {
        m_logIndent = indent;
    }

    // ---- results

    /** The response status, or -1 before a response was received. */
    public int getResponseStatus()
    {
        return m_responseStatus;
    }

    /** The response headers by name (null before a response was received). */
    public Map<String, List<String>> getResponseHeaders()
    {
        return m_responseHeaders;
    }

    /** The first value of the response header, or null. */
    public String getResponseHeader(String name)
    {
        if (m_responseHeaders == null)
        {
            return null;
        }
        List<String> values = m_responseHeaders.get(name);
        return ((values == null) || values.isEmpty()) ? null : values.get(0);
    }

    /** The local address of the connection (known for https), or null. */
    public InetAddress getLocalAddress()
    {
        return m_localAddress;
    }

    public int getLocalPort()
    {
        return m_localPort;
    }

    /** The address of the server, or null before the request was sent. */
    public InetAddress getRemoteAddress()
    {
        return m_remoteAddress;
    }

    public int getRemotePort()
    {
        return m_remotePort;
    }

    // ---- sending

    /**
     * Sends the request and reads the response: the reader's object for a 2xx status (null
     * without reader or body), else the exception of the factory is thrown.
     */
    public R issue() throws IOException, HttpException
    {
        return execute();
    }

    @SuppressWarnings("unchecked")
    protected final R execute() throws IOException, HttpException
    {
        URL url = new URL(m_url);
        m_responseHeaders = null;
        m_responseStatus = -1;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            if (connection instanceof HttpsURLConnection)
            {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(new RecordingSocketFactory((m_sslFactory != null) ? m_sslFactory
                                                                                             : https.getSSLSocketFactory()));
                if (m_hostnameVerifier != null)
                {
                    https.setHostnameVerifier(m_hostnameVerifier);
                }
            }
            connection.setRequestMethod(m_method.name());
            if (m_connectTimeout >= 0)
            {
                connection.setConnectTimeout(m_connectTimeout);
            }
            if (m_readTimeout >= 0)
            {
                connection.setReadTimeout(m_readTimeout);
            }
            connection.setUseCaches(false);
            Map<String, List<String>> headers = new LinkedHashMap<>(m_requestHeaders);
            if (!m_requestHeaders.containsKey("Accept"))
            {
                String accept = accept();
                if (accept != null)
                {
                    headers.put("Accept", Collections.singletonList(accept));
                }
            }
            byte[] body = null;
            if (m_content != null)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                m_content.writeContent(buffer);
                body = buffer.toByteArray();
                if (!m_requestHeaders.containsKey("Content-Type") && (m_content.getMediaType() != null)
                    && (m_content.getMediaType().toContentType() != null))
                {
                    String type = m_content.getMediaType().toContentType();
                    if (m_content.getEncoding() != null)
                    {
                        type += "; charset=" + m_content.getEncoding().name();
                    }
                    headers.put("Content-Type", Collections.singletonList(type));
                }
            }
            for (Map.Entry<String, List<String>> header : headers.entrySet())
            {
                for (String value : header.getValue())
                {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            logRequest(headers, body);

            resolveRemote(url);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body);
                }
            }
            m_responseStatus = connection.getResponseCode();
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            {
                if (header.getKey() != null)
                {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
            m_responseHeaders = responseHeaders;

            String contentType = connection.getContentType();
            MediaType mediaType = MediaType.fromString(contentType);
            Charset charset = charset(contentType);
            boolean success = (m_responseStatus >= 200) && (m_responseStatus < 300);
            InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
            byte[] responseBody = readAll(stream);
            logResponse(contentType, responseBody, charset);

            if (!success)
            {
                throw m_exceptionFactory.newException(m_responseStatus, contentType,
                                                      new ByteArrayInputStream(responseBody), mediaType, charset);
            }
            if ((m_reader == null) || (m_responseStatus == HttpURLConnection.HTTP_NO_CONTENT))
            {
                return null;
            }
            return (R) m_reader.constructResponse(new ByteArrayInputStream(responseBody), charset);
        }
        finally
        {
            connection.disconnect();
        }
    }

    private String accept()
    {
        Collection<? extends MediaType> types = (m_reader != null) ? m_reader.getSupportedMediaTypes() : null;
        if ((types == null) || types.isEmpty())
        {
            return null;
        }
        StringBuilder accept = new StringBuilder();
        for (MediaType type : types)
        {
            if ((type != null) && (type.toContentType() != null))
            {
                accept.append((accept.length() > 0) ? ", " : "").append(type.toContentType());
            }
        }
        return (accept.length() > 0) ? accept.toString() : null;
    }

    private void resolveRemote(URL url)
    {
        try
        {
            m_remoteAddress = InetAddress.getByName(url.getHost());
            m_remotePort = (url.getPort() >= 0) ? url.getPort() : url.getDefaultPort();
        }
        catch (UnknownHostException e)
        {
            m_remoteAddress = null;
        }
    }

    private static Charset charset(String contentType)
    {
        String name = MediaType.getCharsetParameter(contentType);
        if (name != null)
        {
            try
            {
                return Charset.forName(name);
            }
            catch (IllegalCharsetNameException | UnsupportedCharsetException e)
            {
                // fall back to UTF-8
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static byte[] readAll(InputStream stream) throws IOException
    {
        if (stream == null)
        {
            return new byte[0];
        }
        try (InputStream in = stream)
        {
            return in.readAllBytes();
        }
    }

    // ---- logging

    private String indent(int extra)
    {
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < (m_logIndent + extra) * 2; i++)
        {
            spaces.append(' ');
        }
        return spaces.toString();
    }

    private boolean isSensitive(String header)
    {
        return m_sensitiveHeaders.contains(header) || "Authorization".equalsIgnoreCase(header)
               || "Cookie".equalsIgnoreCase(header) || "Proxy-Authorization".equalsIgnoreCase(header);
    }

    private void logRequest(Map<String, List<String>> headers, byte[] body)
    {
        if (m_log == null)
        {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(indent(0)).append("HTTP request: ").append(m_method.name()).append(' ').append(m_url).append('\n');
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            for (String value : header.getValue())
            {
                text.append(indent(1)).append(header.getKey()).append(": ")
                    .append(isSensitive(header.getKey()) ? MASK : value).append('\n');
            }
        }
        if ((body != null) && (m_content instanceof ContentFormatterBase))
        {
            Charset charset = (m_content.getEncoding() != null) ? m_content.getEncoding() : StandardCharsets.UTF_8;
            text.append(indent(1)).append("Body: ")
                .append(((ContentFormatterBase) m_content).formatForLog(body, charset)).append('\n');
        }
        else if (body != null)
        {
            text.append(indent(1)).append("Body length: ").append(body.length).append('\n');
        }
        m_log.append(text.toString());
    }

    private void logResponse(String contentType, byte[] body, Charset charset)
    {
        if (m_log == null)
        {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(indent(0)).append("HTTP response: ").append(m_responseStatus).append('\n');
        if (contentType != null)
        {
            text.append(indent(1)).append("Content-Type: ").append(contentType).append('\n');
        }
        if (m_reader instanceof ContentFormatterBase)
        {
            text.append(indent(1)).append("Body: ")
                .append(((ContentFormatterBase) m_reader).formatForLog(body, charset)).append('\n');
        }
        else if ((m_responseStatus < 200) || (m_responseStatus >= 300))
        {
            text.append(indent(1)).append("Body: ").append(errorText(body, charset)).append('\n');
        }
        else
        {
            text.append(indent(1)).append("Body length: ").append(body.length).append('\n');
        }
        m_log.append(text.toString());
    }

    static String errorText(byte[] body, Charset charset)
    {
        String text = new String(body, 0, Math.min(body.length, MAX_ERROR_TEXT), charset);
        return (body.length > MAX_ERROR_TEXT) ? text + "..." : text;
    }

    // ---- helpers

    /** Records the local and remote ends of the sockets it makes. */
    private final class RecordingSocketFactory extends SSLSocketFactory
    {
        private final SSLSocketFactory m_delegate;

        RecordingSocketFactory(SSLSocketFactory delegate)
        {
            m_delegate = delegate;
        }

        private Socket record(Socket socket)
        {
            if (socket.isConnected())
            {
                m_localAddress = socket.getLocalAddress();
                m_localPort = socket.getLocalPort();
                if (socket.getRemoteSocketAddress() instanceof InetSocketAddress)
                {
                    m_remoteAddress = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress();
                    m_remotePort = socket.getPort();
                }
            }
            return socket;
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
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
        {
            return record(m_delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return m_delegate.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return record(m_delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            return record(m_delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return record(m_delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return record(m_delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    /** Makes an HttpException with the status and the start of the body as message. */
    private static final class DefaultExceptionFactory implements HttpExceptionFactory<HttpException>
    {
        @Override
        public Collection<? extends MediaType> getSupportedMediaTypes()
        {
            return Collections.emptyList();
        }

        @Override
        public HttpException newException(int httpStatus, String contentTypeHeader, InputStream content,
                                          MediaType mediaType, Charset charset)
            throws IOException
        {
            byte[] body = readAll(content);
            String message = "HTTP status " + httpStatus;
            if (body.length > 0)
            {
                message += ": " + errorText(body, (charset != null) ? charset : StandardCharsets.UTF_8);
            }
            return new HttpException(httpStatus, message);
        }
    }
}
