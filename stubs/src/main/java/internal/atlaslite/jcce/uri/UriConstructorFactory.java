// Replaces outside code: the URI builder factory interface of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

/**
 * Makes a new URI builder each time, usually starting from a base URI.
 */
public interface UriConstructorFactory
{
    UriConstructor newInstance();
}
