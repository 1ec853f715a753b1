package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditEventFilter;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogEntryFactory;
import internal.atlaslite.jcce.logging.LoggingBase;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.logging.OSPLoggingBase;
import internal.osp.framework.logging.OSPServiceLogger;

import java.util.Locale;
import java.util.logging.Level;

/**
 * The tenant level implementation of {@link OSPServiceLogger}.
 * 
 */
public class OSPTenantLogger extends OSPLoggingBase implements OSPServiceLogger {

	// XDAS Taxonomy information
	public static final String LOGGING_SERVICE_COMPONENT_AUTHENTICATION = "Authentication";
	/**
	 * Values used as the observer service component on log entries and audit events, one builder
	 * per component.
	 */
	public static final String LOGGING_SERVICE_COMPONENT_FEDERATION = "Federation";
	public static final String LOGGING_SERVICE_COMPONENT_CONFIGURATION = "Configuration";
	public static final String LOGGING_SERVICE_COMPONENT_ATTRIBUTES = "Attributes";
	public static final String LOGGING_SERVICE_COMPONENT_POLICY = "Policy";
	public static final String LOGGING_SERVICE_COMPONENT_MESSAGING = "Messaging";
	public static final String LOGGING_SERVICE_COMPONENT_PERSISTENCE = "Persistence";

	/**
	 * Tag and names for the protocol that initiated an assertion.
	 */
	public static final String INITIATOR_ASSERTION_PROTOCOL_TAG = "Protocol";
	public static final String INITIATOR_NAME_SAML2 = "SAML2";
	public static final String INITIATOR_NAME_WSFED = "WSFed";

	/**
	 * The constructor.
	 * 
	 * @param tenant
	 * @param svcComp
	 * @param svcModule
	 */
	public OSPTenantLogger(OSPTenant tenant, String svcComp, String svcModule) {

		// Use the tenant as the terms resource key resolver and base terms
		// lookup
		super(tenant, tenant, svcComp, svcModule);

		// Each builder starts from a Level.ALL template entry carrying its component; build calls
		// supply the actual severity per entry.
		m_tenant = tenant;

		// Log entry builder definitions for this service

		// Create the authentication log entry builder
		m_authBuilder = new LoggingBase.LogEntryBuilder(this, LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_SERVICE_COMPONENT_AUTHENTICATION));

