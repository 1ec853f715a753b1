// Replaces outside code: the library's interface for password lookup by alias, written from its callers.
package internal.atlaslite.jcce.interfaces.security;

/**
 * Supplies the password of a key store entry by alias.
 */
public interface HasPasswords
{
	/**
	 * @param alias Entry alias.
	 * @return The password, or null.
	 */
	char[] getPassword(String alias);
}
