// Replaces outside code: the library's exception for a configuration that failed validation, written from its callers.
package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.exception.CoreException;

/**
 * Thrown when validation found errors that cannot be tolerated; it carries the findings.
 */
public class ValidationException extends CoreException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message The summary.
	 * @param messages The findings; their errors are appended to the message text.
	 */
	public ValidationException(String message, ValidationMessages messages)
	{
		super(describe(message, messages));
	}

	private static String describe(String message, ValidationMessages messages)
	{
		StringBuilder sb = new StringBuilder(message == null ? "" : message);
		if (messages != null)
		{
			for (ValidationMessage error : messages.errors())
			{
				sb.append('\n').append(error);
			}
		}
		return sb.toString();
	}
}
