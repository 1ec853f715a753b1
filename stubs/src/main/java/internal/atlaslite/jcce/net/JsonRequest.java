// Replaces outside code: the JSON HTTP client request of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.util.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP request to a JSON service: it asks for JSON (unless the reader names its own types) and
 * reports error responses as the exceptions of its typed factory.
 *
 * @param <R> The object the response reader makes.
 * @param <E> The exception made for error responses.
 */
public class JsonRequest<R, E extends HttpException> extends HttpRequest<R>
{
    public JsonRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader,
                       HttpExceptionFactory<E> exceptionFactory, SSLSocketFactory sslFactory)
        throws MalformedURLException
    {
        this(method, url, reader, null, exceptionFactory, null, sslFactory, null);
    }

    public JsonRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader,
                       HttpExceptionFactory<E> exceptionFactory, SSLSocketFactory sslFactory,
                       HostnameVerifier hostnameVerifier)
        throws MalformedURLException
    {
        this(method, url, reader, null, exceptionFactory, null, sslFactory, hostnameVerifier);
    }

    public JsonRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader, ContentWriter content,
                       HttpExceptionFactory<E> exceptionFactory, SSLSocketFactory sslFactory)
        throws MalformedURLException
    {
        this(method, url, reader, content, exceptionFactory, null, sslFactory, null);
    }

    public JsonRequest(HttpUtil.HttpMethod method, String url, ResponseReader<?> reader, ContentWriter content,
                       HttpExceptionFactory<E> exceptionFactory,
                       Map<? extends String, ? extends Collection<? extends String>> headers,
                       SSLSocketFactory sslFactory, HostnameVerifier hostnameVerifier)
        throws MalformedURLException
    {
        super(method, url, reader, content, exceptionFactory, headers, sslFactory, hostnameVerifier);
        if (!hasRequestHeader("Accept")
            && ((reader == null) || (reader.getSupportedMediaTypes() == null) || reader.getSupportedMediaTypes().isEmpty()))
        {
            setRequestHeader("Accept", MediaType.APPLICATION_JSON.toContentType());
        }
    }

    /** Sends the request; an error response throws the factory's exception. */
    @Override
    @SuppressWarnings("unchecked")
    public R issue() throws IOException, E
    {
        try
        {
            return execute();
        }
        catch (HttpException e)
        {
            throw (E) e;
        }
    }
}
