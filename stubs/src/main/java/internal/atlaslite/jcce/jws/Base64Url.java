// Replaces outside code: the base64url codec (RFC 4648 section 5, no padding) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jws;

import java.util.Base64;

/**
 * Base64url encoding without padding, as used by JOSE.
 */
public final class Base64Url
{
    private Base64Url()
    {
    }

    /** Encodes bytes as unpadded base64url text; null gives null. */
    public static String encode(byte[] data)
    {
        return data == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Decodes base64url text, with or without padding; null gives null.
     *
     * @throws IllegalArgumentException The text is not valid base64url.
     */
    public static byte[] decode(String text)
    {
        if (text == null)
        {
            return null;
        }
        String trimmed = text.trim();
        int end = trimmed.length();
        while (end > 0 && trimmed.charAt(end - 1) == '=')
        {
            end--;
        }
        return Base64.getUrlDecoder().decode(trimmed.substring(0, end));
    }
}
