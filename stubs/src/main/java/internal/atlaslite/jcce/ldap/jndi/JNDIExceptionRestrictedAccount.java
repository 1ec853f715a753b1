// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * A bind failed because of a restriction on the account (time of day, address, workstation).
 */
public class JNDIExceptionRestrictedAccount extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionRestrictedAccount(String message)
    {
        super(message);
    }

    public JNDIExceptionRestrictedAccount(String message, Throwable cause)
    {
        super(message, cause);
    }
}
