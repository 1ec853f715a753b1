// Replaces outside code: the library's interface for configuration with a debug switch, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * Configuration with a debug setting that may be left undefined (to be inherited).
 */
public interface HasDebugSetting
{
	/** @return TRUE, FALSE or UNDEFINED. */
	TernaryValue getDebug();
}
