// Replaces outside code: the percent-encoding codec (RFC 3986) of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of UTF-8 text: {@link #encode(String)} escapes every octet except the
 * unreserved characters; decoding turns each {@code %XX} back into its octet.
 */
public final class PercentCodex
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private PercentCodex()
    {
    }

    static boolean isUnreserved(char c)
    {
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9'))
               || (c == '-') || (c == '.') || (c == '_') || (c == '~');
    }

    /** Escapes every character except the unreserved ones and those in {@code allowed}. */
    static String encode(String value, String allowed, boolean spaceAsPlus)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (byte b : value.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xFF);
            if ((c < 0x80) && (isUnreserved(c) || (allowed.indexOf(c) >= 0)))
            {
                out.append(c);
            }
            else if (spaceAsPlus && (c == ' '))
            {
                out.append('+');
            }
            else
            {
                out.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
        }
        return out.toString();
    }

    /** Percent-encodes everything but the unreserved characters (null for null). */
    public static String encode(String value)
    {
        return encode(value, "", false);
    }

    /** Decodes the escapes; malformed escapes are kept as they are (null for null). */
    public static String decode(String value)
    {
        return decode(value, false, false);
    }

    /** Decodes the escapes; a malformed escape throws an IllegalArgumentException. */
    public static String decodeStrict(String value)
    {
        return decode(value, false, true);
    }

    static String decode(String value, boolean plusAsSpace, boolean strict)
    {
        if ((value == null) || ((value.indexOf('%') < 0) && (!plusAsSpace || (value.indexOf('+') < 0))))
        {
            return value;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
        {
            byte b = bytes[i];
            if (b == '%')
            {
                int high = (i + 2 < bytes.length) ? Character.digit(bytes[i + 1], 16) : -1;
                int low = (i + 2 < bytes.length) ? Character.digit(bytes[i + 2], 16) : -1;
                if ((high >= 0) && (low >= 0))
                {
                    out.write((high << 4) | low);
                    i += 2;
                    continue;
                }
                if (strict)
                {
                    throw new IllegalArgumentException("Malformed percent-encoding at index " + i + " of \"" + value + "\"");
                }
                out.write(b);
            }
            else if (plusAsSpace && (b == '+'))
            {
                out.write(' ');
            }
            else
            {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
