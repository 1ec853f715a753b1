// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * A bind succeeded with an expired password on a grace login: the password must be changed.
 */
public class JNDIExceptionExpiringPassword extends JNDIException
{
    private static final long serialVersionUID = 1L;

    private final int m_graceLoginRemainingCount;

    public JNDIExceptionExpiringPassword(String message, int graceLoginRemainingCount)
    {
        super(message);
        m_graceLoginRemainingCount = graceLoginRemainingCount;
    }

    /** The grace logins left after this one. */
    public int getGraceLoginRemainingCount()
    {
        return m_graceLoginRemainingCount;
    }
}
