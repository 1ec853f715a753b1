package internal.osp.oidp.service.provisioning;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * An exception to indicate that the provisioning policy running
 * may have found the principal already exists.
 */
public class PrincipalExistsException extends ProvisioningException
{
   public PrincipalExistsException(LoggableMessage message, Throwable cause)
   {
      super(message, cause);
   }
   
   public PrincipalExistsException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public PrincipalExistsException(String message)
   {
      super(message);
   }

   public PrincipalExistsException(Throwable cause)
   {
      // Only the cause is supplied, so a fixed severe-level message stands in as the description.
      this(new LoggableMessage("Principal already exists.", Level.SEVERE), cause);
   }
}
