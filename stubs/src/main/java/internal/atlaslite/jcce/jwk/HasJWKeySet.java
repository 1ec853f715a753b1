// Replaces outside code: the key set source interface of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.net.HttpException;

import java.io.IOException;

/**
 * Something that holds a JSON web key set, possibly fetched from elsewhere.
 */
public interface HasJWKeySet
{
    /** The key set; one that cannot be read is reported as an IOException. */
    JWKeySet getJwks() throws IOException, HttpException;

    /** True if the set can be fetched again. */
    boolean isJwksRefreshable();

    /**
     * Fetches the set again.
     *
     * @return True if it changed.
     */
    boolean refreshJwks() throws HttpException, IOException;
}
