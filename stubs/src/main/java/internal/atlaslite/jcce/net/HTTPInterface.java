// Replaces outside code: the incoming HTTP request view of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

/**
 * Read access to the headers of an incoming HTTP request.
 */
public interface HTTPInterface
{
    /** The first value of the request header, or null. */
    String getHeader(String name);
}
