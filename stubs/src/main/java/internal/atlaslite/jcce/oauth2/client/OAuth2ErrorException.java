// Replaces outside code: the OAuth 2.0 error response (RFC 6749 section 5.2) of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client;

/**
 * An error response of an authorization server.
 */
public class OAuth2ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_error;
    private final String m_errorDescription;
    private final String m_errorUri;
    private final int    m_status;

    public OAuth2ErrorException(int status, String error, String errorDescription, String errorUri)
    {
        super(error + (errorDescription != null ? ": " + errorDescription : ""));
        m_status = status;
        m_error = error;
        m_errorDescription = errorDescription;
        m_errorUri = errorUri;
    }

    /** The HTTP status of the response. */
    public int getStatus()
    {
        return m_status;
    }

    /** The "error" code. */
    public String getError()
    {
        return m_error;
    }

    public String getErrorDescription()
    {
        return m_errorDescription;
    }

    public String getErrorUri()
    {
        return m_errorUri;
    }
}
