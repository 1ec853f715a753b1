/*
 * Signals that a requested chain is unavailable. It carries a fixed SEVERE loggable message and
 * the invalid-input audit outcome, and takes no arguments.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.util.logging.Level;

public class NaafRequestedChainNotAvailableException extends CoreExceptionWithOutcome
{
  public NaafRequestedChainNotAvailableException()
  {
    super(new LoggableMessage("A specific chain was requested but no such chain is available.", Level.SEVERE),
      XdasOutcome.XDAS_OUT_INVALID_INPUT);
  }
}
