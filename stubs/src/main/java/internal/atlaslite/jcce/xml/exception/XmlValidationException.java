// Replaces outside code: the library's exception for XML that fails schema validation, written from its callers.
package internal.atlaslite.jcce.xml.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * Thrown for XML that fails schema validation.
 */
public class XmlValidationException extends XmlException
{
	private static final long serialVersionUID = 1L;

	public XmlValidationException(LoggableMessage message, Throwable cause)
	{
		super(message, cause);
	}
}
