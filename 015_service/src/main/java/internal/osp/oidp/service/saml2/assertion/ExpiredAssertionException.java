package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * An exception indicating that the {@literal <saml2:Assertion>} element validated is expired.
 */
public class ExpiredAssertionException  extends CoreExceptionWithOutcome
{
  /**
   * Used when no detail message, or an empty one, is given.
   */
  private static final String MSG_DEFAULT = "Assertion is expired.";

  /**
   * Constructs a new {@code ExpiredAssertionException} with a default detail message.
   */
  public ExpiredAssertionException()
  {
    this(null);
  }

  /**
   * Constructs a new {@code ExpiredAssertionException} with an associated detail message of {@code message}.
   *
   * @param message The detail message to be associated with the exception
   */
  public ExpiredAssertionException(final String message)
  {
    // Always reports the expired outcome whatever the message.
    super(StringUtil.isDefined(message) ? message : MSG_DEFAULT, XdasOutcome.XDAS_OUT_EXPIRED);
  }
}
