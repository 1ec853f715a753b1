package internal.osp.oidp.service.saml;

import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;

import java.util.Collection;

/**
 * A is bound to AuthnAssertion so callers get typed assertions; getAssertions may throw when a
 * contained assertion cannot be decrypted.
 */
public interface AssertionAuthnResponse<A extends AuthnAssertion>
        extends AuthnResponse
{

    /**
     * Get the unencrypted assertions present in the SAML response.
     * 
     */
    Collection<? extends A> getAssertions()
            throws XmlDecryptionException;
}
