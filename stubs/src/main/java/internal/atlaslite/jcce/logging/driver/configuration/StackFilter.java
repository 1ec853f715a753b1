// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.StackFilter, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import java.util.Collection;

/**
 * Filters log entries by the code location that made them.
 */
public interface StackFilter extends Filter
{
	@Override
	Collection<? extends StackFilterEntry> getFilterEntries();
}
