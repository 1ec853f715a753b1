// Replaces outside code: the library's required/optional flag of a schema item, written from its callers.
package internal.atlaslite.jcce.enumerations;

/**
 * Whether a schema item must be present.
 */
public enum Required
{
	REQUIRED,
	OPTIONAL;
}
