// Replaces outside code: the directory GUID value of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi.util;

/**
 * The bytes of a directory object's GUID, read from the binary attribute value or from its hex
 * text (dashes and braces are ignored), written as hex text or as an escaped LDAP filter value.
 */
public class LdapGUID
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] m_bytes;

    public LdapGUID(byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("No GUID bytes");
        }
        m_bytes = bytes.clone();
    }

    /** @throws IllegalArgumentException when the text is not hex digits of whole bytes. */
    public LdapGUID(String hex)
    {
        String digits = (hex != null) ? hex.replaceAll("[\\s{}\\-]", "") : "";
        if (digits.isEmpty() || (digits.length() % 2 != 0) || !digits.matches("[0-9A-Fa-f]+"))
        {
            throw new IllegalArgumentException("Not a GUID in hex: " + hex);
        }
        m_bytes = new byte[digits.length() / 2];
        for (int i = 0; i < m_bytes.length; ++i)
        {
            m_bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
    }

    public byte[] getBytes()
    {
        return m_bytes.clone();
    }

    /** The bytes as lower-case hex, two digits each. */
    public String getAsHexString()
    {
        StringBuilder sb = new StringBuilder(m_bytes.length * 2);
        for (byte b : m_bytes)
        {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /** The bytes as an LDAP filter value: each byte written \xx. */
    public String getAsEscapedHexString()
    {
        StringBuilder sb = new StringBuilder(m_bytes.length * 3);
        for (byte b : m_bytes)
        {
            sb.append('\\').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof LdapGUID) && java.util.Arrays.equals(m_bytes, ((LdapGUID) other).m_bytes);
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(m_bytes);
    }

    @Override
    public String toString()
    {
        return getAsHexString();
    }
}
