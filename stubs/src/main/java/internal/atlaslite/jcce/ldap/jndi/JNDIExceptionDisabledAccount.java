// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * A bind failed because the user's account is disabled or expired.
 */
public class JNDIExceptionDisabledAccount extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionDisabledAccount(String message)
    {
        super(message);
    }

    public JNDIExceptionDisabledAccount(String message, Throwable cause)
    {
        super(message, cause);
    }
}
