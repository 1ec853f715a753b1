// Replaces outside code: the one-secret-key selector of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import javax.crypto.SecretKey;

/**
 * Selects one secret key (for "dir", AES key wrap and HMAC).
 */
public class SingleSecretKeySelector extends SingleKeySelector
{
    public SingleSecretKeySelector(SecretKey key)
    {
        super(key);
    }
}
