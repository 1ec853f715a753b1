package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * An exception indicating that a SAML subject identifier of some sort is invalid.
 */
public class SAML2InvalidSubjectIdException extends CoreExceptionWithOutcome
{
  /**
   * Constructs a new {@code SAML2InvalidSubjectIdException} with an associated detail message of {@code message}.
   *
   * @param message The detail message to be associated with the exception
   */
  public SAML2InvalidSubjectIdException(final String message)
  {
    // Plain invalid input is the default outcome, with no underlying cause.
    this(message, XdasOutcome.XDAS_OUT_INVALID_INPUT, null);
  }

  /**
   * Constructs a new {@code SAML2InvalidSubjectIdException} with an associated detail message of {@code message} and an
   * underlying {@code cause}.
   *
   * @param message The detail message to be associated with the exception
   * @param cause   The cause to be associated with the exception
   */
  public SAML2InvalidSubjectIdException(final String message, final Throwable cause)
  {
    // Keeps the invalid input outcome but carries the cause along for diagnosis.
    this(message, XdasOutcome.XDAS_OUT_INVALID_INPUT, cause);
  }

  /**
   * Constructs a new {@code SAML2InvalidSubjectIdException} with an associated detail message of {@code message}, an
   * {@code outcome} and an underlying {@code cause}.
   *
   * @param message The detail message to be associated with the exception
   * @param outcome The outcome value to be associated with the exception
   * @param cause   The cause to be associated with the exception
   */
  public SAML2InvalidSubjectIdException(final String message, final XdasOutcome outcome, final Throwable cause)
  {
    // All other constructors route here so the outcome is always set in one place.
    super(message, outcome, cause);
  }
}
