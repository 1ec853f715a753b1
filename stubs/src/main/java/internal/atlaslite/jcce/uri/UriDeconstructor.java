// Replaces outside code: the parsed-URI view of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

/**
 * The components of a parsed URI.
 */
public interface UriDeconstructor
{
    String getScheme();

    String getHost();

    /** The port, or -1 when the URI gives none. */
    int getPort();

    /** The path as encoded in the URI. */
    String getRawPath();

    /** The query as encoded in the URI, or null. */
    String getRawQuery();
}
