/*
 * Password-expiring condition raised by a source: it either wraps another exception or carries a
 * message logged at SEVERE level.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

public class PasswordExpiringException extends CoreException {

  public PasswordExpiringException (Exception e) {
    super(e);
  }

  public PasswordExpiringException (String message) {
    super(new LoggableMessage(message, Level.SEVERE));
  }
}
