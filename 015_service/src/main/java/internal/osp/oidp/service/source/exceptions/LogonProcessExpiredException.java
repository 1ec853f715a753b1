/*
 * Authentication failure whose audit outcome is XDAS_OUT_EXPIRED; the message-only constructor
 * passes a null cause to the full form.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.xdas.XdasOutcome;

public class LogonProcessExpiredException extends SourceAuthenticationException {
  public LogonProcessExpiredException (String message) {
    this (message, null);
  }

  public LogonProcessExpiredException (String message, Throwable cause) {
    super(message, XdasOutcome.XDAS_OUT_EXPIRED, cause);
  }
}
