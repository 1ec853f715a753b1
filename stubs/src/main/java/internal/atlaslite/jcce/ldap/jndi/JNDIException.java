// Replaces outside code: the LDAP access error of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * An LDAP operation failed. Subclasses name the failures that callers treat differently; the
 * cause is the JNDI exception when there is one.
 */
public class JNDIException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JNDIException(String message)
    {
        super(message);
    }

    public JNDIException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
