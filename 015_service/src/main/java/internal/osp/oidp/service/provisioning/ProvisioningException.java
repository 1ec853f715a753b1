/*
 * Base exception for provisioning failures. The string constructors wrap the text in a SEVERE
 * LoggableMessage before passing it on to CoreException, while the cause-only constructor hands
 * the cause straight to the superclass.
 */
package internal.osp.oidp.service.provisioning;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * The general exception used to indicate something has gone
 * wrong during provisioning
 */
public class ProvisioningException extends CoreException
{
   public ProvisioningException(LoggableMessage message, Throwable cause)
   {
      super(message, cause);
   }
   public ProvisioningException(String message, Throwable cause)
   {
      this(new LoggableMessage(message, Level.SEVERE), cause);
   }
   public ProvisioningException(String message)
   {
      // Delegates with a null cause, so the message still gets SEVERE level.
      this(message, null);
   }
   public ProvisioningException(Throwable cause)
   {
      super(cause);
   }
}
