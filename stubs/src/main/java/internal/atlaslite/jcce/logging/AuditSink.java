// Replaces outside code: internal.atlaslite.jcce.logging.AuditSink, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.logging.Level;

/**
 * Receives audit events.
 */
public interface AuditSink
{
	/** @return true when an event of the kind at the level would be recorded. */
	boolean isAuditable(XdasTaxonomy taxonomy, Level level);

	void audit(AuditEvent event);
}
