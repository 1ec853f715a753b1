// Replaces outside code: the salted (PBKDF2) password hash checker of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Checks passwords against stored PBKDF2 hashes. Two stored forms are read:
 * <ul>
 * <li>{@code $pbkdf2[-sha256|-sha512]$<iterations>$<salt>$<hash>} with salt and hash in adapted
 * base64 ('.' for '+', no padding), HMAC-SHA1 when no digest is named;</li>
 * <li>{@code <iterations>:<salt>:<hash>} with salt and hash in hex or base64, the HMAC digest
 * taken from the hash length (20: SHA-1, 32: SHA-256, 64: SHA-512).</li>
 * </ul>
 */
public class PasswordHash
{
    /** True when the password hashes to the stored hash; false for a mismatch or an unreadable hash. */
    public boolean verify(PasswordHolder password, String storedHash)
    {
        if ((password == null) || (password.getPassword() == null) || (storedHash == null))
        {
            return false;
        }
        try
        {
            String algorithm;
            int iterations;
            byte[] salt;
            byte[] expected;
            String stored = storedHash.trim();
            if (stored.startsWith("$pbkdf2"))
            {
                String[] parts = stored.split("\\$");
                if (parts.length != 5)
                {
                    return false;
                }
                switch (parts[1])
                {
                case "pbkdf2":
                    algorithm = "PBKDF2WithHmacSHA1";
                    break;
                case "pbkdf2-sha256":
                    algorithm = "PBKDF2WithHmacSHA256";
                    break;
                case "pbkdf2-sha512":
                    algorithm = "PBKDF2WithHmacSHA512";
                    break;
                default:
                    return false;
                }
                iterations = Integer.parseInt(parts[2]);
                salt = adaptedBase64(parts[3]);
                expected = adaptedBase64(parts[4]);
            }
            else
            {
                String[] parts = stored.split(":");
                if (parts.length != 3)
                {
                    return false;
                }
                iterations = Integer.parseInt(parts[0]);
                salt = hexOrBase64(parts[1]);
                expected = hexOrBase64(parts[2]);
                switch (expected.length)
                {
                case 20:
                    algorithm = "PBKDF2WithHmacSHA1";
                    break;
                case 32:
                    algorithm = "PBKDF2WithHmacSHA256";
                    break;
                case 64:
                    algorithm = "PBKDF2WithHmacSHA512";
                    break;
                default:
                    return false;
                }
            }
            if ((iterations <= 0) || (expected.length == 0))
            {
                return false;
            }
            PBEKeySpec spec = new PBEKeySpec(password.getPassword(), salt, iterations, expected.length * 8);
            try
            {
                byte[] actual = SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
                return MessageDigest.isEqual(actual, expected);
            }
            finally
            {
                spec.clearPassword();
            }
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return false;
        }
    }

    private static byte[] adaptedBase64(String text)
    {
        return Base64.getDecoder().decode(text.replace('.', '+'));
    }

    private static byte[] hexOrBase64(String text)
    {
        if (((text.length() % 2) == 0) && text.matches("[0-9A-Fa-f]+"))
        {
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++)
            {
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return Base64.getDecoder().decode(text);
    }
}
