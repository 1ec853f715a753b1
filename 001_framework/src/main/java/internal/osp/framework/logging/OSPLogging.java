package internal.osp.framework.logging;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.DriverHandle;
import internal.atlaslite.jcce.logging.DriverSet;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogEntryFactory;
import internal.atlaslite.jcce.logging.LogEntryFieldEntry;
import internal.atlaslite.jcce.logging.LogEntryFieldEntryList;
import internal.atlaslite.jcce.logging.LoggingBase;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * <p>
 * Static entry point for OSP logging and auditing. All log entries and audit
 * events are passed on to the registered logging drivers.
 * </p>
 * 
 * <p>
 * This logging is used to record:
 * <ul>
 * <li>Audit events generated from requests</li>
 * <li>Audit events generated from configuration and life cycle operations</li>
 * <li>Operational log messages.</li>
 * <li>Debug log messages.</li>
 * </ul>
 * </p>
 */
public abstract class OSPLogging
{
   /**
    * Prefix passed to the logging base as its preamble. Every component of this class's output
    * shares it, so changing it changes the output format.
    */
   public static final String LOGGING_PREAMBLE = "[OSP]";
   /**
    * Observer name handed to the logging base next to the preamble. It is fixed for every entry
    * built by IMPL.
    */
   public static final String LOGGING_OBSERVER_NAME = "OSP";

   /** standard component names. */
   public static final String LOGGING_OSP_COMPONENT_REQUEST = "Request";
   public static final String LOGGING_OSP_COMPONENT_RESPONSE = "Response";
   public static final String LOGGING_OSP_COMPONENT_CONFIGURATION = "Configuration";
   public static final String LOGGING_OSP_COMPONENT_POLICY = "Policy";
   public static final String LOGGING_OSP_COMPONENT_LIFECYCLE = "LifeCycle";

   /**
    * The private constructor on an abstract class means it can be neither instantiated nor
    * subclassed from outside. All use goes through the static members.
    */
   private OSPLogging()
   {
   }

   /**
    * These three singletons are created in declaration order. IMPL's constructor passes SINK to
    * its superclass, so SINK must stay declared above IMPL. If IMPL came first, it would receive a
    * null sink.
    */
   private static final OSPCommonLogger LOGGER = new CommonLoggerImpl();

   // Singleton sink for Audit and Logger interchangably.
   private static final SinkImpl SINK = new SinkImpl();

   // Singleton implementation of OSP logging
   private static final LoggingImpl IMPL = new LoggingImpl();

   /**
    * A null value means logging is not initialized. In that state every logging, auditing and
    * monitoring call below does nothing, or returns false, an empty result or SEVERE.
    */
   private static DriverSet m_loggingDriverSet;

   /**
    * These are the handles returned by register in add(). deinitialize() gives them back to the
    * driver set and then empties the collection.
    */
   private static Collection<DriverHandle> m_driverHandles = new ArrayList<DriverHandle>();

   /**
    * Creates the driver set once only. Later calls are ignored until deinitialize() clears it. A
    * null folder passes a null path to DriverSet.
    */
   public static void initialize(File _configurationFolder)
   {
      // This guard keeps an existing driver set and its registered drivers when initialize is
      // called again.
      if (null == m_loggingDriverSet)
      {
         m_loggingDriverSet = new DriverSet((null != _configurationFolder) ? _configurationFolder.getAbsolutePath()
                  : null);
      }
   }

   /**
    * Deregisters every driver added through add() and returns logging to the uninitialized state.
    */
   public static void deinitialize() throws CoreException
   {
      if (null != m_loggingDriverSet)
      {
         // This is logged before deregistering, while the drivers can still receive it.
         logFinest("Deregistering all drivers.");

         // The finally block clears the handles and the driver set even if deRegister throws. A
         // later initialize() then always builds a fresh driver set, and no stale handles survive.
         try
         {
            m_loggingDriverSet.deRegister(m_driverHandles);
         }
         finally
         {
            m_driverHandles.clear();
            m_loggingDriverSet = null;
         }
      }
   }

   public static DriverSet getDriverSet()
   {
      return m_loggingDriverSet;
   }

