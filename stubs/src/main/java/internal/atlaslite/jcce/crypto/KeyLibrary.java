// Replaces outside code: the key library interface of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Keys and certificates by alias.
 */
public interface KeyLibrary
{
    /** The key with the alias, or null; typed as the caller expects (a private key for a key pair alias). */
    <K extends Key> K getKey(String alias);

    void addKey(Key key, String alias);

    /** The certificate with the alias, or null. */
    Certificate getCertificate(String alias);

    /** The certificate chain with the alias, or null. */
    X509Certificate[] getCertificateChain(String alias);

    boolean containsAlias(String alias);
}
