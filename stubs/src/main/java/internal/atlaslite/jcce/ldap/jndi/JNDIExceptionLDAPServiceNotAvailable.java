// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * No replica of the directory is available (all are unreachable or being restarted).
 */
public class JNDIExceptionLDAPServiceNotAvailable extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionLDAPServiceNotAvailable(String message)
    {
        super(message);
    }

    public JNDIExceptionLDAPServiceNotAvailable(String message, Throwable cause)
    {
        super(message, cause);
    }
}
