// Replaces outside code: internal.atlaslite.jcce.logging.AuditEvent, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.logging.Level;

/**
 * A log entry that reports an audited XDAS event.
 */
public class AuditEvent extends LogEntry
{
	public AuditEvent(XdasTaxonomy taxonomy, Level level)
	{
		super(level);
		setXdasTaxonomy(taxonomy);
	}

	public AuditEvent(AuditEvent other)
	{
		super(other);
	}
}
