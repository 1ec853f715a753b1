/*
 * Base type for protocol-level errors, carrying a plain string or a loggable and/or localizable
 * message, an optional log level and an optional cause. Every constructor is protected and passes
 * its arguments unchanged to the matching CoreExceptionLoggable constructor, so callers must throw
 * a concrete subclass.
 */
package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.exception.CoreExceptionLoggable;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

public abstract class ProtocolErrorException extends CoreExceptionLoggable
{
  protected ProtocolErrorException(LoggableMessage ifLogMsg) {
    super(ifLogMsg);
  }

  protected ProtocolErrorException(LoggableMessage ifLogMsg, Throwable ifCause) {
    super(ifLogMsg, ifCause);
  }

  protected ProtocolErrorException(LocalizableMessage ifLocaleMsg, LoggableMessage ifLogMsg)
  {
    super(ifLocaleMsg, ifLogMsg);
  }

  protected ProtocolErrorException(LocalizableMessage ifLocaleMsg, LoggableMessage ifLogMsg, Throwable ifCause)
  {
    super(ifLocaleMsg, ifLogMsg, ifCause);
  }

  protected ProtocolErrorException(String ifMsg) {
    super(ifMsg);
  }


  /**
   * The log message is passed up with ifLocaleMsg and no cause.
   */
  protected ProtocolErrorException(LocalizableMessage ifLocaleMsg, String ifLogMsg) {
    // The null is cast to Throwable because the superclass also takes (LocalizableMessage, String,
    // Level), as the next constructors show. A bare null would make the call ambiguous; the cast
    // selects the cause overload with no cause.
    super(ifLocaleMsg, ifLogMsg, (Throwable) null);
  }


  /**
   * The level set here controls how the message is logged, as opposed to the constructors that
   * leave the level to the superclass.
   */
  protected ProtocolErrorException(String ifMsg, Level ifLogLevel) {
    super(ifMsg, ifLogLevel);
  }

  protected ProtocolErrorException(LocalizableMessage ifLocaleMsg, String ifLogMsg, Level ifLogLevel) {
    super(ifLocaleMsg, ifLogMsg, ifLogLevel);
  }


  protected ProtocolErrorException(String ifMsg, Throwable ifCause) {
    super(ifMsg, ifCause);
  }

  protected ProtocolErrorException(LocalizableMessage ifLocaleMsg, String ifLogMsg, Throwable ifCause) {
    super(ifLocaleMsg, ifLogMsg, ifCause);
  }


  protected ProtocolErrorException(String ifMsg, Level ifLogLevel, Throwable ifCause) {
    super(ifMsg, ifLogLevel, ifCause);
  }
  
  
  protected ProtocolErrorException(LocalizableMessage ifLocaleMsg, String ifLogMsg, Level ifLogLevel, 
    Throwable ifCause)
  {
    super(ifLocaleMsg, ifLogMsg, ifLogLevel, ifCause);
  }
}
