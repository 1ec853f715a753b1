// Replaces outside code: internal.atlaslite.jcce.cef.CEFSender, written from its callers.
package internal.atlaslite.jcce.cef;

import internal.atlaslite.jcce.delivery.OctetStringElement;
import internal.atlaslite.jcce.delivery.SenderFactory;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.driver.shared.impl.StatusRecorder;
import internal.atlaslite.jcce.syslog.HasSyslogDestination;
import internal.atlaslite.jcce.syslog.sender.SyslogSender;

/**
 * Sends CEF messages, which travel as the MSG part of syslog messages, to their syslog
 * destination.
 */
public class CEFSender extends SyslogSender
{
	protected CEFSender(HasSyslogDestination destination, DriverContext context, StatusRecorder<Integer, ?> recorder)
	{
		super(destination, context, recorder);
	}

	/** @return a factory of senders to the destination that record into the recorder. */
	public static SenderFactory<OctetStringElement> getFactory(final HasSyslogDestination destination, final DriverContext context,
			final StatusRecorder<Integer, ?> recorder)
	{
		return () -> new CEFSender(destination, context, recorder);
	}
}