   /**
    * Must be called after initialize(), because it calls register on m_loggingDriverSet directly.
    * The handle is kept so deinitialize() can deregister the driver.
    */
   public static DriverHandle add(ClassLoader _loader, CFGOLogger _logger, DriverContext _driverTable) throws CoreException
   {
      // The logger's own validation runs first; one it disables (an error in its configuration)
      // is not registered. Its messages are logged afterwards, so the new driver receives them.
      ValidationMessages messages = new ValidationMessages();
      _logger.validate(messages);
      DriverHandle handle = null;
      if (_logger.isEnabled())
      {
         handle = m_loggingDriverSet.register(_loader, _logger.getJavaClass(), _logger, _driverTable);
         m_driverHandles.add(handle);
      }
      for (ValidationMessage message : messages.getSortedMessages())
      {
         Level level = message.isError() ? Level.SEVERE
                  : (message.getLevel() == ValidationMessage.Level.WARNING ? Level.WARNING : Level.INFO);
         log(level, "Logger " + _logger.getId() + ": " + message);
      }
      if (null == handle)
      {
         logSevere("Logger " + _logger.getId() + " is disabled by its configuration errors and is not used.");
         return null;
      }
      // Logged after registration, so the newly added driver can receive this message.
      logFinest("Registered logger: " + _logger.getJavaClass());
      return handle;
   }

   /**
    * Deregisters drivers added through add().
    */
   public static void remove(Collection<? extends DriverHandle> _handles) throws CoreException
   {
      if (null != m_loggingDriverSet)
      {
         m_driverHandles.removeAll(_handles);
         m_loggingDriverSet.deRegister(_handles);
      }
   }

   public static OSPCommonLogger getLogger()
   {
      return LOGGER;
   }

   /**
    * @return the handles of all registered logging drivers, or an empty list
    *         if logging has not been initialized.
    */
   public static Collection<? extends DriverHandle> getAllLoggingDriverHandles()
   {
      if (null != m_loggingDriverSet)
      {
         return m_loggingDriverSet.getAllDriverHandles();
      }
      else
      {
         return Collections.emptyList();
      }
   }

   /**
    * Returns an empty map when logging is not initialized.
    */
   public static Map<String, Object> populateMonitorData(DriverHandle _handle)
   {
      if (null != m_loggingDriverSet)
      {
         return m_loggingDriverSet.populateMonitorData(_handle);
      }
      else
      {
         return Collections.emptyMap();
      }
   }

   public static void resetMonitorData()
   {
      if (null != m_loggingDriverSet)
      {
         m_loggingDriverSet.resetMonitorData();
      }
   }

   /**
    * <p>
    * Set all loggers of the driver set to their most verbose log level.
    * </p>
    */
   public static void setAllFileLoggersToMostVerboseLevel()
   {
      if (null != m_loggingDriverSet)
      {
         m_loggingDriverSet.setAllLoggersToMostVerboseLevel();
      }
   }

   /**
    * <p>
    * Revert a previous call to {@link #setAllFileLoggersToMostVerboseLevel()}
    * </p>
    */
   public static void revertAllFileLoggersToOriginalLevel() throws CoreException
   {
      if (null != m_loggingDriverSet)
      {
         m_loggingDriverSet.revertAllLoggersToOriginalLevel();
      }
   }

   /**
    * <p>
    * Log with the provided {@link LogEntry} object.
    * </p>
    * 
    * @param _entry
    *           the entry to log. This should be constructed using the builder
    *           methods.
    */
   public static void log(LogEntry _entry)
   {
      IMPL.log(_entry);
   }

   /**
    * Request-scoped events pass through the request context first.
    */
   public static void audit(AuditEvent _event)
   {
      // Within a request the event is only audited if the request context
      // accepts it; outside a request it is always audited.
      OSPRequestContext request = OSPRequestContext.getThreadLocal();
      // Because of short-circuit evaluation, addAuditEvent is only called when a request context
      // exists on this thread.
      if (request == null || request.addAuditEvent(_event))
      {
         IMPL.audit(_event);
      }
   }

   ///////////////////////////
   // Conditional Logging ////
   ///////////////////////////

   public static Level getLevel()
   {
      return IMPL.getLevel();
   }

   public static void setLogLevel(Level _level)
   {
      IMPL.setLogLevel(_level);
   }

   /**
    * 
    * @return <code>true</code> if log level is {@link Level#ALL}
    */
   public static boolean isLoggableAll()
   {
      return IMPL.isLoggableAll();
   }

