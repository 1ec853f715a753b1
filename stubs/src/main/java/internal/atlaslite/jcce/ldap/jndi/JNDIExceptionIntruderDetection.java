// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * A bind failed because the account is locked after too many failed logins.
 */
public class JNDIExceptionIntruderDetection extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionIntruderDetection(String message)
    {
        super(message);
    }

    public JNDIExceptionIntruderDetection(String message, Throwable cause)
    {
        super(message, cause);
    }
}
