// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.FieldFilter, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import java.util.Collection;

/**
 * Filters the fields written for a log entry by field id.
 */
public interface FieldFilter extends Filter
{
	@Override
	Collection<? extends FieldFilterEntry> getFilterEntries();
}
