/*
 * Password-expired failure that wraps an exception or a message; unlike its siblings, it builds
 * the message with LoggableMessageBuilder instead of a SEVERE LoggableMessage.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;

public class PasswordExpiredException extends CoreException {

  public PasswordExpiredException (Exception e) {
    super(e);
  }

  public PasswordExpiredException (String message) {
    super(new LoggableMessageBuilder(message, true).build());
  }
}
