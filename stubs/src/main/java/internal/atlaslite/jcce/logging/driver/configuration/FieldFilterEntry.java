// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.FieldFilterEntry, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

/**
 * One field filter entry: a field id, and optionally a pattern the field's value must match.
 */
public interface FieldFilterEntry
{
	String getFieldId();

	/** @return a regular expression for the value, or null for any value. */
	String getPattern();
}
