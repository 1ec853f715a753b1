// Replaces outside code: the log event listener of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * Receives the log events of a {@link JNDIStore} (the store's monitoring listener gets them when
 * it also implements this interface).
 */
public interface IJNDILogEventListener
{
    void accept(JNDILogEvent event);
}
