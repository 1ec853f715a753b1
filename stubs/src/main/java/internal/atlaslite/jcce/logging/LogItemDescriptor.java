// Replaces outside code: internal.atlaslite.jcce.logging.LogItemDescriptor, written from its callers.
package internal.atlaslite.jcce.logging;

/**
 * Describes a named item that may be logged, and whether its value is sensitive (then it is
 * masked in logs).
 */
public interface LogItemDescriptor
{
	String getName();

	boolean isSensitive();
}
