// Replaces outside code: internal.atlaslite.jcce.logging.AuditEventFilter, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

/**
 * Decides which audit events are sent.
 */
public interface AuditEventFilter
{
	/** Lets every event through. */
	AuditEventFilter ALL = new AuditEventFilter()
	{
		@Override
		public boolean isEnabled(XdasTaxonomy taxonomy)
		{
			return true;
		}
	};

	/** Lets no event through. */
	AuditEventFilter NONE = new AuditEventFilter()
	{
		@Override
		public boolean isEnabled(XdasTaxonomy taxonomy)
		{
			return false;
		}
	};

	/** @return true when events of the kind are sent. */
	boolean isEnabled(XdasTaxonomy taxonomy);
}
