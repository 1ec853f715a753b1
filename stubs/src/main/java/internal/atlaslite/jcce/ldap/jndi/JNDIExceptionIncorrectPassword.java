// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * A bind failed because the password (or the user) is wrong.
 */
public class JNDIExceptionIncorrectPassword extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionIncorrectPassword(String message)
    {
        super(message);
    }

    public JNDIExceptionIncorrectPassword(String message, Throwable cause)
    {
        super(message, cause);
    }
}