   /**
    * @return <code>true</code> if messages at {@link Level#FINEST} can be
    *         logged.
    */
   public static boolean isLoggableFinest()
   {
      return IMPL.isLoggableFinest();
   }

   /**
    * @return the same as {@link #isLoggableFinest()}.
    */
   public static boolean isLoggableTrace()
   {
      // Trace is an alias for the FINEST level check.
      return IMPL.isLoggableFinest();
   }

   /**
    * @return <code>true</code> if messages at {@link Level#FINER} can be
    *         logged.
    */
   public static boolean isLoggableFiner()
   {
      return IMPL.isLoggableFiner();
   }

   /**
    * @return the same as {@link #isLoggableFiner()}.
    */
   public static boolean isLoggableDebug()
   {
      // Debug is an alias for the FINER level check.
      return IMPL.isLoggableFiner();
   }

   /**
    * @return <code>true</code> if the level is {@link Level#ALL} or
    *         {@link Level#FINE}
    */
   public static boolean isLoggableFine() {return IMPL.isLoggableFine();}
   /**
    * @return <code>true</code> if messages at {@link Level#CONFIG} can be logged.
    */
   public static boolean isLoggableConfig() {return IMPL.isLoggableConfig();}

   /**
    * @return <code>true</code> if messages at {@link Level#INFO} can be logged.
    */
   public static boolean isLoggableInfo()
   {
      return IMPL.isLoggableInfo();
   }

   public static boolean isLoggableWarning()
   {
      return IMPL.isLoggableWarning();
   }

   public static boolean isLoggableSevere()
   {
      return IMPL.isLoggableSevere();
   }

   public static boolean isLoggable(Level _level)
   {
      return IMPL.isLoggable(_level);
   }

   public static boolean isDebugMode()
   {
      return IMPL.isDebugMode();
   }

   /**
    * True only when FINEST is loggable and the current thread carries a request context.
    */
   public static boolean isLoggableToResponseSummary()
   {
      // The cheaper level check runs first, so the thread-local lookup is skipped when FINEST is
      // off.
      if (isLoggableFinest())
      {
         return null != OSPRequestContext.getThreadLocal();
      }
      else
      {
         return false;
      }
   }

   ///////////////////////////
   // Conditional Auditing ///
   ///////////////////////////

   public static boolean isAuditable(XdasTaxonomy _taxonomy, Level _level)
   {
      return IMPL.isAuditable(_taxonomy, _level);
   }

   /**
    * @param _m
    * @return <code>true</code> if {@link #isAuditable(XdasTaxonomy, Level)} with {@link Level#INFO}
    */
   public static boolean isAuditableInfo(XdasTaxonomy _m)
   {
      return isAuditable(_m, Level.INFO);
   }

   public static boolean isAuditableWarning(XdasTaxonomy _m)
   {
      return isAuditable(_m, Level.WARNING);
   }

   /**
    * @param _m
    * @return <code>true</code> if {@link #isAuditable(XdasTaxonomy, Level)} with {@link Level#SEVERE}
    */
   public static boolean isAuditableSevere(XdasTaxonomy _m)
   {
      return isAuditable(_m, Level.SEVERE);
   }

   /**
    * Convert an XDAS Event into a human-readable form.
    */
   public static String getEventName(XdasTaxonomy _m)
   {
      // Events without a friendly name fall back to their enum constant name. For example, a
      // taxonomy value missing from the map is reported as its name().
      String msg = COMMON_EVENT_NAMES.get(_m);
      if (msg == null)
      {
         msg = _m.name();
      }
      return msg;
   }

