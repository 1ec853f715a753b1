// Replaces outside code: the DPoP request data interface (RFC 9449) of an OAuth2 library, written from its callers.
package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.util.HttpUtil;

/**
 * The request a DPoP proof is presented with, and the server's nonce policy.
 */
public interface HasDPoPNonce extends HasHttpRequestData
{
    /** The request method (compared with "htm"). */
    HttpUtil.HttpMethod getMethod();

    /** The request URI without query and fragment (compared with "htu"). */
    String getUri();

    /** True if proofs must carry a server-provided nonce. */
    boolean isNonceRequired();

    /** True if the nonce is one the server provided and still accepts. */
    boolean isNonceValid(String nonce);
}
