// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * A bind failed because the user's password has expired.
 */
public class JNDIExceptionExpiredPassword extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionExpiredPassword(String message)
    {
        super(message);
    }

    public JNDIExceptionExpiredPassword(String message, Throwable cause)
    {
        super(message, cause);
    }
}
