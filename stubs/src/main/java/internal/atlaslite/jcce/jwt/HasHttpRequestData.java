// Replaces outside code: the request data interface (for proof-of-possession checks) of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * The parts of the HTTP request that presented a token which are needed to check that the
 * presenter holds the token's confirmation key: headers (DPoP proofs) and TLS client certificates.
 */
public interface HasHttpRequestData
{
    /** The values of a request header (empty or null when absent). */
    Collection<? extends String> getHeaderValues(String name);

    /** The TLS client certificate chain, leaf first, or null. */
    Collection<? extends X509Certificate> getTlsClientCerts();
}
