// Replaces outside code: the CORS (Fetch standard) helpers of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;

import java.util.Locale;

/**
 * Cross-origin resource sharing helpers.
 */
public final class CorsUtil
{
    public static final String HEADER_ORIGIN = "Origin";
    public static final String HEADER_REQUEST_METHOD = "Access-Control-Request-Method";

    private CorsUtil()
    {
    }

    /** True for an OPTIONS request with an Origin and an Access-Control-Request-Method header. */
    public static boolean isPreflightRequest(HttpUtil.HttpMethod method, HTTPInterface request)
    {
        return (method == HttpUtil.HttpMethod.OPTIONS) && (request != null)
               && (request.getHeader(HEADER_ORIGIN) != null) && (request.getHeader(HEADER_REQUEST_METHOD) != null);
    }

    /** The method named by the Access-Control-Request-Method header of a preflight request. */
    public static HttpUtil.HttpMethod getRequestMethod(HTTPInterface request) throws CoreRequestException
    {
        String value = (request != null) ? request.getHeader(HEADER_REQUEST_METHOD) : null;
        if ((value == null) || value.trim().isEmpty())
        {
            throw new CoreRequestException("Missing " + HEADER_REQUEST_METHOD + " header");
        }
        try
        {
            return HttpUtil.HttpMethod.valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            throw new CoreRequestException("Unsupported " + HEADER_REQUEST_METHOD + " \"" + value + "\"");
        }
    }
}
