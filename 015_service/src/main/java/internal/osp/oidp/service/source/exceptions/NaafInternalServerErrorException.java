/*
 * Authentication failure with audit outcome XDAS_OUT_SERVICE_ERROR, always built from a message
 * and a cause.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.xdas.XdasOutcome;

public class NaafInternalServerErrorException extends SourceAuthenticationException {
  public NaafInternalServerErrorException (String message, Throwable cause) {
    super(message, XdasOutcome.XDAS_OUT_SERVICE_ERROR, cause);
  }
}
