// Replaces outside code: the library's deprecation state of a schema item, written from its callers.
package internal.atlaslite.jcce.enumerations;

/**
 * Marks a schema item as deprecated.
 */
public enum Deprecation
{
	DEPRECATED;
}
