// Replaces outside code: internal.atlaslite.jcce.exception.CoreSOAPFaultException, written from its callers.
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Thrown when the SOAP partner answers with a fault.
 */
public class CoreSOAPFaultException extends CoreSOAPException
{
	private static final long serialVersionUID = 1L;

	private final String m_faultCode;
	private final String m_faultActor;
	private final String m_faultString;

	public CoreSOAPFaultException(Level level, String faultCode, String faultActor, String faultString)
	{
		super(new LoggableMessage("SOAP fault received: code=" + faultCode + ", actor=" + faultActor + ", reason=" + faultString, level));
		m_faultCode = faultCode;
		m_faultActor = faultActor;
		m_faultString = faultString;
	}
}
