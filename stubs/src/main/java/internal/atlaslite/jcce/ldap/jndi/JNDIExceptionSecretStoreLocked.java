// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * The user's secret store is locked and cannot be read.
 */
public class JNDIExceptionSecretStoreLocked extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionSecretStoreLocked(String message)
    {
        super(message);
    }

    public JNDIExceptionSecretStoreLocked(String message, Throwable cause)
    {
        super(message, cause);
    }
}
