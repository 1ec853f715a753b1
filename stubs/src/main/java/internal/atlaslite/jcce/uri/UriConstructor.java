// Replaces outside code: the URI builder interface of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

import java.util.Collection;

/**
 * Builds a URI piece by piece; {@link Object#toString()} gives the URI text.
 */
public interface UriConstructor
{
    UriConstructor setScheme(String scheme);

    UriConstructor setHost(String host);

    /** The port, or -1 for none. */
    UriConstructor setPort(int port);

    /** Appends an encoded path (separated by a single '/'). */
    UriConstructor appendPath(String rawPath);

    /** Appends each (unencoded) path segment. */
    UriConstructor appendPath(Collection<? extends String> components);

    /** Appends one (unencoded) path segment. */
    UriConstructor appendPathComponent(String component);

    /** Replaces the encoded query (null removes it). */
    UriConstructor setQuery(String rawQuery);

    UriConstructor setQueryItem(String name, String value);

    UriConstructor setQueryItem(String name, String[] values);

    UriConstructor setQueryItem(String name, Iterable<? extends String> values);

    UriConstructor addQueryItem(String name, String value);

    UriConstructor addQueryItem(String name, String[] values);
}
