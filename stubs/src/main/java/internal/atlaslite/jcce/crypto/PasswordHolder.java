// Replaces outside code: the clearable password holder of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import java.util.Arrays;

/**
 * Holds a password as characters, which {@link #close()} overwrites.
 */
public class PasswordHolder implements AutoCloseable
{
    private char[] m_password;

    /** Holds the given characters (not copied; null for no password). */
    public PasswordHolder(char[] password)
    {
        m_password = password;
    }

    /** The password characters, or null. */
    public char[] getPassword()
    {
        return m_password;
    }

    public boolean isEmpty()
    {
        return (m_password == null) || (m_password.length == 0);
    }

    /** Overwrites the characters and drops them. */
    @Override
    public void close()
    {
        if (m_password != null)
        {
            Arrays.fill(m_password, '\0');
            m_password = null;
        }
    }
}
