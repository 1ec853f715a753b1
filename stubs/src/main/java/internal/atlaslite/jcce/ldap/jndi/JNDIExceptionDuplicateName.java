// Replaces outside code: an LDAP access error kind of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * An entry with the name already exists.
 */
public class JNDIExceptionDuplicateName extends JNDIException
{
    private static final long serialVersionUID = 1L;

    public JNDIExceptionDuplicateName(String message)
    {
        super(message);
    }

    public JNDIExceptionDuplicateName(String message, Throwable cause)
    {
        super(message, cause);
    }
}
