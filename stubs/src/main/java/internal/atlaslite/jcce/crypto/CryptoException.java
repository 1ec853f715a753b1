// Replaces outside code: the cryptography error of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import java.security.GeneralSecurityException;

/**
 * Thrown when data cannot be encrypted, decrypted, signed or verified.
 */
public class CryptoException extends GeneralSecurityException
{
    private static final long serialVersionUID = 1L;

    public CryptoException(String message)
    {
        super(message);
    }

    public CryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CryptoException(Throwable cause)
    {
        super(cause);
    }
}
