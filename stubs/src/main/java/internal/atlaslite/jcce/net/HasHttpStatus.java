// Replaces outside code: the "has an HTTP status" interface of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

/**
 * An object (response or error) with the HTTP status code it stands for.
 */
public interface HasHttpStatus
{
    int getHttpStatus();
}
