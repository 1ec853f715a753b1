// Replaces outside code: the cryptography error of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

/**
 * Thrown when data cannot be encrypted, decrypted, signed or verified.
 */
public class CryptoException extends Exception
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
