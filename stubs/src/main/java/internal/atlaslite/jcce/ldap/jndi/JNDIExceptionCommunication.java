// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * The directory server could not be reached or the connection broke.
 */
public class JNDIExceptionCommunication extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionCommunication(String message)
    {
        super(message);
    }

    public JNDIExceptionCommunication(String message, Throwable cause)
    {
        super(message, cause);
    }
}
