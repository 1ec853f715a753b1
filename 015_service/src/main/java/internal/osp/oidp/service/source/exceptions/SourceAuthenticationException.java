/*
 * Authentication failure from a source that carries an XDAS audit outcome, an optional end-user
 * message, an optional administrator message and an optional cause. The short constructors fill in
 * the missing parts and chain down to the four-argument forms or to CoreExceptionWithOutcome. When
 * no outcome is given it is XDAS_OUT_FAILURE. Constructors that take only a String build it into
 * the administrator message with LoggableMessageBuilder(message, true) and leave the end-user
 * message null.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class SourceAuthenticationException extends CoreExceptionWithOutcome {
  public SourceAuthenticationException (String message) {
    this (message, XdasOutcome.XDAS_OUT_FAILURE, null);
  }

  public SourceAuthenticationException (String message, XdasOutcome outcome) {
    this (message, outcome, null);
  }

  public SourceAuthenticationException (String message, XdasOutcome outcome, Throwable cause) {
    this (null, new LoggableMessageBuilder(message, true).build(), outcome, cause);
  }

  public SourceAuthenticationException (Exception cause) {
    // The cast on null picks the LoggableMessage overload, because a bare null would fit both
    // four-argument constructors and would not compile; this form carries no messages at all.
    this (null, (LoggableMessage) null, XdasOutcome.XDAS_OUT_FAILURE, cause);
  }

  public SourceAuthenticationException (XdasOutcome outcome, Throwable cause) {
    super(outcome, cause);
  }

  public SourceAuthenticationException (LocalizableMessage enduser, LoggableMessage administrator) {
    this (enduser, administrator, XdasOutcome.XDAS_OUT_FAILURE, null);
  }

  public SourceAuthenticationException (LocalizableMessage enduser, LoggableMessage administrator, XdasOutcome outcome) {
    super(enduser, administrator, outcome);
  }

  /**
   * Here the administrator text goes through LoggableMessageBuilder without the true flag the
   * String-only constructors pass.
   */
  public SourceAuthenticationException (LocalizableMessage enduser, String administrator, XdasOutcome outcome, Throwable cause) {
    super(enduser, new LoggableMessageBuilder(administrator).build(), outcome, cause);
  }

  public SourceAuthenticationException (LocalizableMessage enduser, LoggableMessage administrator, XdasOutcome outcome, Throwable cause) {
    super(enduser, administrator, outcome, cause);
  }
}
