// Replaces outside code: internal.atlaslite.jcce.logging.LogEntryFieldEntryList, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.ArrayList;

/**
 * Fields and values to be put in a log entry.
 */
public class LogEntryFieldEntryList extends ArrayList<LogEntryFieldEntry>
{
	private static final long serialVersionUID = 1L;
}
