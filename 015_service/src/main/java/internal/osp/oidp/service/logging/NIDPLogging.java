/*
 * Provides the service's tenant logger, which adds a tenant-specific preamble and observer name.
 * Static helpers copy localized user messages and internal messages into a log entry. Two instance
 * methods write to the response summary of the request context bound to the current thread.
 */
package internal.osp.oidp.service.logging;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.OSPTenantLogger;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class NIDPLogging extends OSPTenantLogger
{
   private static final String LOGGING_PREAMBLE = "[OIDP {0}]";
   private static final String LOGGING_OBSERVER_NAME = "OIDP";

   public static final String SERVICE_NAME =  "OIDP";

   public NIDPLogging(OSPTenant tenant)
   {
      // For a tenant id of t1, the preamble becomes "[OIDP t1]".
      super(tenant, MessageFormat.format(LOGGING_PREAMBLE,tenant.getId()), LOGGING_OBSERVER_NAME);
   }

   public static void setUserMessages(LogEntry entry, IResourceKeyResolver i18nObserver, List<LocalizableMessage> userMessages)
   {
      if(userMessages != null)
      {
         // The counter rises only when a message localizes to non-null, so the keys stay gapless:
         // results "a", null, "b" give UsrMsg_1 and UsrMsg_2.
         int i = 1;
         for(LocalizableMessage msg : userMessages)
         {
            String localizedMsg = msg.getMessage(i18nObserver, Locale.getDefault());
            if (null != localizedMsg)
            {
               entry.eventData("UsrMsg_" + Integer.toString(i++), localizedMsg);
            }
         }
      }
   }

   public static void messages(LogEntry entry, IResourceKeyResolver i18nObserver, List<LocalizableMessage> userMessages, List<LoggableMessage> internalMessages)
   {
      NIDPLogging.setUserMessages(entry,i18nObserver,userMessages);
      entry.setLoggableMessages(internalMessages);
   }

   public boolean isLoggableToResponseSummary()
   {
      // Returns true only at the finest log level and only when a request context is bound to the
      // current thread.
      if (this.isLoggableFinest())
      {
         return (null != OSPRequestContext.getThreadLocal()) ? true : false;
      }
      else
      {
         return false;
      }
   }

   public void logToResponseSummary(String message)
   {
      OSPRequestContext rCtx = OSPRequestContext.getThreadLocal();
      // If no context is bound to this thread, the message is dropped without an error.
      if (null != rCtx)
      {
         rCtx.log(message);
      }
   }
}
