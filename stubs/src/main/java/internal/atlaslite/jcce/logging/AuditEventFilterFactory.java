// Replaces outside code: internal.atlaslite.jcce.logging.AuditEventFilterFactory, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Makes audit event filters.
 */
public final class AuditEventFilterFactory
{
	private AuditEventFilterFactory()
	{
	}

	/** @return a filter that drops the given kinds of event and lets the others through. */
	public static AuditEventFilter newExcludeFilter(XdasTaxonomy... excluded)
	{
		final Collection<XdasTaxonomy> set = EnumSet.noneOf(XdasTaxonomy.class);
		if (excluded != null)
			set.addAll(Arrays.asList(excluded));
		return taxonomy -> !set.contains(taxonomy);
	}
}
