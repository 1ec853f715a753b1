// Replaces outside code: the in-memory encrypted password of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps a password encrypted (AES-GCM with a key of its own) while it stays in memory, and gives a
 * fresh clear copy on request.
 */
public class PasswordInMemory
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey m_key;
    private final byte[]    m_iv = new byte[12];
    private final byte[]    m_cipherText;

    /** Encrypts a copy of the holder's password (the holder is left as it is). */
    public PasswordInMemory(PasswordHolder password) throws CryptoException
    {
        char[] chars = (password != null) ? password.getPassword() : null;
        if (chars == null)
        {
            throw new CryptoException("No password to keep");
        }
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] clear = new byte[encoded.remaining()];
        encoded.get(clear);
        if (encoded.hasArray())
        {
            Arrays.fill(encoded.array(), (byte) 0);
        }
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, RANDOM);
            m_key = generator.generateKey();
            RANDOM.nextBytes(m_iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, m_key, new GCMParameterSpec(128, m_iv));
            m_cipherText = cipher.doFinal(clear);
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("Error encrypting password", e);
        }
        finally
        {
            Arrays.fill(clear, (byte) 0);
        }
    }

    /** A new holder with the clear password; the caller closes it. */
    public PasswordHolder getPassword() throws CryptoException
    {
        byte[] clear = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, m_key, new GCMParameterSpec(128, m_iv));
            clear = cipher.doFinal(m_cipherText);
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(clear));
            char[] password = new char[chars.remaining()];
            chars.get(password);
            if (chars.hasArray())
            {
                Arrays.fill(chars.array(), '\0');
            }
            return new PasswordHolder(password);
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("Error decrypting password", e);
        }
        finally
        {
            if (clear != null)
            {
                Arrays.fill(clear, (byte) 0);
            }
        }
    }
}
