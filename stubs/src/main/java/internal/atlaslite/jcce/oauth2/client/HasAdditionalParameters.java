// Replaces outside code: the token request extension interface of an OAuth2 client library, written from its callers.
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;

/**
 * Adds parameters (such as the PKCE code_verifier) to a token request, and says whether the
 * request is to be sent with a DPoP proof.
 */
public interface HasAdditionalParameters
{
    void addParameters(FormUrlEncodedContentWriter writer);

    boolean isUseDPoP();
}
