// Replaces outside code: the library's interface for objects holding security properties, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

import java.util.Properties;

/**
 * An object that holds security properties (keys, realm and the like).
 */
public interface HasSecurityProperties
{
	/** @return The security properties. */
	Properties getSecurityProperties();
}