		// Create the attributes log entry builder
		m_attrsBuilder = new LoggingBase.LogEntryBuilder(this, LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_SERVICE_COMPONENT_ATTRIBUTES));

		// Create the configuration log entry builder
		m_configBuilder = new LoggingBase.LogEntryBuilder(this, LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_SERVICE_COMPONENT_CONFIGURATION));

		// Create the policy log entry builder
		m_policyBuilder = new LoggingBase.LogEntryBuilder(this, LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_SERVICE_COMPONENT_POLICY));

		// Create the persistence log entry builder
		m_persistenceBuilder = new LoggingBase.LogEntryBuilder(this, LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_SERVICE_COMPONENT_PERSISTENCE));

		// Create the messaging log entry builder
		m_messagingBuilder = new LoggingBase.LogEntryBuilder(this, LogEntryFactory.newLogEntry(Level.ALL).observerSvcComp(LOGGING_SERVICE_COMPONENT_MESSAGING));
	}

	/**
	 * Access to the tenant.
	 * 
	 * @return the tenant.
	 */
	protected OSPTenant getTenant() {

		return m_tenant;
	}

	@Override
	public Level getLevel() {

		// The effective level comes from the tenant, so changing the tenant level changes this
		// logger without rebuilding it.
		return getTenant().getLevel();
	}

	/**
	 * Suppression is stored on the current thread's request context; with no context, suppression
	 * and unsuppression do nothing.
	 */
	public void suppressAudit() {

		suppressAudit(AuditEventFilter.NONE);
	}

	public void suppressAudit(AuditEventFilter filter) {

		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		if (context != null) {

			context.suppressAudit(filter);
		}
	}

	public void unsuppressAudit() {

		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		if (context != null) {

			context.unsuppressAudit();
		}
	}

	@Override
	public void audit(AuditEvent auditEvent) {

		// Events filtered out by the request context's audit filter are dropped before reaching
		// the base class.
		if (isAuditEventEnabled(auditEvent.getXdasTaxonomy())) {

			super.audit(auditEvent);
		}
	}

	private boolean isAuditEventEnabled(XdasTaxonomy xdasTaxonomy) {

		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		// Outside a request context every audit event is enabled.
		return context == null || context.getAuditFilter().isEnabled(xdasTaxonomy);
	}

	/**
	 * Builds an {@link AuditEvent} for authentication
	 * 
	 * @param tax
	 *              - the Auditable XDAS Taxonomy
	 * @param severity
	 *              - the severity
	 * 
	 * @return an {@link AuditEvent} for authentication
	 */
	public AuditEvent buildAuthenticationAudit(XdasTaxonomy tax, Level severity) {

		// Each audit builder stamps its component and the default target host on top of the base
		// event; the configuration and policy builders differ only in the component.
		AuditEvent event = buildAuditEvent(tax, severity);
		event.observerSvcComp(LOGGING_SERVICE_COMPONENT_AUTHENTICATION);
		event.setDefaultTargetHost();
		return event;
	}

	/**
	 * Builds an {@link AuditEvent} for federation
	 * 
	 * @param tax
	 *              - the Auditable XDAS Taxonomy
	 * @param severity
	 *              - the severity
	 * 
	 * @return an {@link AuditEvent} for federation
	 */
	public AuditEvent buildFederationAudit(XdasTaxonomy tax, Level severity) {

		AuditEvent event = buildAuditEvent(tax, severity);
		event.observerSvcComp(LOGGING_SERVICE_COMPONENT_FEDERATION);
		event.setDefaultTargetHost();
		return event;
	}

	/**
	 * Builds an {@link AuditEvent} for policy
	 * 
	 * @param tax
	 *              - the Auditable XDAS Taxonomy
	 * @param severity
	 *              - the severity
	 * 
	 * @return an {@link AuditEvent} for policy
	 */
	public AuditEvent buildPolicyAudit(XdasTaxonomy tax, Level severity) {

		AuditEvent event = buildAuditEvent(tax, severity);
		event.observerSvcComp(LOGGING_SERVICE_COMPONENT_POLICY);
		event.setDefaultTargetHost();
		return event;
	}

	/* (non-Javadoc)
	 * @see internal.osp.framework.logging.OSPServiceLogger#buildConfigurationAudit(internal.atlaslite.jcce.xdas.XdasTaxonomy, java.util.logging.Level) */
	@Override
	public AuditEvent buildConfigurationAudit(XdasTaxonomy tax, Level severity) {

		AuditEvent event = buildAuditEvent(tax, severity);
		event.observerSvcComp(LOGGING_SERVICE_COMPONENT_CONFIGURATION);
		event.setDefaultTargetHost();
		return event;
	}

	// Authentication
	//
	// Logging methods
	//

	/**
	 * Build a {@link LogEntry} to log method entry.
	 * 
	 * @return the {@link LogEntry} to log method entry
	 */
	@Override
	public LogEntry buildAuthenticationLog(Level severity) {

		return m_authBuilder.build(severity);
	}

	/**
	 * Build a {@link LogEntry} for a method entry logging event with a user
	 * friendly description of the method entered
	 * 
	 * @param msg
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a method entry logging event
	 */
	@Override
	public LogEntry buildAuthenticationLog(String msg, Level severity) {

		return m_authBuilder.build(severity, msg);
	}

	/**
	 * Build a {@link LogEntry} for a {@link CoreException}
	 * 
	 * @param cae
	 * @param keyResolver
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for the {@link CoreException}
	 */
	@Override
	public LogEntry buildAuthenticationLog(CoreException cae, IResourceKeyResolver keyResolver, Level severity) {

		// The key resolver parameter is not passed to the builder.
		return m_authBuilder.build(severity, cae);
	}

	/**
	 * @param msg
	 * 
	 * @return the {@link LogEntry} for a {@link LoggableMessage}
	 */
	@Override
	public LogEntry buildAuthenticationLog(LoggableMessage msg) {

		return m_authBuilder.build(msg);
	}

	/**
	 * Builds the {@link LogEntry} for a formatted message
	 * 
	 * @param msgKey
	 * @param summary
	 * @param initiatorName
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a formatted message
	 */
	@Override
	public LogEntry buildAuthenticationLog(String msgKey, String summary, String initiatorName, Level severity) {

		// Same as the three-argument form but additionally records the initiator name, such as one
		// of the INITIATOR_NAME values.
		return m_authBuilder.build(severity, msgKey, summary).initiatorName(initiatorName);
	}

	/**
	 * Builds the {@link LogEntry} for a formatted message
	 * 
	 * @param msgKey
	 * @param summary
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a formatted message
	 */
	@Override
	public LogEntry buildAuthenticationLog(String msgKey, String summary, Level severity) {

		return m_authBuilder.build(severity, msgKey, summary);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link Throwable}.
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for the {@link Throwable}
	 */
	@Override
	public LogEntry buildAuthenticationLog(String msgKey, Throwable t, Level severity) {

		return m_authBuilder.build(severity, msgKey, t);
	}

	/**
	 * Logs method entry
	 * 
	 * @param msg
	 * @param severity
	 */
	public void logAuthentication(String msg, Level severity) {

		// The log methods build an entry through the matching component builder and pass it to the
		// inherited log method.
		log(buildAuthenticationLog(msg, severity));
	}

	/**
	 * Logs a {@link LoggableMessage}
	 * 
	 * @param msg
	 */
	public void logAuthentication(LoggableMessage msg) {

		log(buildAuthenticationLog(msg));
	}

	/**
	 * Logs a {@link CoreException}
	 * 
	 * @param cae
	 * @param keyResolver
	 * @param severity
	 */
	public void logAuthentication(CoreException cae, IResourceKeyResolver keyResolver, Level severity) {

		log(buildAuthenticationLog(cae, keyResolver, severity));
	}

	/**
	 * Logs a {@link Throwable}.
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 */
	public void logAuthentication(String msgKey, Throwable t, Level severity) {

		log(buildAuthenticationLog(msgKey, t, severity));
	}

	// Attributes
	//
	// Logging methods
	//

	/**
	 * Build a {@link LogEntry} to log method entry.
	 * 
	 * @return the {@link LogEntry} to log method entry
	 */
	public LogEntry buildAttributesLog(Level severity) {

		return m_attrsBuilder.build(severity);
	}

	/**
	 * Build a {@link LogEntry} for a method entry logging event with a user
	 * friendly description of the method entered
	 * 
	 * @param msg
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a method entry logging event
	 */
	public LogEntry buildAttributesLog(String msg, Level severity) {

		return m_attrsBuilder.build(severity, msg);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link Throwable}.
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for the {@link Throwable}
	 */
	public LogEntry buildAttributesLog(String msgKey, Throwable t, Level severity) {

		return m_attrsBuilder.build(severity, msgKey, t);
	}

	// Configuration
	//
	// Logging methods
	//

	/**
	 * Build a {@link LogEntry} to log method entry.
	 * 
	 * @return the {@link LogEntry} to log method entry
	 */
	@Override
	public LogEntry buildConfigurationLog(Level severity) {

		return m_configBuilder.build(severity);
	}

	/**
	 * Build a {@link LogEntry} for a method entry logging event with a user
	 * friendly description of the method entered
	 * 
	 * @param msg
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a method entry logging event
	 */
	@Override
	public LogEntry buildConfigurationLog(String msg, Level severity) {

		return m_configBuilder.build(severity, msg);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link LoggableMessage}
	 * 
	 * @param lclMsg
	 * 
	 * @return the {@link LogEntry} for a {@link LoggableMessage}
	 */
	@Override
	public LogEntry buildConfigurationLog(LoggableMessage lclMsg) {

		return m_configBuilder.build(lclMsg);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link CoreException}
	 * 
	 * @param cae
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a {@link CoreException}
	 */
	@Override
	public LogEntry buildConfigurationLog(CoreException cae, Level severity) {

		return m_configBuilder.build(severity, cae);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link CoreException}
	 * 
	 * @param cae
	 * @param locale
	 * @param fallback
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a {@link CoreException}
	 */
	@Override
	public LogEntry buildConfigurationLog(CoreException cae, Locale locale, String fallback, Level severity) {

		// The locale and fallback text are passed through to the builder for message resolution of
		// the exception.
		return m_configBuilder.build(severity, cae, locale, fallback);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link Throwable}.
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for the {@link Throwable}
	 */
	@Override
	public LogEntry buildConfigurationLog(String msgKey, Throwable t, Level severity) {

		return m_configBuilder.build(severity, msgKey, t);
	}

	/**
	 * Logs method entry
	 * 
	 * @param msg
	 * @param severity
	 */
	public void logConfiguration(String msg, Level severity) {

		log(buildConfigurationLog(msg, severity));
	}

	/**
	 * Logs a {@link LoggableMessage}.
	 * 
	 * @param lclMsg
	 */
	public void logConfiguration(LoggableMessage lclMsg) {

		log(buildConfigurationLog(lclMsg));
	}

	/**
	 * Logs a {@link CoreException}
	 * 
	 * @param cae
	 * @param severity
	 */
	public void logConfiguration(CoreException cae, Level severity) {

		log(buildConfigurationLog(cae, severity));
	}

	/**
	 * Logs a {@link Throwable}.
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 */
	public void logConfiguration(String msgKey, Throwable t, Level severity) {

		log(buildConfigurationLog(msgKey, t, severity));
	}

	// Policy
	//
	// Logging methods
	//

	/**
	 * Build a {@link LogEntry} to log method entry.
	 * 
	 * @return the {@link LogEntry} to log method entry
	 */
	public LogEntry buildPolicyLog(Level severity) {

		return m_policyBuilder.build(severity);
	}

	/**
	 * Build a {@link LogEntry} for a method entry logging event with a user
	 * friendly description of the method entered
	 * 
	 * @param msg
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a method entry logging event
	 */
	public LogEntry buildPolicyLog(String msg, Level severity) {

		return m_policyBuilder.build(severity, msg);
	}

	// Persistence
	//
	// Logging methods
	//

	/**
	 * Build a {@link LogEntry} to log method entry.
	 * 
	 * @return the {@link LogEntry} to log method entry
	 */
	public LogEntry buildPersistenceLog(Level severity) {

		return m_persistenceBuilder.build(severity);
	}

	/**
	 * Build a {@link LogEntry} for a method entry logging event with a user
	 * friendly description of the method entered
	 * 
	 * @param msg
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a method entry logging event
	 */
	public LogEntry buildPersistenceLog(String msg, Level severity) {

		return m_persistenceBuilder.build(severity, msg);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link Throwable}
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for the {@link Throwable}
	 */
	public LogEntry buildPersistenceLog(String msgKey, Throwable t, Level severity) {

		return m_persistenceBuilder.build(severity, msgKey, t);
	}

	// Messaging
	//
	// Logging methods
	//

	/**
	 * Build a {@link LogEntry} to log method entry.
	 * 
	 * @return the {@link LogEntry} to log method entry
	 */
	public LogEntry buildMessagingLog(Level severity) {

		return m_messagingBuilder.build(severity);
	}

	/**
	 * Build a {@link LogEntry} for a method entry logging event with a user
	 * friendly description of the method entered
	 * 
	 * @param msg
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for a method entry logging event
	 */
	public LogEntry buildMessagingLog(String msg, Level severity) {

		return m_messagingBuilder.build(severity, msg);
	}

	/**
	 * Builds a {@link LogEntry} for a {@link Throwable}
	 * 
	 * @param msgKey
	 * @param t
	 *              - the {@link Throwable}
	 * @param severity
	 * 
	 * @return the {@link LogEntry} for the {@link Throwable}
	 */
	public LogEntry buildMessagingLog(String msgKey, Throwable t, Level severity) {

		return m_messagingBuilder.build(severity, msgKey, t);
	}

	/////////////////////////////////////////////////////////////////////////
	// Instance Variables
	/////////////////////////////////////////////////////////////////////////
	private final OSPTenant m_tenant;

	// The LogEntryBuilder instances
	private final LoggingBase.LogEntryBuilder m_authBuilder;
	/**
	 * Builders are created once in the constructor and reused for every entry of their component.
	 */
	private final LoggingBase.LogEntryBuilder m_attrsBuilder;
	private final LoggingBase.LogEntryBuilder m_configBuilder;
	private final LoggingBase.LogEntryBuilder m_policyBuilder;
	private final LoggingBase.LogEntryBuilder m_persistenceBuilder;
	private final LoggingBase.LogEntryBuilder m_messagingBuilder;

}
