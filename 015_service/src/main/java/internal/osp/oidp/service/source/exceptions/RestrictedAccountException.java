/*
 * Restricted-account failure raised by a source: it either wraps another exception or carries a
 * message logged at SEVERE level.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

public class RestrictedAccountException extends CoreException {

  public RestrictedAccountException (Exception e) {
    super(e);
  }

  public RestrictedAccountException (String message) {
    super(new LoggableMessage(message, Level.SEVERE));
  }
}
