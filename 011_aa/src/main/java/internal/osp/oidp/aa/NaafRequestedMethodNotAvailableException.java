/*
 * Built from a fixed LoggableMessageBuilder message and the policy-violation audit outcome. The
 * constructor takes no arguments, so every instance carries the same text and outcome.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class NaafRequestedMethodNotAvailableException extends CoreExceptionWithOutcome
{
  public NaafRequestedMethodNotAvailableException()
  {
    super(
      new LoggableMessageBuilder("One or more explicitly-requested authentication methods " +
        "are present in available chains").build(),
      XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
  }
}
