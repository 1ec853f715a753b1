/*
 * Authentication failure with audit outcome XDAS_OUT_DENIAL; the message-only constructor passes a
 * null cause to the full form.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.xdas.XdasOutcome;

public class UserRejectedAuthenticationException extends SourceAuthenticationException {
  public UserRejectedAuthenticationException (String message) {
    this (message, null);
  }

  public UserRejectedAuthenticationException (String message, Throwable cause) {
    super(message, XdasOutcome.XDAS_OUT_DENIAL, cause);
  }
}
