// Replaces outside code: the HTTP error response exception of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

/**
 * An HTTP request ended with an error status.
 */
public class HttpException extends Exception implements HasHttpStatus
{
    private static final long serialVersionUID = 1L;

    private final int m_status;

    public HttpException(int status)
    {
        super("HTTP status " + status);
        m_status = status;
    }

    public HttpException(int status, String message)
    {
        super(message);
        m_status = status;
    }

    public HttpException(int status, String message, Throwable cause)
    {
        super(message, cause);
        m_status = status;
    }

    @Override
    public int getHttpStatus()
    {
        return m_status;
    }
}