   /* -- Common event names --- */
   private final static Map<? extends XdasTaxonomy, ? extends String> COMMON_EVENT_NAMES = CollectionUtil.finalHashMap(
            //
            // Authentication events
            //
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT, "Authentication"),
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_CREATE_SESSION, "Login"),
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION, "Logout"),
            //
            // Service and account query events
            //
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE, "StartService"),
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE, "StopService"),
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT, "ReadUserAttributes"),
            //
            // System start/stop events
            //
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_START_SYS, "StartSystem"),
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_SHUTDOWN_SYS, "StopSystem"),
            //
            // Role and role assignment operations
            //
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_ASSOC_TRUST, "GrantRole"),
            CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_DEASSOC_TRUST, "RevokeRole")
            );

   //////////////////////////////////
   // Conditional Logging Methods ///
   //////////////////////////////////

   /**
    * <p>
    * Generate an operational log if the given level is loggable.
    * </p>
    * 
    * @param _level
    *           log message level
    * @param _s
    *           the message
    */
   public static void log(Level _level, String _s)
   {
      // Nothing is built unless the level is loggable, so disabled levels cost only this check.
      if (IMPL.isLoggable(_level))
      {
         LogEntry buildLogEntry = IMPL.buildLogEntry(_level);
         buildLogEntry.eventLogData(_s);
         log(buildLogEntry);
      }
   }

   /**
    * Generate an operational log with timing data: <code>_from</code> is
    * passed when building the entry, <code>_to</code> is set as the elapsed
    * time.
    */
   public static void log(Level _level, String _s, long _from, long _to)
   {
      // The entry is built with _from as its start value, and _to is then recorded as the elapsed
      // time. The caller decides what the two longs mean.
      if (IMPL.isLoggable(_level))
      {
         LogEntry buildLogEntry = IMPL.buildLogEntry(_level, _from);
         buildLogEntry.eventLogData(_s);
         buildLogEntry.elapsedTime(_to);
         log(buildLogEntry);
      }
   }

   public static void log(Level _level, String _s, Throwable _t)
   {
      if (IMPL.isLoggable(_level))
      {
         // The message is combined with the throwable only when the level is enabled. Building it
         // costs nothing when logging is off.
         String message = LoggingBase.buildMessage(_s, _t);

         log(_level, message);
      }
   }

   public static void logAll(String _s)
   {
      IMPL.logAll(_s);
   }

   public static void logAll(String _s, Throwable _t)
   {
      // Each Throwable overload checks its level before calling buildMessage, then delegates to
      // the plain String overload.
      if (isLoggableAll())
      {
         String message = LoggingBase.buildMessage(_s, _t);

         logAll(message);
      }
   }

   public static void logFinest(String _s)
   {
      IMPL.logFinest(_s);
   }

   public static void logFinest(String _s, Throwable _t)
   {
      if (isLoggableFinest())
      {
         String message = LoggingBase.buildMessage(_s, _t);

         logFinest(message);
      }
   }

   /**
    * logTrace maps to FINEST and logDebug maps to FINER, both here and in CommonLoggerImpl.
    */
   public static void logTrace(String _s)
   {
      logFinest(_s);
   }

   public static void logTrace(String _s, Throwable _t)
   {
      logFinest(_s, _t);
   }

   public static void logFiner(String _s)
   {
      IMPL.logFiner(_s);
   }

   public static void logFiner(String _s, Throwable _t)
   {
      if (isLoggableFiner())
      {
         String message = LoggingBase.buildMessage(_s, _t);

         logFiner(message);
      }
   }

   public static void logDebug(String _s)
   {
      logFiner(_s);
   }

   public static void logDebug(String _s, Throwable _t)
   {
      logFiner(_s, _t);
   }

   public static void logFine(String _s)
   {
      IMPL.logFine(_s);
   }

   public static void logFine(String _s, Throwable _t)
   {
      if (isLoggableFine())
      {
         String message = LoggingBase.buildMessage(_s, _t);

         logFine(message);
      }
   }

   /**
    * Log a configuration message. It is written at the info level.
    * 
    * @param _s
    *           The message
    */
   public static void logConfig(String _s)
   {
      IMPL.logInfo(_s);
   }

   public static void logConfig(String _s, Throwable _t)
   {
      if (isLoggableConfig())
      {
         logConfig(LoggingBase.buildMessage(_s, _t));
      }
   }

   /**
    * Log an informational message.
    * 
    * @param _s
    */
   public static void logInfo(String _s)
   {
      IMPL.logInfo(_s);
   }

   /**
    * @param _s
    * @param _t
    */
   public static void logInfo(String _s, Throwable _t)
   {
      if (isLoggableInfo())
      {
         logInfo(LoggingBase.buildMessage(_s, _t));
      }
   }

   /**
    * Log a warning.
    * 
    * @param _s
    */
   public static void logWarning(String _s)
   {
      // Warnings and severe messages go through the level-based log of the base class rather than
      // a dedicated method.
      IMPL.log(Level.WARNING, _s);
   }

   public static void logWarning(String _s, Throwable _t)
   {
      if (isLoggableWarning())
      {
         logWarning(LoggingBase.buildMessage(_s, _t));
      }
   }

   /**
    * Log at the severe log level. The severe log level is used for fatal errors
    * in the application or messages indicating critical system problems. Only
    * the most critical messages should be logged as severe.
    * 
    * @param _s
    */
   public static void logSevere(String _s)
   {
      IMPL.log(Level.SEVERE, _s);
   }

   public static void logSevere(String _s, Throwable _t)
   {
      if (isLoggableSevere())
      {
         logSevere(LoggingBase.buildMessage(_s, _t));
      }
   }

   /**
    * <p>
    * Build a new log entry for the request component.
    * </p>
    * 
    * @return the new log entry
    */
   public static LogEntry buildRequestLog(LoggableMessage _s)
   {
      // Each builder starts from its component's template entry, so the observer component is
      // already set on the returned entry.
      return IMPL.reqBuilder.build(_s);
   }

   public static LogEntry buildRequestLog(CoreException _u, Level _level)
   {
      return IMPL.reqBuilder.build(_level, _u);
   }

   public static LogEntry buildRequestLog(String _s, Level _level)
   {
      return IMPL.reqBuilder.build(_level, _s);
   }

   public static LogEntry buildRequestLog(Level _level)
   {
      return IMPL.reqBuilder.build(_level);
   }

   public static LogEntry buildResponseLog(CoreException _u, Level _level)
   {
      return IMPL.resBuilder.build(_level, _u);
   }

   public static LogEntry buildResponseLog(LoggableMessage _s)
   {
      return IMPL.resBuilder.build(_s);
   }

   public static LogEntry buildResponseLog(String _s, Level _level)
   {
      return IMPL.resBuilder.build(_level, _s);
   }

   public static LogEntry buildResponseLog(Level _level)
   {
      return IMPL.resBuilder.build(_level);
   }

   public static LogEntry buildConfigurationLog(CoreException _u, Locale _locale, String _d, Level _level)
   {
      return IMPL.configBuilder.build(_level, _u, _locale, _d);
   }

   public static LogEntry buildConfigurationLog(CoreException _u, Level _level)
   {
      return IMPL.configBuilder.build(_level, _u);
   }

   public static LogEntry buildConfigurationLog(LoggableMessage _s)
   {
      return IMPL.configBuilder.build(_s);
   }

   public static LogEntry buildConfigurationLog(String _s, Level _level)
   {
      return IMPL.configBuilder.build(_level, _s);
   }

   public static LogEntry buildConfigurationLog(Level _level)
   {
      return IMPL.configBuilder.build(_level);
   }

   public static LogEntry buildConfigurationLog(String _s, Throwable _t, Level _level)
   {
      return IMPL.configBuilder.build(_level, _s, _t);
   }

   ///////////////////////////
   // Configuration Auditing
   ///////////////////////////

   public static AuditEvent buildConfigurationAudit(XdasTaxonomy _m, Level _level)
   {
      // Configuration and lifecycle audits also set the default target host. Request audits below
      // do not.
      AuditEvent event = IMPL.buildAuditEvent(_m, _level);
      event.observerSvcComp(LOGGING_OSP_COMPONENT_CONFIGURATION);
      event.setDefaultTargetHost();
      return event;
   }

   public static AuditEvent buildLifeCycleAudit(XdasTaxonomy _m, Level _level)
   {
      AuditEvent event = IMPL.buildAuditEvent(_m, _level);
      event.observerSvcComp(LOGGING_OSP_COMPONENT_LIFECYCLE);
      event.setDefaultTargetHost();
      return event;
   }

   ///////////////////////
   // Request Auditing
   ///////////////////////

   public static AuditEvent buildRequestAuditEvent(XdasTaxonomy _m, Level _level)
   {
      // Only the observer component is set here. Any target data is left to the caller.
      AuditEvent event = IMPL.buildAuditEvent(_m, _level);
      event.observerSvcComp(LOGGING_OSP_COMPONENT_REQUEST);
      return event;
   }

   ///////////////////////
   // Policy Logging
   ///////////////////////

   /**
    * For policies, only operational logging is supported at this time.
    */
   public static LogEntry buildPolicyLog(String _s, Level _level)
   {
      return IMPL.policyBuilder.build(_level, _s);
   }

   /**
    * For policies, only operational logging is supported at this time.
    */
   public static LogEntry buildPolicyLog(Level _level)
   {
      return IMPL.policyBuilder.build(_level);
   }

   /**
    * Log a resource-described message for the given component and host.
    * 
    * @param _resolver
    * @param _component
    * @param _host
    * @param _level
    */
   private static void logResourceLog(IResourceKeyResolver _resolver, String _component, final String _host,
            final Level _level, Object... _args)
   {
      // This private overload forwards to IMPL. It is reachable from outside only through
      // CommonLoggerImpl.
      IMPL.logResourceLog(_resolver, _component, _host, _level, _args);
   }

   /**
    * Log a resource-described message for the given component and host.
    * 
    * @param _resolver
    * @param _component
    * @param _host
    * @param _level
    */
   private static void logResourceLog(ResDesc _resolver, String _component, final String _host, final Level _level,
            Object... _args)
   {
      IMPL.logResourceLog(_resolver, _component, _host, _level, _args);
   }

   /**
    * Log a resource-described message without additional field entries.
    */
   public static void logResourceLog(ResDesc _resolver, String _component, final String _resource,
            final String _host, final Level _level, Object... _args)
   {
      // The cast to LogEntryFieldEntryList selects the overload that takes a list, rather than the
      // single-entry overload.
      logResourceLog(_resolver, _component, _resource, _host, _level, (LogEntryFieldEntryList) null, _args);
   }

   /**
    * Log a resource-described message with a single additional field entry.
    */
   public static void logResourceLog(ResDesc _resolver, String _component, final String _resource,
            final String _host, final Level _level, final LogEntryFieldEntry _d1, Object... _args)
   {
      // A single field entry is wrapped in a new list so that one code path builds and logs every
      // resource entry.
      LogEntryFieldEntryList arrayList = new LogEntryFieldEntryList();
      arrayList.add(_d1);
      logResourceLog(_resolver, _component, _resource, _host, _level, arrayList, _args);
   }

   /**
    * Log a resource-described message with the given additional field
    * entries. <code>_resource</code> is not used for the entry.
    */
   public static void logResourceLog(final ResDesc _resolver, final String _component, final String _resource,
            final String _host, final Level _level, final LogEntryFieldEntryList _d1, Object... _args)
   {
      // _resource is accepted but not passed to buildResourceLog.
      LogEntry logEntry = IMPL.buildResourceLog(_level, _resolver, _component, _host, _args);

      // When called from the overload without field entries, _d1 is null here.
      logEntry.put(_d1);

      // This goes to IMPL directly rather than through OSPLogging.log. It reaches the same log
      // method.
      IMPL.log(logEntry);
   }

   // XDAS Log/Audit Event Standard Properties
   public static final String EVENT_DATA_REQUEST_PATH = "requestPath";
   public static final String EVENT_DATA_REQUEST_METHOD = "requestMethod";
   public static final String TARGET_DATA_BASE_URL = "baseUrl";

   /**
    * Binds the logging base to SINK for both logging and auditing, and holds one entry builder per
    * standard component.
    */
   private static class LoggingImpl extends OSPLoggingBase
   {
      private final LoggingBase.LogEntryBuilder reqBuilder;

      private final LoggingBase.LogEntryBuilder resBuilder;

      private final LoggingBase.LogEntryBuilder configBuilder;

      private final LoggingBase.LogEntryBuilder policyBuilder;

      private LoggingImpl()
      {
         // Passes the names of this class and of CommonLoggerImpl to DeuceSet. SINK serves as both
         // the logging sink and the audit sink.
         super(new DeuceSet(OSPLogging.class.getName(), CommonLoggerImpl.class.getName()), SINK, SINK,
                  LOGGING_PREAMBLE, LOGGING_OBSERVER_NAME);

         // Templates are created at Level.ALL. Each build call supplies the real level for the
         // entry.
         reqBuilder = new LoggingBase.LogEntryBuilder(this,
                  LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_OSP_COMPONENT_REQUEST));

         resBuilder = new LoggingBase.LogEntryBuilder(this,
                  LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_OSP_COMPONENT_RESPONSE));

         configBuilder = new LoggingBase.LogEntryBuilder(this,
                  LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_OSP_COMPONENT_CONFIGURATION));

         policyBuilder = new LoggingBase.LogEntryBuilder(this,
                  LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_OSP_COMPONENT_POLICY));
      }

      /**
       * Entries are dropped silently while logging is not initialized.
       */
      public void log(LogEntry _entry)
      {
         if (null != m_loggingDriverSet)
         {
            m_loggingDriverSet.log(_entry);
         }
      }

      /**
       * Gets the current level of the driver set, or {@link Level#SEVERE} if
       * logging has not been initialized.
       * 
       * @return Level
       */
      Level getLevel()
      {
         // SEVERE is reported while logging is not initialized.
         Level level = Level.SEVERE;
         if (null != m_loggingDriverSet)
         {
            level = m_loggingDriverSet.getLevel();
         }
         return level;
      }

      /**
       * Sets the level for logging.
       * 
       * @param _level
       */
      void setLogLevel(Level _level)
      {
         // Ignored while logging is not initialized. The level is not remembered for a later
         // initialize().
         if (null != m_loggingDriverSet)
         {
            m_loggingDriverSet.setLogLevel(_level);
         }
      }

   }

   /*
    * Logging and Audit providers are based on the AuditSink and LoggingSink
    * that the logging components use for callback. 
    */
   private static class SinkImpl implements LoggingSink, AuditSink
   {

      public boolean isAuditable(XdasTaxonomy _taxonomy, Level _level)
      {
         if (null != m_loggingDriverSet)
         {
            return m_loggingDriverSet.isAuditable(_taxonomy, _level);
         }
         else
         {
            // No audit events are accepted before initialization or after deinitialization.
            return false;
         }
      }

      public void audit(AuditEvent _eventEntry)
      {
         if (null != m_loggingDriverSet)
         {
            m_loggingDriverSet.audit(_eventEntry);
         }
      }

      public boolean isLoggable(Level _level)
      {
         if (null != m_loggingDriverSet)
         {
            return m_loggingDriverSet.isLoggable(_level);
         }
         else
         {
            return false;
         }
      }

      /**
       * Debug mode depends on the OSP context only, not on the driver set.
       */
      public boolean isDebugMode()
      {
         // getOSPContext() is called twice. The null check protects only the second call if both
         // calls return the same context.
         return OSPContext.getOSPContext() != null && OSPContext.getOSPContext().isDebug();
      }

      public void log(LogEntry _entry)
      {
         if (null != m_loggingDriverSet)
         {
            m_loggingDriverSet.log(_entry);
         }
      }
   }

   /**
    * Instance wrapper that routes every call back through the static methods. Level checks,
    * aliases and the request-context audit filter therefore apply exactly as for direct static
    * calls.
    */
   private static class CommonLoggerImpl implements OSPCommonLogger
   {
      public boolean isLoggable(Level _level)
      {
         return OSPLogging.isLoggable(_level);
      }

      public boolean isDebugMode()
      {
         return OSPLogging.isDebugMode();
      }

      public boolean isLoggableAll()
      {
         return OSPLogging.isLoggableAll();
      }

      public boolean isLoggableTrace()
      {
         return OSPLogging.isLoggableFinest();
      }

      public boolean isLoggableFinest()
      {
         return OSPLogging.isLoggableFinest();
      }

      public boolean isLoggableDebug()
      {
         return OSPLogging.isLoggableFiner();
      }

      public boolean isLoggableFiner()
      {
         return OSPLogging.isLoggableFiner();
      }

      public boolean isLoggableFine()
      {
         return OSPLogging.isLoggableFine();
      }

      public boolean isLoggableInfo()
      {
         return OSPLogging.isLoggableInfo();
      }

      public boolean isLoggableWarning()
      {
         return OSPLogging.isLoggableWarning();
      }

      public boolean isLoggableConfig()
      {
         return OSPLogging.isLoggableConfig();
      }

      public boolean isLoggableSevere()
      {
         return OSPLogging.isLoggableSevere();
      }

      public Level getLevel()
      {
         return OSPLogging.getLevel();
      }

      public void log(Level _level, String _s)
      {
         OSPLogging.log(_level, _s);
      }

      public void log(Level _level, String _s, long _from, long _to)
      {
         OSPLogging.log(_level, _s, _from, _to);
      }

      public void log(Level _level, String _s, Throwable _t)
      {
         OSPLogging.log(_level, _s, _t);
      }

      public void logSevere(String _s)
      {
         OSPLogging.logSevere(_s);
      }

      public void logSevere(String _s, Throwable _t)
      {
         OSPLogging.logSevere(_s, _t);
      }

      public void logWarning(String _s)
      {
         OSPLogging.logWarning(_s);
      }

      public void logWarning(String _s, Throwable _t)
      {
         OSPLogging.logWarning(_s, _t);
      }

      public void logInfo(String _s)
      {
         OSPLogging.logInfo(_s);
      }

      public void logInfo(String _s, Throwable _t)
      {
         OSPLogging.logInfo(_s, _t);
      }

      public void logConfig(String _s)
      {
         OSPLogging.logConfig(_s);
      }

      public void logConfig(String _s, Throwable _t)
      {
         OSPLogging.logConfig(_s, _t);
      }

      public void logFine(String _s)
      {
         OSPLogging.logFine(_s);
      }

      public void logFine(String _s, Throwable _t)
      {
         OSPLogging.logFine(_s, _t);
      }

      public void logFiner(String _s)
      {
         OSPLogging.logFiner(_s);
      }

      public void logFiner(String _s, Throwable _t)
      {
         OSPLogging.logFiner(_s, _t);
      }

      /**
       * Debug maps to FINER here, matching the static logDebug.
       */
      public void logDebug(String _s)
      {
         OSPLogging.logFiner(_s);
      }

      public void logDebug(String _s, Throwable _t)
      {
         OSPLogging.logFiner(_s, _t);
      }

      public void logFinest(String _s)
      {
         OSPLogging.logFinest(_s);
      }

      public void logFinest(String _s, Throwable _t)
      {
         OSPLogging.logFinest(_s, _t);
      }

      /**
       * Trace maps to FINEST here, matching the static logTrace.
       */
      public void logTrace(String _s)
      {
         OSPLogging.logFinest(_s);
      }

      public void logTrace(String _s, Throwable _t)
      {
         OSPLogging.logFinest(_s, _t);
      }

      public void logAll(String _s)
      {
         OSPLogging.logAll(_s);
      }

      public void logAll(String _s, Throwable _t)
      {
         OSPLogging.logAll(_s, _t);
      }

      public void log(LogEntry _entry)
      {
         OSPLogging.log(_entry);
      }

      public LogEntry buildConfigurationLog(CoreException _u, Locale _locale, String _d, Level _level)
      {
         return OSPLogging.buildConfigurationLog(_u, _locale, _d, _level);
      }

      public LogEntry buildConfigurationLog(CoreException _u, Level _level)
      {
         return OSPLogging.buildConfigurationLog(_u, _level);
      }

      public LogEntry buildConfigurationLog(LoggableMessage _s)
      {
         return OSPLogging.buildConfigurationLog(_s);
      }

      public LogEntry buildConfigurationLog(String _s, Level _level)
      {
         return OSPLogging.buildConfigurationLog(_s, _level);
      }

      public LogEntry buildConfigurationLog(Level _level)
      {
         return OSPLogging.buildConfigurationLog(_level);
      }

      public LogEntry buildConfigurationLog(String _s, Throwable _t, Level _level)
      {
         return OSPLogging.buildConfigurationLog(_s, _t, _level);
      }

      public AuditEvent buildConfigurationAudit(XdasTaxonomy _m, Level _level)
      {
         return OSPLogging.buildConfigurationAudit(_m, _level);
      }

      public void logResourceLog(IResourceKeyResolver _resolver, String _component, final String _host,
               final Level _level, Object... _args)
      {
         // Reaches the private static overload, which is otherwise unavailable outside this class.
         OSPLogging.logResourceLog(_resolver, _component, _host, _level, _args);
      }

      public void logResourceLog(ResDesc _resolver, String _component, final String _host, final Level _level,
               Object... _args)
      {
         OSPLogging.logResourceLog(_resolver, _component, _host, _level, _args);
      }

      public boolean isAuditable(XdasTaxonomy _taxonomy, Level _level)
      {
         return OSPLogging.isAuditable(_taxonomy, _level);
      }

      public void audit(AuditEvent _eventEntry)
      {
         // Goes through OSPLogging.audit, so the request context can still reject the event.
         OSPLogging.audit(_eventEntry);
      }
   }
}
